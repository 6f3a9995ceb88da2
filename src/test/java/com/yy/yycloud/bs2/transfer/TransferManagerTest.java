package com.yy.yycloud.bs2.transfer;

import static com.yy.yycloud.bs2.StorageStandIn.BUCKET;
import static com.yy.yycloud.bs2.event.ProgressEventType.*;
import static org.junit.Assert.*;

import com.yy.yycloud.bs2.StorageStandIn;
import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.model.GetObjectRequest;
import com.yy.yycloud.bs2.model.ListObjectsRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.model.UploadRequest;
import com.yy.yycloud.bs2.transfer.model.UploadResult;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransferManagerTest {
    public static final Credentials SIGNER = new Credentials() {
        @Override
        public String signUrl(String bucket, String key, String ownerId) {
            return "token-" + key;
        }

        @Override
        public String signUrl(String bucket, String key, String ownerId, int expiredSeconds) {
            return "token-" + key;
        }
    };

    private static File storage;
    private final TransferManager manager = new TransferManager(SIGNER, new DnsResolver());

    @BeforeClass
    public static void startStandIn() throws Exception {
        storage = StorageStandIn.start();
    }

    /** Records the events, and on completion waits for the upload's result as UploaderImpl does. */
    static class Recorder implements ProgressListener {
        final List<ProgressEventType> types = new CopyOnWriteArrayList<ProgressEventType>();
        final List<TransferResult> results = new CopyOnWriteArrayList<TransferResult>();
        final CountDownLatch ended = new CountDownLatch(1);
        volatile TransferFuture future;
        volatile UploadResult result;
        volatile long completedBytes;

        @Override
        public void progressChanged(ProgressEvent event) {
            types.add(event.getEventType());
            if (event.getEventType() == TRANSFER_COMPLETED_EVENT) {
                try {
                    completedBytes = event.getBytes();
                    result = future.getResult();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (EnumSet.of(TRANSFER_COMPLETED_EVENT, TRANSFER_FAILED_EVENT, TRANSFER_CANCELED_EVENT).contains(event.getEventType())) {
                ended.countDown();
            }
        }

        @Override
        public void onTransferResult(TransferResult result) {
            results.add(result);
        }

        Recorder await(TransferFuture future) throws InterruptedException {
            this.future = future;
            assertTrue("upload did not end", ended.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    private Recorder upload(String key, byte[] data, Long partSize) throws Exception {
        Recorder recorder = new Recorder();
        UploadRequest request = new UploadRequest().withBucketName(BUCKET).withKey(key)
                .withInputStream(new ByteArrayInputStream(data)).withContentLength(data.length)
                .withProgressListener(recorder);
        if (partSize != null) request.withPartSize(partSize);
        return recorder.await(manager.upload(request));
    }

    @Test
    public void uploadsStreamInOneRequest() throws Exception {
        byte[] data = StorageStandIn.randomBytes(3000);
        Recorder recorder = upload("once.bin", data, null);

        assertEquals(Arrays.asList(TRANSFER_STARTED_EVENT, TRANSFER_COMPLETED_EVENT), recorder.types);
        assertEquals(3000, recorder.completedBytes);
        assertEquals("http://demo.dl.bs2.test/once.bin", recorder.result.getUrl());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "once.bin").toPath()));
    }

    @Test
    public void uploadsStreamInParts() throws Exception {
        byte[] data = StorageStandIn.randomBytes(25000);
        Recorder recorder = upload("parts.bin", data, 10240L);

        // three parts of data, then a part read that finds the stream used up
        assertEquals(Arrays.asList(TRANSFER_STARTED_EVENT,
                TRANSFER_PART_STARTED_EVENT, TRANSFER_PART_COMPLETED_EVENT,
                TRANSFER_PART_STARTED_EVENT, TRANSFER_PART_COMPLETED_EVENT,
                TRANSFER_PART_STARTED_EVENT, TRANSFER_PART_COMPLETED_EVENT,
                TRANSFER_PART_STARTED_EVENT, TRANSFER_PART_COMPLETED_EVENT,
                TRANSFER_COMPLETED_EVENT), recorder.types);
        assertEquals("http://demo.dl.bs2.test/parts.bin", recorder.result.getUrl());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "parts.bin").toPath()));
    }

    @Test
    public void resumesFileAfterServerLastPart() throws Exception {
        byte[] data = StorageStandIn.randomBytes(30000);
        File file = File.createTempFile("resume", ".bin");
        Files.write(file.toPath(), data);
        OkHttpTransferClient client = new OkHttpTransferClient(SIGNER, new DnsResolver());
        String token = client.getObject(new GetObjectRequest().withBucket(BUCKET).withKey("resume.bin")).getUploadId();
        try (FileInputStream input = new FileInputStream(file)) {
            client.listObjects(new ListObjectsRequest().withBucket(BUCKET).withKey("resume.bin").withUploadId(token)
                    .withPartNumber(0).withPartSize(10240L).withInputStream(input));
        }

        Recorder recorder = new Recorder();
        UploadCheckpoint checkpoint = new UploadCheckpoint(BUCKET, "resume.bin", file.getPath(), token, 10240L);
        recorder.await(manager.resumeUpload(new ResumeUploadRequest().withCheckpoint(checkpoint)
                .withResumeProgressListener(recorder)));

        assertEquals(TRANSFER_COMPLETED_EVENT, recorder.types.get(recorder.types.size() - 1));
        assertEquals(token, ((UploadCheckpoint) recorder.results.get(0)).getUploadId());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "resume.bin").toPath()));
    }
}
