package si.valrinia.POS_local.printing.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Printer chooser: the paired-device selection dialog (permission check, adapter/enable checks,
 * paired-device list, "Tiskalnik ni izbran" / none-picked option, persistence, toasts).
 */
public final class PrinterChooser {

    /** Shared printer-selection preference keys. */
    private static final String KEY_ADDRESS = "printer";
    /**
     * Stored empty when the chosen device reports no name; describeSelected then shows only the
     * address.
     */
    private static final String KEY_NAME = "printer_name";

    private static final String NONE = "Tiskalnik ni izbran";
    private static final String UNKNOWN_DEVICE = "Neznana naprava";

    public static final int PERMISSION_REQUEST = 100;

    private PrinterChooser() {
    }

    /**
     * A selection exists exactly when the stored address is non-empty, and clearSelection writes
     * empty strings.
     */
    public static boolean isSelected() {
        return !GPersistentString.Get(KEY_ADDRESS).isEmpty();
    }

    /**
     * Returns NONE when there is no address, otherwise "name (address)", or just the address when
     * the name is empty.
     */
    public static String describeSelected() {
        String address = GPersistentString.Get(KEY_ADDRESS);
        if (address.isEmpty()) {
            return NONE;
        }
        String name = GPersistentString.Get(KEY_NAME);
        return name.isEmpty() ? address : name + " (" + address + ")";
    }

    /**
     * Opens the paired-device dialog and persists the selection. {@code onPicked} runs immediately
     * after a choice (or the no-selection option) is saved, so callers can refresh their UI.
     * Requests BLUETOOTH_CONNECT permission on Android 12+, reports an unsupported adapter,
     * a disabled adapter, and an empty paired-device list.
     */
    public static void choose(final Activity activity, final Runnable onPicked) {
        // Runtime permission needed to read paired devices and choose a printer on Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog is not opened in this call. The permission result arrives with
            // PERMISSION_REQUEST as its request code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    PERMISSION_REQUEST);
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            toast(activity, "Bluetooth ni podprt na tej napravi", Toast.LENGTH_SHORT);
            return;
        }
        if (!adapter.isEnabled()) {
            toast(activity, "Prosimo, vklopite Bluetooth", Toast.LENGTH_SHORT);
            return;
        }

        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        // With nothing paired and nothing selected there is nothing to choose, so only a toast is
        // shown.
        if (paired == null || paired.isEmpty()) {
            if (!isSelected()) {
                toast(activity, "Ni sparjenih Bluetooth naprav. Sparite tiskalnik v nastavitvah naprave.",
                        Toast.LENGTH_LONG);
                return;
            }
            // No paired devices, but one is already selected — still open the dialog so the
            // "Tiskalnik ni izbran" / none-picked option stays reachable.
            showDeviceDialog(activity, new ArrayList<>(), onPicked);
            return;
        }

        showDeviceDialog(activity, new ArrayList<>(paired), onPicked);
    }

    /** Device-selection dialog: the none option followed by the given devices. */
    private static void showDeviceDialog(final Activity activity, final ArrayList<BluetoothDevice> devices,
                                         final Runnable onPicked) {
        ArrayList<String> items = new ArrayList<>();
        // Item 0 is always NONE, so device i sits at list position i + 1.
        items.add(NONE);
        for (BluetoothDevice dev : devices) {
            String name = dev.getName();
            if (name == null || name.isEmpty()) {
                // The placeholder is for display only; the stored name stays empty.
                name = UNKNOWN_DEVICE;
            }
            items.add(name + "\n" + dev.getAddress());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_list_item_1, items);

        // Cancel closes the dialog without saving anything or calling onPicked.
        new AlertDialog.Builder(activity)
                .setTitle("Izberite tiskalnik")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // 'none' option selected
                            clearSelection();
                            toast(activity, NONE, Toast.LENGTH_SHORT);
                            if (onPicked != null) {
                                onPicked.run();
                            }
                            return;
                        }

                        // Shifts by one to skip the NONE item at position 0.
                        BluetoothDevice chosen = devices.get(which - 1);
                        String chosenName = chosen.getName();
                        if (chosenName == null) {
                            chosenName = "";
                        }
                        // Address and name are saved before onPicked runs, so the callback sees
                        // the new selection.
                        GPersistentString.Set(KEY_ADDRESS, chosen.getAddress());
                        GPersistentString.Set(KEY_NAME, chosenName);
                        toast(activity, "Tiskalnik nastavljen: " + chosenName, Toast.LENGTH_SHORT);
                        if (onPicked != null) {
                            onPicked.run();
                        }
                    }
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    private static void clearSelection() {
        GPersistentString.Set(KEY_ADDRESS, "");
        GPersistentString.Set(KEY_NAME, "");
    }

    private static void toast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
