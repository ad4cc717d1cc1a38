/*
 * Clears the card filesystem and then initialises it again. `createCommand` gives the clear APDU,
 * and `createAdditionalCommands` gives one initialize APDU with the default parameters. Secure
 * messaging is not used, and the response yields null.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;
import java.util.List;

public class ResetFilesystemCommand implements MultiApduCommand<Void> {

  @Override
  public boolean supportsSecureMessaging() {
    return false;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectResponse) {
    return SeosApduFactory.clearFileSystemCommand();
  }

  @Override
  public List<ApduCommand> createAdditionalCommands(SelectionResult selectResponse) {
    // The initialize APDU is the only additional command, and it follows the clear command.
    ApduCommand initializeFilesystem = SeosApduFactory.initializeFileSystemCommand(SeosConstants.getDefaultInitFilesystemParams());
    return Arrays.asList(initializeFilesystem);
  }

  @Override
  public Void parseResponse(byte[] response) {
    return null;
  }

  @Override
  public String toString() {
    return "Reset Filesystem";
  }

}
