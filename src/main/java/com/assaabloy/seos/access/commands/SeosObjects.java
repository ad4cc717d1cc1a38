package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.domain.AccessListObject;
import com.assaabloy.seos.access.domain.AdfChangedFlag;
import com.assaabloy.seos.access.domain.AuthenticationInfo;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.KeysetObject;
import com.assaabloy.seos.access.domain.LastAccessedDisabledAdf;
import com.assaabloy.seos.access.domain.MemoryQuota;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Otp;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosHotp;
import com.assaabloy.seos.access.domain.SeosTag;

/**
 * Provides descriptors of predefined Seos specific and generic data objects for reading.
 */
public class SeosObjects<T> {

  /**
   * ADF Memory Quota Object.
   */
  public static final SeosObjects<MemoryQuota> ADF_MEMORY_QUOTA = new SeosObjects<>(MemoryQuota.MEMORY_QUOTA_TAG);

  /**
   * Access GET List Object.
   */
  public static final SeosObjects<AccessListObject> GET_PERMISSIONS = new SeosObjects<>(AccessListObject.AccessType.GET.seosTag());

  /**
   * Access PUT List Object.
   */
  public static final SeosObjects<AccessListObject> PUT_PERMISSIONS = new SeosObjects<>(AccessListObject.AccessType.PUT.seosTag());

  /**
   * Authentication Info Object.
   */
  public static final SeosObjects<AuthenticationInfo> LAST_AUTHENTICATION_INFO = new SeosObjects<>(AuthenticationInfo.AUTHENTICATION_INFO_TAG);

  /**
   * Metadata Object.
   */
  public static final SeosObjects<Metadata> METADATA = new SeosObjects<>(Metadata.METADATA_TAG);

  /**
   * Secure Applet Related Endpoint Parameters Object.
   */
  public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS = new SeosObjects<>(EndpointParameters.ENDPOINT_PARAM_TAG);

  /**
   * Last Accessed Disabled ADF Object.
   */
  public static final SeosObjects<LastAccessedDisabledAdf> LAST_ACCESSED_DISABLED_ADF = new SeosObjects<>(LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG);

  /**
   * OTP value, read only.
   */
  public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(Otp.OTP_TAG, Otp.NEXT_OTP_VALUE_SELECTOR);

  /**
   * OTP counter.
   */
  public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(Otp.OTP_TAG, Otp.COUNTER_VALUE_SELECTOR);

  /**
   * HOTP OTP value.
   *
   * @deprecated Use OTP_VALUE instead.
   */
  @Deprecated
  public static final SeosObjects<SeosHotp> SEOS_HOTP = new SeosObjects<>(SeosHotp.HOTP_TAG);

  /**
   * A flag that indicates if any ADF is changed.
   */
  public static final SeosObjects<AdfChangedFlag> ADF_CHANGED_FLAG = new SeosObjects<>(AdfChangedFlag.ADF_CHANGED_FLAG);

  private final SeosTag tag;

  private final byte[] selector;

  /**
   * Returns a {@code SeosObjects} of a Keyset object with the specified {@code keyNumber}.
   */
  public static SeosObjects<KeysetObject> keysetObject(KeyNumber keyNumber) {
    return new SeosObjects<>(keyNumber.seosTag());
  }

  /**
   * Returns a {@code SeosObjects} of a Data object with the specified {@code tag}.
   */
  public static SeosObjects<DataObject> dataObject(SeosTag tag) {
    if (tag.isInSeosReservedRange()) {
      throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
    }
    return new SeosObjects<>(tag);
  }

  /**
   * Returns a {@code SeosObjects} of a Constructed Data object with the specified {@code tag} and {@code selector}.
   */
  public static SeosObjects<DataObject> dataObject(SeosTag tag, byte[] selector) {
    if (tag.isInSeosReservedRange()) {
      throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
    }
    return new SeosObjects<>(tag, selector);
  }

  SeosObjects(SeosTag tag, byte[] selector) {
    this.tag = tag;
    this.selector = ArrayUtils.copy(selector);
  }

  SeosObjects(SeosTag tag) {
    this(tag, null);
  }

  TagDescriptor tagDescriptor() {
    if (selector == null) {
      return TagDescriptor.taglistObject(tag);
    }
    return TagDescriptor.extendedHeaderList(tag, selector);
  }
}
