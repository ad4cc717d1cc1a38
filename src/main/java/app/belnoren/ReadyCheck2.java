package app.belnoren;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Returns whether the check passes. It may throw ApiException instead of returning.
 */
public interface ReadyCheck2 {
    boolean verify() throws ApiException;
}
