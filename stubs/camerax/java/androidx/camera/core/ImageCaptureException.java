/*
 * Stand-in for CameraX (a device: Robolectric has no camera pipeline). Only the members that
 * BottomSheetAbsen calls.
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * Takes no error code, unlike CameraX, whose constructor takes an int error code first.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
