/*
 * Holds an immutable retry setting of attempts, timeout, retries and time unit, created only
 * through Builder; defaults() returns an untouched builder's values.
 */
package app.belnoren;

import java.util.concurrent.TimeUnit;

public final class RetryConfig {

    private final int attempts;

    private final int timeout;

    private final int retries;

    private final TimeUnit timeUnit;

    private RetryConfig(int attempts, int timeout, int retries,
                            TimeUnit timeUnit) {
        this.attempts = attempts;
        this.timeout = timeout;
        this.retries = retries;
        this.timeUnit = timeUnit;
    }

    public static RetryConfig defaults() {
        return new Builder().build();
    }

    public int getAttempts() {
        return attempts;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public static final class Builder {

        /**
         * Defaults give 2 attempts, 3 retries and a timeout of 3000 in MILLISECONDS, that is three
         * seconds.
         */
        private static final int DEFAULT_ATTEMPTS = 2;

        private static final int DEFAULT_TIMEOUT = 3000; // 3 seconds

        private static final int DEFAULT_RETRIES = 3;

        private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

        private int attempts = DEFAULT_ATTEMPTS;

        private int timeout = DEFAULT_TIMEOUT;

        private int retries = DEFAULT_RETRIES;

        private TimeUnit timeUnit = DEFAULT_TIME_UNIT;

        /**
         * Setters accept any value without checks, including zero, negative numbers or a null
         * unit, and return the builder for chaining.
         */
        public Builder setAttempts(int attempts) {
            this.attempts = attempts;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setTimeUnit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }

        /**
         * Each build copies the current builder values into a new instance, so later setter calls
         * leave configs already built unchanged.
         */
        public RetryConfig build() {
            return new RetryConfig(attempts, timeout, retries, timeUnit);
        }

    }
}
