package com.assaabloy.mobilekeys.api.ble;

public class OpeningResult {

    private OpeningStatus openingStatus;
    private byte[] statusPayload;

    /**
     * Constructor for OpeningResult.
     * @param openingStatus the <code>OpeningStatus</code>
     */
    public OpeningResult(OpeningStatus openingStatus) {
        // This constructor leaves statusPayload null, so getStatusPayload can return null.
        this.openingStatus = openingStatus;
    }

    /**
     * Constructor for OpeningResult.
     * @param openingStatus the <code>OpeningStatus</code>.
     * @param statusPayload the <code>statusPayload</code>.
     */
    public OpeningResult(OpeningStatus openingStatus, byte[] statusPayload) {
        this.openingStatus = openingStatus;
        // A null payload is stored as an empty array.
        this.statusPayload = statusPayload != null ? statusPayload : new byte[0];
    }

    /**
     * Getter OpeningStatus.
     * @return OpeningStatus
     */
    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    /**
     * Getter statusPayload
     * @return statusPayload
     */
    public byte[] getStatusPayload() {
        return statusPayload;
    }
}
