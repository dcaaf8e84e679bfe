/*
 * Static helpers; ConvertBytesToHexString writes two hex digits per byte, so bytes 0x0A, 0xFF give
 * "0aff" or "0AFF".
 */
package Common;

public final class Helper {
    private Helper() {
    }

    public static String ConvertBytesToHexString(byte[] bytes, boolean upperCase) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            result.append(String.format(upperCase ? "%02X" : "%02x", b));
        return result.toString();
    }
}
