package connector.common.http.client.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks certificates with the platform's trust manager for the given key
 * store, or accepts every certificate when trustAllCerts is set.
 */
public class BasicX509TrustManager implements X509TrustManager {

    /** The platform trust manager that does the checks */
    private X509TrustManager standardTrustManager = null;

    /** When true, no certificate is checked */
    private boolean trustAllCerts;

    /**
     * @param keystore the trust store to check against; null uses the platform's default
     * @param trustAllCerts whether to accept every certificate
     */
    public BasicX509TrustManager(KeyStore keystore, boolean trustAllCerts)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.trustAllCerts = trustAllCerts;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                this.standardTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (this.standardTrustManager == null) {
            throw new NoSuchAlgorithmException("No X509 trust manager found");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        if (!trustAllCerts) {
            standardTrustManager.checkClientTrusted(certificates, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        if (!trustAllCerts) {
            standardTrustManager.checkServerTrusted(certificates, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
