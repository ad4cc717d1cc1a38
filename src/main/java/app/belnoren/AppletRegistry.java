package app.belnoren;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * An utility interface for SEOS to handle JC app sessions
 */
public interface AppletRegistry {

    /**
     * Installs the Applet AID to the registry
     * @param aid Applet to be installed
     * @param installer Installs the applet from the install parameters
     * @return The installed AID
     * @throws SystemException
     */
    AID installApplet(AID aid, AppletInstaller installer) throws SystemException;

    /**
     * Installs the Applet AID to the registry
     * @param aid Applet to be installed
     * @param installer Installs the applet from the install parameters
     * @param dataBuffer A request param
     * @param dataOffset A request param offset
     * @param dataLenth A request param length
     * @return The installed AID
     * @throws SystemException
     */
    AID installAppletWithParams(AID aid, AppletInstaller installer, byte[] dataBuffer, short dataOffset, byte dataLenth) throws SystemException;

    /**
     * Selects the Applet AID
     * @param appletAID Any Applet AID
     * @return The return data for the AID
     * @throws SystemException
     */
    PayloadSource selectApplet(AID appletAID) throws SystemException;

    /**
     * Selects the applet that a SELECT command names
     * @param command ADPU data fields passed
     * @return Response data
     */
    PayloadSource selectByCommand(ApduFields command);

    /**
     * Sends a command to the selected applet
     * @param command ADPU data fields passed
     * @return Response data
     * @throws SystemException
     */
    PayloadSource processCommand(ApduFields command) throws SystemException;

    /**
     * Resets the registry
     */
    void reset();

    /**
     * Deselects all the Applets
     */
    void deselectAll();

    /**
     * Returns the installed AID
     * @param buffer AID Buffer
     * @param offset AID offset
     * @param length AID Buffer length
     * @return installed AID
     */
    AID findApplet(byte[] buffer, short offset, byte length);

    /**
     * Returns the Applet Instance
     * @param aid AID to load
     * @return Loaded Applet
     */
    Applet getApplet(AID aid);

    /**
     * Sets the Applet Life cycle state
     * @param stateId Lifecycle state to transition
     */
    void setLifecycleState(byte stateId);

}
