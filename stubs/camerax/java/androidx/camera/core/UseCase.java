/*
 * Stand-in for CameraX (a device: Robolectric has no camera pipeline). Only the members that
 * BottomSheetAbsen calls.
 */
package androidx.camera.core;

/** A use case bound to the stand-in camera by ProcessCameraProvider. */
public abstract class UseCase {
    boolean bound;

    /** Called by the stand-in ProcessCameraProvider when the use case is bound or unbound. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
