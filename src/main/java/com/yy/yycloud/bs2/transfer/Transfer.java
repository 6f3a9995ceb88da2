/*
 * Lets callers poll a transfer's state, progress, done flag and exception; TransferState names the
 * five states a transfer can report.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;

public interface Transfer {
    enum TransferState {
        Waiting,
        InProgress,
        Completed,
        Canceled,
        Failed
    }

    boolean isDone();

    TransferState getState();

    TransferProgress getProgress();

    BS2ClientException getException();
}
