// Stand-in for libbox's StringBox (stubs/): a boxed string result.
package io.nekohasekai.libbox;

public class StringBox {
    public String value;
}
