/*
 * Immutable run of sectors starting at a first LBA; LastLBA is inclusive, so LBA 10 with count 4
 * ends at 13.
 */
package Common;

/**
 * Run of 512-byte sectors.
 */
public final class Block {
    private final long __LBA;
    private final long __Count;

    public Block(long lba, long count) {
        __LBA = lba;
        __Count = count;
    }

    public long LBA() {
        return __LBA;
    }

    public long LastLBA() {
        return __LBA + __Count - 1;
    }

    public int CountAsInt() {
        return Math.toIntExact(__Count);
    }
}
