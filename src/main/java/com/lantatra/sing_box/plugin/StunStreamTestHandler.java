/*
 * Passes a STUN test's result, the mapped address and latency, straight to the sink, and wraps an
 * error message in the error payload first.
 */
package com.lantatra.sing_box.plugin;

import io.nekohasekai.libbox.STUNTestHandler;

import unnamed.ErrorPayloads;
import unnamed.StunTestSink;

/**
 * The STUN test's result handler, forwarding to the stream's sink.
 */
public final class StunStreamTestHandler implements STUNTestHandler {

    public StunStreamTestHandler(StunTestSink sink) {
        this.sink = sink;
    }

    private final StunTestSink sink;

    @Override
    public void onResult(String mappedAddress, long latencyMs) {
        sink.sendResult(mappedAddress, latencyMs);
    }

    @Override
    public void onError(String message) {
        sink.sendError(ErrorPayloads.of(message));
    }
}
