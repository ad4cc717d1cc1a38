package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Selects the Global Directory File (GDF) on the Seos applet.
 *
 * @see SelectionCommands#selectGdf()
 */
class SelectGdf extends VoidResultCommand {

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    return SeosApduFactory.selectGlobalAdfCommand();
  }

  @Override
  public String toString() {
    return "Select GDF";
  }

}
