package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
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

/**
 * Package-private request operations against BS2. Each one can throw BS2ServiceException or
 * BS2ClientException.
 */
interface StorageOperations {
    /**
     * Sends a put-object request to BS2.
     *
     * @param putObjectRequest the request to send
     * @return the {@link PutObjectResult} for the request
     * @throws BS2ServiceException
     * @throws BS2ClientException
     */
    public PutObjectResult putObject(PutObjectRequest putObjectRequest)
            throws BS2ServiceException, BS2ClientException;

    /**
     * Starts a multipart upload of the object; the result carries its upload token.
     *
     * @param initMultipartUploadRequest the request to send
     * @return the {@link InitMultipartUploadResult} for the request
     * @throws BS2ServiceException
     * @throws BS2ClientException
     */
    public InitMultipartUploadResult initMultipartUpload(InitMultipartUploadRequest initMultipartUploadRequest)
            throws BS2ServiceException, BS2ClientException;

    /**
     * Asks for the last part that the server holds of a multipart upload.
     *
     * @param getLastPartRequest the request to send
     * @return the {@link GetLastPartResult} for the request
     * @throws BS2ServiceException
     * @throws BS2ClientException
     */
    public GetLastPartResult getLastPart(GetLastPartRequest getLastPartRequest)
            throws BS2ServiceException, BS2ClientException;

    /**
     * Uploads one part of a multipart upload.
     **/
    public UploadPartResult uploadPart(UploadPartRequest uploadPartRequest)
            throws BS2ServiceException, BS2ClientException;

    /**
     * Sends a complete-multipart-upload request to BS2.
     *
     * @param completeMultipartUploadRequest the request to send
     * @return the {@link CompleteMultipartUploadResult} for the request
     * @throws BS2ServiceException
     * @throws BS2ClientException
     */
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest completeMultipartUploadRequest)
            throws BS2ServiceException, BS2ClientException;

    /**
     * Sends a delete request to BS2.
     *
     * @param deleteRequest the request to send
     * @return the {@link DeleteResult} for the request
     * @throws BS2ServiceException
     * @throws BS2ClientException
     */
    public DeleteResult deleteObject(DeleteRequest deleteRequest)
            throws BS2ServiceException, BS2ClientException;
}
