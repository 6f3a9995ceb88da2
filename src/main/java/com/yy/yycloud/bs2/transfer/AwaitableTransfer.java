package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.transfer.model.UploadModelPlaceholder;

/**
 * A transfer whose result can be waited for.
 */
public interface AwaitableTransfer extends Transfer {


    /**
     * Blocks until the transfer finishes, then returns its result or throws the error that ended
     * it.
     */
    UploadModelPlaceholder awaitResult() throws BS2ServiceException, BS2ClientException, InterruptedException;

}
