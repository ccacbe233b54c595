/*
 * Owns a single Volley request queue and image loader. Requests can optionally go over HTTPS
 * sockets that trust only a certificate bundled as a raw resource. The constructor builds the
 * socket factory and the first queue. getInstance rebuilds the queue whenever the public
 * shouldUseSSL flag differs from the value last applied, so set the flag before calling it.
 */
package com.lordavex.utils;

import android.content.Context;

import com.android.volley.cache.BitmapImageCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.lordavex.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class VolleyManager {

    private static VolleyManager mInstance;

    private static boolean shouldUpdateSSLChange;
    public static boolean shouldUseSSL;

    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    private SSLSocketFactory sf = null;


    private VolleyManager(Context appContext) {
        //SSL
        try {
            // If the certificate cannot be loaded, sf stays null and the error is sent to
            // Crashlytics. An SSL queue built after that gets a HurlStack with a null socket
            // factory.
            sf = createSslSocketFactory(appContext);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // shouldUpdateSSLChange records the value applied here, so the first getInstance call
        // does not build the queue a second time.
        shouldUpdateSSLChange = shouldUseSSL;
        mRequestQueue = shouldUseSSL ? Volley.newRequestQueue(appContext, new HurlStack(null, sf)) : Volley.newRequestQueue(appContext);

        // The loader keeps the queue created here. A later rebuild in getInstance replaces
        // mRequestQueue but not the queue held by this loader.
        mImageLoader = new ImageLoader(mRequestQueue,
                new BitmapImageCache(10));

    }

    public static VolleyManager getInstance(Context context) {
        if (mInstance == null) //create a new
            mInstance = new VolleyManager(context);

        //if flag changed, recreate the request queue
        if (shouldUpdateSSLChange != shouldUseSSL) {
            shouldUpdateSSLChange = shouldUseSSL;
            mInstance.mRequestQueue = shouldUseSSL ? Volley.newRequestQueue(context, new HurlStack(null, mInstance.sf)) : Volley.newRequestQueue(context);
        }
        return mInstance;
    }


    /**
     * Clears the queue's cache on each call, so earlier cached responses are dropped before the
     * caller adds a request.
     */
    public RequestQueue getRequestQueue() {
        mRequestQueue.getCache().clear();
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Trust is limited to the one bundled X.509 certificate and chains that end at it, not the
     * system CAs, and no client keys are supplied. Any loading or init failure is thrown back to
     * the constructor's catch.
     */
    private SSLSocketFactory createSslSocketFactory(Context application) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Loading CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream stream = new BufferedInputStream(application.getResources().openRawResource(R.raw.scorpapp_com));
        Certificate ca = cf.generateCertificate(stream);
        stream.close();

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

}
