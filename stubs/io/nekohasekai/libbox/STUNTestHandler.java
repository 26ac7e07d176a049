// Stand-in for libbox's STUNTestHandler (stubs/): receives a STUN test's outcome.
package io.nekohasekai.libbox;

public interface STUNTestHandler {
    void onResult(String mappedAddress, long latencyMs);

    void onError(String message);
}
