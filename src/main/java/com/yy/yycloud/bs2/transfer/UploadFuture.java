/*
 * Gives callers a handle on a submitted upload by pairing the executor's future, which yields the
 * result, with the running UploadCallable, which yields live state, progress, failure and
 * checkpoint.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.transfer.model.UploadResult;
import com.yy.yycloud.bs2.utility.Bs2Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class UploadFuture implements TransferFuture {
    private static Bs2Logger LOG = Bs2Logger.forClass(UploadFuture.class);
    private Future<UploadResult> future;
    private UploadCallable upload;

    public UploadFuture(Future<UploadResult> future, UploadCallable upload) {
        this.future = future;
        this.upload = upload;
    }

    @Override
    public UploadResult getResult() throws BS2ServiceException, BS2ClientException, InterruptedException {
        try {
            // Blocks until the upload thread finishes, fails or stops at a cancel point.
            return future.get();
        } catch (ExecutionException e) {
            LOG.warn("get future result exception , ee:%s ", e.toString());
            e.printStackTrace();
            // Unwraps the executor's wrapper: client exceptions and cancel interrupts are rethrown
            // as they are, and any other cause is wrapped in a client exception.
            Throwable cause = e.getCause();
            if (cause instanceof BS2ClientException)
                throw (BS2ClientException) cause;
            if (cause instanceof InterruptedException)
                throw (InterruptedException) cause;
            throw new BS2ClientException(cause.toString(), cause);
        }
    }

    @Override
    public void cancel() {
        // Only flags the callable, not the future, so isDone becomes true once the upload thread
        // reaches a cancel point.
        upload.cancel();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Transfer.TransferState getState() {
        return upload.getState();
    }

    @Override
    public TransferProgress getProgress() {
        // Each call returns a new view that reads the callable's live counters.
        return new TransferProgress() {
            @Override
            public final long getBytesTransferred() {
                return upload.getBytesTransferred();
            }

            @Override
            public final long getSize() {
                return upload.getSize();
            }

            @Override
            public final double getPercent() {
                long transferred = getBytesTransferred();
                long total = getSize();
                // -1.0 signals an unknown size and the zero case avoids dividing by zero;
                // otherwise the result is a fraction, so 262144 of 524288 gives 0.5.
                if (total == -1L) {
                    return -1.0;
                } else if (total == 0) {
                    return 0.0f;
                } else {
                    return 1.0d * transferred / total;
                }
            }
        };
    }

    @Override
    public BS2ClientException getException() {
        return this.upload.getException();
    }

    @Override
    public UploadCheckpoint getCheckpoint() {
        // Fetching the checkpoint also cancels the upload.
        return upload.cancelAndGetCheckpoint();
    }
}
