// Stand-in for CameraX (not served here), see README: the device has the back camera alone.
package androidx.camera.core;

public final class CameraSelector {
    /**
     * A plain marker here; CameraX's constant selects the back-facing lens.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
