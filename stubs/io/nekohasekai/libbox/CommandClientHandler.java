// Stand-in for libbox's CommandClientHandler (stubs/): the receiver of a CommandClient's stream.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void serviceStarted();

    void writeStatus(StatusMessage message);

    void writeLogs(LogIterator logs);

    void writeGroups(OutboundGroupIterator groups);

    void writeOutbounds(OutboundGroupItemIterator outbounds);

    void initializeClashMode(StringIterator modes, String current);

    void updateClashMode(int index);

    void writeConnectionEvents(ConnectionEvents events);
}
