/*
 * Builds, once per process, a TLS socket factory whose trust manager accepts the platform's
 * certificates plus one CA certificate read from the app assets. It applies that factory to OkHttp
 * client builders and to HttpsURLConnection. On older platforms the factory is wrapped by
 * TlsSocketFactory, and buildClientBuilder then uses the wrapper's matching ConnectionSpec. If
 * setup throws, both fields stay null and callers get library defaults with the same connection
 * specs.
 */
package com.fenvaza.mallcomm.Helpers.n1;

import com.fenvaza.mallcomm.MallcommApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class ConnectionFactory {
    private SSLSocketFactory socketFactory;
    private X509TrustManager trustManager;

    /**
     * Any exception, from a missing asset to a key store error, is reported and leaves both fields
     * null, so construction does not fail on it.
     */
    private ConnectionFactory() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(MallcommApplication.getAppContext().getAssets().open("ssl/sectigo-der.cer"));
            Certificate ca;
            try {
                ca = certificateFactory.generateCertificate(caInput);
                // Prints the CA subject to standard output; the finally block closes the stream
                // even when parsing throws.
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, which must happen before
            // setCertificateEntry can add the CA under the alias ca.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            trustManager = new CombinedTrustManager(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; the null
            // SecureRandom selects the default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            socketFactory = TlsSocketFactory.wrap(context.getSocketFactory());
        } catch(Exception ex) {
            MallcommApplication.reportException(ex);
            trustManager = null;
            socketFactory = null;
        }
    }

    // inner class for singleton
    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialisation guarantees a single
         * construction even with concurrent callers.
         */
        private static final ConnectionFactory INSTANCE = new ConnectionFactory();
    }

    public static ConnectionFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each call returns a new builder. The socket factory and trust manager are set only when both
     * exist, since OkHttp's sslSocketFactory takes them as a pair.
     */
    public OkHttpClient.Builder buildClientBuilder() {
        // The spec is replaced only when wrapping happened, meaning API 22 or older and successful
        // construction. CLEARTEXT lets an http:// API base (a server on this machine) be reached.
        ConnectionSpec spec = ConnectionSpec.MODERN_TLS;
        if(socketFactory instanceof TlsSocketFactory) {
            spec = TlsSocketFactory.buildConnectionSpec();
        }
        if(socketFactory != null && trustManager != null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT));
            clientBuilder.sslSocketFactory(socketFactory, trustManager);
            return clientBuilder;
        } else {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT));
            return clientBuilder;
        }
    }

    public URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Plain http connections come back untouched. Only the socket factory is swapped, and it
        // already carries the combined trust manager through its SSLContext.
        if ((connection instanceof HttpsURLConnection) && socketFactory != null) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
        }
        return connection;
    }
}
