/*
 * Linear calculator over the whole data stream. Update and Reset only forward to
 * BaseChecksumCalculator, which receives the calculator index, hash type and auto-free flag at
 * construction.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBuffer;

import Hashing.HashType;

/**
 * Linear checksum of all the data.
 */
public final class ChecksumCalculator extends BaseChecksumCalculator {

    public ChecksumCalculator(int hashObjectIndex, HashType hashType, boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
    }

    @Override
    public void Update(CopyBuffer copyBuffer, int size, long lba) {
        super.Update(copyBuffer, size, lba);
    }

    @Override
    public void Reset() {
        super.Reset();
    }
}
