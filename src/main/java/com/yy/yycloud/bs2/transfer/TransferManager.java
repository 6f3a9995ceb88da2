/*
 * Turns an upload or a resume request into an UploadCallable that runs on a static worker pool. It
 * returns an UploadFuture holding both the pool's Future and the callable. Both entry points meet
 * in submit, which maps extraParam to a query parameter and wraps the caller's listener so that
 * each callback is queued on one static event thread. Each manager owns only its signer, resolver
 * and OkHttpTransferClient.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.model.UploadRequest;
import com.yy.yycloud.bs2.transfer.model.UploadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs uploads on a worker pool. Each upload's progress events reach its listener in order on a
 * separate event thread, so a listener may wait for the upload's result when it completes.
 */
public class TransferManager {
    /**
     * Daemon threads, so the JVM can exit while uploads or queued events remain; each thread of
     * both executors is named bs2-transfer.
     */
    private static final ThreadFactory DAEMON_THREADS = runnable -> {
        Thread thread = new Thread(runnable, "bs2-transfer");
        thread.setDaemon(true);
        return thread;
    };

    private final Credentials credentials;
    private final DnsResolver dnsResolver;
    private final StorageOperations client;
    // Shared by every manager, so an uploader made per upload starts no threads of its own.
    private static final ExecutorService workers = Executors.newCachedThreadPool(DAEMON_THREADS);
    /**
     * One thread serves the events of every manager, so callbacks from all uploads run one at a
     * time in the order queued, and a listener that blocks delays other uploads' events too.
     */
    private static final ExecutorService events = Executors.newSingleThreadExecutor(DAEMON_THREADS);

    public TransferManager(Credentials credentials, DnsResolver dnsResolver) {
        this.credentials = credentials;
        this.dnsResolver = dnsResolver;
        this.client = new OkHttpTransferClient(credentials, dnsResolver);
    }

    /**
     * Starts the upload of a stream.
     */
    public TransferFuture upload(UploadRequest request) {
        // No upload id and no file are passed, so the upload starts fresh from the stream; the
        // part size is passed even when it is null.
        return submit(request.getBucketName(), request.getKey(), null, request.getInputStream(), null,
                request.getContentLength(), request.getPartSize(), request.getExtraParam(), request.getProgressListener());
    }

    /**
     * Continues the upload of a file after the last part that the server holds.
     */
    public TransferFuture resumeUpload(ResumeUploadRequest request) {
        UploadCheckpoint checkpoint = request.getCheckpoint();
        // The size sent is the file's length at this moment, not a value stored in the checkpoint.
        File file = new File(checkpoint.getFilePath());
        InputStream input;
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A file that can no longer be opened ends the call here with a BS2ClientException,
            // before anything is submitted.
            throw new BS2ClientException(e.toString(), e);
        }
        return submit(checkpoint.getBucket(), checkpoint.getKey(), checkpoint.getUploadId(), input, file,
                file.length(), checkpoint.getBlockSize(), request.getExtraParam(), request.getResumeProgressListener());
    }

    private TransferFuture submit(String bucket, String key, String uploadId, InputStream input, File file,
                                  long size, Long blockSize, String extraParam, ProgressListener listener) {
        // For example, extraParam "a=1" gives the map {extraparam=a=1}, while null gives no map at
        // all.
        Map<String, String> parameters = extraParam == null ? null : Collections.singletonMap("extraparam", extraParam);
        UploadCallable upload = new UploadCallable(client, bucket, key, uploadId, input, file, size, blockSize, false,
                credentials, null, null, null, null, null, null, parameters, dnsResolver, onEventThread(listener));
        // The cached pool starts a new thread whenever none is idle, so uploads run side by side
        // with no fixed limit.
        Future<UploadResult> future = workers.submit(upload);
        return new UploadFuture(future, upload);
    }

    private ProgressListener onEventThread(final ProgressListener listener) {
        return new ProgressListener() {
            @Override
            public void progressChanged(final ProgressEvent event) {
                events.execute(() -> listener.progressChanged(event));
            }

            @Override
            public void onTransferResult(final TransferResult result) {
                events.execute(() -> listener.onTransferResult(result));
            }
        };
    }
}
