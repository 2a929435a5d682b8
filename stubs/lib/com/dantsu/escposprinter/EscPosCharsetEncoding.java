// Stand-in for the ESC/POS printer library (not on Maven Central): a text charset and the ESC t command that selects it.
package com.dantsu.escposprinter;

public class EscPosCharsetEncoding {

    private final String charsetName;
    private final byte[] command;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.command = new byte[]{0x1B, 0x74, (byte) escPosCharsetId};
    }

    public String getName() {
        return charsetName;
    }

    public byte[] getCommand() {
        return command;
    }
}
