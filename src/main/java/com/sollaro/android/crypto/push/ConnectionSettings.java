package com.sollaro.android.crypto.push;

/**
 * Address of the push server. PushManagerService builds it once from the push_server,
 * push_server_port and push_server_uri strings. No proxy is set (empty host) and long polling is
 * used.
 */
public class ConnectionSettings {

    private final String host;
    private final int port;
    private final String uri;
    private final String proxyHost = "";
    private final int proxyPort = 0;
    private final boolean preferStreaming = false;

    public ConnectionSettings(final String host, final int port, final String uri) {
        this.host = host;
        this.port = port;
        this.uri = uri;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    /**
     * An empty string means no proxy.
     */
    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isPreferStreaming() {
        return preferStreaming;
    }
}
