package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SegmentedChecksumCalculator extends BaseChecksumCalculator {

    public final int MAX_SEGMENTED_HASHES_COUNT = 100_000;

    private final long __SegmentSize;
    private final List<ChecksumSegment> __Hashes = new ArrayList<>();
    private final Object __SegmentsMonitor = new Object();

    private long __CurrentSize;
    private long __CurrentStartLba;
    private long __CurrentEndLba;
    private final boolean __SaveRevertion;
    private long __RevertSize;
    private long __RevertLba;
    private DigestState __RevertState;
    private long __RevertEndLba;

    private boolean __SecondUpdate;
    private boolean __CurrentSegmentHasErrors;
    private boolean __IsFirstUpdate = true;

    private final Queue<ChecksumSegment> __LastUpdatedSegments = new ConcurrentLinkedQueue<>();
    private CopyBuffer __TemporaryBuffer;

    private boolean __WasFinalFlush;
    private int __HashesCount;

    public SegmentedChecksumCalculator(int hashObjectIndex, HashType hashType, long segmentSize,
                                       boolean saveRevertion, boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
        // Segments must be at least 2 MiB.
        Preconditions.checkArgument(segmentSize >= 1024 * 1024 * 2);
        __SaveRevertion = saveRevertion;
        __SegmentSize = segmentSize;

        SetRevertion();
    }

    public SegmentedChecksumCalculator(int hashObjectIndex, HashType hashType, long segmentSize) {
        this(hashObjectIndex, hashType, segmentSize, false,true);
    }

    private void SetRevertion(){
        __RevertSize = __CurrentSize;
        __RevertLba = __CurrentStartLba;
        __RevertEndLba = __CurrentEndLba;
        __RevertState = GetState();
    }

    public synchronized void Update(CopyBuffer copyBuffer, int size, long lba, long endLba, boolean isError) {

        if(__SegmentSize == 0 || Stopped() || __HashesCount >= MAX_SEGMENTED_HASHES_COUNT){
            if(__FreeCopyBufferAfterUpdate) {
                CopyBufferManager.Instance().Free(copyBuffer);
            }
            return;
        }

        WaitForHashCalculation();

        // Snapshot before any state changes so UndoUpdate can restore it.
        if(__SaveRevertion){
            SetRevertion();
        }

        if(__IsFirstUpdate){
            __CurrentStartLba = lba;
            __IsFirstUpdate = false;
        }

        if(__CurrentStartLba <= lba){
            if(isError){
                long currentLba = __CurrentStartLba;
                if(CheckIfNewSegment(lba) && !__CurrentSegmentHasErrors){
                    currentLba = lba;
                }
                // An error skips ahead by one whole segment length in 512-byte sectors.
                StartNextSegment(currentLba + (__SegmentSize/512), true);
            }
            else{
                __CurrentSegmentHasErrors = false;
            }
        }

        AddTemporarySegments();

        // Data inside a segment marked with errors is never hashed.
        if(__CurrentSegmentHasErrors){
            if(__FreeCopyBufferAfterUpdate) {
                CopyBufferManager.Instance().Free(copyBuffer);
            }
            return;
        }

        if(CheckIfNewSegment(lba)){
            StartNextSegment(lba, isError);
        }

        long sizeLeft = __SegmentSize - __CurrentSize;

        if(sizeLeft >= size){
            __CurrentSize += size;
            __CurrentEndLba = endLba;
            Update(copyBuffer, size, lba);
        }
        else{
            __SecondUpdate = true;
            // The buffer crosses the segment boundary. Hash only the first sizeLeft bytes now and
            // carry the rest. For example, with a 2 MiB segment holding 1.5 MiB and a 1 MiB
            // buffer, sizeLeft is 512 KiB, the segment ends 1024 sectors after lba, and 512 KiB is
            // carried.
            __CurrentEndLba = lba + sizeLeft/512-1;
            __CurrentSize = size - sizeLeft;
            Update(copyBuffer,(int)sizeLeft, __CurrentStartLba);
        }
    }

    private void AddTemporarySegments(){
        for(int i=0; i < __LastUpdatedSegments.size(); i++){
            AddHash(__LastUpdatedSegments.poll());
        }
    }

    private boolean CheckIfNewSegment(long lba){
        // A new segment starts when the current one is full, when lba leaves a gap past its end,
        // or when lba goes backward. For example, with start 1000 and 1 MiB (2048 sectors) hashed,
        // any lba above 3048 is a gap.
        return  (__CurrentSize >= __SegmentSize) ||
                (lba > ((__CurrentSize/512) + __CurrentStartLba)) || __CurrentStartLba > lba;
    }

    public void StartNextSegment(long lba, boolean isError){
        synchronized (__SegmentsMonitor) {
            if (__CurrentSize > 0) {
                AddHash(new ChecksumSegment(__CurrentStartLba, __CurrentEndLba, GetChecksum()));
            }
            // Back-pressure: block until FlushHashes drains the list to 500 or fewer. wait(10)
            // releases the monitor so FlushHashes can run. An interrupt stops the waiting.
            while(__Hashes.size() > 500) {
                try {
                    __SegmentsMonitor.wait(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Reset();
        __CurrentSize = 0;
        __CurrentStartLba = lba;
        __CurrentSegmentHasErrors = isError;
    }

    public ChecksumSegment[] FlushHashes(boolean isFinalFlush) {
        synchronized (__SegmentsMonitor) {
            // The final segment is added only on the first final flush.
            if (__CurrentSize > 0 && isFinalFlush && !__WasFinalFlush) {
                WaitForHashCalculation();
                AddTemporarySegments();
                AddHash(__CurrentStartLba, __CurrentEndLba, GetChecksum());
                __WasFinalFlush = isFinalFlush;
            }
            ChecksumSegment[] result = __Hashes.toArray(new ChecksumSegment[__Hashes.size()]);
            __Hashes.clear();
            return result;
        }
    }

    public synchronized void UndoUpdate(){
        WaitForHashCalculation();
        Reset();
        SetState(__RevertState);
        __CurrentStartLba = __RevertLba;
        __CurrentSize = __RevertSize;
        __CurrentEndLba = __RevertEndLba;
        __LastUpdatedSegments.clear();
    }

    public long GetCurrentStartLba(){
        return __CurrentStartLba;
    }

    @Override
    public void WaitForHashCalculation(){
        super.WaitForHashCalculation();
    }

    @Override
    protected void UpdateByteBuffer(boolean free) {
        // When a split is pending, the first pass must not free the buffer, because the remainder
        // is still read from it below.
        super.UpdateByteBuffer(!__SecondUpdate && free);
        if(!__SecondUpdate){
            return;
        }

        if(__TemporaryBuffer == null){
            __TemporaryBuffer = new CopyBuffer(1024 * 1024 * 2);
        }

        __SecondUpdate = false;

        // Close the full segment and begin the next one right after its last sector.
        __LastUpdatedSegments.add(new ChecksumSegment(__CurrentStartLba, __CurrentEndLba, __Digest.GetFinalDigest()));
        __Digest.Reset();
        __CurrentStartLba = __CurrentEndLba + 1;

        // The remainder moves to a reusable 2 MiB buffer so the caller's buffer can be freed.
        __CopyBuffer.CopyWithThisOffset(__TemporaryBuffer, __DataSize, (int)__CurrentSize);

        if(free && __FreeCopyBufferAfterUpdate) {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }

        __CopyBuffer = __TemporaryBuffer;

        __CurrentEndLba = __CurrentStartLba + (__CurrentSize/512) - 1;
        __DataSize = (int)__CurrentSize;

        super.UpdateByteBuffer(free);
    }

    private void AddHash(ChecksumSegment segment){
        synchronized (__SegmentsMonitor) {
            __Hashes.add(segment);
            __HashesCount++;
        }
    }

    private void AddHash(long startLba, long endLba, String hash){
        AddHash(new ChecksumSegment(startLba, endLba, hash));
    }

    public boolean IsTooMuchHashes(){
        // A full current segment counts as one more hash.
        return __HashesCount >= MAX_SEGMENTED_HASHES_COUNT ||
                (__HashesCount+1 >= MAX_SEGMENTED_HASHES_COUNT && __CurrentSize >= __SegmentSize);
    }

    public long MaxPossibleUpdateSize(){
        // Remaining capacity in sectors. With 99,998 hashes and 2 MiB segments this is 2 × 4096 =
        // 8192, minus the sectors already hashed.
        long sizeToEnd = (MAX_SEGMENTED_HASHES_COUNT - __HashesCount) * (__SegmentSize/512);
        return sizeToEnd - (__CurrentSize /512);
    }

}
