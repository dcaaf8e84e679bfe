/*
 * Holds a hash type, the raw state bytes and their count, as built by Digest.GetState and passed
 * back to Digest.Resume. Bytes returns the stored array itself, while GetState returns a copy.
 */
package Hashing;

import Common.Helper;

import com.google.common.base.Preconditions;

public final class DigestState {

    private final byte[] __Bytes;
    private long __BytesCount;
    private final HashType __Type;

    public DigestState(HashType type, byte[] bytes, long bytesCount) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(bytes);
        __Bytes = bytes;
        __BytesCount = bytesCount;
        __Type = type;
    }

    public long BytesCount() {
        return __BytesCount;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    public HashType Type() {
        return __Type;
    }

    public byte[] GetState() {
        byte[] result = new byte[__Bytes.length];
        System.arraycopy(__Bytes, 0, result, 0, __Bytes.length);
        return result;
    }

    @Override
    public String toString() {
        return Helper.ConvertBytesToHexString(__Bytes, false);
    }
}
