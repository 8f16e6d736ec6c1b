// Stand-in for ML Kit (its detection runs only in Android-native code), see README: reads QR codes
// from an image's luminance (its Y plane) with ZXing, on a thread of its own, and answers through
// a Task: the codes found, an empty list where there is none, a failure where one can't be read.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanner implements AutoCloseable {
    private final BarcodeScannerOptions options;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(executor, () -> {
            if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return Collections.emptyList();
            Image media = image.getMediaImage();
            Image.Plane luma = media.getPlanes()[0];
            ByteBuffer buffer = luma.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luma.getRowStride(),
                    media.getHeight(), 0, 0, media.getWidth(), media.getHeight(), false);
            try {
                // At most one code per image is reported, unlike ML Kit, which returns every
                // barcode it detects; formats other than QR are never read.
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                return Collections.singletonList(new Barcode(text));
            } catch (NotFoundException none) {
                return Collections.emptyList();
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
