package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.domain.WritableSeosObject;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Commands on the selected file.
 */
public final class Commands {

  /**
   * The list of ADFs: each ADF's OID followed by its metadata.
   */
  static final SeosTag ADF_LIST_TAG = new SeosTag(0xFF48);
  private static final byte[] ENABLED_ADFS = {0x00};
  private static final byte[] ALL_ADFS = {0x01};

  private Commands() {
  }

  /**
   * Reads one object.
   */
  public static <T> Command<T> getSeosObject(SeosObjects<T> seosObject) {
    return new GetData<>(seosObject.tagDescriptor());
  }

  /**
   * Writes one object to the selected file.
   */
  public static Command<Void> putSeosObject(WritableSeosObject seosObject) {
    return new PutData(seosObject);
  }

  /**
   * Lists the ADFs of the file system with their metadata, disabled ones too when asked, and only
   * those with a readback URL when asked.
   */
  public static Command<Map<Oid, Metadata>> listAdf(final boolean includeDisabled, final boolean onlyWithReadbackUrl) {
    return new GetData<Map<Oid, Metadata>>(
        TagDescriptor.extendedHeaderList(ADF_LIST_TAG, includeDisabled ? ALL_ADFS : ENABLED_ADFS)) {
      @Override
      public Map<Oid, Metadata> parseResponse(byte[] response) {
        Map<Oid, Metadata> adfs = new LinkedHashMap<>();
        try {
          SeosObject list = new SeosInputStream(response).readRawObject();
          SeosInputStream entries = new SeosInputStream(list == null ? null : list.seosData());
          for (SeosObject oid = entries.readObject(); oid != null; oid = entries.readObject()) {
            Metadata metadata = (Metadata) entries.readObject();
            if (!onlyWithReadbackUrl || metadata.readbackUrl() != null && !metadata.readbackUrl().isEmpty()) {
              adfs.put((Oid) oid, metadata);
            }
          }
        } catch (IOException | ClassCastException e) {
          throw new SeosException("Failed to read the ADF list", e);
        }
        return adfs;
      }
    };
  }
}
