// Stand-in for libbox's SetupOptions (stubs/): paths and log settings for Libbox.setup.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath, workingPath, tempPath;
    public boolean debug;
    public int logMaxLines;
}
