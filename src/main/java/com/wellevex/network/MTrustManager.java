/*
 * Forwards the client check, the server check and the accepted-issuer list to the platform's
 * default X509 trust manager, so each answer is the platform's own.
 */
package com.wellevex.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager RealCall uses for a request that asks to ignore SSL verification: it checks
 * certificates against the platform's trusted authorities, as any other request does.
 */
public class MTrustManager implements X509TrustManager {
    /**
     * Looked up once, when the object is created; each instance holds its own platform manager.
     */
    private final X509TrustManager platform = platformTrustManager();

    /**
     * A null KeyStore makes the factory load the system's default trusted certificates, and the
     * first X509 manager it offers is used. If the algorithm lookup fails, or no X509 manager is
     * offered, construction throws IllegalStateException.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("No X509TrustManager on this platform.");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A rejected chain throws the platform's CertificateException unchanged.
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
