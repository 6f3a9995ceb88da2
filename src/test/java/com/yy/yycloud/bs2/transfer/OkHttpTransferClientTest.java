/*
 * Exercises OkHttpTransferClient's single operations in two settings. One is the server that
 * StorageStandIn.start() runs, which stores uploaded objects in the directory it returns. The
 * other is MockWebServer instances that answer as each test scripts. A request points the client
 * at one of these servers through its own DnsResolver, set with withDnsResolver; resolverOf builds
 * such resolvers, and TransferManagerTest reuses it. The tests cover the put, multipart and delete
 * round trip, which status codes are retried and which raise BS2ServiceException at once,
 * connection reuse, rotation over resolved addresses when connecting fails, and the inputs the
 * client refuses.
 */
package com.yy.yycloud.bs2.transfer;

import static com.yy.yycloud.bs2.StorageStandIn.BUCKET;
import static org.junit.Assert.*;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.StorageStandIn;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.model.BaseRequest;
import com.yy.yycloud.bs2.model.CompleteMultipartUploadRequest;
import com.yy.yycloud.bs2.model.GetLastPartRequest;
import com.yy.yycloud.bs2.model.GetLastPartResult;
import com.yy.yycloud.bs2.model.DeleteRequest;
import com.yy.yycloud.bs2.model.InitMultipartUploadRequest;
import com.yy.yycloud.bs2.model.UploadPartRequest;
import com.yy.yycloud.bs2.model.PutObjectRequest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OkHttpTransferClientTest {
    /**
     * Directory returned by StorageStandIn.start(); tests read stored objects back from it by key
     * to compare bytes.
     */
    private static File storage;
    /**
     * Shares the signer defined in TransferManagerTest; its default DnsResolver reaches the
     * StorageStandIn server, while requests carrying their own resolver go wherever that resolver
     * points.
     */
    private final OkHttpTransferClient client = new OkHttpTransferClient(TransferManagerTest.SIGNER, new DnsResolver());

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test in this class; storageOperations and the rotation test depend
        // on this server being up.
        storage = StorageStandIn.start();
    }

    /** A resolver that answers the given addresses, each with its port, for any host. */
    static DnsResolver resolverOf(final String... addresses) {
        return new DnsResolver() {
            @Override
            public List<String> resolve(String host) {
                // A fresh list on each call, so whatever the client does to an answer, such as
                // shuffling it, the next lookup starts from the same addresses in the same order.
                return new ArrayList<String>(Arrays.asList(addresses));
            }
        };
    }

    private static <T extends BaseRequest> T quick(T request) {
        // Shortens the wait between retries so tests that make the client retry finish quickly.
        request.setRetryInterval(10);
        return request;
    }

    @Test
    public void storageOperations() throws Exception {
        byte[] data = StorageStandIn.randomBytes(12000);
        // The returned URL ends in the key put.bin, and the stored file must then hold the same
        // 12000 bytes.
        assertEquals("http://demo.dl.bs2.test/put.bin", client.putObject(new PutObjectRequest().withBucket(BUCKET)
                .withKey("put.bin").withInputStream(new ByteArrayInputStream(data)).withSize(12000)).getUrl());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "put.bin").toPath()));

        // The upload id returned here is the token that every later multipart call for multi.bin
        // must carry.
        String token = client.initMultipartUpload(new InitMultipartUploadRequest().withBucket(BUCKET).withKey("multi.bin")).getUploadId();
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        // Both parts read from one stream, so part 0 takes bytes 0 to 5999 and part 1 takes bytes
        // 6000 to 11999; part numbers start at 0.
        for (int part = 0; part < 2; part++) {
            assertEquals(6000, client.uploadPart(new UploadPartRequest().withBucket(BUCKET).withKey("multi.bin")
                    .withUploadId(token).withPartNumber(part).withPartSize(6000L).withInputStream(input)).getBytesTransferred());
        }
        // After two parts of 6000 bytes the server reports the last part as number 1 with 12000
        // bytes done, that is 2 × 6000.
        GetLastPartResult last = client.getLastPart(new GetLastPartRequest().withBucket(BUCKET).withKey("multi.bin").withUploadId(token));
        assertEquals(1, last.getPartNumber());
        assertEquals(12000, last.getBytesCompleted());
        assertEquals(token, last.getUploadId());
        // partCount 2 matches the parts sent; afterwards the joined file must equal the original
        // data.
        client.completeMultipartUpload(new CompleteMultipartUploadRequest().withBucket(BUCKET).withKey("multi.bin").withUploadId(token).withPartCount(2));
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "multi.bin").toPath()));

        client.deleteObject(new DeleteRequest().withBucket(BUCKET).withKey("multi.bin"));
        assertFalse(new File(storage, "multi.bin").exists());
    }

    @Test
    public void retriesServerErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two server errors come before the real answer, so getting a result after exactly three
        // requests shows that 5xx codes are retried.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"zone\": \"z\", \"uploadid\": \"u\"}"));
        server.start();
        InitMultipartUploadRequest request = quick(new InitMultipartUploadRequest().withBucket(BUCKET).withKey("k")
                .withDnsResolver(resolverOf("127.0.0.1:" + server.getPort())));

        // The zone z and upload id u from the body come back joined as the token v1/z/u, the form
        // that refusesBadResolverAnswersTokensAndSizes checks.
        assertEquals("v1/z/u", client.initMultipartUpload(request).getUploadId());
        assertEquals(3, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void releasesTheConnectionAfterEachOperation() throws Exception {
        MockWebServer server = new MockWebServer();
        // Every request, whatever its kind, gets the same 200 with an ETag and a body, so each of
        // the five operations succeeds.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("ETag", "E").setBody("done");
            }
        });
        server.start();
        DnsResolver resolver = resolverOf("127.0.0.1:" + server.getPort());
        client.putObject(new PutObjectRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolver)
                .withInputStream(new ByteArrayInputStream(new byte[10])).withSize(10));
        client.uploadPart(new UploadPartRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolver).withUploadId("v1/z/u")
                .withPartNumber(0).withPartSize(10L).withInputStream(new ByteArrayInputStream(new byte[10])));
        client.completeMultipartUpload(new CompleteMultipartUploadRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolver)
                .withUploadId("v1/z/u").withPartCount(1));
        client.deleteObject(new DeleteRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolver));
        client.deleteObject(new DeleteRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolver));
        // every request goes over the first connection, so none was left held by an open response
        for (int i = 0; i < 5; i++) {
            assertEquals(i, server.takeRequest().getSequenceNumber());
        }
        server.shutdown();
    }

    @Test
    public void clientErrorIsServiceExceptionWithoutRetry() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 4xx answer: its status, its error-code header and its body must all reach the
        // exception.
        server.enqueue(new MockResponse().setResponseCode(403).setHeader("error-code", "AccessDenied").setBody("denied"));
        server.start();
        try {
            client.deleteObject(quick(new DeleteRequest().withBucket(BUCKET).withKey("k")
                    .withDnsResolver(resolverOf("127.0.0.1:" + server.getPort()))));
            fail();
        } catch (BS2ServiceException e) {
            assertEquals(403, e.getStatusCode());
            assertEquals("AccessDenied", e.getErrorCode());
            assertEquals("denied", e.getRawResponseContent());
        }
        // Only one request arrived, so the 403 was not retried even though quick set a retry
        // interval.
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void retriesConnectFailuresRotatingOverAddresses() {
        // nothing listens on 127.0.0.2 and 127.0.0.3: in whatever order the list is shuffled, the
        // three tries reach the stand-in only by rotating
        for (int i = 0; i < 5; i++) {
            // Repeated five times so that several shuffled orders of the three addresses are
            // tried.
            client.initMultipartUpload(quick(new InitMultipartUploadRequest().withBucket(BUCKET).withKey("k")
                    .withDnsResolver(resolverOf("127.0.0.2", "127.0.0.3", "127.0.0.1"))));
        }
        try {
            // With only unreachable addresses every try fails to connect, and the failure surfaces
            // as a BS2ServiceException whose cause is a ConnectException.
            client.initMultipartUpload(quick(new InitMultipartUploadRequest().withBucket(BUCKET).withKey("k")
                    .withDnsResolver(resolverOf("127.0.0.2", "127.0.0.3"))));
            fail();
        } catch (BS2ServiceException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }
    }

    @Test
    public void refusesBadResolverAnswersTokensAndSizes() {
        try {
            // A resolver that answers no addresses is refused with a BS2ClientException whose
            // message mentions that the answer is empty.
            client.deleteObject(new DeleteRequest().withBucket(BUCKET).withKey("k").withDnsResolver(resolverOf()));
            fail();
        } catch (BS2ClientException e) {
            assertTrue(e.getMessage().contains("empty"));
        }
        // Tokens must have the form v1/zone/id: a different version, a missing id and an empty
        // zone are each refused with IllegalArgumentException.
        for (String token : new String[] {"v2/zone/id", "v1/zone", "v1//id"}) {
            try {
                client.getLastPart(new GetLastPartRequest().withBucket(BUCKET).withKey("k").withUploadId(token));
                fail(token);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The stream must hold exactly the declared size: 99 bytes (one short of 100) and 101
        // bytes (one over) both fail with the same message.
        for (int length : new int[] {99, 101}) {
            try {
                client.putObject(new PutObjectRequest().withBucket(BUCKET).withKey("k")
                        .withInputStream(new ByteArrayInputStream(new byte[length])).withSize(100));
                fail("length " + length);
            } catch (IllegalArgumentException expected) {
                assertEquals("input stream size not equals to size param", expected.getMessage());
            }
        }
    }
}
