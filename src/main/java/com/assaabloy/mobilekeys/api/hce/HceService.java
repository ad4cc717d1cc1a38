/*
 * Android host card emulation service that answers reader APDUs by passing them to a
 * SeosApduProcessor built around the MobileKeys instance. The first APDU of a session opens it,
 * reports unlock events and broadcasts an opened event. Any result other than NO_ERROR is
 * broadcast as session info. Deactivation closes the session, broadcasts a closed event and
 * schedules a readback. Events go over the application-wide EventBus for HceConnectionCallback to
 * deliver.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.StatusWord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.belnoren.EventBus;
import app.belnoren.OpeningReporter;
import app.belnoren.TrackerProvider;
import app.belnoren.SeosApduProcessor;
import app.belnoren.StatusWordException;

@TargetApi(19)
public class HceService extends HostApduService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HceService.class);

    private SeosApduProcessor sessionHandler;
    private MobileKeys mobileKeys;

    @Override
    public void onCreate() {
        super.onCreate();
        // This can be null if the SDK is not initialized yet. The processor is still built here
        // with that value, and processCommandApdu retries the lookup.
        mobileKeys = getMobileKeysApi();
        sessionHandler = new SeosApduProcessor(mobileKeys);

        LOGGER.debug("======== HCE session Created ========");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionHandler.closeSession();

        LOGGER.debug("======== HCE session Destroyed ========");
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        // While no MobileKeys instance is available, each APDU is answered with the FILE_NOT_FOUND
        // status bytes after an unhandled notification.
        if (mobileKeys == null) {
            synchronized (this) {
                mobileKeys = getMobileKeysApi();
                if (mobileKeys == null) {
                    notifyUnhandled();
                    return StatusWord.FILE_NOT_FOUND.toBytes();
                }
                sessionHandler = new SeosApduProcessor(mobileKeys);
            }
        }

        long timer = System.currentTimeMillis();

        LOGGER.debug("Received apdu: " + HexUtils.toHex(commandApdu));
        try {
            StatusWord sw = null;
            // The session opens on the first APDU rather than in onCreate, so each reader session
            // after onDeactivated opens afresh and reports unlock events again.
            if (!sessionHandler.isSessionOpen()) {
                sessionHandler.openSession();
                eventReporter().reportUnlockEvents();
                onSessionOpened();
            }
            SeosApduProcessor.ApduResponse result = sessionHandler.processApdu(commandApdu);
            // Only status words other than NO_ERROR are broadcast. A successful response goes back
            // without an event.
            if (result.getStatusWord() != StatusWord.NO_ERROR) {
                onSessionInfo(result.getStatusWord());
            }
            LOGGER.debug("Response delivered in {} ms.", (System.currentTimeMillis() - timer));
            return result.getResponse();
        } catch (StatusWordException e) {
            LOGGER.error("Process command APDU failed", e);
            onSessionInfo(e.getStatusWord());
            return e.getStatusWord().toBytes();
        } catch (Exception e) {
            LOGGER.error("Process command APDU failed", e);
            onSessionInfo(StatusWord.UNKNOWN);
            return StatusWord.FILE_NOT_FOUND.toBytes();
        }
    }

    @Override
    public void onDeactivated(int reason) {
        LOGGER.debug("Closing reader session, reason: " + reason);
        try {
            // Skipped when no session was opened, so the closed event and the readback follow only
            // a session that actually started.
            if (sessionHandler.isSessionOpen()) {
                LOGGER.debug("Closing session");
                sessionHandler.closeSession();
                onSessionClosed(reason);
                mobileKeys.scheduleReadback();
                LOGGER.debug("Closed session");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to close session", e);
        }
    }

    private OpeningReporter eventReporter() {
        OpeningReporter eventReporter;
        try {
            // The cast requires the MobileKeys instance to also implement TrackerProvider. If that
            // or get fails, a reporter with a null tracker is used, so the APDU exchange goes on.
            eventReporter = new OpeningReporter(((TrackerProvider) mobileKeys).get());
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize event reporting", e);
            eventReporter = new OpeningReporter(null);
        }
        return eventReporter;
    }

    MobileKeys getMobileKeysApi() {
        try {
            return MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException ex) {
            LOGGER.error("The HceService attempted to reach the Mobile Keys SDK but it was uninitialized", ex);
        }
        return null;
    }

    void onSessionOpened() {
        EventBus broadcasterHandler = EventBus.getInstance(getApplicationContext());
        broadcasterHandler.dispatch(HceConnectionEvent.connectionOpened(), HceConnectionEvent.class);
    }

    void onSessionClosed(int status) {
        EventBus broadcasterHandler = EventBus.getInstance(getApplicationContext());
        broadcasterHandler.dispatch(HceConnectionEvent.connectionClosed(status), HceConnectionEvent.class);
    }

    void onSessionInfo(StatusWord statusWord) {
        EventBus broadcasterHandler = EventBus.getInstance(getApplicationContext());
        broadcasterHandler.dispatch(HceConnectionEvent.connectionInfo(HceConnectionEvent.HceConnectionInfoType.fromStatusWord(statusWord)), HceConnectionEvent.class);
    }
}
