package Hashing;

import Common.AtolaLogger;

import com.google.common.base.Preconditions;

/// <summary>
/// Контрольная сумма для сегмента данных на носителе.
/// </summary>
public class ChecksumSegment {
    /// <summary>
    /// Стартовый LBA сегмента данных.
    /// </summary>
    private final long __StartLba;
    /// <summary>
    /// Конечный LBA сегмента данных.
    /// </summary>
    private final long __EndLba;
    /// <summary>
    /// Контрольная сумма сегмента данных.
    /// </summary>
    private final String __Hash;

    /**
     * An inverted range is only logged; the segment is still created with the values as given.
     */
    public ChecksumSegment(long startLba, long endLba, String hash) {
        if (startLba > endLba) {
            AtolaLogger.WriteError(String.format("startLba > endLba: %d > %d", startLba, endLba));
        }

        __StartLba = startLba;
        __EndLba = endLba;
        __Hash = hash;
    }

    public long StartLba() {
        return __StartLba;
    }

    public long EndLba() {
        return __EndLba;
    }

    public String Hash() {
        return __Hash;
    }

    /// <summary>
    /// Собирает сегменты контрольных сумм в набор массивов, пригодный к отправке по RPC.
    /// </summary>
    /// <param name="segments">Коллекция сегментов контрольных сумм.</param>
    /// <returns>Набор массивов в следующем порядке:
    /// <para>1. Горизонтальный массив значений <see cref="StartLba()"/></para>
    /// <para>2. Горизонтальный массив значений <see cref="EndLba()"/></para>
    /// <para>3. Горизонтальный массив значений <see cref="Hash()"/></para>
    /// </returns>
    public static Object[] Pack(ChecksumSegment[] segments) {
        // Produces three parallel arrays in which index i of each array belongs to segments[i]. An
        // empty input gives three empty arrays. A null element throws NullPointerException.
        Preconditions.checkNotNull(segments);

        int length = segments.length;
        long[] startLbas = new long[length];
        long[] endLbas = new long[length];
        String[] hashes = new String[length];

        for (int i = 0; i < length; i++) {
            startLbas[i] = segments[i].StartLba();
            endLbas[i] = segments[i].EndLba();
            hashes[i] = segments[i].Hash();
        }

        return new Object[]{startLbas, endLbas, hashes};
    }
}
