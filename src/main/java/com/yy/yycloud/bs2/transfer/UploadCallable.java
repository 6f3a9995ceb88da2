/*
 * Runs one upload on an executor thread and reports its progress, statistics and outcome to a
 * listener. call() goes to doUpload, which, unless a single request is forced, first probes
 * whether the server takes multipart uploads. It then sends a known size no larger than the block
 * size, or a forced upload, through uploadOnce, and everything else through uploadMultipart. The
 * multipart path either starts a new upload or resumes one from the server's last part, skips the
 * stream forward, sends parts until one carries zero bytes, and then completes the upload. Other
 * threads may call cancel, which sets a volatile flag checked between steps, and may read state,
 * bytes transferred and the failure exception.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.model.BaseRequest;
import com.yy.yycloud.bs2.model.CompleteMultipartUploadRequest;
import com.yy.yycloud.bs2.model.CompleteMultipartUploadResult;
import com.yy.yycloud.bs2.model.GetLastPartRequest;
import com.yy.yycloud.bs2.model.GetLastPartResult;
import com.yy.yycloud.bs2.model.InitMultipartUploadRequest;
import com.yy.yycloud.bs2.model.UploadPartRequest;
import com.yy.yycloud.bs2.model.UploadPartResult;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.PutObjectResult;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.stat.model.TxUploadStat;
import com.yy.yycloud.bs2.transfer.model.UploadResult;
import com.yy.yycloud.bs2.utility.Bs2Logger;
import com.yy.yycloud.bs2.utility.TransferUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Performs a single upload, either in one request or as a multipart upload.
 */
class UploadCallable implements Callable<UploadResult> {

    private static Bs2Logger LOG = Bs2Logger.forClass(UploadCallable.class);

    private StorageOperations client;
    private String bucket;
    private String key;
    /**
     * Null for a new upload; when given, uploadMultipart resumes it and replaces it with the id
     * the server returns, and after an init it holds the new id.
     */
    private String uploadId;
    private BufferedInputStream inputStream;
    private File file;
    /**
     * Part size in bytes, also used as the single-request threshold and as the mark limit for
     * rewinding a part.
     */
    private Long blockSize;
    private boolean forceOnceUpload;
    private Credentials credentials;
    private Integer retryTimes;
    private Integer retryInterval;
    private Integer connectTimeout;
    private Integer readTimeout;
    private Integer writeTimeout;
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private DnsResolver dnsResolver;
    private ProgressListener progressListener;

    /**
     * Set from another thread by cancel; volatile so the upload thread sees it at its next
     * checkInterrupted.
     */
    private volatile boolean interrupted = false;

    /**
     * -1 means the total length is unknown, which disables the size checks and the single-request
     * shortcut.
     */
    private volatile long size = 0;
    /**
     * Starts at the server's completed count on resume, then grows by each part's transferred
     * bytes; volatile so progress readers on other threads see it.
     */
    private volatile long bytesTransferred = 0;
    /**
     * Moves from Waiting to InProgress, then to Completed, Failed or Canceled.
     */
    private Transfer.TransferState state = Transfer.TransferState.Waiting;
    /**
     * Stays null until a multipart file upload has an upload id, so cancelAndGetCheckpoint returns
     * null before that and for stream uploads.
     */
    private UploadCheckpoint checkpoint = null;
    private String requestId;

    private TxUploadStat uploadStat;

    /**
     * Set only when doUpload fails with an exception other than an interrupt; anything that is not
     * a client exception is wrapped in one.
     */
    private BS2ClientException exception;

    public UploadCallable(StorageOperations client, String bucket, String key, String uploadId,
                          InputStream inputStream, File file, long size, Long blockSize, boolean forceOnceUpload,
                          Credentials credentials,
                          Integer retryTimes, Integer retryInterval, Integer connectTimeout, Integer readTimeout, Integer writeTimeout,
                          Map<String, String> headers, Map<String, String> parameters, DnsResolver dnsResolver,
                          ProgressListener progressListener) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
        // Buffered so that mark and reset can rewind to the start of a part after a part-number
        // mismatch.
        this.inputStream = new BufferedInputStream(inputStream);
        this.file = file;
        this.size = size;
        this.forceOnceUpload = forceOnceUpload;
        this.credentials = credentials;
        this.retryTimes = retryTimes;
        this.retryInterval = retryInterval;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.headers = headers;
        this.parameters = parameters;
        this.dnsResolver = dnsResolver;
        this.progressListener = progressListener;

        // A null block size defaults to 524288 bytes, and the next line raises any smaller value
        // to 10240, so a block size of 4096 becomes 10240.
        this.blockSize = blockSize == null ? 524288L : blockSize;
        this.blockSize = Math.max(this.blockSize, 10240L);

        // One request id per upload; applyOptions adds it as txrequestid to every request, and the
        // statistics record it.
        this.requestId = TransferUtils.generateRequestId();
        uploadStat = new TxUploadStat();
        uploadStat.createTime = System.currentTimeMillis();
        uploadStat.requestId = requestId;
        uploadStat.bucket = bucket;
        uploadStat.key = key;
        uploadStat.md5 = uploadId;
        uploadStat.status = forceOnceUpload ? 1 : 0;
        uploadStat.costTime = this.blockSize;
        uploadStat.retryTimes = retryTimes;
        uploadStat.partSize = retryInterval;
        uploadStat.retryCount = connectTimeout;
        uploadStat.threadCount = readTimeout;
        uploadStat.errorCode = writeTimeout;
        uploadStat.pauseCount = 0;
        uploadStat.completedBytes = 0L;
        // An unknown size (-1) is recorded as null.
        uploadStat.uploadedBytes = size == -1L ? null : size;
    }


    /**
     * Prefixes each message with this instance's hash code so lines from concurrent uploads can be
     * told apart.
     */
    private void logInfo(String format, Object... args) {
        LOG.info(String.format("[%d] ", this.hashCode()) + String.format(format, args));
    }

    private void logWarn(String format, Object... args) {
        LOG.warn(String.format("[%d] ", this.hashCode()) + String.format(format, args));
    }

    /**
     * Notifies the listener that the upload has started.
     */
    private void notifyStarted() throws InterruptedException {
        // Checked before the state changes, so an upload cancelled before it starts never reports
        // a start.
        checkInterrupted();
        this.state = Transfer.TransferState.InProgress;
        progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_STARTED_EVENT, bytesTransferred));
    }

    /**
     * Creates the resume checkpoint for file uploads and hands it to the listener.
     */
    private void createCheckpoint() throws InterruptedException {
        checkInterrupted();
        // Stream uploads have no file to resume from, so they get no checkpoint.
        if (file == null) return;
        // Backslashes become forward slashes, so the stored path uses a single separator form.
        this.checkpoint = new UploadCheckpoint(bucket, key, file.getPath().replace("\\", "/"), uploadId, blockSize);
        // Handed over as soon as an upload id exists, so the caller can keep it and later resume
        // with that id.
        progressListener.onTransferResult(checkpoint);
    }

    /**
     * Notifies the listener that the upload has completed.
     */
    private void notifyCompleted() throws InterruptedException {
        checkInterrupted();
        state = Transfer.TransferState.Completed;
        progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_COMPLETED_EVENT, bytesTransferred));
    }

    /**
     * Notifies the listener that the upload was canceled.
     */
    private void notifyCanceled() {
        // No interrupt check here, since this runs after a cancel has already been detected.
        state = Transfer.TransferState.Canceled;
        progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_CANCELED_EVENT, bytesTransferred));
    }

    /**
     * Applies the common request options of this upload to a request.
     */
    private void applyOptions(BaseRequest<? extends BaseRequest> obj) {
        // Caller parameters and headers go on first, and txrequestid is added after them.
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                obj.addParameter(entry.getKey(), entry.getValue());
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                obj.addHeader(entry.getKey(), entry.getValue());
            }
        }
        obj.addParameter("txrequestid", requestId);
        // A null option leaves the request's own default in place.
        if (retryTimes != null) obj.setRetryTimes(retryTimes);
        if (retryInterval != null) obj.setRetryInterval(retryInterval);
        if (connectTimeout != null) obj.setConnectTimeout(connectTimeout);
        if (readTimeout != null) obj.setReadTimeout(readTimeout);
        if (writeTimeout != null) obj.setWriteTimeout(writeTimeout);
        obj.withCredentials(credentials)
                .withDnsResolver(dnsResolver);
    }

    /**
     * Runs the upload and reports its statistics.
     */
    private UploadResult doUpload() throws Exception {
        logInfo("bucket :%s, key :%s, uploadId :%s , size :%d , blockSize :%d, retryTimes : %d, retryInterval : %d, connectTimeout :%d, readTimeout :%d, writeTimeout :%d, forceOnceUpload : %b",
                bucket, key, uploadId, size, blockSize, retryTimes, retryInterval, connectTimeout, readTimeout, writeTimeout, forceOnceUpload);
        try {
            uploadStat.startTime = System.currentTimeMillis();

            // A 422 from this probe means the server takes no multipart upload, so the upload falls
            // back to a single request; any other exception is rethrown, so the upload ends here.
            if (!forceOnceUpload) {
                try {
                    InitMultipartUploadRequest request = new InitMultipartUploadRequest();
                    applyOptions(request);
                    // if upload id is not empty, use multipart upload
                    if (!client.initMultipartUpload(request
                            .withBucket(bucket)
                            .withKey(key)).getUploadId().isEmpty()) {
                        forceOnceUpload = false;
                    }
                } catch (Exception ex) {
                    if (ex instanceof BS2ServiceException && 422 == ((BS2ServiceException)ex).getStatusCode()) {
                        forceOnceUpload = true;
                    } else {
                        throw ex;
                    }
                }
            }

            logInfo("forceOnceUpload:%b", forceOnceUpload);
            // small or forced uploads go in a single request
            if ((uploadId == null && size != -1L && size <= blockSize) || forceOnceUpload) {
                return uploadOnce();
            } else {
                return uploadMultipart();
            }
        } catch (InterruptedException e) {
            // This comes from checkInterrupted after a cancel, so it is reported as a cancel and
            // no exception is recorded.
            logWarn("uploadcallable canceled, e :%s", e.toString());
            uploadStat.canceled = 1;
            notifyCanceled();
            throw e;
        } catch (Exception e) {
            logWarn("uploadcallable throws exception, e :%s", e.toString());
            uploadStat.errorMessage = TransferUtils.stackTraceToString(e);
            if (e instanceof BS2ClientException) {
                this.exception = (BS2ClientException) e;
            } else {
                this.exception = new BS2ClientException(e.toString(), e);
            }

            // A cancel that lands while a request is running can surface as another exception, and
            // the flag still turns it into a cancel event.
            if (interrupted) {
                notifyCanceled();
            } else {
                this.state = Transfer.TransferState.Failed;
                progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT, bytesTransferred));
            }
            throw e;
        } finally {
            uploadStat.endTime = System.currentTimeMillis();
            // The stream is closed on the paths that end before the upload closes it, too.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            // Statistics are reported on every outcome: success, failure or cancel.
            StatReporter.reportTxUploadStat(uploadStat);
        }
    }

    /**
     * Uploads the whole stream in a single request.
     */
    private UploadResult uploadOnce() throws InterruptedException {
        // Throws InterruptedException if the upload was cancelled before it began.
        notifyStarted();
        logInfo("once upload starts");
        checkInterrupted();

        uploadStat.speed = System.currentTimeMillis();
        try {
            PutObjectRequest request = new PutObjectRequest();
            applyOptions(request);
            PutObjectResult uploadResult = client.putObject(request
                    .withBucket(bucket)
                    .withKey(key)
                    .withInputStream(inputStream)
                    .withSize(size));

            logInfo("once upload complete, etag :%s, bytesTransfered :%d", uploadResult.getETag(), uploadResult.getBytesTransferred());
            // The server's reported byte count, not the size parameter, becomes the progress
            // figure.
            bytesTransferred += uploadResult.getBytesTransferred();

            uploadStat.pauseCount = 1;
            uploadStat.completedBytes = bytesTransferred;

            notifyCompleted();
            UploadResult result = new UploadResult();
            // The ETag is returned as the result key.
            result.setKey(uploadResult.getETag());
            result.setUrl(uploadResult.getUrl());
            return result;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.warn("close uploadOnceRequest inputStream exception %s, uploadId: %d", e.toString(), uploadId);
                // Thrown from finally, so a close failure replaces the put result with a client
                // exception.
                throw new BS2ClientException(e.toString(), e);
            }
        }
    }

    /**
     * Sends the stream as numbered parts and then completes the upload. Part numbers start at 0
     * for a new upload, or one past the server's last part on resume. The loop ends when a part
     * carries no bytes, and partNumber, which then points at that empty part, is sent as the part
     * count: after parts 0 to 4 the empty part is 5, so the count is 5.
     */
    private UploadResult uploadMultipart() throws InterruptedException {
        notifyStarted();
        int partNumber = 0;
        // A given upload id means resume, and the checkpoint is made before the server call so it
        // exists even if that call fails.
        if (uploadId != null) {
            createCheckpoint();

            logInfo("upload is continue upload, get last part");
            checkInterrupted();
            // resuming: ask the server for the last uploaded part
            uploadStat.resumeCount = System.currentTimeMillis();

            GetLastPartRequest request = new GetLastPartRequest();
            applyOptions(request);
            GetLastPartResult result = client.getLastPart(request
                    .withBucket(bucket)
                    .withKey(key)
                    .withUploadId(uploadId));

            // The server's id replaces the one that was passed in.
            uploadId = result.getUploadId();
            // For example, a last part of 4 on the server makes this upload resume at part 5.
            partNumber = result.getPartNumber() + 1;
            bytesTransferred = result.getBytesCompleted();
            logInfo("get last part succ, uploadId %s, partnumber %s, bytesCompleted %d",
                    uploadId, partNumber, bytesTransferred);

            uploadStat.resumePartNumber = partNumber;
            uploadStat.chunkOffset = bytesTransferred;

            uploadStat.pauseCount = partNumber;
            uploadStat.completedBytes = bytesTransferred;

        } else {
            logInfo("uploadtype is new, init multipart upload");
            checkInterrupted();
            uploadStat.prepareTime = System.currentTimeMillis();

            // new upload: initialise the multipart upload
            InitMultipartUploadRequest request = new InitMultipartUploadRequest();
            applyOptions(request);
            uploadId = client.initMultipartUpload(request
                    .withBucket(bucket)
                    .withKey(key)).getUploadId();

            logInfo("init multipart upload succ, uploadId %s", uploadId);
            // Made only after the init succeeds, because the checkpoint needs the new id.
            createCheckpoint();
        }
        uploadStat.md5 = uploadId;

        // resuming: skip the bytes the server already has
        if (bytesTransferred > 0L) {
            try {
                // The input must be positioned at the first byte the server does not yet have, so a
                // short skip is repeated; a stream that ends before it fails instead.
                long skipped = 0, n;
                while (skipped < bytesTransferred && (n = inputStream.skip(bytesTransferred - skipped)) > 0) {
                    skipped += n;
                }
                if (skipped != bytesTransferred) {
                    throw new BS2ClientException("continue upload , unable to seek to last position");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new BS2ClientException(e.toString(), e);
            }
        }

        uploadStat.networkTime = System.currentTimeMillis();

        try {
            // Each pass sends at most blockSize bytes from the current stream position.
            while (true) {
                checkInterrupted();
                this.progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_PART_STARTED_EVENT, bytesTransferred));
                logInfo("upload part, partSize :%d,  partNumber: %d", blockSize, partNumber);

                checkInterrupted();
                UploadPartRequest request = new UploadPartRequest();
                applyOptions(request);
                try {
                    // mark inputStream for reset
                    inputStream.mark(blockSize.intValue());
                    UploadPartResult uploadPartResult = client.uploadPart(request
                                    .withBucket(bucket)
                                    .withKey(key)
                                    .withUploadId(uploadId)
                                    .withPartNumber(partNumber)
                                    .withPartSize(blockSize)
                                    .withInputStream(inputStream));

                    logInfo("multipart upload succ , bytesTransfered: %d", uploadPartResult.getBytesTransferred());
                    bytesTransferred += uploadPartResult.getBytesTransferred();

                    checkInterrupted();
                    this.progressListener.progressChanged(new ProgressEvent(ProgressEventType.TRANSFER_PART_COMPLETED_EVENT, bytesTransferred));
                    // no bytes transferred means the end of the stream was reached
                    if (uploadPartResult.getBytesTransferred() == 0) break;

                    uploadStat.pauseCount = partNumber;
                    uploadStat.completedBytes = bytesTransferred;

                    // Checked after each part, so an overlong stream fails as soon as it passes
                    // size, for example 1500 bytes read when size is 1000.
                    if (size != -1L && bytesTransferred > size) {
                        throw new BS2ClientException("input stream size not equals to size param");
                    }
                    partNumber++;
                } catch (BS2ServiceException bse) {
                    // Any service error other than 400 ends the upload: the client has already
                    // retried server and connection errors.
                    if (bse.getStatusCode() != 400)
                        throw bse;
                    // invalid part number: resync with the server's last part
                    GetLastPartRequest lastPartRequest = new GetLastPartRequest();
                    applyOptions(lastPartRequest);
                    lastPartRequest.withBucket(bucket).withUploadId(uploadId).withKey(key);
                    GetLastPartResult result = client.getLastPart(lastPartRequest);
                    // The server's own part count decides where to continue.
                    int serverPartNumber = result.getPartNumber();
                    logInfo("query server part number from server %d, local parat number is %d", serverPartNumber, partNumber);
                    // If the server's last part is the one before this part, the 400 was not about
                    // the part number, so it ends the upload.
                    if (serverPartNumber + 1 == partNumber)
                        throw bse;
                    // When the 400 is thrown, bytesTransferred still holds the count from before
                    // this part, which matches the marked position. For example, with 524288 sent
                    // locally and 1048576 completed on the server, the skip is 524288.
                    long skip = result.getBytesCompleted() - bytesTransferred;
                    partNumber = serverPartNumber + 1;
                    bytesTransferred = result.getBytesCompleted();
                    try {
                        // Reset rewinds to the start of the current part, and the skip moves on
                        // to the server's byte count, which overwrites the local one.
                        inputStream.reset();
                        if (inputStream.skip(skip) != skip) {
                            throw new BS2ClientException("unable to seek to the server's last position");
                        }
                    } catch (IOException e) {
                        logWarn("input reset error %s", e.toString());
                        throw new BS2ClientException(e.toString(), e);
                    }
                }
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.warn("close uploadPartRequest inputStream exception %s, uploadId: %d", e.toString(), uploadId);
                throw new BS2ClientException(e.toString(), e);
            }
        }

        // Reached only through the zero-byte part; a stream with no bytes at all fails here
        // instead of completing an empty upload.
        if (bytesTransferred == 0) {
            throw new BS2ClientException("input stream is empty");
        }
        // Catches a stream shorter than size, for example 800 bytes read when size is 1000.
        if (size != -1 && bytesTransferred != size) {
            throw new BS2ClientException("input stream size not equals to size param");
        }
        logInfo("complete multipart upload , bytesCompleted: %d", bytesTransferred);
        // Last cancel point; once the complete request is sent, the upload can no longer be
        // cancelled.
        checkInterrupted();
        uploadStat.finishTime = System.currentTimeMillis();
        CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest();
        applyOptions(request);
        CompleteMultipartUploadResult result = client.completeMultipartUpload(request
                .withBucket(bucket)
                .withKey(key)
                .withUploadId(uploadId)
                .withPartCount(partNumber));

        logInfo("complete multipart upload upload succ , etag %s", result.getETag());
        notifyCompleted();
        UploadResult upresult = new UploadResult();
        upresult.setKey(result.getETag());
        upresult.setUrl(result.getUrl());
        return upresult;
    }

    /**
     * Only sets the flag, so the upload stops at its next checkInterrupted and any request already
     * under way finishes or fails first.
     */
    public final void cancel() {
        this.interrupted = true;
    }

    /**
     * Also cancels, so fetching the checkpoint ends the upload; the result is null if no
     * checkpoint has been made yet.
     */
    public final UploadCheckpoint cancelAndGetCheckpoint() {
        this.interrupted = true;
        return checkpoint;
    }

    private void checkInterrupted() throws InterruptedException {
        if (interrupted) {
            throw new InterruptedException("upload is interrupted");
        }
    }

    public final Transfer.TransferState getState() {
        return state;
    }

    public final long getBytesTransferred() {
        return bytesTransferred;
    }

    public final long getSize() {
        return size;
    }

    public final BS2ClientException getException() {
        return exception;
    }

    @Override
    public UploadResult call() throws Exception {
        return doUpload();
    }
}
