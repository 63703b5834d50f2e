/*
 * Trusts a certificate chain when either the platform's default trust store or a store built from
 * the given KeyStore accepts it, trying the platform one first. Both delegates and the merged
 * issuer list are built once in the constructor and reused by every check.
 */
package com.fenvaza.mallcomm.Helpers.n1;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CombinedTrustManager  implements X509TrustManager {
    private X509Certificate[] acceptedIssuers;
    private X509TrustManager systemTrustManager;
    private X509TrustManager customTrustManager;

    /**
     * The issuer array holds the platform issuers followed by the KeyStore ones; Arrays.copyOf
     * pads the tail with nulls, which arraycopy then fills. Example: 140 platform issuers and 1
     * local issuer give 141 entries, with the local one at index 140.
     */
    public CombinedTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        systemTrustManager = createTrustManager(null);
        customTrustManager = createTrustManager(keyStore);
        X509Certificate[] systemAcceptedIssuers = systemTrustManager.getAcceptedIssuers();
        X509Certificate[] localAcceptedIssuers = customTrustManager.getAcceptedIssuers();
        acceptedIssuers = Arrays.copyOf(systemAcceptedIssuers, systemAcceptedIssuers.length +
                localAcceptedIssuers.length);
        System.arraycopy(localAcceptedIssuers, 0, acceptedIssuers, systemAcceptedIssuers.length,
                localAcceptedIssuers.length);
    }

    /**
     * A null KeyStore makes the factory fall back to the platform's default trust store. Only the
     * first manager the factory returns is used, cast to X509TrustManager.
     */
    private X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        String alg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(alg);
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        return (X509TrustManager) trustManagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any exception from the platform check falls through to the KeyStore check. If that also
        // fails, its CertificateException is thrown and the first error is dropped.
        try {
            systemTrustManager.checkClientTrusted(chain, authType);
        } catch (Exception e) {
            customTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Uses the same fallback as checkClientTrusted, applied to server chains.
        try {
            systemTrustManager.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            customTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }
}
