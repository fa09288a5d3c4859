package com.MelbeRel.EnMesh.ble;

/**
 * The values the wizard collects for the mesh node, and the commands the node understands.
 * A write command is one opcode byte written to the command characteristic; the node then puts
 * its answer on the response characteristic. The read command is an empty array: it reads that
 * answer.
 */
public class BleCommands {

    public static String username;
    public static String password;
    public static String ssid;

    /** Answer: the SSID length in bytes, as one byte. */
    public static final byte OP_SSID_LENGTH = 0x01;
    /** Answer: the next chunk of the SSID (at most 21 bytes). */
    public static final byte OP_SSID_DATA = 0x02;
    /** Answer: the password length in bytes, as one byte. */
    public static final byte OP_PASSWORD_LENGTH = 0x03;
    /** Answer: the next chunk of the password (at most 21 bytes). */
    public static final byte OP_PASSWORD_DATA = 0x04;

    public static byte[] ssidLengthCommand() {
        return new byte[] {OP_SSID_LENGTH};
    }

    public static byte[] ssidDataCommand() {
        return new byte[] {OP_SSID_DATA};
    }

    public static byte[] passwordLengthCommand() {
        return new byte[] {OP_PASSWORD_LENGTH};
    }

    public static byte[] passwordDataCommand() {
        return new byte[] {OP_PASSWORD_DATA};
    }

    public static byte[] readResponseCommand() {
        return new byte[0];
    }

    public static boolean isRead(byte[] command) {
        return command.length == 0;
    }
}
