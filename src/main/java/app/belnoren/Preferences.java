package app.belnoren;

public interface Preferences {

    String getKeyId();

    String getSessionId();

    boolean isEnabled();

    boolean isRegistered();

    String getEndpoint();

    String getServerUrl();

    String getVersion();

    String getName();

    void setLastSyncTime(long value);

    long getLastSyncTime();

    String getToken();

    void clear();

    boolean hasKey();

    boolean isLocked();

    boolean isValid();

    void setKeyId(String identifier);

    String getCertificate();

    /**
     * Use counters are kept per key identifier, so putCounter and getCounter must be given the
     * same keyId.
     */
    long getCounter(String keyId);

    void putCounter(String keyId, long noOfUses);

    String getChallenge();

    String getNonce();

    boolean isDebug();

    void setAutoRetry(boolean isAutoRetryEnabled);

    long getRetryDelay();

}
