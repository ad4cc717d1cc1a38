package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parser for extracting ordinary (clear text) ISO7816 APDUs from script APDUs.
 */
public class SeosOfflineScriptParser {
    private final SeosOfflineScript script;

    public SeosOfflineScriptParser(final ScriptParameters parameters) {
        this.script = new SeosOfflineScript(parameters);
    }

    /**
     * Translate script APDU commands into equivalent ISO7816 APDU commands. Setup commands are not included.
     * @param commands list of script APDU commands
     * @return list of ISO7816 APDU commands
     */
    public List<ApduCommand> decrypt(final List<ApduCommand> commands) {
        SessionCrypto sessionCrypto = null;
        final List<ApduCommand> scriptDecryptedCommands = new ArrayList<>();

        final ByteArrayOutputStream scriptAssembledCommand = new ByteArrayOutputStream();
        for (int i = 0; i < commands.size(); i++) {
            final Command command = script.commandStates().get(i);
            if (command == null) {
                final ApduCommand apduCommand;
                // Commands other than the setup commands are the appended script commands
                apduCommand = commands.get(i);
                scriptAssembledCommand.write(apduCommand.getData(), 0, apduCommand.getData().length);
                if (!apduCommand.isChained()) {
                    byte[] commandAssembledData = decryptBody(sessionCrypto, scriptAssembledCommand, apduCommand);
                    scriptAssembledCommand.reset();
                    scriptDecryptedCommands.addAll(chainCommand(apduCommand, commandAssembledData));
                }
            } else if (command instanceof PseudoRandomAuthentication) {
                final PseudoRandomAuthentication authenticatePseudoRandomAuthenticationCommand =
                        (PseudoRandomAuthentication) command;
                authenticatePseudoRandomAuthenticationCommand.initIfdRandomsFromApduCommand(commands.get(i));

                sessionCrypto = authenticatePseudoRandomAuthenticationCommand.parseResponse(null);
            }
        }

        return scriptDecryptedCommands;
    }

    private byte[] decryptBody(SessionCrypto sessionCrypto, ByteArrayOutputStream scriptAssembledCommand, ApduCommand apduCommand) {
        byte[] body = scriptAssembledCommand.toByteArray();

        if (apduCommand.usesSecureMessaging()) {
            final SecureData secureData = SecureData.parseFromBytes(body);

            if (secureData.getDataTag(SecureData.Tags.CRYPTOGRAM) != null && sessionCrypto != null) {
                body = sessionCrypto.decrypt(secureData.getDataTag(SecureData.Tags.CRYPTOGRAM).getData());
            }
        }
        return body;
    }

    /**
     * Splits the data into ISO7816 APDUs of at most 255 bytes each, chaining all but the last.
     *
     * @param apduCommand the command to chain
     * @param data the data to split
     * @return the chained APDU commands
     */
    private static List<ApduCommand> chainCommand(
            final ApduCommand apduCommand,
            final byte[] data
    ) {
        final List<ApduCommand> apduCommands = new ArrayList<>();
        final ByteArrayInputStream input = new ByteArrayInputStream(data);
        while (input.available() > 0) {
            byte[] chunk = new byte[Math.min(255, input.available())];
            if (input.read(chunk, 0, chunk.length) != chunk.length) {
                throw new IllegalStateException("Failed to read expected length from data");
            }

            final ApduCommand thisCommand = apduCommand.copyWithoutData(false, input.available() > 0);
            thisCommand.setData(chunk);
            apduCommands.add(thisCommand);
        }

        return apduCommands;
    }
}
