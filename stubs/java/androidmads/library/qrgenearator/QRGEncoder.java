// Stand-in for the library "androidmads.library.qrgenearator" (QRGenearator), which no registry
// serves. Only what the app uses: encoding text as a square QR code bitmap, drawn with ZXing's
// QRCodeWriter (black modules on white).
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRGEncoder {

    private final String contents;
    private final int dimension;

    /**
     * @param data      the text to encode
     * @param bundle    extra data of the other content types; not used for {@link QRGContents.Type#TEXT}
     * @param type      the content type ({@link QRGContents.Type#TEXT})
     * @param dimension the width and height of the bitmap, in pixels
     */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        // The bundle and type are dropped, so every content is encoded exactly as given. The
        // library itself turns other types, such as phone or email, into their URI forms before
        // encoding.
        this.contents = data;
        this.dimension = dimension;
    }

    /** The QR code as a dimension x dimension bitmap, or null when the data cannot be encoded. */
    public Bitmap getBitmap() {
        if (contents == null || contents.isEmpty() || dimension <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("QRGEncoder", "Could not encode the QR code: " + e.getMessage());
            return null;
        }
    }
}
