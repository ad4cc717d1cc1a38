package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * One Seos command: the APDU it sends and how its answer is read.
 *
 * @param <T> what the answer is read as.
 */
public interface Command<T> {
    ApduCommand createCommand(SelectionResult selectionResult);

    T parseResponse(byte[] response);

    boolean supportsSecureMessaging();
}
