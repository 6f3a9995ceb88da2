package com.yy.yycloud.bs2;

import bs2stub.StorageServer;
import com.yy.yycloud.bs2.conf.EndpointConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the storage stand-in on 127.0.0.1:80 once per test JVM (the folder is kept in a system
 * property, which Robolectric's class loaders share) and points EndpointConfig at it.
 */
public class StorageStandIn {
    public static final String BUCKET = "demo";

    public static synchronized File start() throws IOException {
        // Set on every call, since another test may have changed EndpointConfig.
        EndpointConfig.setUploadHost(".up.bs2.test");
        EndpointConfig.setDownloadHost(".dl.bs2.test");
        EndpointConfig.setDeleteHost(".del.bs2.test");
        // Statics are per class loader, so only a system property stops the server from being
        // started twice on port 80.
        String folder = System.getProperty("bs2.storage");
        if (folder == null) {
            File dir = Files.createTempDirectory("bs2storage").toFile();
            StorageServer.start("127.0.0.1", 80, dir);
            System.setProperty("bs2.storage", folder = dir.getPath());
        }
        return new File(folder, BUCKET);
    }

    public static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new java.util.Random(size).nextBytes(data);
        return data;
    }
}
