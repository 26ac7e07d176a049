// Stand-in for libbox's STUNTest (stubs/): one RFC 5389 Binding Request over UDP.
package io.nekohasekai.libbox;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * In this stub, start sends a single Binding Request with a random 12-byte transaction id. It
 * skips any datagram that is not a success response carrying that id and the magic cookie, so
 * stray packets only use up the 3-second budget. The receive timeout is recomputed on each pass
 * from the send time. cancel closes the shared socket, so a receive in progress throws and start
 * reports the cancellation.
 */
public class STUNTest {
    private static final int COOKIE = 0x2112A442;
    private volatile DatagramSocket socket;
    private volatile boolean cancelled;

    /**
     * Blocks until the mapped address arrives, something fails, 3s pass or cancel() is called;
     * a cancelled test reports onError("cancelled").
     */
    public void start(String address, STUNTestHandler handler) throws Exception {
        String host;
        int port;
        try {
            host = address.substring(0, address.lastIndexOf(':')).replace("[", "").replace("]", "");
            port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            if (host.isEmpty()) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            handler.onError("invalid address: " + address);
            return;
        }
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            if (cancelled) throw new Exception("cancelled");
            byte[] request = new byte[20];
            ByteBuffer.wrap(request).putShort((short) 1).putShort((short) 0).putInt(COOKIE);
            byte[] id = new byte[12];
            new SecureRandom().nextBytes(id);
            System.arraycopy(id, 0, request, 8, 12);
            long begin = System.nanoTime();
            udp.send(new DatagramPacket(request, 20, InetAddress.getByName(host), port));
            byte[] buffer = new byte[1500];
            while (true) {
                udp.setSoTimeout((int) Math.max(1, 3000 - (System.nanoTime() - begin) / 1_000_000));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                ByteBuffer response = ByteBuffer.wrap(buffer, 0, packet.getLength());
                if (packet.getLength() < 20 || response.getShort(0) != 0x0101 || response.getInt(4) != COOKIE
                        || !Arrays.equals(Arrays.copyOfRange(buffer, 8, 20), id)) {
                    continue;
                }
                long latency = (System.nanoTime() - begin) / 1_000_000;
                String mapped = null;
                int end = Math.min(packet.getLength(), 20 + (response.getShort(2) & 0xffff));
                for (int at = 20; at + 4 <= end; ) {
                    int type = response.getShort(at) & 0xffff, length = response.getShort(at + 2) & 0xffff;
                    // XOR-MAPPED-ADDRESS wins over MAPPED-ADDRESS.
                    if ((type == 0x0020 || type == 0x0001 && mapped == null) && length >= 8 && at + 4 + length <= end) {
                        mapped = mapped(buffer, at + 4, type == 0x0020 ? request : null);
                    }
                    at += 4 + ((length + 3) & ~3);
                }
                if (mapped == null) throw new Exception("no mapped address in the STUN response");
                handler.onResult(mapped, latency);
                return;
            }
        } catch (Exception e) {
            handler.onError(cancelled ? "cancelled" : Libbox.text(e));
        }
    }

    /**
     * Reads an address attribute's value; with the request given, undoes the XOR with its magic
     * cookie and transaction id.
     */
    private static String mapped(byte[] value, int at, byte[] request) throws Exception {
        byte[] address = Arrays.copyOfRange(value, at + 4, at + 4 + (value[at + 1] == 1 ? 4 : 16));
        int port = (value[at + 2] & 0xff) << 8 | value[at + 3] & 0xff;
        if (request != null) {
            port ^= COOKIE >>> 16;
            for (int i = 0; i < address.length; i++) address[i] ^= request[4 + i];
        }
        String host = InetAddress.getByAddress(address).getHostAddress();
        return (address.length == 16 ? "[" + host + "]" : host) + ":" + port;
    }

    public void cancel() {
        cancelled = true;
        DatagramSocket current = socket;
        if (current != null) current.close();
    }
}
