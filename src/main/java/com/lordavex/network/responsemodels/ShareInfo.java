/*
 * Plain holder for per-channel share texts, which are fixed at construction, plus a share URI that
 * can be set later. Unlike ShareInf, it is not Parcelable.
 */
package com.lordavex.network.responsemodels;

import android.net.Uri;

public class ShareInfo {

    /**
     * The constructor does not set this, so it is null until setShareURI is called.
     */
    private Uri shareURI;
    private String whatsAppText;
    private String twitterText;
    private String facebookText;
    private String instagramText;
    private String otherText;

    public ShareInfo(String whatsAppText, String twitterText, String facebookText, String instagramText, String otherText) {
        this.whatsAppText = whatsAppText;
        this.twitterText = twitterText;
        this.facebookText = facebookText;
        this.instagramText = instagramText;
        this.otherText = otherText;
    }

    public String getWhatsAppText() {
        return whatsAppText;
    }

    public String getTwitterText() {
        return twitterText;
    }

    public String getFacebookText() {
        return facebookText;
    }

    public String getInstagramText() {
        return instagramText;
    }

    public String getOtherText() {
        return otherText;
    }

    public Uri getShareURI() {
        return shareURI;
    }

    /**
     * The only mutator: the texts have no setters, so changing them needs a new instance.
     */
    public void setShareURI(Uri shareURI) {
        this.shareURI = shareURI;
    }
}
