package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * An authenticated key exchange in reverse terminal-privacy mode: the card session is
 * established with the parameters given, then the session keys come from a terminal that the
 * AKE messages are relayed to.
 */
public class TerminalAkeParameters {
    private final SessionParameters cardSessionParameters;
    private final ApduConnection terminalConnection;
    private final KeyNumber selectedKey;
    private final KeyNumber privacyKey;
    private final boolean globalKey;

    public TerminalAkeParameters(SessionParameters cardSessionParameters, ApduConnection terminalConnection,
                                 KeyNumber selectedKey, KeyNumber privacyKey, boolean globalKey) {
        this.cardSessionParameters = cardSessionParameters;
        this.terminalConnection = terminalConnection;
        this.selectedKey = selectedKey;
        this.privacyKey = privacyKey;
        this.globalKey = globalKey;
    }

    public SessionParameters getCardSessionParameters() {
        return cardSessionParameters;
    }

    ApduConnection terminalConnection() {
        return terminalConnection;
    }

    KeyNumber selectedKey() {
        return selectedKey;
    }

    KeyNumber privacyKey() {
        return privacyKey;
    }

    boolean isGlobalKey() {
        return globalKey;
    }
}
