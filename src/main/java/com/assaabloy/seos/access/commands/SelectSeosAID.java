package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosConstants;

/**
 * Selects the Seos applet by specifying the AID in a select command.
 *
 * @see SelectionCommands#selectSeosByAID()
 */
class SelectSeosAID extends VoidResultCommand {

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    return SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid());
  }

  @Override
  public String toString() {
    return "Select Seos Application by AID";
  }
}
