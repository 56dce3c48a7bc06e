/* Stand-in for ML Kit's InputImage (ML Kit's detector is an Android-only native library, not
   rebuilt here): a camera frame in NV21 or YV12. */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;

public class InputImage {
    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotation;
    private final int format;

    private InputImage(byte[] bytes, int width, int height, int rotation, int format) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotation, int format) {
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        // The rotation is stored without any check in this stub, unlike ML Kit, which rejects any
        // rotation other than 0, 90, 180 or 270.
        return new InputImage(bytes, width, height, rotation, format);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFormat() {
        return format;
    }
}
