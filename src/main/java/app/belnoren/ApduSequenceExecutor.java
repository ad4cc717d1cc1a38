/*
 * Runs an APDU script over a reader session and returns an ApduSequenceResult. If the first run
 * fails without an acknowledge code, the whole script is replayed once and the two runs are
 * merged. runSequence sends the commands in order and turns the last response into the acknowledge
 * code. An IOException from the first run becomes ReaderSessionException, and a SeosException
 * becomes SecureElementException.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApduSequenceExecutor {

    private static final Logger log = LoggerFactory.getLogger(ApduSequenceExecutor.class);

    public static ApduSequenceResult execute(ReaderSession readerSession, ApduScript apduScript) {
        log.debug("Process SNMP");
        try {
            ApduSequenceResult sr = runSequence(readerSession, apduScript);
            // A replay happens only when the run failed and carried no acknowledge code.
            if (!sr.isFailed() || sr.getAcknowledgeCode() != null) {
                return sr;
            }

            log.debug("Last result failed without acknowledge code, replaying to receive ack code");

            try {
                ApduSequenceResult replay;
                replay = runSequence(readerSession, apduScript);
                return ApduSequenceResult.merge(sr, replay);
            } catch (IOException e) {
                return new ApduSequenceResult(sr.getApduResults(),
                        null,
                        sr.getFailureWord(),
                        ApduSequenceResult.ErrorType.CONNECTION_ERROR);
            }
        } catch (IOException e) {
            throw new ReaderSessionException("Failed to process SNMP", e);
        } catch (SeosException e) {
            throw new SecureElementException("Failed to process SNMP", e);
        }
    }

    private static ApduSequenceResult runSequence(ReaderSession readerSession,
                                                  ApduScript apduScript) throws IOException {
        List<ApduCommand> apdus = apduScript.getCommands();
        List<ApduResult> apduResults = new ArrayList<>();

        ApduResult lastResult = null;
        // The loop stops at the first response with an invalid status, but that response is still
        // recorded.
        for(ApduCommand apdu : apdus){
            lastResult = readerSession.process(apdu);
            if (lastResult == null) {
                throw new SecureElementException("Null result for command: " + apdu.toHexString());
            }

            apduResults.add(lastResult);
            if (!lastResult.isValidStatus()) {
                break;
            }
        }

        // lastResult stays null only for a script with no commands, which gives an empty result
        // with no failure word or error type.
        if (lastResult != null) {
            return new ApduSequenceResult(apduResults, DeviceId.fromDer(lastResult.toBytes()), lastResult.status());
        } else {
            return new ApduSequenceResult(Collections.emptyList());
        }
    }
}
