/*
 * Keeps an ordered list of APDU commands that grows one command at a time or is built from hex
 * strings. Callers get the commands back only as a read-only view.
 */
package app.belnoren;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduScript {

    private List<ApduCommand> commands = new ArrayList<ApduCommand>();

    public void add(ApduCommand command) {
        commands.add(command);
    }

    public List<ApduCommand> getCommands() {
        // The view is backed by the live list, so later add or clear calls show through it.
        return Collections.unmodifiableList(commands);
    }

    /**
     * Parses the strings in list order, so the command order matches the input order; an empty
     * list gives an empty script.
     */
    public static ApduScript fromHexStrings(List<String> hexStrings) {
        ApduScript result = new ApduScript();

        for (String hexString : hexStrings) {
            result.add(ApduCommand.parseHexString(hexString));
        }

        return result;
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public void clear() {
        commands.clear();
    }

}
