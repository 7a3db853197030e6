/*
 * Sets a REST client adapter's SSL context from four classpath resources, each read in full: the
 * keystore, its password, the truststore and its password. Each resource is found by the shared
 * client label followed by a suffix constant of AmazonS3PostConfigurator.
 */
package com.netflix.cryptexclient.remote.configurator;

import com.google.common.io.ByteStreams;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test credentials burned into the classpath: cryptexclient.keystore, cryptexclient.truststore and
 * their passwords in cryptexclient.keystore.pw and cryptexclient.truststore.pw (the names the S3
 * source uses, with the client's label).
 */
public class BurnedInTestPostConfigurator implements CryptexRestClientAdapterPostConfigurator {
    private static final String LABEL = AmazonS3PostConfigurator.CRYPTEX_CLIENT_TRUSTSTORE_LABEL;

    @Override
    public void postConfigureCryptexRestClientAdapter(CryptexRestClientAdapter adapter) {
        try {
            // The two password resources are decoded as UTF-8 and trimmed, so a trailing newline
            // in the file is not part of the password. An IOException from any read is wrapped in
            // a GeneralCryptexException.
            adapter.setRuntimeSSLContextFactory(read(AmazonS3PostConfigurator.KEYSTORE_SUFFIX),
                    new String(read(AmazonS3PostConfigurator.KEYSTORE_PW_SUFFIX), "UTF-8").trim(),
                    read(AmazonS3PostConfigurator.TRUSTSTORE_SUFFIX),
                    new String(read(AmazonS3PostConfigurator.TRUSTSTORE_PW_SUFFIX), "UTF-8").trim());
        } catch (IOException e) {
            throw new GeneralCryptexException(e);
        }
    }

    private static byte[] read(String suffix) throws IOException {
        // The leading slash makes the name absolute from the classpath root, not relative to this
        // class's package; for example, label L and suffix S give the resource /LS.
        InputStream in = BurnedInTestPostConfigurator.class.getResourceAsStream("/" + LABEL + suffix);
        // A missing resource throws IllegalStateException rather than IOException, so it passes
        // through the caller's catch without being wrapped.
        if (in == null) {
            throw new IllegalStateException("No burned-in test credential /" + LABEL + suffix + " on the classpath");
        }
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
