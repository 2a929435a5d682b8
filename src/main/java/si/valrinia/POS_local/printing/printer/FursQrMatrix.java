package si.valrinia.POS_local.printing.printer;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.EnumMap;
import java.util.Map;

public final class FursQrMatrix {

    public static final int QUIET_ZONE_MODULES = 4;

    private FursQrMatrix() {
    }

    /**
     * Encodes text into a bare QR module matrix with ZXing at error-correction level M, using a
     * UTF-8 character-set hint. The matrix has no quiet zone, which is why QUIET_ZONE_MODULES is
     * exported for the renderer to add.
     */
    public static ByteMatrix encode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        QRCode qr = Encoder.encode(text, ErrorCorrectionLevel.M, hints);
        return qr.getMatrix();
    }
}
