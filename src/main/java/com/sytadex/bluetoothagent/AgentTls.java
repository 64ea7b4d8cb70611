/*
 * Builds a TLS socket factory whose server check accepts a chain if either the platform's default
 * root store or one certificate read from the app's raw resources accepts it. configure gets both
 * trust managers through findTrustManager, wraps them in one X509TrustManager and installs the
 * resulting SSLContext's socket factory on the given HttpsURLConnection, so it must be called
 * before that connection connects. Nothing is cached: every call re-reads the resource and
 * rebuilds both factories.
 */
package com.sytadex.bluetoothagent;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AgentTls {
    private AgentTls() {
    }

    static void configure(HttpsURLConnection connection, Context context) throws Exception {
        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default CA store.
        systemFactory.init((KeyStore) null);
        final X509TrustManager systemTrust = findTrustManager(systemFactory.getTrustManagers());

        KeyStore fallbackStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty in-memory store, which then holds only the one bundled
        // certificate.
        fallbackStore.load(null);

        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        // try-with-resources closes the raw stream even if parsing fails; a malformed resource
        // throws CertificateException out of configure.
        try (InputStream input = context.getResources().openRawResource(R.raw.isrg_root_x1)) {
            Certificate root = certificates.generateCertificate(input);
            fallbackStore.setCertificateEntry("isrg-root-x1", root);
        }

        TrustManagerFactory fallbackFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        fallbackFactory.init(fallbackStore);
        final X509TrustManager fallbackTrust = findTrustManager(fallbackFactory.getTrustManagers());

        // Trusts the system roots first and only falls back to the bundled root when they reject the chain.
        X509TrustManager combined = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // Client checks use only the system roots; the bundled certificate applies to
                // server chains alone.
                systemTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try {
                    systemTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException systemFailure) {
                    try {
                        fallbackTrust.checkServerTrusted(chain, authType);
                    } catch (CertificateException fallbackFailure) {
                        // The system failure is rethrown with the fallback failure attached as
                        // suppressed, so the caller sees both reasons.
                        systemFailure.addSuppressed(fallbackFailure);
                        throw systemFailure;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] systemIssuers = systemTrust.getAcceptedIssuers();
                X509Certificate[] fallbackIssuers = fallbackTrust.getAcceptedIssuers();
                // System issuers come first, then the fallback ones; for example, 140 system
                // issuers plus 1 bundled give a 141-entry array.
                X509Certificate[] issuers =
                        new X509Certificate[systemIssuers.length + fallbackIssuers.length];
                System.arraycopy(systemIssuers, 0, issuers, 0, systemIssuers.length);
                System.arraycopy(
                        fallbackIssuers,
                        0,
                        issuers,
                        systemIssuers.length,
                        fallbackIssuers.length);
                return issuers;
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; only the combined manager
        // judges the server.
        sslContext.init(null, new TrustManager[] {combined}, new SecureRandom());
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Returns the first X509TrustManager in the factory's array and throws if there is none, which
     * configure passes on to its caller.
     */
    private static X509TrustManager findTrustManager(TrustManager[] managers)
            throws CertificateException {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new CertificateException("No X.509 trust manager is available.");
    }
}
