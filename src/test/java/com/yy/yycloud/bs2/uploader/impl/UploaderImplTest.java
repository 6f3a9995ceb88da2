/*
 * Runs UploaderImpl under Robolectric, where listener callbacks reach the main looper and run when
 * the test thread idles it. Listener.awaitEnd pumps that looper until a completed or failed call
 * arrives. Each test goes through prepare, addListener and start, then checks the reported URL
 * against the bytes StorageStandIn.start() stores, or against what a MockWebServer records. The
 * tests cover single-request and part uploads, pausing and stopping a running stream upload, and
 * reusing one UploaderImpl after a completed, stopped or failed upload. They also cover argument
 * and state checks by result code, and the signature and extra parameter each request carries.
 */
package com.yy.yycloud.bs2.uploader.impl;

import static com.yy.yycloud.bs2.BS2Constants.ResultCode.*;
import static com.yy.yycloud.bs2.StorageStandIn.BUCKET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.yycloud.bs2.StorageStandIn;
import com.yy.yycloud.bs2.uploader.Uploader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploaderImplTest {
    /**
     * The token is "token-" plus the key, which sendsSignatureAndExtraParamWithEveryRequest
     * expects in the Authorization header.
     */
    static final Uploader.UrlSigner SIGNER = (bucket, key, ownerId) -> "token-" + key;

    private File storage;

    @Before
    public void startStandIn() throws Exception {
        // Runs before every test here, not once per class as in the transfer tests.
        storage = StorageStandIn.start();
    }

    /** Records the callbacks, and whether any of them ran off the main looper. */
    static class Listener implements Uploader.UploadListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Sticky: once any callback runs off the main looper it stays true, so a single stray
         * callback is enough to fail the check.
         */
        volatile boolean offMainLooper;
        volatile String url;
        /**
         * Stays -1 until onFailed stores a code.
         */
        volatile int errorCode = -1;

        @Override
        public void onStarted(Uploader uploader) {
            record("started");
        }

        @Override
        public void onCompleted(Uploader uploader, String result) {
            url = result;
            record("completed");
        }

        @Override
        public void onFailed(Uploader uploader, int errorCode) {
            this.errorCode = errorCode;
            record("failed");
        }

        @Override
        public void onProgress(Uploader uploader, float percent, long currentSize, long totalSize) {
            record("progress");
        }

        private void record(String call) {
            // The |= keeps any earlier true value.
            offMainLooper |= Looper.myLooper() != Looper.getMainLooper();
            calls.add(call);
        }

        /** Runs the main looper until the upload has completed or failed. */
        Listener awaitEnd() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 30000;
            while (!calls.contains("completed") && !calls.contains("failed")) {
                // Fails after 30 seconds without a completed or failed call.
                assertTrue("no answer from the upload", System.currentTimeMillis() < deadline);
                // Idling runs the callbacks posted so far, and the short sleep gives the upload
                // time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    private Listener upload(UploaderImpl uploader, String bucket, String key, InputStream input) throws Exception {
        Listener listener = new Listener();
        // Each step must return SUCCESS, and the listener is added after prepare and before start.
        assertEquals(SUCCESS, uploader.prepare(bucket, key, input, SIGNER));
        assertEquals(SUCCESS, uploader.addListener(listener));
        assertEquals(SUCCESS, uploader.start());
        return listener.awaitEnd();
    }

    @Test
    public void uploadsSmallStreamInOneRequest() throws Exception {
        byte[] data = StorageStandIn.randomBytes(3000);
        UploaderImpl uploader = new UploaderImpl();
        Listener listener = upload(uploader, BUCKET, "small.bin", new ByteArrayInputStream(data));

        assertEquals("http://demo.dl.bs2.test/small.bin", listener.url);
        assertEquals(listener.url, uploader.getResultUrl());
        // containsAll ignores order and repeats, since progress may be called more than once.
        assertTrue(listener.calls.containsAll(List.of("started", "progress", "completed")));
        assertFalse(listener.offMainLooper);
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "small.bin").toPath()));
    }

    @Test
    public void uploadsLargerStreamInParts() throws Exception {
        byte[] data = StorageStandIn.randomBytes(50000);
        UploaderImpl uploader = new UploaderImpl();
        assertEquals(SUCCESS, uploader.setPartSize(10240));
        // 50000 bytes at 10240 make four full parts and one of 9040; with the closing part read
        // that finds the stream used up, as seen in TransferManagerTest, that is six parts with
        // two progress calls each, so at least 12.
        Listener listener = upload(uploader, BUCKET, "large.bin", new ByteArrayInputStream(data));

        assertEquals("http://demo.dl.bs2.test/large.bin", listener.url);
        // a progress callback for each part's start and end
        assertTrue(Collections.frequency(listener.calls, "progress") >= 12);
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "large.bin").toPath()));
    }

    /** A stream that tells when it is first read and when it is closed. */
    static class GatedStream extends ByteArrayInputStream {
        /**
         * Counted down on the first bulk read, so the test pauses or stops only after the upload
         * has begun reading.
         */
        final CountDownLatch read = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);

        GatedStream(byte[] data) {
            super(data);
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) {
            read.countDown();
            return super.read(buffer, offset, length);
        }

        @Override
        public void close() {
            // Skips super, which does nothing for ByteArrayInputStream; the latch shows the
            // uploader closed the stream after pause or stop.
            closed.countDown();
        }
    }

    @Test
    public void pauseAndStopEndRunningStreamUpload() throws Exception {
        for (String key : new String[] {"paused.bin", "stopped.bin"}) {
            UploaderImpl uploader = new UploaderImpl();
            Listener listener = new Listener();
            GatedStream input = new GatedStream(StorageStandIn.randomBytes(50000));
            uploader.prepare(BUCKET, key, input, SIGNER);
            uploader.addListener(listener);
            uploader.setPartSize(10240);
            assertEquals(SUCCESS, uploader.start());
            assertTrue(input.read.await(30, TimeUnit.SECONDS));

            // a stream upload has no checkpoint to resume from
            assertEquals(FAILURE, key.equals("paused.bin") ? uploader.pause() : uploader.stop());
            // Pause or stop must close the stream within 30 seconds even though it returned
            // FAILURE.
            assertTrue("upload did not stop", input.closed.await(30, TimeUnit.SECONDS));
            // After either call there is nothing left to resume.
            assertEquals(INVALID_REQUEST, uploader.resume());
            // Runs any callbacks still posted before checking that none reported completion and
            // that no object was stored under the key.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(listener.calls.contains("completed"));
            assertFalse(new File(storage, key).exists());
            if (key.equals("stopped.bin")) {
                // a stopped upload lets a new one start
                assertEquals("http://demo.dl.bs2.test/restarted.bin",
                        upload(uploader, BUCKET, "restarted.bin", new ByteArrayInputStream(new byte[100])).url);
            }
        }
    }

    @Test
    public void uploadCompletedWithoutListenersLetsANewOneStart() throws Exception {
        UploaderImpl uploader = new UploaderImpl();
        uploader.prepare(BUCKET, "unheard.bin", new ByteArrayInputStream(new byte[100]), SIGNER);
        assertEquals(SUCCESS, uploader.start());
        // Polls for up to 30 seconds (3000 × 10 ms), because no listener reports the end.
        for (int i = 0; i < 3000 && uploader.getResultUrl() == null; i++) {
            Thread.sleep(10);
        }
        // the completed event is posted right after the URL is set
        Thread.sleep(100);
        // Idling runs the posted completed event with no listener attached, after which the same
        // uploader must accept a new upload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://demo.dl.bs2.test/heard.bin", upload(uploader, BUCKET, "heard.bin", new ByteArrayInputStream(new byte[100])).url);
    }

    @Test
    public void refusesBadArgumentsAndReportsFailedUpload() throws Exception {
        UploaderImpl uploader = new UploaderImpl();
        InputStream input = new ByteArrayInputStream(new byte[0]);
        // Each null argument to prepare is refused on its own.
        assertEquals(INVALID_REQUEST, uploader.prepare(null, "k", input, SIGNER));
        assertEquals(INVALID_REQUEST, uploader.prepare(BUCKET, null, input, SIGNER));
        assertEquals(INVALID_REQUEST, uploader.prepare(BUCKET, "k", null, SIGNER));
        assertEquals(INVALID_REQUEST, uploader.prepare(BUCKET, "k", input, null));
        // Before any start there is nothing to pause, stop or resume.
        assertEquals(INVALID_REQUEST, uploader.pause());
        assertEquals(INVALID_REQUEST, uploader.stop());
        assertEquals(INVALID_REQUEST, uploader.resume());
        assertEquals(INVALID_REQUEST, uploader.setPartSize(0));
        Listener other = new Listener();
        // Removing a listener that was never added fails, and adding the same listener twice fails
        // the second time.
        assertEquals(FAILURE, uploader.removeListener(other));
        assertEquals(SUCCESS, uploader.addListener(other));
        assertEquals(FAILURE, uploader.addListener(other));

        // The zero-byte stream from above runs but ends in onFailed with UPLOAD_FAILED; the
        // listener named other stays registered during it.
        Listener listener = upload(uploader, BUCKET, "empty.bin", input);
        assertEquals(UPLOAD_FAILED, listener.errorCode);
        assertFalse(listener.calls.contains("completed"));
        // a failed upload can be started again
        assertEquals("http://demo.dl.bs2.test/retried.bin", upload(uploader, BUCKET, "retried.bin", new ByteArrayInputStream(new byte[100])).url);
    }

    @Test
    public void sendsSignatureAndExtraParamWithEveryRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        // Queued answers: the first body names zone sign.up.bs2.test and upload id u1, the second
        // carries an ETag, and the third, a 403, is left for the second upload.
        server.enqueue(new MockResponse().setBody("{\"zone\": \"sign.up.bs2.test\", \"uploadid\": \"u1\"}"));
        server.enqueue(new MockResponse().setHeader("ETag", "E1"));
        server.enqueue(new MockResponse().setResponseCode(403));
        server.start(InetAddress.getByName("127.0.0.2"), 80);
        UploaderImpl uploader = new UploaderImpl();
        uploader.setExtraParam("from=test");
        assertEquals("http://sign.dl.bs2.test/signed.bin",
                upload(uploader, "sign", "signed.bin", new ByteArrayInputStream(new byte[100])).url);

        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            // Both requests of the upload carry SIGNER's token for the key, and the extraparam
            // query parameter holds the string given to setExtraParam unchanged.
            assertEquals("token-signed.bin", request.getHeader("Authorization"));
            assertEquals("from=test", request.getRequestUrl().queryParameter("extraparam"));
        }
        // a refusal by the server ends in onFailed
        assertEquals(UPLOAD_FAILED, upload(new UploaderImpl(), "sign", "refused.bin",
                new ByteArrayInputStream(new byte[100])).errorCode);
        server.shutdown();
    }
}
