// Stand-in for androidx.camera's SurfaceOrderQuirk (stubs/): an empty quirk marker class, used as a map key.
package androidx.camera.core.internal.compat.quirk;

public class SurfaceOrderQuirk {
}
