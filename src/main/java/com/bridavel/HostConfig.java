/*
 * Generated-style message that holds one host's connection settings, with a shared default
 * instance registered at class load and a parser created on first request. Presence is tracked in
 * bitField0: setHostname sets bit 2, which hasHostname reads, and hasAuth reads bit 32. The
 * Builder changes its wrapped instance through applyHostname. dynamicMethod serves the generic
 * message machinery through the case that EnumSwitchMap.methodCases maps its 1-based argument to.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

public final class HostConfig extends GeneratedMessage<HostConfig, HostConfig.Builder>
        implements zzgv {
    private static volatile zzhc<HostConfig> PARSER;
    private static final HostConfig DEFAULT_INSTANCE;
    static {
        HostConfig hostConfig = new HostConfig();
        DEFAULT_INSTANCE = hostConfig;
        // This runs at class load, so newBuilder and getDefaultInstance always find the default
        // instance.
        GeneratedMessage.registerDefaultInstance(HostConfig.class, hostConfig);
    }
    private int bitField0;
    private boolean agentForwarding;
    private boolean strictHostKey;
    private boolean compression;
    private int port;
    private AuthConfig auth;
    private String hostname;
    public HostConfig() {
        this.hostname = "";
    }
    public static void applyHostname(HostConfig hostConfig, String value) {
        hostConfig.setHostname(value);
    }
    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static HostConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    public final void setHostname(String value) {
        // A null value throws NullPointerException here, before the presence bit or the field
        // changes.
        value.getClass();
        this.bitField0 |= 2;
        this.hostname = value;
    }
    public boolean hasHostname() {
        return (this.bitField0 & 2) != 0;
    }
    public int getPort() {
        return port;
    }
    public String getHostname() {
        return hostname;
    }
    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        switch (EnumSwitchMap.methodCases[i - 1]) {
            case 1:
                return new HostConfig();
            case 2:
                return new Builder(null);
            case 3:
                Object[] objArr = new Object[]{"", "", "", "", "", "", ""};
                return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking on the volatile PARSER means only one parser is created,
                // even when several threads ask at the same time.
                zzhc<HostConfig> parser = PARSER;
                if (parser == null) {
                    synchronized (HostConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return Byte.valueOf((byte)1);
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
    public AuthConfig getAuth() {
        AuthConfig authConfig = this.auth;
        // Never returns null: when auth is unset, the AuthConfig default instance is returned.
        return authConfig == null ? AuthConfig.getDefaultInstance() : authConfig;
    }
    public boolean getCompression() {
        return compression;
    }
    public boolean getAgentForwarding() {
        return agentForwarding;
    }
    public boolean hasAuth() {
        return (this.bitField0 & 32) != 0;
    }
    public boolean getStrictHostKey() {
        return strictHostKey;
    }
    public static final class Builder extends GeneratedMessage.BaseBuilder<HostConfig, Builder> implements zzgv {
        public Builder() {
            super(HostConfig.getDefaultInstance());
        }
        public final Builder setHostname(String hostname) {
            // After a build, copyOnWrite runs before the flag is cleared and the hostname is
            // written; while isBuilt stays false, later calls write directly.
            if (this.isBuilt) {
                copyOnWrite();
                this.isBuilt = false;
            }
            HostConfig.applyHostname((HostConfig) this.instance, hostname);
            return this;
        }
        /**
         * The argument is ignored; dynamicMethod case 2 passes null.
         */
        public Builder(EnumSwitchMap enumSwitchMap) {
            this();
        }
    }
}
