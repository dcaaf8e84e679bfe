/*
 * Example program that reads the file through one pooled 1 MiB copy buffer. It feeds each block of
 * whole sectors to a HashEngine covering every HashType, prints segments as they are flushed, and
 * at the end prints each linear checksum.
 */
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Hashing.ChecksumSegment;
import Hashing.HashEngine;
import Hashing.HashType;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.EnumSet;

/**
 * Example: hashes FILE as a disk of 512-byte sectors. Arguments: FILE SEGMENT_SIZE.
 */
public final class HashFile {
    private static final int BLOCK_SIZE = 1024 * 1024;

    public static void main(String[] args) throws IOException {
        HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), Long.parseLong(args[1]), true, true);
        engine.Start();
        CopyBuffer copyBuffer = CopyBufferManager.Instance().Allocate(BLOCK_SIZE);
        try (FileChannel file = FileChannel.open(Paths.get(args[0]))) {
            long lba = 0;
            while (true) {
                // Waits on the engine before the one shared buffer is overwritten with the next
                // block.
                engine.WaitForCalculation();
                copyBuffer.Buffer().clear();
                // read may return fewer bytes than asked, so this loops until the buffer is full
                // or read returns -1 at end of file.
                while (copyBuffer.Buffer().hasRemaining() && file.read(copyBuffer.Buffer()) >= 0) {
                }
                // Whole sectors read; a full buffer gives 1048576 / 512 = 2048.
                int count = copyBuffer.Buffer().position() / 512;
                // Fewer than 512 bytes were read, so nothing is left to hash.
                if (count == 0)
                    break;
                engine.Update(copyBuffer, new Block(lba, count), false);
                lba += count;
                Print(engine.FlushSegments(false));
            }
        }
        Print(engine.FlushSegments(true));
        for (HashType type : HashType.values())
            System.out.println(type + " " + engine.GetChecksum(type));
        engine.Stop();
        CopyBufferManager.Instance().Free(copyBuffer);
    }

    private static void Print(ChecksumSegment[] segments) {
        for (ChecksumSegment segment : segments)
            System.out.println(segment.StartLba() + "-" + segment.EndLba() + " " + segment.Hash());
    }
}
