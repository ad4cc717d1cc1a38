/*
 * Bundles the endpoint info, preferences storage, API configuration and secure element service
 * that setup tasks share; PropertyUpdater, for one, reads all four from it. Fields are final and
 * set once in the constructor, so the same instances are handed out for the object's life.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class SetupContext {

    private final EndpointInfo endpointInfo;
    private final Preferences storage;
    private final ApiConfiguration apiConfiguration;
    private final SecureElementService secureElement;

    public SetupContext(EndpointInfo endpointInfo, Preferences storage, ApiConfiguration apiConfiguration, SecureElementService secureElement) {
        this.endpointInfo = endpointInfo;
        this.storage = storage;
        this.apiConfiguration = apiConfiguration;
        this.secureElement = secureElement;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public Preferences getStorage() {
        return storage;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public SecureElementService getSecureElement() {
        return secureElement;
    }

}
