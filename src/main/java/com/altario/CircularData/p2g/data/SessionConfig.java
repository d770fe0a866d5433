package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;

/**
 * Values for refreshing a session. The builder takes the two values the sign-in form has (sent as
 * the existing-token request's email and password); the rest stay null so the configured defaults
 * apply.
 */
@Getter
public class SessionConfig implements Serializable {
    private String appVersion;
    private String deviceId;
    private String locale;
    private String storeUrl;
    private String userToken;

    public static class SessionConfigBuilder {
        private final SessionConfig config = new SessionConfig();

        public SessionConfigBuilder(String storeUrl, String userToken) {
            config.storeUrl = storeUrl;
            config.userToken = userToken;
        }

        public SessionConfig build() {
            return config;
        }
    }
}
