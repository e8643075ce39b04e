/*
 * Builds an SSLSocketFactory that trusts exactly one CA certificate, which is downloaded over
 * HTTPS on first use. getCA fetches the certificate through getCertInputStream, parses it as
 * X.509, puts it in an empty in-memory KeyStore, and initialises a TLS SSLContext from a
 * TrustManagerFactory built on that KeyStore. The context is kept in a static field, so only the
 * first successful call downloads anything and later calls reuse it. If the download or parsing
 * fails, the exception propagates before the field is assigned, so the next call starts over.
 */
package com.parse;

import com.callazo.carimbaai.c.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsTrustManager {

    private static SSLContext sSslContext;

    public static SSLSocketFactory getCA() throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {


        // A null context means no earlier call got as far as creating one.
        if (sSslContext == null) {
            // Load the CA from the downloaded certificate
            CertificateFactory caf = CertificateFactory.getInstance("X.509");
            InputStream caIn = getCertInputStream();
            Certificate ca;
            try {
                ca = caf.generateCertificate(caIn);
                Logger.verbose("HttpsTrustManager", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // The finally block closes the download stream even when parsing throws.
                caIn.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty keystore; setCertificateEntry throws on
            // a keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            sSslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sSslContext.init(null, tmf.getTrustManagers(), null);
        }

        return sSslContext.getSocketFactory();
    }

    /**
     * Every failure, whether an exception or a non-200 response, ends in the same generic
     * IOException. The underlying message is only logged.
     */
    private static InputStream getCertInputStream() throws IOException {

        HttpURLConnection urlConnection;
        try {

            URL url = new URL("https://parse.app-backend.example/certificates/certificate.crt");
            urlConnection = (HttpURLConnection) url.openConnection();
            // With caching enabled, the response may be served from the HTTP cache instead of the
            // network.
            urlConnection.setUseCaches(true);
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return urlConnection.getInputStream();
            }

        } catch (Exception ex) {
            Logger.verbose("HttpsTrustManager", ex.getMessage());
        }

        throw new IOException("Could not download the certificate");
    }
}
