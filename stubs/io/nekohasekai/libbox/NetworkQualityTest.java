// Stand-in for libbox's NetworkQualityTest (stubs/): timed HTTP downloads and uploads.
package io.nekohasekai.libbox;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * In this stub the test is plain HttpURLConnection traffic. start first fetches the JSON config
 * and reports the time of that fetch as the latency. run then starts one thread per URL, which
 * repeats 64 KiB reads, or POSTs of 128 chunks of 64 KiB, until the deadline, the cancelled flag
 * or the shared error field stops it. The first thread to fail sets error, which also halts the
 * other thread, and run turns that error into the onError message.
 */
public class NetworkQualityTest {
    private volatile boolean cancelled;
    private volatile String error;

    /**
     * Blocks until done; rates are in bits per second. serial runs a download phase then an upload
     * phase of half the duration each, otherwise both run at once and progress is reported as the
     * "download" phase. http3 is ignored: HttpURLConnection has no HTTP/3. A cancelled test
     * reports onError("cancelled").
     */
    public void start(String configUrl, boolean serial, int durationSeconds, boolean http3,
            NetworkQualityTestHandler handler) throws Exception {
        try {
            long begin = System.nanoTime();
            JSONObject urls;
            try (InputStream in = open(configUrl).getInputStream()) {
                urls = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("urls");
            }
            long latency = (System.nanoTime() - begin) / 1_000_000;
            String download = urls.getString("large_https_download_url");
            String upload = urls.getString("https_upload_url");
            long millis = Math.max(durationSeconds, 1) * 1000L;
            long[] rates = serial
                    ? new long[] {run("download", download, null, millis / 2, handler)[0],
                            run("upload", null, upload, millis - millis / 2, handler)[1]}
                    : run("download", download, upload, millis, handler);
            handler.onResult(rates[0], rates[1], latency);
        } catch (Exception e) {
            handler.onError(cancelled ? "cancelled" : Libbox.text(e));
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private boolean stopped(long deadline) {
        return cancelled || error != null || System.nanoTime() >= deadline;
    }

    /**
     * Transfers for millis with a thread per given URL, reporting progress every 500ms, and
     * returns the download and upload rates.
     */
    private long[] run(String phase, String download, String upload, long millis, NetworkQualityTestHandler handler)
            throws Exception {
        long begin = System.nanoTime(), deadline = begin + millis * 1_000_000;
        AtomicLong received = new AtomicLong(), sent = new AtomicLong();
        List<Thread> threads = new ArrayList<>();
        if (download != null) threads.add(transfer(download, false, received, deadline));
        if (upload != null) threads.add(transfer(upload, true, sent, deadline));
        long[] rates = new long[2];
        while (threads.stream().anyMatch(Thread::isAlive)) {
            long wake = System.currentTimeMillis() + 500;
            for (Thread thread : threads) thread.join(Math.max(1, wake - System.currentTimeMillis()));
            double seconds = Math.max(System.nanoTime() - begin, 1) / 1e9;
            rates = new long[] {(long) (received.get() * 8 / seconds), (long) (sent.get() * 8 / seconds)};
            if (threads.stream().anyMatch(Thread::isAlive) && !cancelled) handler.onProgress(phase, rates[0], rates[1]);
        }
        if (cancelled) throw new Exception("cancelled");
        if (error != null) throw new Exception(error);
        return rates;
    }

    private Thread transfer(String url, boolean upload, AtomicLong count, long deadline) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65536];
            try {
                while (!stopped(deadline)) {
                    HttpURLConnection connection = open(url);
                    try {
                        if (upload) {
                            connection.setDoOutput(true);
                            connection.setRequestMethod("POST");
                            connection.setChunkedStreamingMode(buffer.length);
                            try (OutputStream out = connection.getOutputStream()) {
                                for (int i = 0; i < 128 && !stopped(deadline); i++) {
                                    out.write(buffer);
                                    count.addAndGet(buffer.length);
                                }
                            }
                            if (connection.getResponseCode() >= 400) {
                                throw new Exception("upload: HTTP " + connection.getResponseCode());
                            }
                        } else {
                            try (InputStream in = connection.getInputStream()) {
                                for (int n; !stopped(deadline) && (n = in.read(buffer)) > 0; ) count.addAndGet(n);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                if (!cancelled && error == null) error = Libbox.text(e);
            }
        }, "libbox-network-quality");
        thread.start();
        return thread;
    }
}
