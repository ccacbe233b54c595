// Stand-in for Sentry for Android (com.joshdholtz.sentry): com.joshdholtz.sentry.Sentry (not
// served). Sends nothing; events and breadcrumbs are only logged.
package com.joshdholtz.sentry;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sentry {
    private static final String TAG = "Sentry";

    public enum SentryEventLevel {
        ERROR, WARNING, INFO
    }

    public static class SentryEventBuilder {
        private final Map<String, String> tags = new LinkedHashMap<>();
        private final Map<String, String> extra = new LinkedHashMap<>();
        private long timestamp;
        private String message;
        private Exception exception;
        private SentryEventLevel level = SentryEventLevel.ERROR;

        public SentryEventBuilder addTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public SentryEventBuilder addExtra(String key, String value) {
            extra.put(key, value);
            return this;
        }

        public SentryEventBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public SentryEventBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SentryEventBuilder setException(Exception exception) {
            this.exception = exception;
            return this;
        }

        public SentryEventBuilder setLevel(SentryEventLevel level) {
            this.level = level;
            return this;
        }

        @Override
        public String toString() {
            return level + " " + message + " tags=" + tags + " extra=" + extra + " at " + timestamp;
        }
    }

    public static void captureEvent(SentryEventBuilder builder) {
        Log.d(TAG, "captureEvent " + builder, builder.exception);
    }

    /**
     * Logged at once and kept nowhere, so no later captured event carries it, unlike the library's
     * breadcrumb trail.
     */
    public static void addHttpBreadcrumb(String url, String method, int statusCode) {
        Log.d(TAG, "breadcrumb " + method + " " + url + " " + statusCode);
    }
}
