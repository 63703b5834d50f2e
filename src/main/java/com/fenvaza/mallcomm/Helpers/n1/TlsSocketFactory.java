/*
 * An SSLSocketFactory that forwards every call to the factory it wraps and sets TLS 1.1 and 1.2 as
 * the enabled protocols on each SSL socket it returns. It also builds an OkHttp ConnectionSpec
 * allowing the same versions. ConnectionFactory obtains it through wrap, which wraps only on API
 * 22 and below; cipher suite queries pass through unchanged.
 */
package com.fenvaza.mallcomm.Helpers.n1;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

public class TlsSocketFactory extends SSLSocketFactory {
    // wraps the SSLSocketFactory and activates new TLS protocols
        // and deactivates the SSLv3 protocol
        private SSLSocketFactory delegate;

        /**
         * Private, so instances come only from wrap.
         */
        private TlsSocketFactory(SSLSocketFactory factory) {
            delegate = factory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTls(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTls(delegate.createSocket());
        }

        /**
         * The enabled list is replaced, not extended, so any protocol outside the two named, such
         * as TLSv1, ends up disabled; setEnabledProtocols throws IllegalArgumentException if the
         * platform lacks one of them. Anything that is not an SSLSocket is returned unchanged.
         */
        private Socket enableTls(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }

        /**
         * Starts from the suites of ConnectionSpec.MODERN_TLS, adds the listed ones and limits versions to
         * TLS 1.1 and 1.2. A null list starts from empty.
         */
        static ConnectionSpec buildConnectionSpec() {
            List<CipherSuite> cipherSuites;
            // cipherSuites() may return null, which the branch below handles; copying the list
            // leaves MODERN_TLS itself unchanged.
            List<CipherSuite> list = ConnectionSpec.MODERN_TLS.cipherSuites();
            if (list != null) {
                cipherSuites = new ArrayList<>(list);
            } else {
                cipherSuites = new ArrayList<>();
            }
            // Suites already present are skipped, and new ones are appended in the order given.
            addIfMissing(cipherSuites, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);
            // The builder starts from MODERN_TLS and then has both versions and suites overridden,
            // so only its remaining settings carry over.
            ConnectionSpec.Builder builder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
            builder.tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2);
            builder.cipherSuites(cipherSuites.toArray(new CipherSuite[0]));
            return builder.build();
        }

        static SSLSocketFactory wrap(SSLSocketFactory factory) {
            // Newer platforms get the factory unwrapped, so buildClientBuilder keeps
            // ConnectionSpec.MODERN_TLS.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // LOLLIPOP_MR1 is API 22, so API 22 and below get the wrapper; ConnectionFactory
                // detects it with instanceof and switches to buildConnectionSpec.
                return new TlsSocketFactory(factory);
            }
            return factory;
        }

        /**
         * Runs a linear contains check per suite, so a suite repeated in the arguments is still
         * added only once.
         */
        private static void addIfMissing(List<CipherSuite> specs, CipherSuite... cipherSuites) {
            for (CipherSuite cipherSuite : cipherSuites) {
                if (!specs.contains(cipherSuite)) {
                    specs.add(cipherSuite);
                }
            }
        }
    }
