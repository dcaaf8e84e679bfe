/*
 * Tests segmented MD5 hashing with a 2 MiB segment, which is 4096 sectors. It covers segment edges
 * around an error block, segments flushed from another thread during updates, and the minimum
 * segment size.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBufferManager;

import Hashing.HashType;
import Hashing.TestData;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static Hashing.TestData.Fill;
import static Hashing.TestData.MIB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SegmentedChecksumCalculatorTest {
    private final byte[] __Data = TestData.Data(11 * MIB / 2);

    private void Update(SegmentedChecksumCalculator calculator, long lba, long endLba, boolean isError) {
        // Sectors become bytes: lba 3072 to 6143 is 1572864 bytes starting at byte 1572864.
        int from = (int) lba * 512;
        int size = (int) (endLba + 1 - lba) * 512;
        calculator.Update(Fill(CopyBufferManager.Instance().Allocate(2 * MIB), __Data, from, size), size, lba, endLba, isError);
    }

    private String Segment(long startLba, long endLba) throws Exception {
        return TestData.Segment(__Data, startLba, endLba);
    }

    @Test
    void ErrorClosesTheSegmentBeforeItAndIsLeftOut() throws Exception {
        SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(0, HashType.htMD5, 2 * MIB);
        calculator.start();
        Update(calculator, 0, 3071, false);
        Update(calculator, 3072, 6143, false);
        Update(calculator, 6144, 7167, false);
        Update(calculator, 7168, 9215, true);
        Update(calculator, 9216, 11263, false);
        List<String> segments = TestData.Lines(calculator.FlushHashes(true));
        calculator.Stop();
        // Segments are cut every 4096 sectors even inside an update, so 0-4095 ends within the
        // second update. The error block at 7168 closes 4096-7167 early and is left out, and
        // 9216-11263 is the last part, flushed with true.
        assertEquals(Arrays.asList(Segment(0, 4095), Segment(4096, 7167), Segment(9216, 11263)), segments);
    }

    @Test
    void SegmentsFlushedWhileUpdatingAreAllKept() throws Exception {
        SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(0, HashType.htMD5, 2 * MIB);
        calculator.start();
        AtomicInteger flushed = new AtomicInteger();
        Thread flusher = new Thread(() -> {
            while (!Thread.interrupted())
                flushed.addAndGet(calculator.FlushHashes(false).length);
        });
        flusher.start();
        // 100 updates of 3072 sectors make 307200 sectors, exactly 75 segments of 4096. The
        // buffers stay unfilled, since only the count is checked.
        for (long lba = 0; lba < 100 * 3072; lba += 3072)
            calculator.Update(CopyBufferManager.Instance().Allocate(2 * MIB), 3 * MIB / 2, lba, lba + 3071, false);
        flusher.interrupt();
        flusher.join();
        // Picks up any segments the flusher thread did not take before it stopped.
        flushed.addAndGet(calculator.FlushHashes(true).length);
        calculator.Stop();
        assertEquals(75, flushed.get());
    }

    @Test
    void SegmentUnderTwoMegabytesIsRefused() {
        // One sector below 2 MiB.
        assertThrows(IllegalArgumentException.class, () -> new SegmentedChecksumCalculator(0, HashType.htMD5, 2 * MIB - 512));
    }
}
