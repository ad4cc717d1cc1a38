/*
 * Turns a server setup response into a typed setup command: it reads the commandType member, looks
 * up the DTO class registered for that type in a static map, and lets Gson bind the whole response
 * to that class. The JSON text is parsed twice, once for the type and once for the binding.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class SetupCommandParser {

    private static final String COMMAND_TYPE_KEY = "commandType";
    /**
     * Four types are registered; a SetupCommandType constant missing here makes parseCommand throw
     * IllegalArgumentException.
     */
    private static Map<SetupCommandType, Class<? extends SetupCommand>> commandClasses = new HashMap<>();

    static {
        commandClasses.put(SetupCommandType.PERSONALIZE, Personalize.class);
        commandClasses.put(SetupCommandType.CDM, RunCdmSession.class);
        commandClasses.put(SetupCommandType.POLL, PollForMoreData.class);
        commandClasses.put(SetupCommandType.AKE, AkeCommand.class);
    }

    public SetupCommand parseCommand(String response) {
        SetupCommandType commandType = parseCommandType(response);
        Class<? extends SetupCommand> commandClass = commandClasses.get(commandType);
        if (commandClass != null) {
            return new Gson().fromJson(response, commandClass);
        } else {
            throw new IllegalArgumentException("Command type not mapped to a setup command class: " + commandType);
        }
    }

    /**
     * A commandType name that is not a SetupCommandType constant makes valueOf throw
     * IllegalArgumentException; input that is not a JSON object fails in getAsJsonObject.
     */
    private SetupCommandType parseCommandType(String domainType) {
        JsonObject domainObject = new JsonParser().parse(domainType).getAsJsonObject();
        JsonElement attributeElement = domainObject.get(COMMAND_TYPE_KEY);
        String attribute = attributeElement.getAsString();
        return SetupCommandType.valueOf(attribute);
    }
}
