/*
 * Stand-in for CameraX (a device: Robolectric has no camera pipeline). Only the members that
 * BottomSheetAbsen calls; the README's "stubs/" section names it.
 */
package androidx.camera.core;

/** Which lens to use; the stand-in camera has one picture. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
