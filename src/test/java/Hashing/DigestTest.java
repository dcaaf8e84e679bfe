/*
 * For every HashType, checks that a Digest's final value matches the JDK digest of the same bytes.
 * It also checks that hashing can go on after reading that value, and that a new Digest resumed
 * from a saved state finishes all 3000 bytes correctly.
 */
package Hashing;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static Hashing.TestData.Hash;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DigestTest {
    private final byte[] __Data = TestData.Data(3000);

    private void Update(Digest digest, int from, int to) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
        buffer.put(__Data, from, to - from);
        digest.UpdateByteBuffer(buffer, to - from);
    }

    @Test
    void DigestGoesOnAfterFinalDigestAndFromSavedState() throws Exception {
        for (HashType type : HashType.values()) {
            Digest digest = new Digest(type);
            Update(digest, 0, 1000);
            assertEquals(Hash(type, __Data, 0, 1000), digest.GetFinalDigest(), type.toString());
            // A second read in a row must give the same value, so reading the final digest must
            // not disturb further hashing.
            assertEquals(Hash(type, __Data, 0, 1000), digest.GetFinalDigest(), type.toString());
            Update(digest, 1000, 1333);
            assertEquals(Hash(type, __Data, 0, 1333), digest.GetFinalDigest(), type.toString());
            Digest resumed = new Digest(type);
            resumed.Resume(digest.GetState());
            Update(resumed, 1333, 3000);
            assertEquals(Hash(type, __Data, 0, 3000), resumed.GetFinalDigest(), type.toString());
        }
    }
}
