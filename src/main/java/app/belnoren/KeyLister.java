package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Service class to aid in listing keys.
 * 
 */
public class KeyLister {
	private final Session session;

	public KeyLister(Session session) {
		this.session = session;
	}

	public List<MobileKey> listKeys() {
		return listKeysFiltered(false);
	}

	public List<MobileKey> listKeysFiltered(boolean onlyKeysWithReadbackUrl) {
		Map<Oid, Metadata> keys = fetchAdfMetadata(session, onlyKeysWithReadbackUrl);
		return toMobileKeys(keys);
	}

  private Map<Oid, Metadata> fetchAdfMetadata(Session session, boolean filterReadback) {
    try {
      CommandResult result = session.execute(Commands.listAdf(true, filterReadback));
      CommandResultChecker.checkResult(result, "List keys");

      @SuppressWarnings("unchecked")
      Map<Oid,Metadata> adfMetadata = (Map<Oid,Metadata>) result.responseData();

      return adfMetadata;
    } catch(SeosException e) {
      throw new SecureElementException("Failed to list ADF", e);
    } catch(Exception e) {
			throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
    }
  }

  private List<MobileKey> toMobileKeys(Map<Oid, Metadata> adfMetadata) {
    List<MobileKey> mobileKeys = new LinkedList<MobileKey>();
    for(Map.Entry<Oid, Metadata> entry : adfMetadata.entrySet()) {
      mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
    }
    return mobileKeys;
  }
}
