/*
 * Drives a HashEngine for every HashType with 1 MiB blocks of 2048 sectors, taken from 7 MiB of
 * seeded data. Flushed segments are collected as lines, and linear checksums are compared with JDK
 * digests. The cases cover segment cuts, an early segment start, an update that touches only
 * linear checksums, resuming from saved states, and rolling back an update.
 */
package Hashing;

import Common.Block;
import Common.Buffers.CopyBuffer;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static Hashing.TestData.Fill;
import static Hashing.TestData.Hash;
import static Hashing.TestData.MIB;
import static org.junit.jupiter.api.Assertions.assertEquals;

class HashEngineTest {
    private static final int BLOCK = MIB;
    private static final int SECTORS = BLOCK / 512;
    private final byte[] __Data = TestData.Data(7 * MIB);
    private final List<String> __Segments = new ArrayList<>();

    private void Feed(HashEngine engine, int firstBlock, int endBlock) {
        for (int i = firstBlock; i < endBlock; i++) {
            // Block i is bytes from i MiB and sectors i*2048 to i*2048+2047; segments are
            // collected after each block.
            engine.Update(Fill(new CopyBuffer(BLOCK), __Data, i * BLOCK, BLOCK), new Block((long) i * SECTORS, SECTORS), false);
            Collect(engine.FlushSegments(false));
        }
    }

    private void Collect(ChecksumSegment[] segments) {
        __Segments.addAll(TestData.Lines(segments));
    }

    private String Expected(long startLba, long endLba) throws Exception {
        return TestData.Segment(__Data, startLba, endLba);
    }

    private void AssertLinear(HashEngine engine, int size) throws Exception {
        // Waits before the checksums are read and compared.
        engine.WaitForCalculation();
        for (HashType type : HashType.values())
            assertEquals(Hash(type, __Data, 0, size), engine.GetChecksum(type), type.toString());
    }

    @Test
    void LinearChecksumsEqualStandardDigests() throws Exception {
        HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), 2 * MIB, false, true);
        engine.Start();
        Feed(engine, 0, 3);
        AssertLinear(engine, 3 * BLOCK);
        engine.Stop();
    }

    @Test
    void SegmentsCoverEachSegmentSizeAndTheLastPartOne() throws Exception {
        HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), 5 * MIB / 2, true, true);
        engine.Start();
        Feed(engine, 0, 7);
        Collect(engine.FlushSegments(true));
        engine.Stop();
        // Segments of 2.5 MiB are 5120 sectors. Seven blocks make 14336 sectors, so there are two
        // full segments and a last 4096-sector one from 10240 to 14335.
        assertEquals(Arrays.asList(Expected(0, 5119), Expected(5120, 10239), Expected(10240, 14335)), __Segments);
    }

    @Test
    void NewSegmentStartsEarlyAndRecoverModeLeavesSegmentsAlone() throws Exception {
        HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), 2 * MIB, true, true);
        engine.Start();
        Feed(engine, 0, 1);
        // Cuts the first segment at 2047, half its 4096-sector size, so the next one starts at
        // block 1.
        engine.StartNewHashSegment(new Block(SECTORS, SECTORS));
        Feed(engine, 1, 2);
        // With the flag set, this block still counts in the linear checksums (3 MiB below) but not
        // in segments, so the last segment ends at 4095.
        engine.Update(Fill(new CopyBuffer(BLOCK), __Data, 2 * BLOCK, BLOCK), new Block(2 * SECTORS, SECTORS), true);
        Collect(engine.FlushSegments(true));
        AssertLinear(engine, 3 * BLOCK);
        engine.Stop();
        assertEquals(Arrays.asList(Expected(0, 2047), Expected(2048, 4095)), __Segments);
    }

    @Test
    void ResumedEngineGoesOnFromSavedStates() throws Exception {
        HashEngine first = new HashEngine(EnumSet.allOf(HashType.class), 2 * MIB, false, true);
        first.Start();
        Feed(first, 0, 2);
        // States saved after two blocks seed a second engine, which adds blocks 2 and 3 and must
        // match the digest of all 4 MiB.
        DigestState[] states = first.GetStates();
        first.Stop();
        HashEngine second = new HashEngine(EnumSet.allOf(HashType.class), 2 * MIB, false, true);
        second.Start();
        for (DigestState state : states)
            second.SetState(state.Type(), state);
        Feed(second, 2, 4);
        AssertLinear(second, 4 * BLOCK);
        second.Stop();
    }

    @Test
    void RollbackUndoesTheLastUpdate() throws Exception {
        HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), 5 * MIB / 2, true, true);
        engine.Start();
        Feed(engine, 0, 3);
        engine.RollbackState();
        // Three blocks ended at sector 6143; undoing the third leaves 2 * 2048 - 1 = 4095.
        assertEquals(2 * SECTORS - 1, engine.GetLastCalculatedSector());
        AssertLinear(engine, 2 * BLOCK);
        Feed(engine, 2, 6);
        Collect(engine.FlushSegments(true));
        AssertLinear(engine, 6 * BLOCK);
        engine.Stop();
        // 0-5119 was flushed before the rollback and must not appear again when block 2 is re-fed.
        // Six blocks end at 12287, leaving a 2048-sector last segment.
        assertEquals(Arrays.asList(Expected(0, 5119), Expected(5120, 10239), Expected(10240, 12287)), __Segments);
    }
}
