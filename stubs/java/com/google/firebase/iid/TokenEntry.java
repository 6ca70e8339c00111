// Stand-in for the Firebase stored token entry.
package com.google.firebase.iid;

public class TokenEntry {
    /** A token is refreshed after a week, or when the app version changed. */
    public static final long MAX_AGE = 7 * 24 * 60 * 60 * 1000L;

    public final String token;
    public final String appVersion;
    public final long timestamp;

    public TokenEntry(String token, String appVersion, long timestamp) {
        this.token = token;
        this.appVersion = appVersion;
        this.timestamp = timestamp;
    }

    /** True when the token is stale for the given app version. */
    public boolean needsRefresh(String currentVersion) {
        return !appVersion.equals(currentVersion) || System.currentTimeMillis() > timestamp + MAX_AGE;
    }
}
