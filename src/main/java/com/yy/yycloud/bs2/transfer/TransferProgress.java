package com.yy.yycloud.bs2.transfer;

/**
 * The progress of a transfer: bytes so far out of its size, and their fraction.
 */
public interface TransferProgress {

    long getBytesTransferred();

    /**
     * The total that getPercent measures the bytes transferred against.
     */
    long getSize();

    double getPercent();
}
