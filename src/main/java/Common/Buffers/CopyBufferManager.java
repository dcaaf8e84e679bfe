/*
 * Process-wide pool of direct copy buffers keyed by exact capacity and guarded by the instance
 * lock. Allocate pops the latest freed buffer of that size or makes a new one, and Free pools only
 * buffers that Allocate handed out.
 */
package Common.Buffers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shared pool of copy buffers: freed buffers are handed out again.
 */
public final class CopyBufferManager {
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final Map<Integer, ArrayDeque<CopyBuffer>> __Free = new HashMap<>();
    /**
     * Membership is by reference, so a second Free of one buffer, or Free of a buffer made
     * elsewhere, does nothing.
     */
    private final Set<CopyBuffer> __HandedOut = Collections.newSetFromMap(new IdentityHashMap<>());

    private CopyBufferManager() {
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(int size) {
        ArrayDeque<CopyBuffer> free = __Free.get(size);
        CopyBuffer buffer = (free == null || free.isEmpty()) ? new CopyBuffer(size) : free.pop();
        __HandedOut.add(buffer);
        return buffer;
    }

    public synchronized void Free(CopyBuffer buffer) {
        if (buffer != null && __HandedOut.remove(buffer))
            __Free.computeIfAbsent(buffer.Size(), size -> new ArrayDeque<>()).push(buffer);
    }
}
