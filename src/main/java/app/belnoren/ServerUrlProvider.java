/*
 * Chooses the statistics service base URL. A non-null system property override wins; otherwise
 * debuggable builds get the test URL and all others get the production URL.
 */
package app.belnoren;

import android.content.Context;

public class ServerUrlProvider {

	private static final String TEST_BASE_URL = "https://test-mobile-services.api.vendor.example/mobile-statistics/";
	private static final String PRODUCTION_BASE_URL = "https://mobile-services.api.vendor.example/mobile-statistics/";

	public static String getBaseUrl(final Context context) {
		String override = System.getProperty(Environment.SERVER_URL_PROPERTY);
		if (override != null) {
			return override;
		}
		// The app's debuggable flag is read from its ApplicationInfo flags bit.
		boolean debuggable = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		return debuggable == true ? TEST_BASE_URL : PRODUCTION_BASE_URL;
	}
	
}
