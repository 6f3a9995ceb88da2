package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.transfer.model.UploadResult;

/**
 * A running upload: its result can be waited for, and it can be canceled.
 */
public interface TransferFuture extends Transfer {

    /**
     * Blocks until the upload ends, then returns its result or throws the error that ended it.
     */
    UploadResult getResult() throws BS2ServiceException, BS2ClientException, InterruptedException;

    /**
     * getCheckpoint also cancels, so call it instead when the upload is to be resumed.
     */
    void cancel();

    /**
     * Cancels the upload and returns the checkpoint to resume it from, or null when there is none.
     */
    UploadCheckpoint getCheckpoint();
}
