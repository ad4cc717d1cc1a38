/*
 * Builds a GET DATA APDU from a tag descriptor's bytes and reads the answer as one Seos object,
 * cast without a check to the caller's type. A read error becomes a SeosException that names the
 * tag.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/**
 * GET DATA of one object; an empty answer reads as null.
 */
class GetData<T> implements Command<T> {

  private final TagDescriptor tagDescriptor;

  GetData(TagDescriptor tagDescriptor) {
    this.tagDescriptor = tagDescriptor;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    // The selection result is not used; the same APDU is built for any selected file.
    return SeosApduFactory.getDataCommand(tagDescriptor.asBytes());
  }

  @Override
  @SuppressWarnings("unchecked")
  public T parseResponse(byte[] response) {
    try {
      // The cast is unchecked, so a wrong object type shows up as a ClassCastException only where
      // the caller uses the result.
      return (T) new SeosInputStream(response).readObject();
    } catch (IOException e) {
      throw new SeosException("Failed to read " + tagDescriptor.tag(), e);
    }
  }

  @Override
  public boolean supportsSecureMessaging() {
    // Every GET DATA built here may be sent under secure messaging.
    return true;
  }

  @Override
  public String toString() {
    return "Get Data {tag=" + tagDescriptor.tag() + '}';
  }
}
