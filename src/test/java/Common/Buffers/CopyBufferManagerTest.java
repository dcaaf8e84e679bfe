/*
 * Checks pooling on the shared instance. A freed 4096-byte buffer comes back from the next
 * Allocate of that size, while Free does not pool a buffer created outside the pool.
 */
package Common.Buffers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class CopyBufferManagerTest {
    @Test
    void FreedBufferIsHandedOutAgainButForeignOneIsLeftAlone() {
        CopyBufferManager manager = CopyBufferManager.Instance();
        CopyBuffer buffer = manager.Allocate(4096);
        manager.Free(buffer);
        assertSame(buffer, manager.Allocate(4096));
        CopyBuffer foreign = new CopyBuffer(4096);
        manager.Free(foreign);
        assertNotSame(foreign, manager.Allocate(4096));
    }
}
