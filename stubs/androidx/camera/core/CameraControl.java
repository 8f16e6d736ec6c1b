// Stand-in for CameraX (not served here), see README.
package androidx.camera.core;

public final class CameraControl {
    private volatile boolean torch;

    /**
     * Returns nothing in this stub; CameraX returns a future.
     */
    public void enableTorch(boolean torch) {
        this.torch = torch;
    }
}
