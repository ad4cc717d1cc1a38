package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A channel to a Seos applet.
 */
public interface ApduConnection {
    ApduResult send(ApduCommand command) throws IOException;

    /**
     * Whether a session must first select the Seos applet by its AID.
     */
    boolean requiresSelectAid();
}
