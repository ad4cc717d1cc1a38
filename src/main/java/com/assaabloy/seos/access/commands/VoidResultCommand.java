/*
 * Base for commands that produce no result: every response yields null, and secure messaging is
 * allowed unless a subclass overrides it.
 */
package com.assaabloy.seos.access.commands;

abstract class VoidResultCommand implements Command<Void> {

  @Override
  public Void parseResponse(byte[] response) {
    return null;
  }

  @Override
  public boolean supportsSecureMessaging() {
    return true;
  }

}
