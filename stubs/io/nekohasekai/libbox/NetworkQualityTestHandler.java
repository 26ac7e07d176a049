// Stand-in for libbox's NetworkQualityTestHandler (stubs/): receives a network quality test's progress and outcome.
package io.nekohasekai.libbox;

public interface NetworkQualityTestHandler {
    void onProgress(String phase, long downloadBps, long uploadBps);

    void onResult(long downloadBps, long uploadBps, long latencyMs);

    void onError(String message);
}
