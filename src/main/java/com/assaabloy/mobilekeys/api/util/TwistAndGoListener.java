/*
 * Detects a wrist-twist gesture from motion sensors and reports it through
 * TwistAndGoListenerCallback.onTwistAndGoDetected. registerListener registers one sensor,
 * preferring the gyroscope, then the accelerometer, then gravity, and onSensorChanged routes each
 * event by sensor type. The gyroscope path looks for two strong, opposite Z-axis rotations close
 * together. The accelerometer and gravity paths run a portrait, landscape, portrait state machine
 * on the device tilt. Both paths share significantRotationTimestamp.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwistAndGoListener implements SensorEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwistAndGoListener.class);

    /**
     * Filtered gravity direction, normalized to unit length after each accelerometer or gravity
     * event; all three start at zero.
     */
    private float x = 0f;
    private float y = 0f;
    private float z = 0f;
    /**
     * Holds one of the OPENING_STATE constants: UNKOWN until a portrait reading, READY after
     * portrait, STARTED after a timely landscape reading.
     */
    private int openingState;

    private static final int OPENING_STATE_UNKOWN = 0;
    private static final int OPENING_STATE_READY = 1;
    private static final int OPENING_STATE_STARTED = 2;

    /**
     * A gyroscope event's Z-axis rate must exceed this in magnitude to count; Android reports
     * gyroscope rates in radians per second.
     */
    private static final int SIGNIFICANT_ROTATION_THRESHOLD = 5;
    private static final int GESTURE_MAX_DURATION = 750;

    /**
     * The delay between two sensor value.
     * <p>
     * According to the SensorManager documentation this value is not guaranteed and depends on the
     * sensor and hardware. It will be taken as an ideal delay value for a sensor.
     */
    private static final int IDEAL_SCAN_INTERVAL = 200;

    private final SensorManager sensorManager;
    private long lastEventTimestamp = 0;

    /**
     * Nanosecond timestamp of the last gesture step. It is zero at start and after a gyroscope
     * detection, so the next difference is the whole event timestamp, normally far beyond
     * GESTURE_MAX_DURATION.
     */
    private long significantRotationTimestamp;
    private boolean significantRotationPositive;
    private TwistAndGoListenerCallback twistAndGoListenerCallback;
    private boolean listeningForMotions;

    public TwistAndGoListener(TwistAndGoListenerCallback twistAndGoListenerCallback, Context context) {
        this.twistAndGoListenerCallback = twistAndGoListenerCallback;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                handleZAxisRotation(event);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onSensorChangedAcc(event, OrientationConstants.ACCELEROMETER);
                break;
            case Sensor.TYPE_GRAVITY:
                onSensorChangedAcc(event, OrientationConstants.GRAVITY);
                break;
        }
    }

    /**
     * The listeningForMotions guard makes repeated calls no-ops. Only the first available sensor
     * is registered, so a device with a gyroscope never feeds the accelerometer path.
     */
    public synchronized void registerListener() {

        if (!listeningForMotions) {
            LOGGER.debug("Registering gesture listener");

            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            }

            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            listeningForMotions = true;
        }
    }

    public synchronized void unRegisterListener() {

        if (listeningForMotions) {
            LOGGER.debug("Un-registering gesture listener");
            sensorManager.unregisterListener(this);
            listeningForMotions = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        LOGGER.debug("Sensor accuracy changed: " + accuracy);
    }

    private void handleZAxisRotation(SensorEvent event) {

        long timeDiff = eventTimeDifferenceMillis(event.timestamp, lastEventTimestamp);
        // IDEAL_SCAN_INTERVAL * 0.66 is 132 ms; an event arriving, say, 100 ms after the last
        // accepted one is dropped without updating lastEventTimestamp.
        if (timeDiff < IDEAL_SCAN_INTERVAL * 0.66) {
            // Only process events that are spread out more than some, the sensor manager
            // does not guarantee any update rate
            return;
        }

        lastEventTimestamp = event.timestamp;

        if (Math.abs(event.values[2]) > SIGNIFICANT_ROTATION_THRESHOLD) {

            long timeSinceLastRotation = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);
            boolean currentIsPositive = rotationDirectionPositive(event.values[2]);

            LOGGER.debug("Significant Z axis rotation detected, millis since last rotation: "
                    + timeSinceLastRotation
                    + ", current rotation: " + (currentIsPositive ? "positive" : "negative")
                    + ", last rotation: " + (significantRotationPositive ? "positive" : "negative"));

            // Example: a positive rate at 1000 ms, then a negative one at 1300 ms, gives 300 ms,
            // which is under 750 with a sign change, so the gesture fires. The > 0 test rejects
            // equal or earlier timestamps.
            if (timeSinceLastRotation > 0 && timeSinceLastRotation < GESTURE_MAX_DURATION && significantRotationPositive != currentIsPositive) {

                LOGGER.debug("Open door motion detected");
                twistAndGoListenerCallback.onTwistAndGoDetected();
                significantRotationPositive = currentIsPositive;
                // Clearing the timestamp makes the next strong rotation start a fresh gesture
                // instead of pairing with this one.
                significantRotationTimestamp = 0;
            }
            else {
                significantRotationTimestamp = event.timestamp;
                significantRotationPositive = currentIsPositive;
            }
        }
    }

    private boolean rotationDirectionPositive(float rotation) {
        return rotation > 0;
    }

    private long eventTimeDifferenceMillis(long present, long previous) {
        return TimeUnit.MILLISECONDS.convert(present - previous, TimeUnit.NANOSECONDS);
    }

    /**
     * Per-sensor tuning: alpha is the weight kept from the previous filtered value, and the angle
     * fields are pitch limits in degrees. An alpha of 0 passes gravity readings through
     * unfiltered.
     */
    private enum OrientationConstants {
        GRAVITY(0.0f, 20, 60, 110, 145, GESTURE_MAX_DURATION),
        ACCELEROMETER(0.8f, 30, 40, 130, 145, GESTURE_MAX_DURATION);


        private final float alpha;
        private final int portrait;
        private final int landscapeMin;
        private final int landscapeMax;
        private final int upsideDown;
        private final long timeThreshold;

        OrientationConstants(float alpha, int portrait, int landscapeMin, int landscapeMax, int upsideDown, long timeThreshold) {
            this.alpha = alpha;
            this.portrait = portrait;
            this.landscapeMin = landscapeMin;
            this.landscapeMax = landscapeMax;
            this.upsideDown = upsideDown;
            this.timeThreshold = timeThreshold;
        }
    }


    public void onSensorChangedAcc(SensorEvent event, OrientationConstants o) {
        // Low-pass filter the sensor values, then normalize
        x = o.alpha * x + (1f - o.alpha) * event.values[0];
        y = o.alpha * y + (1f - o.alpha) * event.values[1];
        z = o.alpha * z + (1f - o.alpha) * event.values[2];

        float norm = (float) Math.sqrt(x * x + y * y + z * z);
        x /= norm;
        y /= norm;
        z /= norm;

        // This is the angle between the device Z axis and the filtered vector. Outside 45 to 135
        // degrees the device is not upright, and any gesture in progress is discarded.
        int roll = (int) Math.round(Math.toDegrees(Math.acos(z)));
        if (roll < 45 || roll > 135) {
            LOGGER.debug("##!Device is not upright");
            openingState = OPENING_STATE_UNKOWN;
            return;
        }

        //Measure time between movements
        long timeSinceLastRotation = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);

        // Examples: x 0, y 1 gives 0 (portrait); x 1, y 0 gives 90 (landscape); y -1 gives 180
        // (upside down). The absolute value folds left and right twists together.
        int pitch = (int) Math.abs(Math.round(Math.toDegrees(Math.atan2(x, y))));

        // Returning to portrait within timeThreshold of the landscape step completes the twist.
        // Any portrait reading rearms READY and restarts the timer.
        if (pitch < o.portrait) {
            switch (openingState) {
                case OPENING_STATE_STARTED:
                    if (timeSinceLastRotation < o.timeThreshold) {
                        LOGGER.debug("Twist detected");
                        twistAndGoListenerCallback.onTwistAndGoDetected();
                    }
                    else {
                        LOGGER.debug("To slow twist");
                    }
                    break;
            }

            //ALWAYS WHEN PORTRAIT
            openingState = OPENING_STATE_READY;
            significantRotationTimestamp = event.timestamp;
        }
        else if (pitch > o.landscapeMin && pitch < o.landscapeMax) {
            switch (openingState) {
                case OPENING_STATE_READY:
                    // Because portrait readings keep refreshing the timestamp, this measures the
                    // time since the last portrait reading.
                    if (timeSinceLastRotation < o.timeThreshold) {
                        LOGGER.debug("Twist intermediate");
                        openingState = OPENING_STATE_STARTED;
                        significantRotationTimestamp = event.timestamp;
                    }
                    else {
                        LOGGER.debug("To slow portrait to landscape");
                        openingState = OPENING_STATE_UNKOWN;
                    }
                    break;
            }
        }
        else if (pitch > o.upsideDown) {
            LOGGER.debug("Abort twisting upside down");
            openingState = OPENING_STATE_UNKOWN;
        }
    }
}
