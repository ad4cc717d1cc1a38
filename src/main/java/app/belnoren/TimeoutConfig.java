package app.belnoren;

/**
 * An immutable holder. No range checks are made, so zero or negative values pass through.
 */
public class TimeoutConfig {

    private final int connectTimeoutMs;
    private final int retryDelayMs;
    private final int maxAttempts;

    public TimeoutConfig(int connectTimeoutMs, int retryDelayMs, int maxAttempts) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.retryDelayMs = retryDelayMs;
        this.maxAttempts = maxAttempts;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getRetryDelayMs() {
        return retryDelayMs;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }
}
