/* Stand-in for ML Kit's native barcode result (ML Kit's detector is an Android-only native
   library, not rebuilt here): one ZXing result with ML Kit's format and value-type numbers. */
package com.google.mlkit.vision.barcode.internal;

import android.graphics.Point;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ResultParser;

public class BarcodeResult {
    private final String text;
    private final int format;
    private final Point[] points;
    private final int valueType;

    public BarcodeResult(Result result) {
        this.text = result.getText();
        this.format = formatOf(result);
        this.points = pointsOf(result);
        this.valueType = valueTypeOf(result);
    }

    public String getRawValue() {
        return text;
    }

    public int getFormat() {
        return format;
    }

    /* null when ZXing gives no points. */
    public Point[] getCornerPoints() {
        return points;
    }

    public int getValueType() {
        return valueType;
    }

    private static int formatOf(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return 1;
            case CODE_39: return 2;
            case CODE_93: return 4;
            case CODABAR: return 8;
            case DATA_MATRIX: return 16;
            case EAN_13: return 32;
            case EAN_8: return 64;
            case ITF: return 128;
            case QR_CODE: return 256;
            case UPC_A: return 512;
            case UPC_E: return 1024;
            case PDF_417: return 2048;
            case AZTEC: return 4096;
            // ZXing formats with no case here, such as MaxiCode or RSS, get 0 in this stub,
            // whereas ML Kit reports an unknown format as -1 and uses 0 to mean all formats.
            default: return 0;
        }
    }

    private static Point[] pointsOf(Result result) {
        ResultPoint[] resultPoints = result.getResultPoints();
        if (resultPoints == null) {
            return null;
        }
        Point[] out = new Point[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            out[i] = new Point(Math.round(resultPoints[i].getX()), Math.round(resultPoints[i].getY()));
        }
        return out;
    }

    private static int valueTypeOf(Result result) {
        switch (ResultParser.parseResult(result).getType()) {
            case ADDRESSBOOK: return 1;
            case EMAIL_ADDRESS: return 2;
            case ISBN: return 3;
            case TEL: return 4;
            case PRODUCT: return 5;
            case SMS: return 6;
            case TEXT: return 7;
            case URI: return 8;
            case WIFI: return 9;
            case GEO: return 10;
            case CALENDAR: return 11;
            default: return 0;
        }
    }
}
