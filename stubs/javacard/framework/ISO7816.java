/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

public interface ISO7816 {
    short SW_WRONG_DATA = 0x6A80;
}
