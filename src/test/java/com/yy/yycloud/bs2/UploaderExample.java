/*
 * Sets the endpoint suffixes, logging level, app identity and statistics SDK, then prepares an
 * UploaderImpl over a file stream and starts it. The listener only prints and sets a flag. The
 * test thread drains the main looper until that flag is set, then checks that a result URL exists.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.yycloud.bs2.conf.AppInfo;
import com.yy.yycloud.bs2.conf.ConfigLogging;
import com.yy.yycloud.bs2.conf.EndpointConfig;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.uploader.Uploader;
import com.yy.yycloud.bs2.uploader.impl.UploaderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

/**
 * The README's example: uploads the file named by -Dexample.file to the bucket "demo" of the
 * storage stand-in, in parts of 64 KiB, while Robolectric plays the Android host. Run it with
 * mvn -B test -Dtest=UploaderExample -Dexample.file=PATH while the stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderExample {

    @Test
    public void upload() throws Exception {
        // With these suffixes, uploads to the bucket "demo" go to the host demo.up.bs2.test.
        EndpointConfig.setUploadHost(".up.bs2.test");
        EndpointConfig.setDownloadHost(".dl.bs2.test");
        EndpointConfig.setDeleteHost(".del.bs2.test");
        // From here on, only WARN and ERROR messages are written.
        ConfigLogging.setLoggingLevel(ConfigLogging.Level.WARN);
        AppInfo.setAppId("example");
        AppInfo.setAppVersion("1.0");
        AppInfo.setDeviceId("example-device");
        StatReporter.setHiidoSdk(new HiidoSDK());

        File file = new File(System.getProperty("example.file"));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must still mark the end.
        final boolean[] ended = {false};
        UploaderImpl uploader = new UploaderImpl();
        // 65,536 bytes per part, so a 200,000-byte file would go as three full parts and a last
        // part of 3,392 bytes.
        uploader.setPartSize(64 * 1024);
        uploader.prepare("demo", file.getName(), new FileInputStream(file), (bucket, key, ownerId) -> "example-token");
        uploader.addListener(new Uploader.UploadListener() {
            @Override
            public void onStarted(Uploader uploader) {
                System.out.println("started");
            }

            @Override
            public void onCompleted(Uploader uploader, String result) {
                System.out.println("completed: " + result);
                ended[0] = true;
            }

            @Override
            public void onFailed(Uploader uploader, int errorCode) {
                System.out.println("failed: " + errorCode);
                ended[0] = true;
            }

            @Override
            public void onProgress(Uploader uploader, float percent, long currentSize, long totalSize) {
                System.out.printf("progress: %d of %d bytes%n", currentSize, totalSize);
            }
        });
        uploader.start();
        // Under Robolectric, tasks posted to the main looper run only when it is idled, so the
        // test thread drains it every 10 ms until onCompleted or onFailed sets the flag.
        while (!ended[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(uploader.getResultUrl());
    }
}
