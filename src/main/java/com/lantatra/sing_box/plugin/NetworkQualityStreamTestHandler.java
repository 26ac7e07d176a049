/*
 * Passes each callback of a network quality test to the sink unchanged, except that an error
 * message is first wrapped as an error payload.
 */
package com.lantatra.sing_box.plugin;

import io.nekohasekai.libbox.NetworkQualityTestHandler;

import unnamed.ErrorPayloads;
import unnamed.QualityTestSink;

/**
 * The network quality test's result handler, forwarding to the stream's sink.
 */
public final class NetworkQualityStreamTestHandler implements NetworkQualityTestHandler {

    public NetworkQualityStreamTestHandler(QualityTestSink sink) {
        this.sink = sink;
    }

    private final QualityTestSink sink;

    @Override
    public void onProgress(String phase, long downloadBps, long uploadBps) {
        sink.sendProgress(phase, downloadBps, uploadBps);
    }

    @Override
    public void onResult(long downloadBps, long uploadBps, long latencyMs) {
        sink.sendResult(downloadBps, uploadBps, latencyMs);
    }

    @Override
    public void onError(String message) {
        // The message becomes {"type": "error", "message": message} before it is sent.
        sink.sendError(ErrorPayloads.of(message));
    }
}
