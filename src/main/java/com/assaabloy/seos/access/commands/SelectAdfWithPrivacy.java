/*
 * Selects an ADF by a chain of OIDs under a privacy keyset. The APDU carries the keyset's key
 * reference and the Seos encoding of each OID in order. PrivacyUtils turns the response into a
 * SelectionResult. The constructor signature requires at least one OID.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects the ADF corresponding to the sequence of OIDs using Privacy.
 *
 * @see SelectionCommands#selectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)
 * @see SelectionCommands#extendedSelectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)
 */
class SelectAdfWithPrivacy implements Command<SelectionResult> {

  private final PrivacyKeyset privacyKeyset;
  /**
   * Holds the first constructor OID followed by the varargs OIDs, in call order.
   */
  private Oid[] oids;

  SelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid oid, Oid... oids) {
    this.privacyKeyset = privacyKeyset;
    this.oids = joinToArray(oid, oids);
  }

  @Override
  public ApduCommand createCommand(SelectionResult selection) {
    // The incoming selection is ignored. The request depends only on the keyset and the OIDs.
    return SeosApduFactory.selectAdfCommand(privacyKeyset.keyReference(), oids());
  }

  @Override
  public SelectionResult parseResponse(byte[] response) {
    return PrivacyUtils.parseSelectResponse(privacyKeyset, response);
  }

  @Override
  public boolean supportsSecureMessaging() {
    return false;
  }

  @Override
  public String toString() {
    return "Select ADF by Sequence of OIDs with Privacy {" +
        "privacyKeyset=" + privacyKeyset.keyReference() +
        ", oids=" + Arrays.toString(oids) +
        '}';
  }

  /**
   * Returns a new array of copied OIDs, so changes made by a subclass or caller do not reach the
   * held chain.
   */
  protected Oid[] getOids() {
    Oid[] res = new Oid[oids.length];
    for (int i = 0; i < oids.length; i++) {
      res[i] = Oid.copyOf(oids[i]);
    }
    return res;
  }


  /**
   * Encodes each OID with `seosData` in chain order. For a first OID A and varargs B, C, the
   * result is [A, B, C].
   */
  protected byte[][] oids() {
    byte[][] res = new byte[oids.length][];
    int i = 0;
    for (Oid oid : oids) {
      res[i++] = oid.seosData();
    }
    return res;
  }

  /**
   * Puts the mandatory OID first and then the varargs in their given order.
   */
  private static Oid[] joinToArray(Oid oid, Oid[] oids) {
    List<Oid> list = new ArrayList<>();
    list.add(oid);
    list.addAll(Arrays.asList(oids));
    return list.toArray(new Oid[list.size()]);
  }

}
