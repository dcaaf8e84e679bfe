/*
 * Shared test fixtures. They give repeatable random data, reference digests from the JDK
 * MessageDigest, and segments as the "START-END HASH" lines the tests compare. A helper copies a
 * slice of data to the start of a copy buffer.
 */
package Hashing;

import Common.Buffers.CopyBuffer;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class TestData {
    public static final int MIB = 1024 * 1024;
    /**
     * Indexed by HashType ordinal, so it must follow that enum's order.
     */
    private static final String[] ALGORITHMS = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256"};

    public static byte[] Data(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes equal sizes give the same bytes in every run and test.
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

    /** Segments as "START-END HASH" lines. */
    public static List<String> Lines(ChecksumSegment[] segments) {
        List<String> result = new ArrayList<>();
        for (ChecksumSegment segment : segments == null ? new ChecksumSegment[0] : segments)
            result.add(segment.StartLba() + "-" + segment.EndLba() + " " + segment.Hash());
        return result;
    }

    /** The line of an MD5 segment over sectors startLba to endLba of data. */
    public static String Segment(byte[] data, long startLba, long endLba) throws Exception {
        // Sectors become byte offsets: sectors 0 to 4095 are bytes 0 up to 2097152, exclusive.
        return startLba + "-" + endLba + " " + Hash(HashType.htMD5, data, (int) startLba * 512, (int) (endLba + 1) * 512);
    }

    public static CopyBuffer Fill(CopyBuffer buffer, byte[] data, int from, int count) {
        // Absolute put writes at index 0 and leaves the buffer's position unchanged.
        buffer.Buffer().put(0, Arrays.copyOfRange(data, from, from + count));
        return buffer;
    }
}
