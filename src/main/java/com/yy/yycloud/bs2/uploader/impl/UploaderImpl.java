/*
 * Drives one object upload through TransferManager and relays its events to listeners on the main
 * thread. prepare stores the bucket, key, stream and signer and builds the main-looper Handler, so
 * it must run before start for any event to be delivered. start sends an UploadRequest and keeps
 * the returned TransferFuture in transferTask. The shared progressListener is attached to every
 * request: on completion it reads the result URL on the transfer's thread, then posts each event
 * to the Handler, which calls the listeners and clears transferTask after completion or failure.
 * pause and stop save the future's checkpoint, which resume turns into a ResumeUploadRequest.
 */
package com.yy.yycloud.bs2.uploader.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.model.UploadRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.BS2Constants;
import com.yy.yycloud.bs2.transfer.TransferResult;
import com.yy.yycloud.bs2.transfer.UploadCheckpoint;
import com.yy.yycloud.bs2.transfer.TransferManager;
import com.yy.yycloud.bs2.transfer.TransferProgress;
import com.yy.yycloud.bs2.transfer.TransferFuture;
import com.yy.yycloud.bs2.uploader.Uploader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Bs2 Android 版本 - 上传模块 - Uploader实现类 - UploaderImpl <br>
 * 目的 : 进行文件上传任务
 * 说明 : 通过 {@link Credentials} 提供签名服务
 * 说明 : 实现接口 {@link Uploader}
 * 说明 : 每次上传的生命周期是　prepare->start->success
 *
 */

public class UploaderImpl implements Credentials, Uploader {


    /**
     * 日志log使用
     */
    private static final String TAG = "UploaderImpl";

    /**.
     * 默认使用1MB作为分片大小
     */
    private long partSize = 1024 * 1024;

    /**
     * A HashSet, so a listener is held at most once and callback order is unspecified; it is
     * iterated on the main thread in handleMessage and on the transfer's thread in the interrupted
     * branch below.
     */
    private Set<UploadListener> listeners = new HashSet<UploadListener>();

    private String bucketName;
    private String key;
    private InputStream inputStream;

    /**
     * Built with this instance as its Credentials, so signing requests made during a transfer come
     * back through signUrl below.
     */
    private TransferManager transferManager
            = new TransferManager(this, new DnsResolver());
    /**
     * Set by start or resume and kept until a completed or failed event is handled or stop is
     * called; while it is set, start begins nothing new.
     */
    private TransferFuture transferTask;
    /**
     * Saved by pause or stop, consumed and cleared by resume, and also cleared once a completed
     * upload is handled.
     */
    private UploadCheckpoint checkpoint;

    /**
     * Created in prepare; a later prepare replaces it with a new Handler.
     */
    private Handler eventHandler;
    /**
     * Written by progressListener before the completed event is posted, so onCompleted already
     * receives the new URL.
     */
    private String resultUrl;
    private UrlSigner urlSigner;

    private String extraParam;

    /**
     * Hands the events of a started or resumed upload to the main looper.
     */
    private final ProgressListener progressListener = new ProgressListener() {

        @Override
        public final void progressChanged(ProgressEvent event) {

            // getResult can wait and throws InterruptedException, so the URL is fetched here on
            // the thread that raised the event rather than on the main thread.
            if(event.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
                if (transferTask != null) {
                    try {
                        resultUrl = transferTask.getResult().getUrl();
                    } catch (InterruptedException e) {

                        // An interrupted wait is reported as a failure straight from this thread,
                        // not through the Handler, and the completed event itself is dropped.
                        for (UploadListener listener : listeners) {
                            listener.onFailed(UploaderImpl.this, BS2Constants.ResultCode.UPLOAD_FAILED);
                        }
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                        return;
                    }

                }

            }
            // Every event but a completed one after a failed wait is
            // forwarded to the main thread.
            Message msg = eventHandler.obtainMessage();
            msg.obj = event;
            msg.sendToTarget();
        }

        @Override
        public final void onTransferResult(TransferResult result) {
        }
    };


    @Override
    public int prepare(String bucket, String key, InputStream inputStream,  UrlSigner urlSigner) {
        // Every argument is required; on any null nothing is stored and no Handler is built.
        if (bucket == null || key == null || inputStream == null || urlSigner == null) {
            return BS2Constants.ResultCode.INVALID_REQUEST;
        }

        this.bucketName = bucket;
        this.key = key;
        this.inputStream = inputStream;
        // Taken under the same instance lock that signUrl holds, so a sign call sees either the
        // old or the new signer.
        synchronized(this) {
            this.urlSigner = urlSigner;
        }

        eventHandler = new Handler(Looper.getMainLooper()) { //在主线程中通知使用者
            @Override
            public final void handleMessage(Message msg) {
                ProgressEvent event = (ProgressEvent) msg.obj;

                for (UploadListener listener : listeners) {
                    // The task may not be assigned yet when the first event arrives, or may
                    // already be cleared by an earlier end or stop, so progress is skipped then.
                    if(null != transferTask) {
                        // Each listener gets a progress snapshot read from the future at handling
                        // time, before the event-specific callback.
                        TransferProgress progress = transferTask.getProgress();
                        listener.onProgress(
                                UploaderImpl.this,
                                (float) progress.getPercent(),
                                progress.getBytesTransferred(),
                                progress.getSize());
                    }

                    // Event types other than these three produce only the progress call.
                    switch (event.getEventType()) {
                        case TRANSFER_STARTED_EVENT:
                            listener.onStarted(UploaderImpl.this);
                            break;
                        case TRANSFER_COMPLETED_EVENT:
                            listener.onCompleted(UploaderImpl.this, resultUrl);
                            break;
                        case TRANSFER_FAILED_EVENT:
                            listener.onFailed(
                                    UploaderImpl.this,
                                    BS2Constants.ResultCode.UPLOAD_FAILED);
                            break;
                    }
                }
                // Clearing the task after a completed or failed upload lets a later start begin a
                // fresh upload, whether or not a listener heard of it; a completed upload also
                // leaves no checkpoint.
                if (event.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
                    checkpoint = null;
                }
                if (event.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT
                        || event.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT) {
                    transferTask = null;
                }
            }
        };

        return BS2Constants.ResultCode.SUCCESS;
    }

    @Override
    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    @Override
    public int start() {
        // A task that is still running or paused blocks a new start, which then reports success
        // without doing anything.
        if (transferTask != null) {
            return BS2Constants.ResultCode.SUCCESS; // 已在上传中，直接返回成功
        }

        UploadRequest request = null;
        try {
            // The content length is whatever available() reports at this moment; an IOException
            // there returns FAILURE and leaves transferTask null.
            request = new UploadRequest().withBucketName(bucketName)
                        .withKey(key)
                        .withInputStream(inputStream)
                        .withPartSize(partSize)
                        .withContentLength(inputStream.available())
                        .withProgressListener(progressListener);
            if (extraParam != null) {
                request.setExtraParam(extraParam);
            }

            // Kept so pause, stop and the Handler can reach the transfer's checkpoint and
            // progress.
            transferTask = transferManager.upload(request);

        } catch (IOException e) {
            return BS2Constants.ResultCode.FAILURE; // 资源异常情况下，无文件可读取
        }
        return BS2Constants.ResultCode.SUCCESS;
    }

    @Override
    public int stop() {
        if (transferTask == null) { // 无任务上传
            Log.e(TAG, "unable to stop,need to start upload first");
            return BS2Constants.ResultCode.INVALID_REQUEST;
        }

        // Like pause, the task is canceled and a checkpoint kept, so a stopped upload can still be
        // resumed; unlike pause, the task is let go, so a later start begins a new upload.
        checkpoint = transferTask.getCheckpoint();
        transferTask = null;

        // With no checkpoint, the earlier one is overwritten as well, so a following resume is
        // rejected.
        if (checkpoint == null) { // 无上传点
            return BS2Constants.ResultCode.FAILURE;
        }

        return BS2Constants.ResultCode.SUCCESS;
    }

    /**.
     * 暂停上传，保存上传点以便恢复
     */
    @Override
    public int pause() {
        if (transferTask == null) { // 无任务上传
            Log.e(TAG, "unable to pause, need to start upload first");
            return BS2Constants.ResultCode.INVALID_REQUEST;
        }
        // transferTask stays set here, so start keeps returning SUCCESS without a new upload until
        // resume replaces the task or an end event clears it; a null checkpoint also wipes one
        // saved earlier.
        checkpoint = transferTask.getCheckpoint();

        if (checkpoint == null) { // 无上传点
            return BS2Constants.ResultCode.FAILURE;
        }

        return BS2Constants.ResultCode.SUCCESS;
    }

    @Override
    public int resume() {
        // Only a checkpoint saved by pause or stop and not yet used or cleared by a completed
        // upload lets resume proceed.
        if (checkpoint == null) {
            Log.e(TAG, "unable to resume,need to start upload from a file and cancel");
            return BS2Constants.ResultCode.INVALID_REQUEST;
        }

        // The same progressListener is attached, so resumed events reach listeners as those from
        // start do; extraParam is taken as set now.
        ResumeUploadRequest request = new ResumeUploadRequest().withCheckpoint(this.checkpoint)
                .withResumeProgressListener(progressListener);

        if (extraParam != null) {
            request.setExtraParam(extraParam);
        }

        transferTask = transferManager.resumeUpload(request);
        // Cleared once handed over, so a second resume without another pause or stop returns
        // INVALID_REQUEST.
        checkpoint = null;
        return BS2Constants.ResultCode.SUCCESS;
    }

    @Override
    public synchronized String getResultUrl() {
        return resultUrl;
    }


    @Override
    public int addListener(UploadListener listener) {
        if (listeners.add(listener)) {
            return BS2Constants.ResultCode.SUCCESS;
        } else { //执行监听器添加时,已经存在了.
            return BS2Constants.ResultCode.FAILURE;
        }
    }

    @Override
    public int removeListener(UploadListener listener) {
        if (listeners.remove(listener)) {
            return BS2Constants.ResultCode.SUCCESS;
        } else { // 监听器之前不存在则移除失败
            return BS2Constants.ResultCode.FAILURE;
        }
    }

    @Override
    public int setPartSize(long pSize) {

        // Zero or negative sizes keep the previous value; the size is read only by start, since
        // resume works from its checkpoint.
        if(pSize <= 0) { //传递的参数, 大小不合理时需要进行提醒
            return BS2Constants.ResultCode.INVALID_REQUEST;
        } else {
            this.partSize = pSize;
        }

        return BS2Constants.ResultCode.SUCCESS; // 流程执行状况良好无异常 : 默认 0
    }

    @Override
    public String signUrl(String bucket, String key, String ownerId) throws BS2ServiceException, BS2ClientException {
        synchronized(this) {
            // Returns null when prepare has not yet stored a signer.
            return this.urlSigner == null?null:this.urlSigner.sign(bucket, key, ownerId);
        }
    }

    @Override
    public String signUrl(String bucket, String key, String ownerId, int expiredSeconds) throws BS2ServiceException, BS2ClientException {
        synchronized(this) {
            // expiredSeconds is not passed on, so this returns the same as the three-argument
            // form.
            return this.urlSigner == null?null:this.urlSigner.sign(bucket, key, ownerId);
        }
    }
}
