/*
 * Builds an application management request whose data the Adf encodes with the encryption and hash
 * algorithms taken from the selection result.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Adf;
import com.assaabloy.seos.access.domain.SelectionResult;

class AmrCommand
        extends VoidResultCommand
        implements KekProtected {
    private final Adf adf;

    AmrCommand(Adf adf) {
        this.adf = adf;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand command = SeosApduFactory.amrCommand();
        command.setData(adf.toApplicationManagementRequestData(
                selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm(), 5));
        return command;
    }

    @Override
    public String toString() {
        return "Application Management Request";
    }

    /**
     * Passes the key to the same Adf that createCommand encodes, so it can only affect a request
     * built after this call.
     */
    public void protect(SymmetricKeyPair termKek) {
        adf.protectWith(termKek);
    }
}
