/*
 * Writes a Seos object to the card with a PUT DATA APDU whose data is the object's TLV encoding.
 * `protect` acts on the same object that `createCommand` later encodes, so it must be called first
 * to affect the payload. The response is ignored, and secure messaging is allowed through
 * VoidResultCommand.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.AdfAware;
import com.assaabloy.seos.access.domain.KeysetObject;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.WritableSeosObject;

class PutData extends VoidResultCommand implements KekProtected {

  private final WritableSeosObject seosObject;

  PutData(WritableSeosObject seosObject) {
    this.seosObject = seosObject;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectResponse) {
    // Before encoding, an ADF-aware object is told which ADF, diversifier and algorithms it is
    // being written to, taken from the current selection. The constant 5 is passed through as
    // given.
    if (seosObject instanceof AdfAware) {
      ((AdfAware) seosObject).writtenTo(
          selectResponse.selectedAdf(),
          selectResponse.diversifier(),
          selectResponse.encryptionAlgorithm(),
          selectResponse.hashAlgorithm(),
          5);
    }

    ApduCommand putDataCommand = SeosApduFactory.putDataCommand();
    putDataCommand.setData(seosObject.tlvEncode());
    return putDataCommand;
  }

  @Override
  public String toString() {
    return "Put Data {" +
        "tag=" + seosObject.seosTag().toHexString() +
        '}';
  }

  @Override
  public void protect(SymmetricKeyPair kekKeyPair) {
    // Only keyset objects are wrapped with the KEK. Any other object is left unchanged.
    if (seosObject instanceof KeysetObject) {
      ((KeysetObject) seosObject).protectWithKek(kekKeyPair);
    }
  }

}
