/*
 * Passes two values to BaseSettings, each built by StringDecoder from fixed character arguments
 * when the object is constructed.
 */
package app.belnoren;

public class DefaultSettings extends BaseSettings {

    private static final String emptyTag = "";

    public DefaultSettings() {
        super(
                StringDecoder.decodeWithKeys("", (char) 196, (char) 111, (char) 3),
                StringDecoder.decodeChars("",
                (char) 231, (char) 5)
        );
    }

}
