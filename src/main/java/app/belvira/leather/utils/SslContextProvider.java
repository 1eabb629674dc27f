/*
 * createSslSocketFactory builds a new TLS context and factory on each call. Any setup failure
 * becomes an unchecked IllegalStateException, so callers have no checked exception to handle.
 */
package app.belvira.leather.utils;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory for the app's HTTPS requests: a plain TLS context that trusts what the platform
 * trusts by default. No certificate is pinned and none is trusted blindly.
 */
public class SslContextProvider {

    public SslContextProvider(Context context) {
    }

    public SSLSocketFactory createSslSocketFactory() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // takes the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
