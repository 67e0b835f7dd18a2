package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * The SDK's settings: the app's context, the server it talks to and how long a value may be.
 * The app sets them before it uses the SDK.
 */
public final class Config {
    private static Config instance;

    private Context context;
    private String baseUrl;
    private String secretKey;
    private int maxLength = 1024;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return the address of the SDK's server, without a trailing separator
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return the key that signs the requests to the server
     */
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * @return the longest string value that an event may carry
     */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
