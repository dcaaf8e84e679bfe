package Common.Buffers;

import java.nio.ByteBuffer;

public class CopyBuffer {
    private final ByteBuffer __Buffer;

    public CopyBuffer(int size) {
        __Buffer = ByteBuffer.allocateDirect(size);
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public int Size() {
        return __Buffer.capacity();
    }

    /**
     * Copies count bytes of this buffer, from offset, to the start of target.
     */
    public void CopyWithThisOffset(CopyBuffer target, int offset, int count) {
        // Absolute put: positions and limits of both buffers stay as they are; an out-of-range
        // span throws.
        target.__Buffer.put(0, __Buffer, offset, count);
    }
}
