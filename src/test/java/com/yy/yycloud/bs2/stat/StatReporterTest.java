/*
 * Checks the statistics events that uploads and StatReporter send, using an SDK that records each
 * event under its act name. One test runs a 500-byte upload against StorageStandIn and reads the
 * request, client and upload events. The other checks that nothing is sent when stats are off or
 * no SDK is set, and that an SDK failure does not escape. The static settings changed here are put
 * back after each test.
 */
package com.yy.yycloud.bs2.stat;

import static com.yy.yycloud.bs2.StorageStandIn.BUCKET;
import static org.junit.Assert.*;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.dkf;
import com.yy.yycloud.bs2.StorageStandIn;
import com.yy.yycloud.bs2.conf.AppInfo;
import com.yy.yycloud.bs2.conf.StatConfig;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.model.UploadRequest;
import com.yy.yycloud.bs2.stat.model.ClientStat;
import com.yy.yycloud.bs2.transfer.TransferManager;
import com.yy.yycloud.bs2.transfer.TransferResult;
import com.yy.yycloud.bs2.transfer.TransferManagerTest;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatReporterTest {

    /** Keeps the last event of each kind. */
    static class RecordingSdk extends HiidoSDK {
        /**
         * Keyed by act name, so a later event of the same kind replaces the earlier one and each
         * assertion sees only the most recent.
         */
        final Map<String, dkf> events = new ConcurrentHashMap<String, dkf>();

        @Override
        public void aefg(String act, dkf content) {
            events.put(act, content);
        }
    }

    private final RecordingSdk sdk = new RecordingSdk();

    @After
    public void reset() {
        // The SDK, StatConfig and AppInfo are static, so without this each test would see what the
        // previous one left; app id, version and device id are not reset.
        StatReporter.setHiidoSdk(null);
        StatConfig.setEnabled(true);
        AppInfo.setNetwork(null);
    }

    @Test
    public void uploadSendsRequestClientAndUploadEvents() throws Exception {
        // Starts the local server once per JVM and points EndpointConfig at it; the returned
        // folder is not needed here.
        StorageStandIn.start();
        StatReporter.setHiidoSdk(sdk);
        AppInfo.setAppId("app");
        AppInfo.setAppVersion("2.0");
        AppInfo.setDeviceId("device");
        AppInfo.setNetwork(1);
        byte[] data = StorageStandIn.randomBytes(500);
        UploadRequest request = new UploadRequest().withBucketName(BUCKET).withKey("stat.bin")
                .withInputStream(new ByteArrayInputStream(data)).withContentLength(data.length)
                .withProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent event) {
                    }

                    @Override
                    public void onTransferResult(TransferResult result) {
                    }
                });
        // getResult blocks until the upload ends; the assertions below read the events recorded by
        // then.
        new TransferManager(TransferManagerTest.SIGNER, new DnsResolver()).upload(request).getResult();

        dkf upload = sdk.events.get("bs2txupload");
        assertEquals("stat.bin", upload.get("key"));
        assertEquals("500", upload.get("uploadedbytes"));
        assertTrue(upload.containsKey("verifytime"));
        // containsKey together with a null value checks that the field is present but holds null.
        assertNull(upload.get("verifytime"));
        assertEquals("PUT", sdk.events.get("bs2requeststat").get("httpmethod"));
        assertEquals("200", sdk.events.get("bs2requeststat").get("statuscode"));
        assertEquals("1", sdk.events.get("bs2client").get("attemptcount"));
        // Every recorded event, whatever its kind, must carry the same app identity, network,
        // platform, system and SDK version fields.
        for (dkf event : sdk.events.values()) {
            assertEquals("app", event.get("appid"));
            assertEquals("2.0", event.get("appversion"));
            assertEquals("device", event.get("deviceid"));
            assertEquals("1", event.get("network"));
            assertEquals("1", event.get("platform"));
            assertEquals(System.getProperty("os.name") + ":" + System.getProperty("os.version"), event.get("sysver"));
            assertEquals("1.1.8", event.get("bs2sdkver"));
        }
    }

    @Test
    public void sendsNothingWhenOffOrWithoutSdkAndKeepsSdkErrors() {
        StatReporter.setHiidoSdk(sdk);
        StatConfig.setEnabled(false);
        StatReporter.reportClientStat(new ClientStat());
        assertTrue(sdk.events.isEmpty());

        StatConfig.setEnabled(true);
        StatReporter.reportClientStat(new ClientStat());
        // Network is null here, because the previous test's reset cleared it or it was never set,
        // and a null network leaves the field out of the event entirely.
        assertFalse(sdk.events.get("bs2client").containsKey("network"));

        sdk.events.clear();
        StatReporter.setHiidoSdk(null);
        StatReporter.reportClientStat(new ClientStat());
        assertTrue(sdk.events.isEmpty());

        StatReporter.setHiidoSdk(new HiidoSDK() {
            @Override
            public void aefg(String act, dkf content) {
                throw new IllegalStateException("sdk failure");
            }
        });
        // The test passes only if this call returns, so an exception from the SDK must not reach
        // the caller.
        StatReporter.reportClientStat(new ClientStat());
    }
}
