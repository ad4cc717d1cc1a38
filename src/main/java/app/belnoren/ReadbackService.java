package app.belnoren;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.seos.access.Session;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the keys on the secure element and sends a readback for each key
 * that has a readback URL.
 * 
 */
public class ReadbackService {

  private static final Logger log = LoggerFactory.getLogger(ReadbackService.class);

  private final SecureElementService secureElement;
  private final ApiConfiguration configuration;
  private final Preferences preferences;

  public ReadbackService(SecureElementService secureElement, ApiConfiguration configuration, Preferences preferences) {
    this.secureElement = secureElement;
    this.configuration = configuration;
    this.preferences = preferences;
  }

  public synchronized void readBackKeys() {
    Session session = null;
    String endpointId = null;
    List<MobileKey> mobileKeys = Collections.emptyList();

    try {
      session = secureElement.openSession(MobileKeys.ADMIN_SESSION_PARAMS);

      EndpointInfo epi = new EndpointInfoLoader(session, configuration.applicationDescription(), preferences).loadEndpointInfo();
      endpointId = epi.getEndpointId();
      mobileKeys = new KeyLister(session).listKeysFiltered(true);
    } catch(Exception e) {
      log.warn("Readback failed", e);
      return;
    } finally {
      if(session != null) {
        session.close();
      }
    }

    sendReadbacks(endpointId, mobileKeys);
  }

  private void sendReadbacks(String endpointId, List<MobileKey> mobileKeys) {
    for (MobileKey mobileKey : mobileKeys) {
      try {
        String readbackURL = mobileKey.getReadbackURL();
        if(readbackURL != null && readbackURL.length() > 0) {
          new ReadbackClient(secureElement, Long.parseLong(endpointId), mobileKey.getExternalId(), mobileKey.getIdentifier().value()).processReadback(readbackURL);
        }
      } catch (Exception e) {
        log.warn("Readback failed for OID: " + mobileKey.getIdentifier().value(), e);
      }
    }
  }
}
