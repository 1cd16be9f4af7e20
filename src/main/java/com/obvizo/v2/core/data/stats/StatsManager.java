/*
 * Types shared with the stats code: a login or signup method that carries its string name, and a
 * plain item that describes shared content.
 */
package com.obvizo.v2.core.data.stats;

public class StatsManager {

    public enum LoginOrSignupMethod {
        STANDARD("standard");

        public final String name;

        LoginOrSignupMethod(String name) {
            this.name = name;
        }
    }

    public static class SharedStatsItem {
        public String contentType;
        public String itemId;
        public String itemName;
        public String method;
    }
}
