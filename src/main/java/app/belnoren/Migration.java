package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Runs one migration and returns whether it succeeded. It may throw ApiException instead of returning.
 */
public interface Migration {
    boolean migrate() throws ApiException;
}
