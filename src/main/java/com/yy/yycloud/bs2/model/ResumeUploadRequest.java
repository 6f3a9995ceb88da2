/*
 * Bundles what TransferManager.resumeUpload reads. The checkpoint gives bucket, key, file path,
 * upload id and block size. The listener gets the resumed upload's events on the event thread.
 * extraParam, when not null, is sent as the extraparam query parameter.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.transfer.UploadCheckpoint;

/**
 * Continues the upload of a file that a checkpoint describes.
 */
public class ResumeUploadRequest {
    /**
     * Must be set before resumeUpload, which reads its file path at once.
     */
    private UploadCheckpoint checkpoint;
    private ProgressListener progressListener;
    private String extraParam;

    public ResumeUploadRequest withCheckpoint(UploadCheckpoint checkpoint) {
        this.checkpoint = checkpoint;
        return this;
    }

    public UploadCheckpoint getCheckpoint() {
        return checkpoint;
    }

    public ResumeUploadRequest withResumeProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ProgressListener getResumeProgressListener() {
        return progressListener;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public String getExtraParam() {
        return extraParam;
    }
}
