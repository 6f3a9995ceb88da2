/*
 * Sends object-storage requests over HTTP with OkHttp: single-shot puts, the multipart steps
 * (init, last-part lookup, part upload, complete) and deletes. Each public operation checks its
 * request, builds host, path and a fixed query, then hands off to sendRequest. sendRequest appends
 * the request parameters, signs the call, picks a resolved address, retries, and reports
 * per-attempt and per-call statistics. The operation then reads the response headers or JSON body.
 * Multipart state passes between calls only as an upload token of the form v1/zone/uploadId, built
 * by initMultipartUpload and parsed by the later steps.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.conf.EndpointConfig;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.model.BaseRequest;
import com.yy.yycloud.bs2.model.CompleteMultipartUploadRequest;
import com.yy.yycloud.bs2.model.CompleteMultipartUploadResult;
import com.yy.yycloud.bs2.model.DeleteRequest;
import com.yy.yycloud.bs2.model.DeleteResult;
import com.yy.yycloud.bs2.model.GetLastPartRequest;
import com.yy.yycloud.bs2.model.GetLastPartResult;
import com.yy.yycloud.bs2.model.InitMultipartUploadRequest;
import com.yy.yycloud.bs2.model.InitMultipartUploadResult;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.PutObjectResult;
import com.yy.yycloud.bs2.model.UploadPartRequest;
import com.yy.yycloud.bs2.model.UploadPartResult;
import com.yy.yycloud.bs2.stat.model.ClientStat;
import com.yy.yycloud.bs2.stat.model.RequestStat;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.utility.Bs2Logger;
import com.yy.yycloud.bs2.utility.TransferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The credentials and DNS resolver given here are defaults; any request that carries its own
 * credentials or resolver overrides them for that call only.
 */
class OkHttpTransferClient implements StorageOperations {
    /**
     * Base client built once. Each request derives a per-call client from it with newBuilder,
     * which in OkHttp shares the connection pool and dispatcher while applying that request's
     * timeouts.
     */
    private OkHttpClient httpClient;
    private Credentials credentials;
    private DnsResolver dnsResolver;

    private static Bs2Logger logger = Bs2Logger.forClass(OkHttpTransferClient.class);

    /**
     * With no credentials, every request must carry its own, or sendRequest fails its credentials
     * check. With no resolver, the host name is connected to directly.
     */
    public OkHttpTransferClient() {
        this(null, null);
    }

    public OkHttpTransferClient(Credentials credentials, DnsResolver dnsResolver) {
        this.credentials = credentials;
        this.dnsResolver = dnsResolver;

         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // Connections bypass any system proxy settings.
         builder.proxy(Proxy.NO_PROXY);
         this.httpClient =  builder.build();
    }

    /**
     * Wraps a transport-level failure as a Service-type BS2ServiceException; it always throws and
     * never returns normally.
     */
    private static void throwServiceException(Exception exception) {
        logger.warn("throw http client exception : %s", exception.toString());
        BS2ServiceException bs2Exception = new BS2ServiceException(exception.toString(), exception);
        bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
        throw bs2Exception;
    }

    /**
     * Empty header names are skipped. Because header() replaces earlier values of the same name,
     * later entries and the headers sendRequest sets afterwards take precedence.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) return;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().length() == 0) continue;
            builder.header(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns null when there is no resolver, which tells sendRequest to use the host name itself.
     * A null or empty address list is an error rather than a fallback. Any other failure,
     * including one from shuffling the list in place, is rethrown as BS2ClientException.
     */
    private static List<String> resolveHostList(String host, DnsResolver dnsResolver) {
        if (dnsResolver == null) return null;
        try {
            List<String> hosts = dnsResolver.resolve(host);
            if (hosts == null || hosts.size() == 0) {
                throw new BS2ClientException("iplist from dns resolver is empty, check implemention");
            }
            // Shuffling spreads callers across addresses; sendRequest then walks this order from
            // the first entry.
            Collections.shuffle(hosts);
            return hosts;
        } catch (BS2ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new BS2ClientException(e.toString(), e);
        }
    }

    /**
     * On interruption the thread's interrupt flag is restored and the method returns early. The
     * caller's retry still proceeds, and any later sleep returns at once while the flag stays set.
     */
    private static void sleepMillis(int milliSeconds) {
        try {
             TimeUnit.MILLISECONDS.sleep(milliSeconds);
        } catch(InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }   
    }


    /**
     * Executes one logical request with retries and returns the successful Response still open, so
     * the caller must close it or read its body. query is the operation's fixed query, already
     * starting with "?" or empty. excludedQueryKeys is a "|"-separated list of parameter names to
     * leave out of the appended parameters because the fixed query already carries them. content
     * is the body; it is hashed for Content-MD5 when non-empty.
     */
    private Response sendRequest(final String bucketName,
                                 final String keyName,
                                 final BaseRequest<? extends BaseRequest> baseRequest,
                                 final String method,
                                 final String host,
                                 final String path,
                                 String query,
                                 final String excludedQueryKeys,
                                 final byte[] content) {

        // The caller's transaction id is captured before a fresh bcrequestid parameter is added,
        // so each call is tagged with a newly generated id in its query string.
        String requestId = baseRequest.getParameters() == null ? null : baseRequest.getParameters().get("txrequestid");
        String bcRequestId = TransferUtils.generateRequestId();
        baseRequest.addParameter("bcrequestid", bcRequestId);

        Map<String,String> parameters = baseRequest.getParameters();
        if (parameters != null) {
            // Matching is case-insensitive. For example, excludedQueryKeys "uploadid|partnumber"
            // drops a parameter named "UploadId", so it is not appended a second time after the
            // fixed "?uploadid=...&partnumber=..." query.
            String[] excludedQueryKeyArray = excludedQueryKeys.split("\\|");
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getKey().length() == 0) continue;
                boolean foundKey = false;
                for (String excludedQueryKey : excludedQueryKeyArray) {
                    if (excludedQueryKey.toLowerCase().equals(entry.getKey().toLowerCase())) {
                        foundKey = true;
                        break;
                    }
                }
                if (foundKey) continue;
                // The first appended parameter opens the query with "?" only when the fixed query
                // is empty. Otherwise it joins with "&", so "?uploads" plus parameter a=1 becomes
                // "?uploads&a=1".
                if (query.length() == 0) {
                    query += String.format("?%s=%s", URLEncoder.encode(entry.getKey()), URLEncoder.encode(entry.getValue()));
                } else {
                    query += String.format("&%s=%s", URLEncoder.encode(entry.getKey()), URLEncoder.encode(entry.getValue()));
                }
            }
        }

        // Per-request credentials win over the client-wide ones, and at least one must be present.
        Credentials credentials = baseRequest.getCredentials() == null ? this.credentials : baseRequest.getCredentials();
        TransferUtils.checkNotNull(credentials,  "credentials is not setted");

        Integer retryCount = baseRequest.getRetryCount();
        Integer retryIntervalMillis = baseRequest.getRetryIntervalMillis();
        Integer connectTimeoutMillis = baseRequest.getConnectTimeoutMillis();
        Integer readTimeoutMillis = baseRequest.getReadTimeoutMillis();
        Integer writeTimeoutMillis = baseRequest.getWriteTimeoutMillis();


        // Defaults apply where the request leaves a value null: 2 retries (three attempts in all),
        // 2000 ms between attempts, a 30 s connect timeout, and 2 min read and write timeouts.
        retryCount = retryCount == null ? 2 : retryCount;

        retryIntervalMillis = retryIntervalMillis == null ? 2000 : retryIntervalMillis; 
        connectTimeoutMillis = connectTimeoutMillis == null ? 30 * 1000 : connectTimeoutMillis;
        readTimeoutMillis = readTimeoutMillis == null ? 2 * 60 * 1000 : readTimeoutMillis;
        writeTimeoutMillis = writeTimeoutMillis == null ? 2 * 60 * 1000 : writeTimeoutMillis;

        // The Content-Type header, if given, also types the POST/PUT body; otherwise the body is
        // sent as application/octet-stream.
        String contentType = baseRequest.getHeaders() == null ? null : baseRequest.getHeaders().get("Content-Type");
        contentType = contentType == null ? "application/octet-stream" : contentType;

        ClientStat clientStat = new ClientStat();
        clientStat.sessionId = requestId;
        clientStat.bucketName = bcRequestId;
        clientStat.objectKey = keyName;
        clientStat.localPath = bucketName;
        clientStat.md5 = host;
        clientStat.httpMethod = method;
        clientStat.errorMessage = path;
        clientStat.requestId = query;
        clientStat.retryCount = retryCount;
        clientStat.retryIntervalMillis = retryIntervalMillis;
        clientStat.partCount = connectTimeoutMillis;
        clientStat.readTimeoutMillis = readTimeoutMillis;
        clientStat.writeTimeoutMillis = writeTimeoutMillis;
        clientStat.fileSize = content == null ? null : (long)content.length;

        // Timeouts are applied to a derived client so that the shared base client keeps its own
        // settings.
        OkHttpClient.Builder builder = this.httpClient.newBuilder();
        builder.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeoutMillis, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();


        String contentMd5 = "";
        // The MD5 is computed once, before the retry loop, and reused for every attempt. It is
        // sent as upper-case hex from toHex, not Base64, and only when there is a body.
        if (content.length > 0 ) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(content);
                contentMd5 = TransferUtils.toHex(md.digest());
            } catch (NoSuchAlgorithmException exception) {
                logger.error(" content data md5 error %s", exception);
            }
        }

        // The outer try records the whole call: one ClientStat is reported in its finally whether
        // the call returns or throws. Each attempt reports its own RequestStat in the inner
        // finally, including attempts that end in a retry.
        try {
            clientStat.startTime = System.currentTimeMillis();

            long startTime = System.currentTimeMillis();
            // Time spent resolving addresses is recorded separately from the attempts. The
            // resolver chosen here is reused for all attempts, with no re-resolution between
            // retries.
            List<String> hosts = resolveHostList(host, baseRequest.getDnsResolver() == null ? dnsResolver : baseRequest.getDnsResolver());
            clientStat.costTime = System.currentTimeMillis() - startTime;
            clientStat.protocol = hosts == null ? host : TransferUtils.join(",", hosts);

            int triedTimes = 0;
            String ip = "";
            // The loop exits only by returning a successful response or by throwing; every retry
            // path goes through continue after a sleep.
            while (true) {

                // These two fields hold the latest attempt's status and error code, so they are
                // cleared each round so that a failed attempt does not keep the previous attempt's
                // values.
                clientStat.host = null;
                clientStat.protocolValue = null;

                RequestStat requestStat = new RequestStat();
                requestStat.sessionId = requestId;
                requestStat.bucketName = bcRequestId;
                requestStat.objectKey = keyName;
                requestStat.localPath = bucketName;
                requestStat.md5 = host;
                requestStat.httpMethod = method;
                requestStat.path = path;
                requestStat.requestId = query;
                requestStat.fileSize = content == null ? null : (long)content.length;
                try {

                    requestStat.startTime = System.currentTimeMillis();
                    // triedTimes counts attempts from 1 and drives every retry check below.
                    clientStat.attemptCount = ++triedTimes;

                    startTime = System.currentTimeMillis();
                    // The URL is signed anew on each attempt rather than reusing an earlier token.
                    String token = credentials.signUrl(bucketName, keyName, method);
                    requestStat.authCostTime = System.currentTimeMillis() - startTime;

                    Request.Builder httpBuilder = new Request.Builder();


                    // Caller headers are added first so that the Content-MD5, Authorization and
                    // Host values set below replace any caller-supplied values with those names.
                    addHeaders(httpBuilder, baseRequest.getHeaders());

                    if (method.equals("GET")) {
                        httpBuilder.get();
                    } else if (method.equals("POST")) {
                        TransferUtils.checkNotNull(content, "data is not setted");
                        httpBuilder.post(RequestBody.create(MediaType.parse(contentType), content));
                    } else if (method.equals("PUT")) {
                        TransferUtils.checkNotNull(content, "data is not setted");
                        httpBuilder.put(RequestBody.create(MediaType.parse(contentType), content));
                    } else if (method.equals("DELETE")) {
                        httpBuilder.delete();
                    } else {
                        throw new IllegalArgumentException("invalid method name");
                    }

                    // rotate to the next resolved address on each attempt
                    String oldip = ip;
                    // Starting from ip "" gives indexOf -1, so the first attempt uses index 0.
                    // With three addresses [a, b, c], attempts go a, b, c, a, wrapping at the end.
                    if (hosts == null) {
                        ip = host;
                    } else {
                        if (hosts.size() == 1) {
                            ip = hosts.get(0);
                        } else {
                            int nextIndex = hosts.indexOf(oldip) + 1;
                            if (nextIndex >= hosts.size()) {
                                nextIndex = 0;
                            }
                            ip = hosts.get(nextIndex);
                        }
                    }

                    requestStat.host = ip;
    
                    // The URL targets the chosen address, while the Host header below carries the
                    // original host name, so the server sees the name even when an IP is dialled.
                    String uriString = String.format("http://%s/%s%s", ip, path, query);

                    if (content.length > 0 ) {
                        httpBuilder.header("Content-MD5", contentMd5);
                    }
                    httpBuilder.url(uriString).header("Authorization", token);
                    httpBuilder.header("Host", host);
    
                    Request httpRequest = httpBuilder.build();

                    logger.info("execute request , method:%s, url: %s, host: %s, path: %s , triedTimes: %d , contentType: %s", method, uriString, host, path, triedTimes, contentType);
                    startTime = System.currentTimeMillis();
                    // Synchronous call on the current thread; it blocks until headers arrive or a
                    // timeout fires.
                    Response response = client.newCall(httpRequest).execute();
                    requestStat.requestCostTime = System.currentTimeMillis() - startTime;

                    logger.info("execute request statuscode:%d , method:%s, url: %s , path : %s ", response.code(), method, uriString ,path);

                    clientStat.host = requestStat.statusCode = String.valueOf(response.code());
                    clientStat.protocolValue = requestStat.errorCode = response.header("error-code");

                    // Only 2xx responses are returned, and they are returned unread and open.
                    if (response.isSuccessful()) {
                        return response;
                    }

                    // A 5xx is retried while triedTimes <= retryCount. With the default 2,
                    // attempts 1 and 2 retry after a 5xx and attempt 3 falls through to the error
                    // below. The response is closed before sleeping so its connection is released.
                    if (response.code() >= 500 && triedTimes <= retryCount) {
                        logger.warn("execute request server internal error,try again. statuscode:%d , method:%s, url: %s , path: %s ", response.code(), method, uriString, path);
                        response.close();
                        sleepMillis(retryIntervalMillis);
                        continue;
                    }

                    // Reaching here means a non-2xx status that is not retried: any 4xx, or a 5xx
                    // on the last attempt. The body is read into the exception for the caller to
                    // inspect.
                    int statusCode = response.code();
                    String errorCode = response.header("error-code");
                    String responseContent = response.body().string();

                    logger.warn("throw http response exception : statusCode = %d, errorCode = %s", statusCode, errorCode);

                    BS2ServiceException bs2Exception = new BS2ServiceException("server http response code invalid");
                    bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
                    bs2Exception.setStatusCode(statusCode);
                    bs2Exception.setErrorCode(errorCode);
                    bs2Exception.setRawResponseContent(responseContent);

                    throw bs2Exception;
                } catch (BS2ClientException e) {
                    requestStat.exception = TransferUtils.toErrorMessage(e);
                    throw e;
                } catch (ProtocolException e) {
                    requestStat.exception = TransferUtils.toErrorMessage(e);
                    throwServiceException(e);
                } catch (IOException e) {
                    requestStat.exception = TransferUtils.toErrorMessage(e);
                    if (triedTimes <= retryCount) {
                        logger.warn("execute request server connect error,try again. exception %s, host: %s , path: %s ", e.toString(), host, path);
                        sleepMillis(retryIntervalMillis);
                        continue;
                    }
                    throwServiceException(e);
                } catch (Exception e) {
                    requestStat.exception = TransferUtils.toErrorMessage(e);
                    e.printStackTrace();
                    logger.warn("execute request client exception. exception %s, host: %s , path: %s ", e.toString(), host, path);
                    throw new BS2ClientException(e.toString(), e);
                } finally {
                     requestStat.endTime = System.currentTimeMillis();
                     StatReporter.reportRequestStat(requestStat);
                }
            }
        } catch (Exception e) {
            clientStat.exception = TransferUtils.toErrorMessage(e);
            throw e;
        } finally {
            clientStat.endTime = System.currentTimeMillis();
            StatReporter.reportClientStat(clientStat);
        }
    }

    /**
     * Reads until size bytes are read or the stream ends, and returns a shorter copy on early end.
     * For example, size 11 on a 10-byte stream returns 10 bytes; size 0 returns an empty array
     * without reading. Read errors become BS2ClientException.
     */
    private static byte[] readFully(InputStream input, int size) {
        byte[] data = new byte[size];
        int offset = 0, readBytes = 0;
        try {
            while (offset < size
                            && (readBytes = input.read(data, offset, size - offset)) != -1) {
                offset = offset + readBytes;
            }
            if (offset < size) {
                return Arrays.copyOf(data, offset);
            }
        } catch (IOException e) {
            logger.warn("read inputstream exception %s, uploadId: %d", e.toString(), size);
            throw new BS2ClientException(e.toString(), e);
        }
        return data;
    }

    /**
     * Parsed form of an upload token: zone is later used directly as the request host, and
     * uploadId as a query value.
     */
    private static final class UploadToken {
        public String zone;
        public String uploadId;
    }

    /**
     * Accepts only tokens that split on "/" into exactly three parts with "v1" first. String.split
     * drops trailing empty parts, so "v1/z/" yields two parts and fails the format check, while
     * "v1//id" passes it but fails the empty-zone check.
     */
    private static UploadToken parseUploadToken(final String uploadToken) {
        TransferUtils.checkNotNull(uploadToken, "upload token can't be null");
        TransferUtils.checkNotEmpty(uploadToken, "upload token can't be empty string");
        String[] info = uploadToken.split("/");
        if (info.length != 3 || !info[0].equals("v1")) {
            throw new IllegalArgumentException("upload token format error");
        }
        String zone = info[1];
        String uploadId = info[2];
        TransferUtils.checkNotEmpty(uploadId, "uploadId can't be empty string");
        TransferUtils.checkNotEmpty(zone, "zone can't be empty string");
        UploadToken uploadTokenData = new UploadToken();
        uploadTokenData.zone = zone;
        uploadTokenData.uploadId = uploadId;
        return uploadTokenData;
    }

    /**
     * Inverse of parseUploadToken. For example, zone "z1" and uploadId "u9" give "v1/z1/u9".
     */
    private static String buildUploadToken(final String zone, final String uploadId) {
        return String.format("v1/%s/%s", zone, uploadId);
    }

    @Override
    public final PutObjectResult putObject(final PutObjectRequest request) throws BS2ServiceException, BS2ClientException {
        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        Long size = request.getSize();
        InputStream input = request.getInput();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotNull(size, "size is not setted");
        TransferUtils.checkNotNull(input, "input is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotZero(size, "size can't be 0");

        // The limit is 16 * 1024 * 1024 = 16777216 bytes, checked before any buffer is allocated.
        // It also keeps size.intValue() + 1 below well within int range.
        if (size > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("size is too large for one request");
        }

        // read one extra byte to detect a stream longer than the declared size
        byte[] data = readFully(input, size.intValue() + 1);
        PutObjectResult result = new PutObjectResult();
        // Catches both short and long streams. With size 10, a 9-byte stream yields 9 bytes, and a
        // 12-byte stream yields the extra 11th byte read, so both fail this check.
        if (data.length != size) {
            throw new IllegalArgumentException("input stream size not equals to size param");
        }
        String path = keyName;
        String method = "PUT";
        String host = bucketName + EndpointConfig.getUploadHost();
        String query = "";
        Response response = sendRequest(bucketName, keyName, request, method, host, path, query, "", data);
        // Any failure while reading the response, including a missing ETag, is reported as a
        // Service-type BS2ServiceException. The finally block always closes the response.
        try {
            String etag = response.header("ETag");
            TransferUtils.checkNotNull(etag, "etag is null");
            TransferUtils.checkNotEmpty(etag, "etag is empty");

            String bs2Filename = response.header("x-bs2-filename");
            if (keyName.length() == 0 ) {
                TransferUtils.checkNotNull(bs2Filename, "bs2filename is null");
                TransferUtils.checkNotEmpty(bs2Filename, "bs2filename is empty");
            }

            String downloadHost = bucketName + EndpointConfig.getDownloadHost();
            // A non-empty key is used as the download path; otherwise the server-assigned file
            // name is used, which is why the header is required above when the key is empty.
            String downloadPath = keyName.length() != 0 ? keyName : bs2Filename;
            String downloadUrl = String.format("http://%s/%s", downloadHost, downloadPath);
            
            logger.info("onceupload request response. etag: %s, bs2filename: %s, host: %s , path: %s , downloadUrl: %s ", etag , bs2Filename, host, path, downloadUrl);

            result.setContentLength(data.length);
            result.setETag(etag);
            result.setDownloadUrl(downloadUrl);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("onceupload request result exception. exception %s, host: %s , path: %s ", e.toString(), host, path);
            BS2ServiceException bs2Exception = new BS2ServiceException(e.toString(), e);
            bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
            throw bs2Exception;
        } finally {
            response.close();
        }
    }

    @Override
    public final InitMultipartUploadResult initMultipartUpload(final InitMultipartUploadRequest request) throws BS2ServiceException, BS2ClientException {
        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotEmpty(keyName, "keyname can't be empty string");

        String path = keyName;
        String method = "POST";
        String host = bucketName + EndpointConfig.getUploadHost();
        String query = "?uploads";
        
        Response response = sendRequest(bucketName, keyName, request, method, host, path, query, "uploads", "".getBytes());
        try {
            String body = response.body().string();
            logger.info("initmultipartupload request response. body: %s, host: %s , path: %s ", body, host, path);
            
            // The body must be a JSON object with string fields zone and uploadid. A missing field
            // or bad JSON raises an exception that the catch below turns into a Service-type
            // BS2ServiceException.
            JSONObject json = new JSONObject(body.trim());
            String zone = json.getString("zone");
            String uploadId = json.getString("uploadid");
            TransferUtils.checkNotEmpty(zone, "zone is empty");
            TransferUtils.checkNotEmpty(uploadId, "uploadId is empty");
            InitMultipartUploadResult result = new InitMultipartUploadResult();
            result.setUploadToken(buildUploadToken(zone, uploadId));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("initmultipartupload request result exception. exception %s, host: %s , path: %s ", e.toString(), host, path);
            BS2ServiceException bs2Exception = new BS2ServiceException(e.toString(), e);
            bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
            throw bs2Exception;
        }
    }

 
  @Override
    public final GetLastPartResult getLastPart(final GetLastPartRequest request) throws BS2ServiceException, BS2ClientException  {
        
        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotEmpty(keyName, "keyname can't be empty string");

        UploadToken uploadTokenData = parseUploadToken(request.getUploadToken());
        String uploadId = uploadTokenData.uploadId;
        String zone = uploadTokenData.zone;
        String path = keyName;
        String method = "GET";
        // Multipart steps after init address the zone taken from the token directly as the host
        // name, not the bucket's upload host.
        String host = zone;
        String queryKeys = "getlastpart|uploadid";
        String query = String.format("?getlastpart&uploadid=%s", uploadId);
        
        Response response = sendRequest(bucketName, keyName, request, method, host, path, query, queryKeys, "".getBytes());
        try {
            String body = response.body().string();
            logger.info("getlastpart request response. body: %s, host: %s , path: %s ", body, host, path);
            
            JSONObject json = new JSONObject(body.trim());
            String zone2 = json.getString("zone");
            String uploadId2 = json.getString("uploadid");
            int partNumber = json.getInt("partnumber");
            long currentSize = json.getLong("currentsize");
            TransferUtils.checkNotEmpty(zone2, "zone is empty");
            TransferUtils.checkNotEmpty(uploadId2, "uploadId is empty");
            GetLastPartResult result = new GetLastPartResult();
            result.setUploadToken(buildUploadToken(zone2, uploadId2));
            result.setPartNumber(partNumber);
            result.setCurrentSize(currentSize);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("getlastpart request result exception. exception %s, host: %s , path: %s ", e.toString(), host, path);
            BS2ServiceException bs2Exception = new BS2ServiceException(e.toString(), e);
            bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
            throw bs2Exception;
        }
    }
    
  @Override
    public final UploadPartResult uploadPart(final UploadPartRequest request) throws BS2ServiceException, BS2ClientException {
        
        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        Integer partNumber = request.getPartNumber();
        Long partSize = request.getPartSize();
        InputStream input = request.getInput();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotNull(partNumber, "partNumber is not setted");
        TransferUtils.checkNotNull(partSize, "partSize is not setted");
        TransferUtils.checkNotNull(input, "input is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotEmpty(keyName, "keyname can't be empty string");
        TransferUtils.checkNotZero(partSize, "partSize can't be 0");

        UploadToken uploadTokenData = parseUploadToken(request.getUploadToken());
        String uploadId = uploadTokenData.uploadId;
        String zone = uploadTokenData.zone;

        if (partSize > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("size is too large for one request");
        }

        UploadPartResult result = new UploadPartResult();
        byte[] data = readFully(input, partSize.intValue());
        logger.info("partupload . content.length: %d , partSize: %d ", data.length, partSize);
        // An already-exhausted stream sends nothing and reports size 0; the caller can use this to
        // tell that the input has ended.
        if (data.length == 0) {
            result.setSize(0);
            return result;
        }

        String path = keyName;
        String method = "PUT";
        String host = zone;
        String queryKeys = "uploadid|partnumber";
        String query = String.format("?uploadid=%s&partnumber=%d", uploadId, partNumber);

        // The response body is not read, only closed; success is decided only by the status code
        // checked in sendRequest.
        sendRequest(bucketName, keyName, request, method, host, path, query, queryKeys, data).close();
        
        result.setSize(data.length);
        return result;
    }       

  @Override
    public final CompleteMultipartUploadResult completeMultipartUpload(final CompleteMultipartUploadRequest request) throws BS2ServiceException, BS2ClientException {

        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        Long partCount = request.getPartCount();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotNull(partCount, "partCount is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotEmpty(keyName, "keyname can't be empty string");
        TransferUtils.checkNotZero(partCount, "partCount can't be 0");

        UploadToken uploadTokenData = parseUploadToken(request.getUploadToken());
        String uploadId = uploadTokenData.uploadId;
        String zone = uploadTokenData.zone;

        String path = keyName;
        String method = "POST";
        String host = zone;
        String queryKeys = "uploadid";
        String query = String.format("?uploadid=%s", uploadId);
        
        // For example, partCount 3 gives the body { "partcount": 3 }. The value is narrowed with
        // intValue() before formatting.
        String body = String.format("{ \"partcount\": %d }", partCount.intValue());
        Response response = sendRequest(bucketName, keyName, request, method, host, path, query, queryKeys, body.getBytes());
        try {
            String etag = response.header("ETag");
            TransferUtils.checkNotNull(etag, "etag is null");
            TransferUtils.checkNotEmpty(etag, "etag is empty");
            
            String downloadHost = bucketName + EndpointConfig.getDownloadHost();
            // The download URL uses the bucket's download host and the key as given, with no
            // server-assigned name as in putObject.
            String downloadPath = keyName;
            String downloadUrl = String.format("http://%s/%s", downloadHost, downloadPath);

            logger.info("completemultipartupload request response. etag: %s, host: %s , path: %s , downloadUrl: %s", etag, host, path, downloadUrl);

            CompleteMultipartUploadResult result = new CompleteMultipartUploadResult();
            result.setETag(etag);
            result.setDownloadUrl(downloadUrl);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("completemultipartupload request result exception. exception %s, host: %s , path: %s ", e.toString(), host, path);
            BS2ServiceException bs2Exception = new BS2ServiceException(e.toString(), e);
            bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
            throw bs2Exception;
        } finally {
            response.close();
        }
    }

  @Override
    public final DeleteResult deleteObject(final DeleteRequest request) throws BS2ServiceException, BS2ClientException {

        TransferUtils.checkNotNull(request, "request can't be null");

        String bucketName = request.getBucketName();
        String keyName = request.getKeyName();
        TransferUtils.checkNotNull(bucketName, "bucketname is not setted");
        TransferUtils.checkNotNull(keyName, "keyname is not setted");
        TransferUtils.checkNotEmpty(bucketName, "bucketname can't be empty string");
        TransferUtils.checkNotEmpty(keyName, "keyname can't be empty string");

        String path = keyName;
        String method = "DELETE";
        String host = bucketName + EndpointConfig.getDeleteHost();
        String query = "";
        
        sendRequest(bucketName, keyName, request, method, host, path, query, "", "".getBytes()).close();

        return new DeleteResult();
    }

}
