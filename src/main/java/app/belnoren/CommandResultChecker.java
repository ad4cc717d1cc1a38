/*
 * Turns a failed command result into an exception: a FAILED status is logged as a warning and
 * rethrown as SecureElementException carrying the status word, while any other status returns
 * quietly.
 */
package app.belnoren;

import com.assaabloy.seos.access.commands.CommandResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandResultChecker {

    private static final Logger log = LoggerFactory.getLogger(CommandResultChecker.class);

    static public void checkResult(CommandResult result, String commandName){
        if(result.status() == CommandResult.Status.FAILED){
            String message = commandName + " failed with StatusWord: "+result.statusWord();
            log.warn(message);
            throw new SecureElementException(message, result.statusWord());
        }
    }

    private CommandResultChecker() {
    }
}
