/*
 * Emulates handle-based native digests with BouncyCastle, keeping one digest per handle in a
 * concurrent map so callers hold only a long. A handle's life runs from Create through Update
 * calls, optional export and restore of its encoded state, and the final result, until Destroy
 * drops it.
 */
package Hashing;

import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Digests by handle, as the native hashing library of the larger program gives them; computed here with BouncyCastle.
 */
final class Native {
    /**
     * Bytes pass through a heap array of at most this size, since a direct buffer has no array to
     * hand to the digest.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final AtomicLong __NextHandle = new AtomicLong();
    private static final Map<Long, org.bouncycastle.crypto.Digest> __Digests = new ConcurrentHashMap<>();

    private Native() {
    }

    private static org.bouncycastle.crypto.Digest NewDigest(int type, byte[] state) {
        // type is a HashType ordinal, and htSHA3_256 takes the default branch. A non-null state
        // resumes a digest partway through its data.
        switch (HashType.values()[type]) {
            case htMD5:
                return state == null ? new MD5Digest() : new MD5Digest(state);
            case htSHA1:
                return state == null ? new SHA1Digest() : new SHA1Digest(state);
            case htSHA224:
                return state == null ? new SHA224Digest() : new SHA224Digest(state);
            case htSHA256:
                return state == null ? new SHA256Digest() : new SHA256Digest(state);
            case htSHA384:
                return state == null ? new SHA384Digest() : new SHA384Digest(state);
            case htSHA512:
                return state == null ? new SHA512Digest() : new SHA512Digest(state);
            default:
                return state == null ? new SHA3Digest(256) : new SHA3Digest(state);
        }
    }

    static long Create(int type) {
        long handle = __NextHandle.incrementAndGet();
        __Digests.put(handle, NewDigest(type, null));
        return handle;
    }

    static void Destroy(long handle) {
        __Digests.remove(handle);
    }

    static void Update(long handle, ByteBuffer buffer, int size) {
        org.bouncycastle.crypto.Digest digest = __Digests.get(handle);
        // With size 100 KiB the chunk is 64 KiB, and the loop hashes 64 KiB then 36 KiB; size 0
        // hashes nothing.
        byte[] chunk = new byte[Math.min(size, CHUNK_SIZE)];
        for (int offset = 0; offset < size; offset += chunk.length) {
            int count = Math.min(chunk.length, size - offset);
            // Absolute get reads from index 0 onward and leaves the buffer's position unchanged.
            buffer.get(offset, chunk, 0, count);
            digest.update(chunk, 0, count);
        }
    }

    static byte[] GetState(long handle, int type, int size) {
        return ((EncodableDigest) __Digests.get(handle)).getEncodedState();
    }

    static void SetState(long handle, int type, byte[] state, int size) {
        // Swaps in a digest rebuilt from state, so data fed to the old one no longer counts.
        __Digests.put(handle, NewDigest(type, state));
    }

    static byte[] GetFinalResult(long handle) {
        org.bouncycastle.crypto.Digest digest = __Digests.get(handle);
        byte[] result = new byte[digest.getDigestSize()];
        // doFinal also resets the BouncyCastle digest, so later Updates on this handle start a new
        // hash.
        digest.doFinal(result, 0);
        return result;
    }
}
