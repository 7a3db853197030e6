/*
 * Exercises the AWS helpers without a network. With the in-memory client property set once before
 * the tests, the S3 client stores, describes, lists and deletes objects. A signed request URL is
 * checked against an HMAC-SHA256 computed here from the URL's own query. The Route 53 change-batch
 * demo's printed XML is captured from standard output.
 */
package com.netflix.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.NFS3Exception;
import com.netflix.aws.S3.S3Manager;
import com.netflix.aws.S3.S3Object;
import com.netflix.aws.route53.ChangeBatch;
import com.netflix.config.ConfigurationManager;

public class AWSTest {

    @BeforeClass
    public static void setUp() {
        // Set before any test obtains a client, so the S3 client used below is the in-memory one.
        ConfigurationManager.getConfigInstance().setProperty("netflix.aws.clients.inMemory", "true");
    }

    private static S3Object object(String key, String content) {
        S3Object object = new S3Object(key);
        object.setDataInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        // Content length is the character count, which equals the byte count here only because the
        // test contents are ASCII.
        object.setContentLength(content.length());
        return object;
    }

    @Test
    public void s3PutGetDetailsListAndDelete() throws Exception {
        INFS3 s3 = S3Manager.getInstance().getNFS3();
        S3Object toPut = object("dir/a", "alpha");
        toPut.addMetadata("checksum", "abc");
        s3.putObject("bucket1", toPut);
        s3.putObject("bucket1", object("dir/b", "beta"));
        s3.putObject("bucket1", object("other/c", "gamma"));

        assertEquals("alpha", IOUtils.toString(s3.getObject("bucket1", "dir/a").getDataInputStream(), "UTF-8"));
        S3Object details = s3.getObjectDetails("bucket1", "dir/a", null, null, null, null);
        assertEquals("abc", details.getMetadata("checksum"));
        // The stored details carry Content-Length as metadata, and 5 is the length of "alpha".
        assertEquals("5", details.getMetadata("Content-Length").toString());
        // The expected MD5 is computed separately with Guava over the same UTF-8 bytes and then
        // base64-encoded, so the store must hash exactly the uploaded content.
        assertEquals(BaseEncoding.base64().encode(Hashing.md5().hashBytes("alpha".getBytes(StandardCharsets.UTF_8)).asBytes()),
                details.getMd5HashAsBase64());

        // The prefix "dir/" matches dir/a and dir/b but not other/c, which gives 2.
        assertEquals(2, s3.listObjects("bucket1", "dir/", null, 0L, null).getObjects().size());

        s3.deleteObject("bucket1", "dir/a");
        try {
            s3.getObject("bucket1", "dir/a");
            fail("deleted object read");
        } catch (NFS3Exception e) {
            // The error code is the ordinal of the NOSUCHKEY constant, so reordering that enum
            // would change the code seen here.
            assertEquals(NFS3Exception.ErrorType.NOSUCHKEY.ordinal(), e.getErrorCode());
        }
    }

    @Test
    public void signedUrlCarriesTheHmacOfTheCanonicalRequest() throws Exception {
        AWSRequest request = AWSRequest.Builder.newBuilder().setHttpMethod(AWSRequest.HttpVerb.GET)
                .setServiceUrl("https://sdb.amazonaws.com/").setVersion("2009-04-15").addRequestParam("Action", "ListDomains")
                .setCredentialsProvider(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKID", "SECRET"))).build();
        String url = request.generateSignedURL();
        // The query is everything between '?' and the final &Signature= parameter, so the
        // signature must be the last parameter of the URL.
        String query = url.substring(url.indexOf('?') + 1, url.lastIndexOf("&Signature="));
        // 11 is the length of "&Signature=", and the value is URL-decoded to get back base64
        // characters such as + and /.
        String signature = URLDecoder.decode(url.substring(url.lastIndexOf("&Signature=") + 11), "UTF-8");
        assertTrue(query, query.contains("AWSAccessKeyId=AKID") && query.contains("Action=ListDomains"));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("SECRET".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = BaseEncoding.base64().encode(
                mac.doFinal(("GET\nsdb.amazonaws.com\n/\n" + query).getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, signature);
    }

    @Test
    public void route53ChangeBatchMainPrintsTheRequestXml() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // ChangeBatch.main writes to System.out, so its output is redirected into a buffer, and
        // the original stream is restored in finally even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            ChangeBatch.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String xml = printed.toString();
        assertTrue(xml, xml.contains("<Action>CREATE</Action>") && xml.contains("<Value>192.0.2.3</Value>"));
    }
}
