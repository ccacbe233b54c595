package com.lordavex.utils;

import android.content.Context;

import com.android.volley.a.a_2;
import com.android.volley.d.f;
import com.android.volley.d.h;
import com.android.volley.d.j;
import com.android.volley.i;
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

/**
 * Process-wide singleton built from the first context passed to getInstance.
 */
public class VolleyManager {

    private static VolleyManager mInstance;

    private static boolean shouldUpdateSSLChange;
    public static boolean shouldUseSSL;

    private h mImageLoader;
    private i mRequestQueue;
    private SSLSocketFactory sf = null;


    /**
     * If the pinned socket factory cannot be built, the failure is logged and sf stays null.
     */
    private VolleyManager(Context appContext) {
        //SSL
        try {
            sf = createSslSocketFactory(appContext);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // shouldUpdateSSLChange is not set here. It starts false, so if shouldUseSSL is already
        // true, the first getInstance call builds the queue a second time.
        mRequestQueue = shouldUseSSL ? j.a(appContext, new f(null, sf)) : j.a(appContext);
        mRequestQueue.d().c();

        mImageLoader = new h(mRequestQueue,
                new a_2(10));

    }

    /**
     * Rebuilds the request queue whenever shouldUseSSL differs from the last value applied,
     * reusing the same sf. The image loader keeps the queue it was built with.
     */
    public static VolleyManager getInstance(Context context) {
        if (mInstance == null) //create a new
            mInstance = new VolleyManager(context);

        //if flag changed, recreate the request queue
        if (shouldUpdateSSLChange != shouldUseSSL) {
            shouldUpdateSSLChange = shouldUseSSL;
            mInstance.mRequestQueue = shouldUseSSL ? j.a(context, new f(null, mInstance.sf)) : j.a(context);
        }
        return mInstance;
    }


    public i getRequestQueue() {
        mRequestQueue.d().b();
        return mRequestQueue;
    }

    public h getImageLoader() {
        return mImageLoader;
    }

    /**
     * Trusts only the single certificate in R.raw.scorpapp_com. The key store starts empty through
     * load(null, null), so system CAs play no part in this factory. Throws if the resource is
     * unreadable or not a valid X.509 certificate.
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
