package com.yy.yycloud.bs2.event;

import com.yy.yycloud.bs2.transfer.TransferResult;

/**
 * Receives a transfer's progress events, in order, and its results such as a resume checkpoint.
 */
public interface ProgressListener {

    void progressChanged(ProgressEvent event);

    /**
     * Through TransferManager, results arrive on the same event thread as progress events, in
     * order.
     */
    void onTransferResult(TransferResult result);
}
