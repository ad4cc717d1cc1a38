/*
 * Gathers the response to one logical command across several R-APDUs and yields the plain data
 * once the exchange is complete. readBuffer carries state between calls, so responses must be fed
 * in the order they arrive, and each exchange must reach the FULL result before the next one
 * starts.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApduCommandResponseContext extends CommandParser<byte[]> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApduCommandResponseContext.class);

    private final SessionCrypto sessionCrypto;
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    ApduCommandResponseContext(SessionCrypto sessionCrypto) {
        this.sessionCrypto = sessionCrypto;
    }

    List<ApduCommand> chainAndSecureCommand(Command command, SelectionResult selectionResult, boolean secureMessagingEnabled) {
        // Supplies this context's session crypto to the shared chaining and secure messaging
        // logic.
        return super.chainAndSecureCommand(command, selectionResult, sessionCrypto, secureMessagingEnabled);
    }

    PartialCommandResult<byte[]> appendAndDecryptResponse(ApduCommand command, ApduResult response) {
        if (response.hasData()) {
            readBuffer.write(response.data(), 0, response.data().length);
        }

        // The buffer is kept on both partial paths so that later responses append to it; it is
        // cleared only on the FULL path.
        if (response.isMoreDataStatus()) {
            return new PartialCommandResult<>(new CommandResult<>(response.status()), PartialCommandResult.State.PARTIAL_RESPONSE);
        } else if (command.isChained()) {
            return new PartialCommandResult<>(new CommandResult<>(response.status()), PartialCommandResult.State.PARTIAL_COMMAND);
        }

        // An empty buffer skips decryption, and data.length == 0 is then reported as null data in
        // the result.
        byte[] data = command.usesSecureMessaging() && readBuffer.size() > 0
                ? SecureResponseUtil.parseSecureData(sessionCrypto, readBuffer.toByteArray(), response.status(), LOGGER)
                : readBuffer.toByteArray();
        readBuffer.reset();

        return new PartialCommandResult<>(new CommandResult<>(response.status(), data.length == 0 ? null : data), PartialCommandResult.State.FULL);
    }

}
