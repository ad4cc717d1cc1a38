/*
 * Builds the APDU that removes the application named by an OID. The response is discarded and
 * secure messaging is allowed, both inherited from VoidResultCommand.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

class RemoveApplicationCommand extends VoidResultCommand {

  private final Oid oidToRemove;

  RemoveApplicationCommand(Oid oid) {
    this.oidToRemove = oid;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectResponse) {
    // The selection result is not used. The APDU depends only on the OID given at construction.
    return SeosApduFactory.removeApplicationCommand(oidToRemove);
  }

  @Override
  public String toString() {
    return "Remove Application {" +
        "oid=" + oidToRemove +
        '}';
  }

}
