// Stand-in for CameraX (not served here), see README: the preview use case; the stand-in camera
// draws nothing on its surface.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    /**
     * Empty here; CameraX sends preview frames to the provider's surface.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
