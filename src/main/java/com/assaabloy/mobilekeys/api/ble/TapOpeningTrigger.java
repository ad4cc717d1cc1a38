/*
 * Range-based trigger for PROXIMITY openings with a timeout of 2 * 1000; a reader counts as in
 * range when it reports proximity range. onCreate reads HCE support, NFC permission and NFC state
 * from Preferences. If the device is HCE-capable, it also registers a receiver that keeps
 * nfcEnabled in step with adapter state changes, and onDestroy removes that receiver. While NFC is
 * usable, the screen is on and the reader prefers NFC tap, scans yield no opening.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.belnoren.PreferencesProvider;
import app.belnoren.Preferences;

public class TapOpeningTrigger extends RangeBasedOpeningTrigger {
  private static final Logger LOGGER = LoggerFactory.getLogger(TapOpeningTrigger.class);
  private static final int TIMEOUT = 2 * 1000; // 2 seconds
  private final PowerManager powerManager;
  private final Context context;
  private Preferences deviceHelper;
  private BroadcastReceiver receiver;
  private boolean nfcEnabled;
  private boolean hceCapable;
  private boolean nfcReceiverRegistered;

  public TapOpeningTrigger(Context context) {
    super(TIMEOUT, OpeningType.PROXIMITY);
    this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    this.context = context;
  }

  @Override
  public OpeningTriggerAction onScanReceived(Reader reader) {
    // When the NFC conditions hold, noOpening is returned and the superclass range logic is
    // skipped entirely.
    if (isNfcPreferredAndEnabled(reader)) {
      return OpeningTriggerAction.noOpening();
    } else {
      return super.onScanReceived(reader);
    }
  }

  @Override
  public void onCreate() {
    // This local shadows the field; getDeviceHelper fills the field on first use.
    Preferences deviceHelper = getDeviceHelper();
    hceCapable = deviceHelper.supportsHce() && deviceHelper.hasNfcPermission();
    // nfcEnabled can start true only when hceCapable is true; without a receiver it keeps this
    // value for the trigger's lifetime.
    nfcEnabled = hceCapable && deviceHelper.isNfcEnabled();
    if (hceCapable) {
      receiver = new NfcReceiver();
      context.registerReceiver(receiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
      // This flag lets onDestroy skip unregistering when nothing was registered; Android's
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      nfcReceiverRegistered = true;
    }
    LOGGER.debug("NFC settings, capable: {}, enabled: {}", hceCapable, nfcEnabled);
  }

  @Override
  public void onDestroy() {
    if (nfcReceiverRegistered) {
      context.unregisterReceiver(receiver);
      nfcReceiverRegistered = false;
    }
  }

  /**
   * Lazily creates a PreferencesProvider from the stored context; the method is protected, so a
   * subclass can override it.
   */
  protected Preferences getDeviceHelper() {
    if (deviceHelper == null) {
      deviceHelper = new PreferencesProvider(context);
    }
    return deviceHelper;
  }

  @Override
  boolean isInRange(Reader reader) {
    return reader.isInProximityRange();
  }

  boolean isScreenOn() {
    return powerManager.isScreenOn();
  }

  private boolean isNfcPreferredAndEnabled(Reader reader) {
    // Short-circuit order: the screen state is queried only after the HCE, NFC and
    // reader-preference checks pass.
    return hceCapable && nfcEnabled && reader.isNfcTapPreferred() && isScreenOn();
  }

  private class NfcReceiver extends BroadcastReceiver {

    @TargetApi(18)
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
        // A missing extra counts as STATE_OFF; intermediate states such as turning on or off leave
        // nfcEnabled unchanged.
        int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
        if (state == NfcAdapter.STATE_OFF) {
          nfcEnabled = false;
        } else if (state == NfcAdapter.STATE_ON) {
          nfcEnabled = true;
        }
      }
    }
  }
}
