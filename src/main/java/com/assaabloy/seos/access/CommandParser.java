/*
 * Turns one Command into the C-APDUs to transmit. It takes the command's main APDU plus any
 * additional APDUs from a MultiApduCommand. When secure messaging applies, it wraps each APDU's
 * data through SessionCrypto. Finally it splits the resulting data into chunks of at most 255
 * bytes, each becoming its own APDU, so the returned list can be longer than the input.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.MultiApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandParser<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandParser.class);

    List<ApduCommand> chainAndSecureCommand(Command<T> command, SelectionResult selectionResult, SessionCrypto sessionCrypto, boolean secureMessagingEnabled) {
        List<ApduCommand> commands = new ArrayList<>();
        commands.add(command.createCommand(selectionResult));

        List<ApduCommand> result = new ArrayList<>();

        if (command instanceof MultiApduCommand) {
            commands.addAll(((MultiApduCommand) command).createAdditionalCommands(selectionResult));
        }

        for (ApduCommand apdu : commands) {
            byte[] dataParam;
            // The wrapper is built from a data-free copy of the header together with the original
            // data and Le, and its serialized bytes replace the plain data.
            if (useSecureMessaging(secureMessagingEnabled, sessionCrypto, command)) {
                ApduCommand commandWithoutData = apdu.copyWithoutData(true, false);
                SecureData secureData = sessionCrypto.createSecureData(commandWithoutData, apdu.getData(), apdu.getLe());

                LOGGER.debug("Secure messaging command: {}", secureData);
                dataParam = secureData.toByteArray();
            } else {
                dataParam = apdu.getData();
            }

            if (dataParam.length > 0) {
                ByteArrayInputStream dataInputSource = new ByteArrayInputStream(dataParam);

                // split the data into chunks of at most 255 bytes, chaining all but the last
                while (dataInputSource.available() > 0) {
                    byte[] chunk = new byte[Math.min(255, dataInputSource.available())];
                    dataInputSource.read(chunk, 0, chunk.length);

                    // The chaining flag is true while bytes remain. Example: 600 bytes yield 255,
                    // 255 and 90 byte chunks, where the first two are chained and the last is not.
                    ApduCommand apduCommand = apdu.copyWithoutData(useSecureMessaging(secureMessagingEnabled, sessionCrypto, command), dataInputSource.available() > 0);
                    apduCommand.setData(chunk);
                    result.add(apduCommand);
                }

                if (result.size() > 1) {
                    LOGGER.debug("Creating {} chained C-APDUs to send {} bytes data", result.size(), dataParam.length);
                }
            } else {
                // An APDU whose final data is empty is passed on as built, without copying.
                result.add(apdu);
            }
        }

        return result;
    }

    /**
     * Secure messaging is applied only when all three hold: the caller enabled it, a session
     * exists, and the command supports it.
     */
    private boolean useSecureMessaging(boolean secureMessagingEnabled, SessionCrypto sessionCrypto, Command<?> command) {
        return secureMessagingEnabled && sessionCrypto != null && command.supportsSecureMessaging();
    }

}
