package com.dallelor.janoslib.utils;

public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Parses up to 16 hex digits; addresses above 7FFFFFFFFFFFFFFF come back negative with the same
     * 64 bits.
     */
    public static long parseHexAsLong(String hexString) {
        return Long.parseUnsignedLong(hexString.trim(), 16);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Sixteen bytes a line: the offset, the bytes in hex, then the printable characters.
     */
    public static String hexDump(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += 16) {
            sb.append(String.format("%04X ", offset));
            for (int i = offset; i < offset + 16; i++) {
                sb.append(i < bytes.length ? String.format(" %02X", bytes[i] & 0xFF) : "   ");
            }
            sb.append("  ");
            for (int i = offset; i < offset + 16 && i < bytes.length; i++) {
                sb.append(toPrintable(bytes[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The bytes as text, with a dot for each byte that isn't printable.
     */
    public static String getString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toPrintable(b));
        }
        return sb.toString();
    }

    private static char toPrintable(byte b) {
        return (32 <= b && 127 > b) ? (char) b : '.';
    }
}
