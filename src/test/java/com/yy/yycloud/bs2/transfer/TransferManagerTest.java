/*
 * Drives TransferManager end to end. upload and resumeUpload run asynchronously, and Recorder
 * collects the ProgressEvents and TransferResults they report until a completed, failed or
 * canceled event ends the transfer. Without a part size a stream goes out in one request; with one
 * it is split into a multipart upload. Results are checked in the files that
 * StorageStandIn.start() stores, or, through uploadTo, in the requests a scripted MockWebServer
 * records. The scripted cases show how the manager handles a refused multipart start, a part whose
 * answer was lost, and part errors it cannot explain.
 */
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
import com.yy.yycloud.bs2.model.InitMultipartUploadRequest;
import com.yy.yycloud.bs2.model.UploadPartRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.model.UploadRequest;
import com.yy.yycloud.bs2.transfer.model.UploadResult;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransferManagerTest {
    /**
     * Ignores bucket, owner and expiry and gives a fixed token per key; OkHttpTransferClientTest
     * builds its client with it too.
     */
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
    /**
     * Uses the default resolver, which reaches the StorageStandIn server; uploadTo builds its own
     * manager for scripted servers.
     */
    private final TransferManager manager = new TransferManager(SIGNER, new DnsResolver());

    @BeforeClass
    public static void startStandIn() throws Exception {
        storage = StorageStandIn.start();
    }

    /** Records the events, and on completion waits for the upload's result as UploaderImpl does. */
    static class Recorder implements ProgressListener {
        /**
         * Copy-on-write lists, because events arrive on the manager's threads while the test
         * thread reads them after await returns.
         */
        final List<ProgressEventType> types = new CopyOnWriteArrayList<ProgressEventType>();
        final List<TransferResult> results = new CopyOnWriteArrayList<TransferResult>();
        /**
         * Counted down by the first terminal event; await blocks on it.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Set by await on the test thread after manager.upload returns, and read in
         * progressChanged on the thread that reports completion, hence volatile.
         */
        volatile TransferFuture future;
        volatile UploadResult result;
        volatile long completedBytes;

        @Override
        public void progressChanged(ProgressEvent event) {
            types.add(event.getEventType());
            if (event.getEventType() == TRANSFER_COMPLETED_EVENT) {
                try {
                    // Keeps the completed event's byte count so a test can compare it with the
                    // data length.
                    completedBytes = event.getBytes();
                    // Reading the result inside the completed callback checks that the future
                    // already holds it by the time the event is sent.
                    result = future.getResult();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Completed, failed and canceled each end the transfer; the started and part events do
            // not.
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
            // Fails the test if no terminal event arrives within 30 seconds.
            assertTrue("upload did not end", ended.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    private Recorder upload(String key, byte[] data, Long partSize) throws Exception {
        Recorder recorder = new Recorder();
        UploadRequest request = new UploadRequest().withBucketName(BUCKET).withKey(key)
                .withInputStream(new ByteArrayInputStream(data)).withContentLength(data.length)
                .withProgressListener(recorder);
        // A null part size leaves the manager's default, under which the 3000 bytes of
        // uploadsStreamInOneRequest go out in one request.
        if (partSize != null) request.withPartSize(partSize);
        return recorder.await(manager.upload(request));
    }

    /**
     * Init answer with zone z and upload id u, which the client turns into the token v1/z/u.
     */
    private static final String INIT = "{\"zone\": \"z\", \"uploadid\": \"u\"}";
    /**
     * Last-part answer saying the server holds part 0 with 10240 bytes, one full part at the part
     * size uploadTo uses.
     */
    private static final String LAST_PART_0 = "{\"zone\": \"z\", \"uploadid\": \"u\", \"partnumber\": 0, \"currentsize\": 10240}";

    /**
     * Uploads data in parts of 10240 bytes to a server that answers as scripted, then 200 with an
     * ETag to every request beyond the script.
     */
    private static Recorder uploadTo(MockWebServer server, byte[] data, long length, MockResponse... script) throws Exception {
        for (MockResponse response : script) server.enqueue(response);
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setHeader("ETag", "E"));
        server.start();
        // Every host resolves to this server's port, so all of the upload's requests arrive here
        // in order.
        TransferManager scripted = new TransferManager(SIGNER, OkHttpTransferClientTest.resolverOf("127.0.0.1:" + server.getPort()));
        Recorder recorder = new Recorder();
        return recorder.await(scripted.upload(new UploadRequest().withBucketName(BUCKET).withKey("k").withPartSize(10240L)
                .withInputStream(new ByteArrayInputStream(data)).withContentLength(length).withProgressListener(recorder)));
    }

    private static MockResponse answer(int status, String body) {
        return new MockResponse().setResponseCode(status).setBody(body);
    }

    @Test
    public void uploadsStreamInOneRequest() throws Exception {
        byte[] data = StorageStandIn.randomBytes(3000);
        Recorder recorder = upload("once.bin", data, null);

        assertEquals(Arrays.asList(TRANSFER_STARTED_EVENT, TRANSFER_COMPLETED_EVENT), recorder.types);
        // The completed event carries the whole length, 3000 bytes.
        assertEquals(3000, recorder.completedBytes);
        assertEquals("http://demo.dl.bs2.test/once.bin", recorder.result.getUrl());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "once.bin").toPath()));
    }

    @Test
    public void uploadsStreamInParts() throws Exception {
        byte[] data = StorageStandIn.randomBytes(25000);
        // 25000 bytes in parts of 10240 make two full parts and one part of 4520.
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
        // Part 0 is sent directly through the client before resuming, so the server already holds
        // 10240 of the 30000 bytes.
        String token = client.initMultipartUpload(new InitMultipartUploadRequest().withBucket(BUCKET).withKey("resume.bin")).getUploadId();
        try (FileInputStream input = new FileInputStream(file)) {
            client.uploadPart(new UploadPartRequest().withBucket(BUCKET).withKey("resume.bin").withUploadId(token)
                    .withPartNumber(0).withPartSize(10240L).withInputStream(input));
        }

        Recorder recorder = new Recorder();
        // The checkpoint names the file by path together with the existing token and the part
        // size; the resume request carries no stream, so the data comes from that file.
        UploadCheckpoint checkpoint = new UploadCheckpoint(BUCKET, "resume.bin", file.getPath(), token, 10240L);
        recorder.await(manager.resumeUpload(new ResumeUploadRequest().withCheckpoint(checkpoint)
                .withResumeProgressListener(recorder)));

        assertEquals(TRANSFER_COMPLETED_EVENT, recorder.types.get(recorder.types.size() - 1));
        // The reported TransferResult is the checkpoint, and it keeps the same token, so the
        // resume continued the existing upload rather than starting another.
        assertEquals(token, ((UploadCheckpoint) recorder.results.get(0)).getUploadId());
        // The stored object matches the whole file, so the 10240 bytes already held and the rest
        // sent by the resume join in order.
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "resume.bin").toPath()));
    }

    @Test
    public void fallsBackToOneRequestWhenMultipartIsRefused() throws Exception {
        MockWebServer server = new MockWebServer();
        // A content length of 25000 with parts of 10240 calls for a multipart upload, and its
        // first request is answered with 422.
        Recorder recorder = uploadTo(server, StorageStandIn.randomBytes(25000), 25000, answer(422, ""));

        assertEquals(Arrays.asList(TRANSFER_STARTED_EVENT, TRANSFER_COMPLETED_EVENT), recorder.types);
        // The first request, a POST, is the refused one; the next carries all 25000 bytes in a
        // single body.
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals(25000, server.takeRequest().getBodySize());
        server.shutdown();
    }

    @Test
    public void partAnswersThatTheServerHoldsItSendTheNextBytes() throws Exception {
        byte[] data = StorageStandIn.randomBytes(25000);
        MockWebServer server = new MockWebServer();
        // the server kept part 0, but its answer was lost
        Recorder recorder = uploadTo(server, data, -1, answer(200, INIT), answer(200, INIT), answer(400, ""), answer(200, LAST_PART_0));

        assertEquals(TRANSFER_COMPLETED_EVENT, recorder.types.get(recorder.types.size() - 1));
        for (int i = 0; i < 4; i++) server.takeRequest();
        // After the four requests skipped above, the fifth must carry bytes 10240 to 20479, the
        // second part, so part 0 is not sent again.
        assertArrayEquals(Arrays.copyOfRange(data, 10240, 20480), server.takeRequest().getBody().readByteArray());
        server.shutdown();
    }

    @Test
    public void partErrorsEndTheUploadInFailure() throws Exception {
        // Each script starts after the first part succeeds; the expected request total is the
        // three-answer prefix plus the script.
        MockResponse[][] afterFirstPart = {
                {answer(403, "")},                          // a refused part is not sent again
                {answer(400, ""), answer(200, LAST_PART_0)}, // a 400 that the server's last part does not explain
                {answer(400, ""), answer(404, "")},          // a failed look-up of the server's last part
        };
        for (MockResponse[] script : afterFirstPart) {
            MockWebServer server = new MockWebServer();
            // Two requests answered INIT come before the first part, which gets an empty 200.
            List<MockResponse> answers = new ArrayList<MockResponse>(Arrays.asList(answer(200, INIT), answer(200, INIT), answer(200, "")));
            answers.addAll(Arrays.asList(script));
            Recorder recorder = uploadTo(server, StorageStandIn.randomBytes(25000), -1, answers.toArray(new MockResponse[0]));

            // Failure must be the last event, and a request count equal to the answers, 4, 5 and 5
            // here, shows nothing reached the fail-fast answer after the script.
            assertEquals(TRANSFER_FAILED_EVENT, recorder.types.get(recorder.types.size() - 1));
            assertEquals(answers.size(), server.getRequestCount());
            server.shutdown();
        }
    }
}
