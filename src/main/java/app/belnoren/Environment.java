/*
 * Enumerates server environments, each with a numeric code, display name, base URL and aliases,
 * and resolves a constant from a code, display name, alias or identifier. getUrl lets a system
 * property override every constant's URL at runtime. Lookups by display name or alias fall back to
 * NONE when nothing matches, while lookups by code or identifier throw.
 */
package app.belnoren;

public enum Environment {
    PROD(0, "Prod", "https://transport.keyservice.example/TransportService/", ""),
    DEMO(1, "Demo", "https://demo-transport.keyservice.example/TransportService/", "", ""),
    TEST(2, "Test", "https://test-transport.keyservice.example/TransportService/", "", ""),
    DEV(3, "Dev", "https://dev-transport.keyservice.example/TransportService/", ""),
    STAGING(5, "Staging", "https://staging-transport.keyservice.example/TransportService/", ""),
    ACCEPTANCE(6, "Acceptance", "https://acceptance-transport.keyservice.example/TransportService/", ""),
    NONE(15, "", "", "", "");

    private static final int NONE_CODE = 15;

    /**
     * A system property that, when set, points every server of the SDK at this base URL.
     */
    public static final String SERVER_URL_PROPERTY = "mobilekeys.serverUrl";
    
    private final int code;
    private final String name;
    private final String url;
    private final String alias;
    private final String fallbackAlias;

    /**
     * The four-argument form leaves fallbackAlias null, which matchesAlias checks before
     * comparing.
     */
    Environment(int code, String name, String url, String alias) {
        this(code, name, url, alias, null);
    }

    Environment(int code, String name, String url, String alias, String fallbackAlias) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.alias = alias;
        this.fallbackAlias = fallbackAlias;
    }

    public int getCode() {
        return this.code;
    }

    public String getUrl() {
        // When the property is set, its value replaces the URL for every constant; otherwise this
        // constant's own URL is returned.
        return System.getProperty(SERVER_URL_PROPERTY, this.url);
    }

    private boolean matchesAlias(String value) {
        return this.alias.equalsIgnoreCase(value) || (this.fallbackAlias != null && this.fallbackAlias.equalsIgnoreCase(value));
    }

    /**
     * The range check runs first. fromCode(16) fails with the range message, while fromCode(4)
     * passes it but matches no constant and fails with the not-found message.
     */
    public static Environment fromCode(int i) {
        if (i >= 0 && i <= NONE_CODE) {
            Environment result = null;
            for (Environment env : Environment.values()) {
                if (env.getCode() == i) {
                    result = env;
                }
            }
            if (result != null) {
                return result;
            }
            throw new IllegalArgumentException("No environment found with code: " + i);
        } else {
            throw new IllegalArgumentException("Environment code must be between 0 and " + NONE_CODE);
        }
    }

    /**
     * Scans all constants and keeps the last one whose alias or fallback alias equals the value
     * ignoring case, returning NONE when none match.
     */
    public static Environment fromNameIgnoreCase(String value) {
        Environment result = NONE;
        for (Environment env : Environment.values()) {
            if (env.matchesAlias(value)) {
                result = env;
            }
        }
        return result;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares the display name case-sensitively, so "prod" gives NONE while "Prod" gives PROD; a
     * null value also gives NONE.
     */
    public static Environment fromName(String value) {
        Environment result = NONE;
        for (Environment env : Environment.values()) {
            if (env.name.equals(value)) {
                result = env;
            }
        }
        return result;
    }

    /**
     * Matches the constant identifier such as "PROD", not the display name, and throws
     * IllegalArgumentException for an unknown name.
     */
    public static Environment parseName(String name) {
        return Enum.valueOf(Environment.class, name);
    }
}
