package si.valrinia.POS_local.printing.printer;

import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.util.Arrays;
import java.util.UUID;

/**
 * BluetoothConnection subclass that forces the SPP UUID (0x1101).
 * Also overrides write() to replace the library's line spacing command
 * (ESC 3 30) with a shorter one.
 */
public class SppBluetoothConnection extends BluetoothConnection {

    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] LIBRARY_LINE_SPACING = {0x1B, 0x33, 0x1E}; // 30 dots
    private static final byte[] LINE_SPACING = {0x1B, 0x33, 0x18};          // 24 dots

    public SppBluetoothConnection(BluetoothDevice device) {
        super(device);
    }

    @Override
    protected UUID getDeviceUUID() {
        return SPP_UUID;
    }

    @Override
    public void write(byte[] data) {
        // Library uses ESC 3 30 (30-dot spacing); send 24 dots instead.
        if (Arrays.equals(data, LIBRARY_LINE_SPACING)) {
            super.write(LINE_SPACING);
            return;
        }

        super.write(data);

        // After ESC @ (printer reset) set the shorter line spacing again.
        if (Arrays.equals(data, RESET)) {
            super.write(LINE_SPACING);
        }
    }
}
