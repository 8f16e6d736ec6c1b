// Stand-in for CameraX's view (not served here), see README: a plain view with its implementation
// mode and surface provider.
package androidx.camera.view;

import android.content.Context;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public PreviewView(Context context) {
        super(context);
    }

    /**
     * Only stored; unlike CameraX, it changes nothing about how the view renders.
     */
    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
