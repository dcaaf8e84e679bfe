/*
 * Wraps a native hash context, held as the handle __Pointer, and serializes every native call on
 * __Lock. GetFinalDigest saves the state, finalizes, and then restores the saved state, so hashing
 * can continue after a checksum is read. GetState and Resume pass raw state bytes of a size fixed
 * per type. That size is 204 for SHA3-256, and digest size plus 16 for the other types.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Helper;

import java.nio.ByteBuffer;

/*
     This class allows you to:
     *) update the value while reading many blocks of data
     *) get the current state of the digest (with remainder)
     *) get the completed digest
     *) resume the digest with the saved state after reading new data
 */
public class Digest {
    public static final int ADDITIONAL_STATE_BYTES = 16; // special service data
    private static final int SHA3_STATE_SIZE = 204;
    private HashType __Type;
    @SuppressWarnings("FieldCanBeLocal")
    private long __Pointer;
    private final Object __Lock = new Object();

    public Digest(HashType type) {
        if (type == null)
            throw new IllegalArgumentException("type");
        __Pointer = 0;
        __Type = type;
        Reset();
    }

    /**
     * The enum ordinal is what the native side receives, so reordering the HashType constants
     * changes which algorithm is chosen.
     */
    private int TypeAsInt() {
        return __Type.ordinal();
    }

    private int GetStateSize() {
        if (__Type == HashType.htSHA3_256)
            return SHA3_STATE_SIZE;
        // For example, SHA-1 gives 20 + 16 = 36 state bytes.
        return DigestSize() + ADDITIONAL_STATE_BYTES;
    }

    public void UpdateByteBuffer(ByteBuffer byteBuffer, int currentSize) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        synchronized (__Lock) {
            if (byteBuffer.capacity() < currentSize)
                AtolaLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < currentSize" + "    " + byteBuffer.capacity() + " < " + currentSize);
            if (!byteBuffer.isDirect())
                AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
            // The limit is saved and restored around the native call, so the caller's view of the
            // buffer stays the same.
            final int lim = byteBuffer.limit();
            Native.Update(__Pointer, byteBuffer, currentSize);
            byteBuffer.limit(lim);
        }
    }

    public void Resume(DigestState state) {
        synchronized (__Lock) {
            final byte[] byteData = state.Bytes();
            // A short array only logs a warning, and the count is still passed on.
            if (byteData.length < state.BytesCount()) {
                AtolaLogger.WriteWarning("Resume: byteData.length < state.BytesCount()" + "    " + byteData.length + " < " + state.BytesCount());
            }
            // The long byte count is narrowed to int here.
            Native.SetState(__Pointer, TypeAsInt(), byteData, (int) state.BytesCount());
        }
    }

    public int DigestSize() {
        switch (__Type) {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
                return 32;
            case htSHA256:
                return 32;
            case htSHA384:
                return 64;
            case htSHA512:
                return 64;
            case htSHA3_256:
                return 32;
            default:
                // Any type not listed above throws, and so does GetStateSize for that type.
                throw new UnsupportedOperationException(__Type.toString());
        }
    }

    public DigestState GetState() {
        int size = GetStateSize();
        byte[] byteState = GetStateArray(size);
        return new DigestState(__Type, byteState, size);
    }

    byte[] GetStateArray(int size) {
        synchronized (__Lock) {
            return Native.GetState(__Pointer, TypeAsInt(), size);
        }
    }

    public String GetFinalDigest() {
        synchronized (__Lock) {
            // GetState and Resume take the same lock again. Java monitors are reentrant, so the
            // whole save, finalize and restore runs as one step.
            DigestState stateBeforeFinalDigest = GetState();
            byte[] finalDigest = Native.GetFinalResult(__Pointer);
            Resume(stateBeforeFinalDigest);
            return Helper.ConvertBytesToHexString(finalDigest, false);
        }
    }

    public final void Reset() {
        synchronized (__Lock) {
            // The old context is destroyed before a new one is made. The constructor reaches this
            // with a zero handle, so nothing is destroyed on first use.
            if (__Pointer != 0)
                Native.Destroy(__Pointer);
            __Pointer = Native.Create(TypeAsInt());
        }
    }

    @Override
    protected void finalize() {
        synchronized (__Lock) {
            if (__Pointer != 0)
                Native.Destroy(__Pointer);
            // Zeroing the handle keeps a later call from destroying it twice.
            __Pointer = 0;
        }
    }
}
