/*
 * Checks that Pack turns segments into three parallel arrays of starts, ends and hashes, kept in
 * input order. It also checks that a null array throws NullPointerException.
 */
package Hashing;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChecksumSegmentTest {
    @Test
    void PackGivesStartsEndsAndHashesInOrder() {
        Object[] packed = ChecksumSegment.Pack(new ChecksumSegment[]{new ChecksumSegment(0, 9, "a"), new ChecksumSegment(10, 15, "b")});
        assertArrayEquals(new long[]{0, 10}, (long[]) packed[0]);
        assertArrayEquals(new long[]{9, 15}, (long[]) packed[1]);
        assertArrayEquals(new String[]{"a", "b"}, (String[]) packed[2]);
        assertThrows(NullPointerException.class, () -> ChecksumSegment.Pack(null));
    }
}
