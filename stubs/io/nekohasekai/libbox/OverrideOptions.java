// Stand-in for libbox's OverrideOptions (stubs/): per-start overrides; the stand-in has none.
package io.nekohasekai.libbox;

public class OverrideOptions {
}
