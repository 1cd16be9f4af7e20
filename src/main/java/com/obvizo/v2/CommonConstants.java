package com.obvizo.v2;

public class CommonConstants {

    // HTTP dates: RFC 1123, RFC 1036 and ANSI C's asctime()
    public static final String[] NETWORK_FORMATERS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

    /**
     * A SharedPreferences file name; renaming it loses whatever was stored under the old name.
     */
    public static final String STAT_SHARED_PREFERENCES = "stats_preferences";
}
