package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.util.InputValidator;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import app.belnoren.Preferences;
import app.belnoren.Environment;
import app.belnoren.ServerMetadata;
import app.belnoren.SyncTimestamp;

/**
 * Data object for SEOS Admin Endpoint.
 */
public class EndpointInfo extends SyncTimestamp {

    /**
     * Id given to an endpoint that is neither on a custom server nor has an active SNMP user.
     */
    public static final String UNPERSONALIZED_ENDPOINT_ID = "0";


    private boolean personalized;
    private Environment environment;
    private String mobileKeysAPIVersion;
    private String endpointId;
    private String endpointAppVersion;
    private String engineId;
    private String username;
    private String toolsVersion;
    private String fileSystemVersion;
    private String javaCardVersion;
    private String allocatedFileSystemSize;
    private String currentTopOfFileSystem;
    private String snmpBufferSize;
    private String remainingSpaceInEPROM;
    private String availableTransientObjectSpace;
    private EndpointOptionFlags optionFlags;
    private HashAlgorithm hashAlgorithm;
    private EncryptionAlgorithm encryptionAlgorithm;

    /**
     * Constructor of {@link EndpointInfo}.
     *
     * @param server information about the backend server the endpoint is configured for
     * @param params endpoint parameters
     * @param result result from session setup
     * @param apiVersion Mobile Keys API version
     * @param deviceHelper for getting this device's preferences
     */
    public EndpointInfo(ServerMetadata server,
                        EndpointParameters params,
                        SelectionResult result,
                        String apiVersion,
                        Preferences deviceHelper)
    {
        this.mobileKeysAPIVersion = apiVersion;
        this.allocatedFileSystemSize = InputValidator.nullSafeToString(
            params.allocatedFileSystemSize());
        this.availableTransientObjectSpace = InputValidator.nullSafeToString(
            params.remainingTransientObjectSpace());
        this.currentTopOfFileSystem = InputValidator.nullSafeToString(
            params.currentTopOfFileSystem());
        this.endpointAppVersion = params.seosAppletVersion();
        this.fileSystemVersion = params.fileSystemAppletVersion();
        this.javaCardVersion = params.javaCardVersion();
        // EndpointOptionFlags parses the string one hex digit at a time. A non-hex character
        // throws NumberFormatException out of this constructor.
        this.optionFlags = new EndpointOptionFlags(params.optionFlags());
        this.remainingSpaceInEPROM = InputValidator.nullSafeToString(
            params.remainingEpromSize());
        this.toolsVersion = params.toolsAppletVersion();
        this.hashAlgorithm = result.hashAlgorithm();
        this.encryptionAlgorithm = result.encryptionAlgorithm();
        // This must run before the sync time is read, because it assigns endpointId, which is the
        // key for the counter lookup. Swapping the order would look up with a null id.
        setServerInformation(server, params);
        setLastServerSyncTime(deviceHelper.getLastSyncTime(this.endpointId));
    }

    /**
     * There are three exclusive cases, checked in order. A custom server wins even when an SNMP
     * user is active. Next comes an active SNMP user. Otherwise the endpoint is unpersonalized.
     * Only the SNMP branch sets engineId, username and snmpBufferSize; in the other branches they
     * stay null. In the unpersonalized branch environment also stays null, so getServer and
     * getDirectDownloadURL return null.
     */
    private void setServerInformation(ServerMetadata serverMetadata,
                                      EndpointParameters params) {
        if (serverMetadata.isCustom()) {
            personalized = true;
            endpointId = serverMetadata.getSerialNumber();
            environment = serverMetadata.getEnvironment();
        } else if (params.snmpUserActive()) {
            personalized = true;
            endpointId = getEndpointIdFromOID(params.snmpEngineId()).toString();
            // The environment is looked up by the hex form of the SNMP user name, which is the
            // same string stored in username.
            environment = Environment.fromNameIgnoreCase(HexUtils.toHex(params.snmpUserName()));
            engineId = HexUtils.toHex(params.snmpEngineId());
            username = HexUtils.toHex(params.snmpUserName());
            snmpBufferSize = InputValidator.nullSafeToString(params.snmpBufferSize());
        } else {
            personalized = false;
            endpointId = UNPERSONALIZED_ENDPOINT_ID;
        }
    }

    /**
     * Get endpoint number from OID.
     *
     * @param oidBytes OID bytes
     * @return endpoint number
     */
    public static Integer getEndpointIdFromOID(byte[] oidBytes) {
        Oid oid = new Oid(oidBytes);
        String oidString = ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).getId();
        return Integer.parseInt(oidString.substring(oidString.lastIndexOf('.') + 1));
    }

    /**
     * Get Mobile Keys API version.
     *
     * @return Mobile Keys API version
     */
    public String getMobileKeysAPIVersion() {
        return mobileKeysAPIVersion;
    }

    /**
     * Get server name. Returns null if no server environment is known for this endpoint.
     *
     * @return server name
     */
    public String getServer() {
        return environment != null ? environment.getName() : null;
    }

    /**
     * Get endpoint id.
     *
     * @return endpoint id
     */
    public String getEndpointId() {
        return endpointId;
    }

    /**
     * Get application version for this endpoint.
     *
     * @return application version for this endpoint
     */
    public String getEndpointAppVersion() {
        return endpointAppVersion;
    }

    /**
     * Check if endpoint is personalized.
     *
     * @return true if personalized, false otherwise
     */
    public boolean isPersonalized() {
        return personalized;
    }

    /**
     * Get engine id.
     *
     * @return engine id
     */
    public String getEngineId() {
        return engineId;
    }

    /**
     * Get username.
     *
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get direct download URL.
     *
     * @return direct download URL
     */
    public String getDirectDownloadURL() {
        return environment != null ? environment.getUrl() : null;
    }

    /**
     * Get tools approved version of Endpoint.
     *
     * @return tools approved version of Endpoint
     */
    public String getToolsVersion() {
        return toolsVersion;
    }

    /**
     * Get file system approved version of Endpoint.
     *
     * @return file system approved version of Endpoint
     */
    public String getFileSystemVersion() {
        return fileSystemVersion;
    }

    /**
     * Get version of Java card operating system.
     *
     * @return version of Java card operating system
     */
    public String getJavaCardVersion() {
        return javaCardVersion;
    }

    /**
     * Get allocated file system size in Endpoint.
     *
     * @return allocated file system size in Endpoint
     */
    public String getAllocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }


    /**
     * Get top of file system in Endpoint.
     *
     * @return top of file system in Endpoint
     */
    public String getCurrentTopOfFileSystem() {
        return currentTopOfFileSystem;
    }

    /**
     * Get snmp buffer size.
     *
     * @return snmp buffer size
     */
    public String getSnmpBufferSize() {
        return snmpBufferSize;
    }

    /**
     * Get number of bytes available in EPROM.
     *
     * @return number of bytes available in EPROM
     */
    public String getRemainingSpaceInEPROM() {
        return remainingSpaceInEPROM;
    }

    /**
     * Get bytes available in Endpoint Transaction Memory.
     *
     * @return bytes available in Endpoint Transaction Memory
     */
    public String getAvailableTransientObjectSpace() {
        return availableTransientObjectSpace;
    }

    /**
     * Get option flags for this endpoint.
     *
     * @return option flags for this endpoint.
     */
    public EndpointOptionFlags getOptionFlags() {
        return optionFlags;
    }

    /**
     * Get a cryptographic hash algorithm mode.
     *
     * @return a cryptographic hash algorithm mode
     */
    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Get a data encryption Algorithm mode.
     *
     * @return a data encryption Algorithm mode
     */
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Delegates unchanged to SyncTimestamp.
     */
    @Override
    public Date getLastServerSyncDate() {
        return super.getLastServerSyncDate();
    }

    /**
     * equals compares this text, so every field printed here takes part in equality and any field
     * left out is ignored by it. optionFlags is always set by the constructor, so calling toString
     * on it is fine.
     */
    @Override
    public String toString() {
        return "EndpointInfo{" +
            "mobileKeysAPIVersion='" + mobileKeysAPIVersion + '\''
            + ", server='" + (environment != null ? environment.getName() : "null") + '\''
            + ", endpointId='" + endpointId + '\''
            + ", endpointAppVersion='" + endpointAppVersion + '\''
            + ", personalized=" + personalized
            + ", engineId='" + engineId + '\''
            + ", username='" + username + '\''
            + ", directDownloadURL='"
            + (environment != null ? environment.getUrl() : "null") + '\''
            + ", toolsVersion='" + toolsVersion + '\''
            + ", fileSystemVersion='" + fileSystemVersion + '\''
            + ", javaCardVersion='" + javaCardVersion + '\''
            + ", allocatedFileSystemSize='" + allocatedFileSystemSize + '\''
            + ", currentTopOfFileSystem='" + currentTopOfFileSystem + '\''
            + ", snmpBufferSize='" + snmpBufferSize + '\''
            + ", remainingSpaceInEPROM='" + remainingSpaceInEPROM + '\''
            + ", availableTransientObjectSpace='" + availableTransientObjectSpace + '\''
            + ", optionFlags=" + optionFlags.toString()
            + ", hashAlgorithm=" + hashAlgorithm
            + ", encryptionAlgorithm=" + encryptionAlgorithm
            + '}';
    }

    /**
     * Two objects are equal when their toString output matches. The comparison goes by text alone,
     * whatever the type of obj.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            return this.toString().equals(obj.toString());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
