// Stand-in for CameraX (not served here), see README: a device with one back camera that films the
// picture file named by the system property camera.picture (PNG or JPEG). Its frames carry the
// picture's luminance in their Y plane and go to the bound ImageAnalysis's analyzer, on its
// executor, one at a time until unbound. With no picture set there is no camera.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Thread frames;

    /**
     * Completes at once with one shared instance and ignores the context.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(INSTANCE));
    }

    /**
     * Owner and selector are ignored and frames start at once, unlike CameraX, which matches the
     * selector and runs use cases only while the lifecycle is started.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        String picture = System.getProperty("camera.picture", "");
        if (picture.isEmpty()) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new File(picture));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) throw new IllegalStateException("The camera cannot open " + picture);
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                luminance[y * width + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
            }
        }

        // Earlier bindings are dropped first, whereas CameraX keeps use cases bound before.
        unbindAll();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).analyzer != null) {
                ImageAnalysis analysis = (ImageAnalysis) useCase;
                frames = new Thread(() -> film(analysis, width, height, luminance), "camera");
                frames.setDaemon(true);
                frames.start();
            }
        }
        return new Camera();
    }

    public synchronized void unbindAll() {
        if (frames != null) frames.interrupt();
        frames = null;
    }

    private static void film(ImageAnalysis analysis, int width, int height, byte[] luminance) {
        try {
            for (long timestamp = 0; ; timestamp += 33_000_000L) {
                Frame frame = new Frame(new LumaImage(width, height, luminance, timestamp));
                analysis.executor.execute(() -> analysis.analyzer.analyze(frame));
                frame.closed.await();
                Thread.sleep(33);
            }
        } catch (InterruptedException | RejectedExecutionException stopped) {
            // Unbound, or the analyzer's executor is shut down.
        }
    }

    private static final class Frame implements ImageProxy {
        final CountDownLatch closed = new CountDownLatch(1);
        private final Image image;

        Frame(Image image) {
            this.image = image;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        /**
         * Only lets the filming thread send the next frame and leaves the image open, unlike
         * CameraX, whose close also closes the image.
         */
        @Override
        public void close() {
            closed.countDown();
        }
    }

    /** A YUV_420_888 image of which only the Y plane is read. */
    private static final class LumaImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        LumaImage(int width, int height, byte[] luminance, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            // Only the Y plane is given, while a real YUV_420_888 image has three planes.
            planes = new Plane[] { new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luminance).asReadOnlyBuffer();
                }
            } };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing, unlike Image.close, after which the image's planes can no longer be used.
         */
        @Override
        public void close() {
        }
    }
}
