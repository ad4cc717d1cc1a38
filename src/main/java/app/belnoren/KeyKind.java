package app.belnoren;

/**
 * The keys a key store keeps, by alias.
 */
public enum KeyKind {
    DEFAULT;

    public static KeyKind of(String alias, KeyKind fallback) {
        for (KeyKind kind : values()) {
            if (kind.name().equals(alias)) {
                return kind;
            }
        }
        return fallback;
    }

    /**
     * The kind whose key stores this one's data.
     */
    public KeyKind storage() {
        return this;
    }
}
