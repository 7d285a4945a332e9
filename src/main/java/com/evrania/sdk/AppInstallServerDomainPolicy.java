/*
 * Holds whether server-domain selection is enabled and how long a health check may take; the
 * constructor raises the timeout to at least 1000 ms, and both ENABLED and DISABLED use 3000 ms.
 */
package com.evrania.sdk;

public final class AppInstallServerDomainPolicy {
    public static final AppInstallServerDomainPolicy ENABLED =
            new AppInstallServerDomainPolicy(true, 3000);
    public static final AppInstallServerDomainPolicy DISABLED =
            new AppInstallServerDomainPolicy(false, 3000);

    private final boolean enabled;
    private final int healthCheckTimeoutMillis;

    public AppInstallServerDomainPolicy(boolean enabled, int healthCheckTimeoutMillis) {
        this.enabled = enabled;
        this.healthCheckTimeoutMillis = Math.max(1000, healthCheckTimeoutMillis);
    }

    public int getHealthCheckTimeoutMillis() {
        return healthCheckTimeoutMillis;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
