/*
 * Sends the extended select APDU for its OIDs in place of the ordinary one, and keeps the
 * superclass behaviour for everything except createCommand.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * The extended selection, which also reaches a disabled ADF.
 *
 * @see SelectionCommands#extendedSelectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)
 */
class AdminSelectAdfWithPrivacy extends SelectAdfWithPrivacy {

  /**
   * Kept here because createCommand needs the keyset's key reference to build the APDU.
   */
  private final PrivacyKeyset privacyKeyset;

  AdminSelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid oid, Oid... oids) {
    super(privacyKeyset, oid, oids);
    this.privacyKeyset = privacyKeyset;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selection) {
    // The selection result is not used. The APDU depends only on the keyset's key reference and on
    // oids().
    return SeosApduFactory.extendedSelectAdfCommand(privacyKeyset.keyReference(), oids());
  }
}
