/*
 * Nested holders for app-link data: a fallback URL, and user link data that carries a Profile, a
 * flag and a tab string.
 */
package com.lordavex.network.responsemodels;

public class UnknownAppLink {

    public AppLinkData data;

    public class AppLinkData {
        public String fallback_url;

        public UserAppLinkData user_applink;

    }

    public class UserAppLinkData {
        public Profile user;

        public boolean open_first_post;

        public String tab;

    }


}
