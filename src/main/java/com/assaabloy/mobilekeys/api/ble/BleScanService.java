/*
 * Runs BLE scanning as an Android service that callers start and stop through the static helpers,
 * which also enable or disable the service component. A start intent may carry a notification;
 * when present the service enters the foreground under a fixed id, otherwise it leaves the
 * foreground state. On destroy and on task removal it asks a scheduler to bring the service back.
 * The service returns itself as its reader connection listener and republishes each opened, closed
 * or failed callback as a ReaderConnectionEvent on the event bus.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.belnoren.BleService;
import app.belnoren.EventBus;
import app.belnoren.ServiceAlarmScheduler;

/**
 * A service to encapsulate BLE scanning.
 *
 */
public final class BleScanService extends BleService implements ReaderConnectionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleScanService.class);

    /**
     * Intent extra key that carries the optional notification from startForegroundScanning to
     * onStartCommand.
     */
    private static final String FOREGROUND_NOTIFICATION = "ForegroundNotification";
    private static final int FOREGROUND_NOTIFICATION_ID = 432;

    private final ServiceAlarmScheduler<BleScanService> persistentServiceHelper = new ServiceAlarmScheduler<BleScanService>();

    public static void startScanning(Context context) {
        // Takes the same path as a foreground start with a null notification, so onStartCommand
        // removes any foreground state.
        startForegroundScanning(context, null);
    }

    public static void stopScanning(Context context) {
        LOGGER.debug("stopService()");
        context.stopService(new Intent(context, BleScanService.class));
        // The component is disabled only after the stop request has been sent.
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, false);
    }

    public static void startForegroundScanning(Context context, Notification foregroundNotification) {
        LOGGER.debug("startForeGroundService()");
        // The component is enabled before startService because Android does not start a disabled
        // component.
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        Intent intent = new Intent(context, BleScanService.class);
        intent.putExtra(FOREGROUND_NOTIFICATION, foregroundNotification);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.info("Start command received");
        // A sticky service restarted by the system gets a null intent, and in that case the
        // current foreground state is kept.
        if (intent != null) {
            Notification notification = intent.getParcelableExtra(FOREGROUND_NOTIFICATION);
            if (notification != null) {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            } else {
                stopForeground(true);
            }
        }

        // START_STICKY asks Android to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOGGER.info("Service destroyed");
        persistentServiceHelper.scheduleService(this);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        LOGGER.debug("onTaskRemoved(Intent)");
        // Removing the app's task from recents also schedules the service to come back.
        persistentServiceHelper.rescheduleService(this);
        super.onTaskRemoved(intent);
    }

    /* BleService implementation */

    @Override
    public ReaderConnectionListener getReaderConnectionListener() {
        // The service itself receives connection callbacks and republishes each one as a
        // ReaderConnectionEvent through EventBus.
        return this;
    }

    /* ReaderConnectionListener implementation, dispatching the calls as ReaderConnectionEvent */
    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        LOGGER.debug("onReaderConnectionOpened: reader: {} openingType: {}", reader, openingType);
        EventBus.getInstance(this).dispatch(ReaderConnectionEvent.connectionOpened(reader, openingType), ReaderConnectionEvent.class);
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        LOGGER.debug("onReaderConnectionClosed: reader: {} status: {}", reader, openingResult);
        EventBus.getInstance(this).dispatch(ReaderConnectionEvent.connectionClosed(reader, openingResult), ReaderConnectionEvent.class);
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        LOGGER.debug("onReaderConnectionFailed: reader: {} openingType: {} openingStatus: {}", reader, openingType, openingStatus);
        EventBus.getInstance(this).dispatch(ReaderConnectionEvent.connectionFailed(reader, openingType, openingStatus), ReaderConnectionEvent.class);
    }
}
