/*
 * Manual trigger that opens the closest reader with MOTION type when TwistAndGoListener reports a
 * twist gesture. The gesture listener is registered on start if readers are already listed, on
 * every scan and when readers come into range. It is unregistered on stop, on destroy and when no
 * readers are in range. A gesture with no closest reader, with a reader outside motion range or
 * with one lacking MOTION support is reported to the connection listener as a failure.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.util.TwistAndGoListener;
import com.assaabloy.mobilekeys.api.util.TwistAndGoListenerCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwistAndGoOpeningTrigger extends ManualOpeningTrigger implements
    TwistAndGoListenerCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(TwistAndGoOpeningTrigger.class);
  private final TwistAndGoListener twistAndGoListener;

  public TwistAndGoOpeningTrigger(Context context) {
    twistAndGoListener = new TwistAndGoListener(this, context.getApplicationContext());
  }

  @Override
  public void onStart() {
    // With an empty reader list, gesture listening waits until the first scan or onReadersInRange.
    if (!listReaders().isEmpty()) {
      twistAndGoListener.registerListener();
    }
  }

  @Override
  public OpeningTriggerAction onScanReceived(Reader reader) {
    // Registering on each scan makes gestures active again after onNoReadersInRange removed the
    // listener.
    twistAndGoListener.registerListener();
    return super.onScanReceived(reader);
  }

  @Override
  public void onNoReadersInRange() {
    twistAndGoListener.unRegisterListener();
  }

  @Override
  public void onReadersInRange() {
    twistAndGoListener.registerListener();
  }

  @Override
  public void onStop() {
    twistAndGoListener.unRegisterListener();
  }

  @Override
  public void onDestroy() {
    twistAndGoListener.unRegisterListener();
  }

  @Override
  public void onTwistAndGoDetected() {
    LOGGER.debug("Twist and Go detected");
    openClosestReader();
  }

  private void openClosestReader() {
    Reader reader = getClosestReader();
    // A null closest reader is still passed to onReaderConnectionFailed, reported as OUT_OF_RANGE
    // like a reader outside motion range.
    if (reader == null || !reader.isInMotionRange()) {
      connectionListener().onReaderConnectionFailed(reader, OpeningType.MOTION, OpeningStatus.OUT_OF_RANGE);
      return;
    }
    // Range is checked before support, so a reader out of range reports OUT_OF_RANGE even if it
    // lacks MOTION.
    if (reader.supportsOpeningType(OpeningType.MOTION)) {
      openReader(reader, OpeningType.MOTION);
    } else {
      connectionListener().onReaderConnectionFailed(reader, OpeningType.MOTION,
          OpeningStatus.MOTION_NOT_SUPPORTED);
    }
  }
}
