// Stand-in for the ESC/POS printer library (not on Maven Central): a printer link that buffers bytes and sends them on send().
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {

    protected OutputStream outputStream;
    protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    /** Adds bytes to the buffer; nothing goes out until {@link #send()}. */
    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    /** Writes the buffer to the printer and empties it. */
    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Unable to send data to device.");
        }
        try {
            data.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        } finally {
            data.reset();
        }
    }
}
