/*
 * Stand-in for the remote AWS-key service that the AWS-key client (akmsclient) calls. It serves
 * AkmsServiceResource on 127.0.0.1 (port 0 picks a free one), over HTTPS with client certificates
 * when given an SSLContext. The account keys are the ACCESS_KEY entries of the crypto client's
 * in-memory key store (InMemoryKeyManagerImpl), named by account.
 */
package akmsservice;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.library.NFLibraryManager;
import com.sun.net.httpserver.HttpServer;

import cryptexservice.CryptexService;

import java.io.IOException;

import javax.net.ssl.SSLContext;

public class AkmsService {

    private final HttpServer server;

    public AkmsService(int port, SSLContext sslContext) throws IOException {
        server = CryptexService.serve(new AkmsServiceResource(), port, sslContext);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves on the port given as first argument (default any free one): over HTTPS with client
     * certificates when akmsservice.keyStore and akmsservice.trustStore are set, each with its
     * .password (see CryptexService.sslContext); else plain HTTP. The keys are the application keys
     * of the configuration (netflix.cryptexclient.application.key*, encrypted under
     * netflix.cryptexclient.encryption.key), loaded by the crypto client library in local mode.
     */
    public static void main(String[] args) throws Exception {
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        SSLContext sslContext = CryptexService.sslContext("akmsservice");
        AkmsService service = new AkmsService(args.length > 0 ? Integer.parseInt(args[0]) : 0, sslContext);
        System.out.println("AWS-key service stand-in listening on " + (sslContext == null ? "http" : "https") + "://127.0.0.1:" + service.getPort() + "/");
    }
}
