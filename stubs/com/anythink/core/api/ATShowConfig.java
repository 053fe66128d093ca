// Stand-in for the ad SDK: it shows no ad content and reaches no server.
package com.anythink.core.api;

public class ATShowConfig {
    public static class Builder {
        public ATShowConfig build() {
            return new ATShowConfig();
        }
    }
}
