/*
 * Stand-in for the BS2 storage service, for tests and the README example: it does the six
 * requests that the client sends (put object, init multipart, upload part, get last part,
 * complete multipart, delete) and keeps each object as the file <folder>/<bucket>/<key>. The
 * bucket is the first label of the Host header. Start it alone with:
 *   java -cp target/classes bs2stub.StorageServer ADDRESS PORT FOLDER
 */
package bs2stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageServer {

    /** A multipart upload: its parts so far, joined in order. */
    private static final class Upload {
        String bucket;
        String key;
        String zone;
        int lastPart = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final File folder;
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    private StorageServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(String address, int port, File folder) throws IOException {
        final StorageServer storage = new StorageServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            try {
                storage.handle(exchange);
            } catch (Exception e) {
                answer(exchange, 500, "InternalError", e.toString(), null);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("storage stand-in listening on " + args[0] + ":" + args[1] + ", folder " + args[2]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (body.length > 0 && !hexMd5(body).equals(md5)) {
            answer(exchange, 400, "InvalidDigest", "Content-MD5 does not match the body", null);
            return;
        }
        String uploadId = query.get("uploadid");
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (uploadId != null && (upload == null || !upload.key.equals(key))) {
            answer(exchange, 404, "NoSuchUpload", "unknown upload id " + uploadId, null);
        } else if (method.equals("PUT") && upload != null) {
            int partNumber = Integer.parseInt(query.get("partnumber"));
            if (partNumber != upload.lastPart + 1) {
                answer(exchange, 400, "InvalidPartNumber", "expected part " + (upload.lastPart + 1), null);
                return;
            }
            upload.data.write(body);
            upload.lastPart = partNumber;
            answer(exchange, 200, null, "", null);
        } else if (method.equals("PUT")) {
            String bucket = host.split("\\.")[0];
            if (key.isEmpty()) {
                key = UUID.randomUUID().toString().replace("-", "");
            }
            store(exchange, bucket, key, body);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            upload = new Upload();
            upload.bucket = host.split("\\.")[0];
            upload.key = key;
            upload.zone = host;
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, upload);
            answer(exchange, 200, null, String.format("{\"zone\": \"%s\", \"uploadid\": \"%s\"}", host, uploadId), null);
        } else if (method.equals("GET") && upload != null && query.containsKey("getlastpart")) {
            answer(exchange, 200, null, String.format("{\"zone\": \"%s\", \"uploadid\": \"%s\", \"partnumber\": %d, \"currentsize\": %d}",
                    upload.zone, uploadId, upload.lastPart, upload.data.size()), null);
        } else if (method.equals("POST") && upload != null) {
            Matcher partCount = Pattern.compile("\"partcount\"\\s*:\\s*(\\d+)").matcher(new String(body, StandardCharsets.UTF_8));
            if (!partCount.find() || Integer.parseInt(partCount.group(1)) != upload.lastPart + 1) {
                answer(exchange, 400, "InvalidPartCount", "the upload has " + (upload.lastPart + 1) + " parts", null);
                return;
            }
            uploads.remove(uploadId);
            store(exchange, upload.bucket, key, upload.data.toByteArray());
        } else if (method.equals("DELETE")) {
            File object = new File(new File(folder, host.split("\\.")[0]), key);
            if (object.delete()) {
                answer(exchange, 200, null, "", null);
            } else {
                answer(exchange, 404, "NoSuchKey", "no object " + key, null);
            }
        } else {
            answer(exchange, 400, "InvalidRequest", "unknown request " + method + " " + exchange.getRequestURI(), null);
        }
    }

    private void store(HttpExchange exchange, String bucket, String key, byte[] data) throws IOException {
        File object = new File(new File(folder, bucket), key);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), data);
        exchange.getResponseHeaders().set("ETag", hexMd5(data));
        answer(exchange, 200, null, "", key);
    }

    private static void answer(HttpExchange exchange, int status, String errorCode, String body, String filename) throws IOException {
        if (errorCode != null) {
            exchange.getResponseHeaders().set("error-code", errorCode);
        }
        if (filename != null) {
            exchange.getResponseHeaders().set("x-bs2-filename", filename);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String hexMd5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
