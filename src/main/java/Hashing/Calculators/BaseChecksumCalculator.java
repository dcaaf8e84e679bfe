/*
 * Runs one Digest on a worker thread that hashes one CopyBuffer at a time. Update waits until the
 * previous buffer is done, then publishes the buffer, size and LBA under the update monitor and
 * wakes run. The run loop hashes the buffer, may free it, and then clears the buffer and the
 * running flag so that threads blocked in WaitForHashCalculation can continue. GetState,
 * GetChecksum, SetState, Reset and Stop each wait for the worker to go idle before touching the
 * digest. The thread must be started before Update, or the next wait blocks for good.
 */
package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import Hashing.Digest;
import Hashing.DigestState;
import Hashing.HashType;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseChecksumCalculator extends Thread {
    private final HashType __Type;
    /**
     * Written by the caller thread in Update and read by the worker thread. Volatile so the worker
     * sees the new value.
     */
    protected volatile int __DataSize;
    /**
     * A non-null value means a buffer is waiting or being hashed. NotifyCurrentCalculationMonitor
     * sets it back to null.
     */
    protected volatile CopyBuffer __CopyBuffer;
    private long __CurrentLba;
    private volatile boolean __Stopped;
    /**
     * True from Update until the worker finishes that buffer. WaitForHashCalculation blocks while
     * it is true.
     */
    private final AtomicBoolean __IsRunning;
    /**
     * Freeing happens only when this flag and the argument to UpdateByteBuffer are both true.
     */
    protected boolean __FreeCopyBufferAfterUpdate;
    private final Object __UpdateMonitor;
    private final Object __CurrentCalculationMonitor;
    protected Digest __Digest;

    protected BaseChecksumCalculator(int hashObjectIndex, HashType hashType) {
        this(hashObjectIndex, hashType, true);
    }

    protected BaseChecksumCalculator(int hashObjectIndex, HashType hashType, boolean autoFreeBufferAfterCalculation) {
        super("ChecksumCalculator " + hashObjectIndex + ": " + hashType);

        __IsRunning = new AtomicBoolean(false);
        __UpdateMonitor = new Object();
        __CurrentCalculationMonitor = new Object();
        __FreeCopyBufferAfterUpdate = autoFreeBufferAfterCalculation;
        if (hashType == null)
            throw new IllegalArgumentException("hashType");
        __Type = hashType;
        __Digest = new Digest(hashType);
    }

    private void NotifyUpdateMonitor() {
        synchronized (__UpdateMonitor) {
            __UpdateMonitor.notify();
        }
    }

    private void Log(HashType type, long lba, String logSubName, String s) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s [LBA] %11s %11s | %s", logSubName, lba, type, s);
    }

    private void Log(HashType type, String logSubName, String s) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s %11s | %s", logSubName, type, s);
    }

    private void Log(Throwable ex) {
        AtolaLogger.WriteError(ex, AtolaLogType.Hashes);
    }

    /**
     * Clears the buffer and the flag under the same monitor it notifies. A woken waiter therefore
     * sees the idle state, and the next Update passes its null-buffer check.
     */
    private void NotifyCurrentCalculationMonitor() {
        synchronized (__CurrentCalculationMonitor) {
            __CopyBuffer = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    public boolean Stopped() {
        return __Stopped;
    }

    /// <summary>
    /// Блокирует текущий поток, ожидая завершения вычисления.
    /// </summary>
    public void WaitForHashCalculation() {
        try {
            synchronized (__CurrentCalculationMonitor) {
                // The loop re-checks the flag after each wakeup. If the thread is interrupted, the
                // exception is logged and the method returns, so callers may go on while a
                // calculation is still running.
                while (__IsRunning.get())
                    __CurrentCalculationMonitor.wait();
            }
        } catch (InterruptedException ex) {
            Log(ex);
        }
    }

    public DigestState GetState() {
        WaitForHashCalculation();
        DigestState state = __Digest.GetState();
        // Logging the state requires the state hex string to be built on every call.
        Log(__Type, "GetState", state.toString());
        return state;
    }

    /// <summary>
    /// Возвращает текущее значение вычисляемой контрольной суммы.
    /// </summary>
    /// <returns>Строковое представление контрольной суммы.</returns>
    public String GetChecksum() {
        WaitForHashCalculation();
        String finalDigest = __Digest.GetFinalDigest();
        Log(__Type, "GetChecksum", finalDigest);
        return finalDigest;
    }

    public HashType GetHashtype() {
        return __Type;
    }

    public int DigestSize() {
        return __Digest.DigestSize();
    }

    public void SetFreeCopyBufferAfterCalculation(boolean free) {
        __FreeCopyBufferAfterUpdate = free;
    }

    /// <summary>
    /// Возвращает расчетчик контрольных сумм в указанное состояние.
    /// </summary>
    /// <param name="state">Сохраненное ранее состояние.</param>
    public void SetState(DigestState state) {
        if (state == null)
            throw new IllegalArgumentException("state");
        WaitForHashCalculation();
        __Digest.Resume(state);
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
            Log(__Type, __CurrentLba, "[SetState]", __Digest.GetFinalDigest());
        }
    }

    /// <summary>
    /// Сбрасывает текущее значение <see cref="__Digest"/>.
    /// </summary>
    protected void Reset() {
        WaitForHashCalculation();
        __Digest.Reset();
    }

    protected void Update(CopyBuffer copyBuffer, int size, long lba) {
        // Waiting first keeps at most one buffer in flight per calculator.
        WaitForHashCalculation();

        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
        // Throws if a buffer is still assigned after the wait has returned.
        if (__CopyBuffer != null)
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        // The fields are set and the flag raised while the monitor is held. Without that, the run
        // loop could re-check IsRunning between them and miss the notify.
        synchronized (__UpdateMonitor) {
            __CopyBuffer = copyBuffer;
            __DataSize = size;
            __CurrentLba = lba;
            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    protected void UpdateByteBuffer(boolean free) {
        // Hashes only the first __DataSize bytes of the buffer, not its full capacity.
        __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataSize);
        if (free && __FreeCopyBufferAfterUpdate)
            CopyBufferManager.Instance().Free(__CopyBuffer);
    }

    public void Stop() {
        WaitForHashCalculation();

        // Stopped is set before both monitors are notified, so the run loop returns instead of
        // waiting again.
        __Stopped = true;
        // A buffer that is still assigned here is freed whatever the auto-free flag says.
        if (__CopyBuffer != null)
            CopyBufferManager.Instance().Free(__CopyBuffer);
        NotifyCurrentCalculationMonitor();
        NotifyUpdateMonitor();

        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
            Log(__Type, __CurrentLba, "[CCSTOPPED]", __Digest.GetFinalDigest());
        }
    }

    @Override
    public void run() {
        try {
            while (!__Stopped) {
                try {
                    synchronized (__UpdateMonitor) {
                        while (!__IsRunning.get()) {
                            // The stop flag is checked before and after each wait, so a Stop that
                            // lands at either point ends the thread.
                            if (__Stopped)
                                return;
                            __UpdateMonitor.wait();
                            if (__Stopped)
                                return;
                        }
                    }
                } catch (Throwable ex) {
                    Log(ex);
                }
                try {
                    // The buffer can be null if the calculation monitor already cleared it, and
                    // then nothing is hashed.
                    if (__CopyBuffer != null) {
                        UpdateByteBuffer(true);
                        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
                            Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
                        }
                    }
                } catch (Throwable ex) {
                    Log(ex);
                } finally {
                    // Runs even if hashing throws, so waiters are always released and the next
                    // Update can go ahead.
                    NotifyCurrentCalculationMonitor();
                }
            }
        } finally {
            // Releases waiters when run returns through the stop checks.
            NotifyCurrentCalculationMonitor();
        }
    }
}
