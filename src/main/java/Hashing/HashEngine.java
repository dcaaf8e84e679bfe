package Hashing;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.AtolaLogType;

import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

/// <summary>
/// <para>Данный класс предоставляет методы для запуска и остановки расчета потоками линейных и сегментированных контрольных сумм (см.
/// <see cref="ChecksumCalculator"/> и <see cref="SegmentedChecksumCalculator"/>).</para>
/// </summary>
public final class HashEngine {
    /**
     * Потоки, рассчитывающие линейные контрольные суммы.
     */
    private final HashMap<HashType, ChecksumCalculator> __LinearCalculators;
    /**
     * Последний рассчитанный LBA.
     */
    private long __LastCalculatedSector = -1;
    private final ArrayList<SegmentedChecksumCalculator> __SegmentedCalculators = new ArrayList<SegmentedChecksumCalculator>();
    private final ArrayList<BaseChecksumCalculator> __Calculators = new ArrayList<BaseChecksumCalculator>();
    private final HashMap<HashType, DigestState> __States;

    /**
     * Инициализирует расчетчик указанными алгоритмами хеширования.
     *
     * @param types                    Используемые алгоритмы хеширования.
     * @param segmentSize              Размер сегментов.
     * @param calcSegmented            Признак расчета сегментированных хешей
     * @param enableLinearCalculations Признак расчета линейных хешей.
     */
    public HashEngine(EnumSet<HashType> types, long segmentSize, boolean calcSegmented, boolean enableLinearCalculations) {
        Preconditions.checkNotNull(types);
        Preconditions.checkArgument(!types.isEmpty());
        int calculatorIndex = 0;
        __LinearCalculators = new HashMap<HashType, ChecksumCalculator>(types.size());
        __States = new HashMap<HashType, DigestState>(types.size());
        // Only the first type in EnumSet order (enum declaration order) gets a segmented
        // calculator. With linear calculations disabled, the constructor returns after that first
        // iteration.
        for (HashType type : types) {
            if ((calculatorIndex == 0) && calcSegmented) {
                SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(calculatorIndex, type, segmentSize, true, false);
                __SegmentedCalculators.add(calculator);
                __Calculators.add(calculator);
                calculatorIndex++;
            }
            if (!enableLinearCalculations)
                return;
            ChecksumCalculator calculator = new ChecksumCalculator(calculatorIndex, type, false);
            __LinearCalculators.put(type, calculator);
            __Calculators.add(calculator);
            calculatorIndex++;
        }
    }

    /// <summary>
    /// Запускает все дочерние расчетчики.
    /// </summary>
    public void Start() {
        for (BaseChecksumCalculator calculator : __Calculators)
            calculator.start();
    }

    /// <summary>
    /// Асинхронно рассчитывает линейные и сегментированные контрольные суммы на указанном буфере.
    /// </summary>
    /// <param name="copyBuffer">Буфер, в котором содержатся данные.</param>
    /// <param name="block">Блок секторов, данные которого содержатся в буфере.</param>
    /// <param name="recoverMode">Если задан, сегментированные контрольные суммы не обновляются.</param>
    public void Update(CopyBuffer copyBuffer, Block block, boolean recoverMode) {
        // A block of 8 sectors gives 8 * 512 = 4096 bytes. The size must be positive and fit
        // within the buffer.
        int size = block.CountAsInt() * 512;
        Preconditions.checkNotNull(copyBuffer);
        Preconditions.checkNotNull(block);
        Preconditions.checkArgument((size > 0) && (size <= copyBuffer.Size()));
        for (HashType hashType : __LinearCalculators.keySet()) {
            ChecksumCalculator calculator = __LinearCalculators.get(hashType);
            // The state is saved before each update so RollbackState can return to the point
            // before this block. GetState also waits for the previous update. Only one level of
            // rollback is kept.
            __States.put(hashType, calculator.GetState());
            __PreviousLastCalculatedSector = __LastCalculatedSector;
            calculator.Update(copyBuffer, size, block.LastLBA());
        }
        // In recover mode only the linear sums are updated.
        if (!recoverMode) {
            UpdateSegementedCalculators(copyBuffer, size, block);
        }
        __LastCalculatedSector = block.LastLBA();
    }

    private long __PreviousLastCalculatedSector = -1;

    public void Stop() {
        for (BaseChecksumCalculator calculator : __Calculators)
            calculator.Stop();
    }

    public DigestState[] GetStates() {
        // Array order follows HashMap iteration, not HashType order.
        DigestState[] result = new DigestState[__LinearCalculators.size()];
        int i = 0;
        for (ChecksumCalculator calc : __LinearCalculators.values()) {
            result[i] = calc.GetState();
            i++;
        }
        return result;
    }

    public void SetState(HashType type, DigestState state) {
        Preconditions.checkNotNull(state);
        // A type without a linear calculator throws NullPointerException here.
        __LinearCalculators.get(type).SetState(state);
    }

    /// <summary>
    /// Возвращает рассчитанную линейную контрольную сумму согласно указанному алгоритму хеширования.
    /// </summary>
    /// <param name="type">Алгоритм хеширования.</param>
    /// <returns>Строковое представление контрольной суммы.</returns>
    public String GetChecksum(HashType type) {
        Preconditions.checkArgument(__LinearCalculators.containsKey(type));
        return __LinearCalculators.get(type).GetChecksum();
    }

    /// <summary>
    /// Приводит все дочерние контрольные суммы в состояние до последнего обновления.
    /// </summary>
    public void RollbackState() {
        for (ChecksumCalculator calculator : __LinearCalculators.values()) {
            // Called only to wait for the in-flight update, so the reset below does not race with
            // it.
            calculator.GetChecksum();
            if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes))
                AtolaLogger.WriteFormat("%-7s %s %d -> %d", "[ROLLBACK]", calculator.GetHashtype(), __LastCalculatedSector, __PreviousLastCalculatedSector);

            // The native context is rebuilt and then set to the state saved in the last Update.
            calculator.Reset();
            calculator.SetState(__States.get(calculator.GetHashtype()));
            __LastCalculatedSector = __PreviousLastCalculatedSector;
        }
        for (SegmentedChecksumCalculator calculator : __SegmentedCalculators)
            calculator.UndoUpdate();
    }

    /// <summary>
    /// Возвращает сгенерированные сегменты контрольной суммы.
    /// </summary>
    /// <param name="finalFlush">Указывает на то, что нужно взять последний сегмент, даже если он неполный.</param>
    /// <returns>Сегменты контрольной суммы.</returns>
    public ChecksumSegment[] FlushSegments(boolean finalFlush) {
        // Only the first segmented calculator is flushed. Returns null when segmented hashing is
        // off.
        Iterator<SegmentedChecksumCalculator> iterator = __SegmentedCalculators.iterator();
        if (iterator.hasNext()) {
            SegmentedChecksumCalculator calculator = iterator.next();
            return calculator.FlushHashes(finalFlush);
        }
        return null;
    }

    public long GetLastCalculatedSector() {
        return __LastCalculatedSector;
    }

    /**
     * Блокирует текущий поток, пока дочерние расчетчики контрольных сумм не завершат расчет.
     */
    public void WaitForCalculation() {
        for (BaseChecksumCalculator calculator : __Calculators)
            calculator.WaitForHashCalculation();
    }

    public void StartNewHashSegment(Block block) {
        for (SegmentedChecksumCalculator calculator : __SegmentedCalculators)
            calculator.StartNextSegment(block.LBA(), false);
    }

    public void UpdateSegementedCalculators(CopyBuffer copyBuffer, int size, Block block) {
        for (SegmentedChecksumCalculator calculator : __SegmentedCalculators)
            calculator.Update(copyBuffer, size, block.LBA(), block.LastLBA(), false);
    }
}
