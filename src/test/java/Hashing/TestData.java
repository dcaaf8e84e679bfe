package Hashing;

import Common.Buffers.CopyBuffer;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

public final class TestData {
    public static final int MIB = 1024 * 1024;
    private static final String[] ALGORITHMS = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256"};

    public static byte[] Data(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Standard digest of data[from, to), in lower-case hex. */
    public static String Hash(HashType type, byte[] data, int from, int to) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHMS[type.ordinal()]);
        digest.update(data, from, to - from);
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest())
            result.append(String.format("%02x", b));
        return result.toString();
    }

    public static CopyBuffer Fill(CopyBuffer buffer, byte[] data, int from, int count) {
        buffer.Buffer().put(0, Arrays.copyOfRange(data, from, from + count));
        return buffer;
    }
}
