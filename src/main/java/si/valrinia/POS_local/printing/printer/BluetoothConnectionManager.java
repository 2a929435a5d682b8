/*
 * Opens a Bluetooth RFCOMM socket to the printer whose address is saved under "printer" and
 * exposes the socket's output stream for sending print data. connectToPrinterForPrintingText
 * drives the sequence: it fetches the adapter (asking the user to enable it if needed), caches the
 * bonded devices and matches the saved address to one of them. It then calls
 * testPrinterConnectionForPrintingText, which creates the socket, and connectSocket, which
 * connects it and retries once on a reflective channel-1 socket. Adapter, device set, printer and
 * socket are kept in fields, so later calls on the same instance reuse them.
 */
package si.valrinia.POS_local.printing.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentString;

public class BluetoothConnectionManager {

    Activity activity;
    BluetoothAdapter bluetoothAdapter;
    Set<BluetoothDevice> pairedDevices;
    BluetoothDevice printer;
    BluetoothSocket socket;
    OutputStream outputStream;
    /**
     * Service record UUID used only when testPrinterConnectionForPrintingText creates the first
     * socket.
     */
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public BluetoothConnectionManager(Activity activity) {
        this.activity = activity;
    }

    // Dobi vse bluetooth naprave na katerih je telefon ze sparjen
    void fetchPairedDevices() {
        // The bonded set is read once and never refreshed, so a printer paired after the first
        // call is not seen by this instance.
        if(pairedDevices == null){
            pairedDevices = bluetoothAdapter.getBondedDevices();
        }
    }

    // Od vseh sparjenih naprav, izbere tiskalnik, ki je izbran
    void fetchPrinterFromPairedDevices(String address) {
        // Needs fetchPairedDevices to have run first. When no bonded address matches, printer
        // stays null and the caller reports that the printer is not paired.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice curr : pairedDevices) {
                if (curr.getAddress().equals(address)) {
                    printer = curr;
                    break;
                }
            }
        }
    }

    // Pridobi vmesnik za bluetooth
    void fetchBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Returns with the field still null; connectToPrinterForPrintingText checks the field
        // afterwards and throws.
        if (bluetoothAdapter == null) {
            Log.d("BLUETOOTH", "No bluetooth adapter available");
            return;
        }
        // Only starts the system prompt and does not wait for the answer, so the connection
        // attempt goes ahead while the adapter may still be off.
        if (!bluetoothAdapter.isEnabled()) {
            //Če ni omogočen pozove pojavni prozor
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBluetooth, 0);
        }
    }

    /**
     * An already connected socket is returned as true without reconnecting. If the first connect
     * fails, the socket is closed and replaced by one from the reflective createRfcommSocket on
     * channel 1. If that also fails, it is closed and an IOException is thrown. After a successful
     * fallback connect, the method returns true.
     */
    boolean connectSocket() throws IOException  {
        if (!socket.isConnected()) {
            try {
                socket.connect();
            } catch (IOException ex) {
                Log.d("BLUETOOTH", "Socket closed, opening backup socket.");
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                try {
                    // createRfcommSocket is not reached through a public method, so it is looked
                    // up by name. The channel is fixed at 1.
                    socket = (BluetoothSocket) printer.getClass().getMethod("createRfcommSocket", int.class).invoke(printer, 1);
                    socket.connect();
                }catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e) {
                    e.printStackTrace();
                    try {
                        socket.close();
                    } catch (IOException closeEx) {
                        closeEx.printStackTrace();
                    }
                    throw new IOException("Could not connect to bluetooth socket");
                }
                return true;
            }
        }
        return socket.isConnected();
    }

    void connectToPrinterForPrintingText() throws IOException {
        // Fetch bluetooth adapter, paired devices and printer
        fetchBluetoothAdapter();
        if (bluetoothAdapter == null) {
            throw new IOException("Naprava nima bluetooth vmesnika.");
        }
        fetchPairedDevices();
        // The lookup runs only while printer is unset, so once a device is found, a changed saved
        // address is not picked up by this instance.
        if (printer == null) {
            String address =  GPersistentString.Get("printer");
            if (address.equals("")) {
                throw new IOException("Tiskalnik ni nastavljen! Izberite tiskalnik v nastavitvah.");
            }
            fetchPrinterFromPairedDevices(address);
        }
        // Ko imamo printer object (bluetooth device object)
        // lahko poskusimo za ugotoviti ali se uspesno odpre vticnico in ali lahko prek nje uspesno posilja ukaze
        if (printer != null) {
            testPrinterConnectionForPrintingText();
            // The stream is taken only after testPrinterConnectionForPrintingText has returned
            // without throwing, that is, after a connected socket.
            outputStream = socket.getOutputStream();
        }
        else{
            // The saved name is used only in the message. Without a name, the generic wording is
            // used.
            String printer_name = GPersistentString.Get("printer_name");
            String errorMessage = printer_name.isEmpty()
                    ? "Izbran tiskalnik ni med sparjenimi napravami. Sparite ga v nastavitvah naprave."
                    : "Tiskalnik '" + printer_name + "' ni med sparjenimi napravami. Sparite ga v nastavitvah naprave.";
            throw new IOException(errorMessage);
        }
    }

    /**
     * Closes the stream before its socket and skips either one if it is null. Neither field is
     * reset, so a later connect reuses the closed socket object.
     */
    void disconnectFromPrinterForPrintingText() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Needs printer to be non-null. The socket is created only on the first call; afterwards the
     * existing one is passed to connectSocket.
     */
    void testPrinterConnectionForPrintingText() throws IOException {
        if (socket == null) {
            socket = printer.createRfcommSocketToServiceRecord(uuid);
        }
        if (!connectSocket()) {
            throw new IOException("Printer connection unsuccessful!");
        }
    }
}
