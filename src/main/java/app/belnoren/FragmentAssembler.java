/*
 * Reassembles a message from protocol V1 fragments. An initial fragment sets the total count to
 * its counter plus one and starts the buffer. Intermediate fragments append while their counter
 * matches the number still to come, and a final or stand-alone fragment appends the last body. Any
 * break in sequence raises ProtocolException. Callers check isComplete and then call takeMessage,
 * which returns the joined bytes and resets state for the next message.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;

/**
 * A class for gradual assembly of protocol fragments into a whole message.
 */
public class FragmentAssembler {
  /**
   * Starts at one so that a lone stand-alone fragment completes a message by itself.
   */
  private int expectedCount = 1;
  private int fragmentIndex = 0;
  private AssemblyState state = AssemblyState.EMPTY;

  private byte[] buffer = new byte[0];

  /**
   * Add a fragment to the assembly
   *
   * @param element The next fragment in the assembly
   */
  public void addFragment(ProtocolV1Fragment element) {
    switch (element.getType()) {
      case INITIAL:
        handleInitial(element);
        break;

      case INTERMEDIATE:
        handleIntermediate(element);
        break;

      case FINAL:
      case STAND_ALONE:
        handleFinal(element);
        break;

      default:
        throw new ProtocolException("Fragment type not handled: " + element.getType(), true);
    }
  }

  /**
   * @return true if assembly is complete
   */
  public boolean isComplete() {
    return fragmentIndex == expectedCount;
  }

  public int getReceivedCount() {
    return fragmentIndex;
  }

  private int nextExpectedIndex() {
    return fragmentIndex + 1;
  }

  public byte[] takeMessage() {
    byte[] message = ArrayUtils.copy(buffer);
    buffer = new byte[0];
    state = AssemblyState.EMPTY;
    expectedCount = 1;
    fragmentIndex = 0;
    return message;
  }

  private void handleInitial(ProtocolV1Fragment initial) {
    if (state == AssemblyState.EMPTY) {
      // The initial counter counts the fragments that follow it, so counter 2 means three in
      // total: initial, one intermediate, final.
      expectedCount = initial.getCounter() + 1;
      fragmentIndex = 1;
      buffer = initial.getBody();
      state = AssemblyState.PROCESSING;
    } else {
      throw new ProtocolException("Received initial fragment when buffer was not empty");
    }
  }

  private void handleFinal(ProtocolV1Fragment finalFragment) {
    if (state == AssemblyState.EMPTY && finalFragment.getType() != ProtocolV1Fragment.FragmentType.STAND_ALONE) {
      throw new ProtocolException("Lost initial APDU fragment", true);
    } else if (nextExpectedIndex() != expectedCount) {
      throw new ProtocolException("Missing fragment detected, index: " + fragmentIndex, true);
    } else {
      buffer = ByteUtils.join(buffer, finalFragment.getBody());
      fragmentIndex++;
    }
  }

  private void handleIntermediate(ProtocolV1Fragment intermediate) {
    if (state == AssemblyState.EMPTY) {
      throw new ProtocolException("Lost initial APDU fragment", true);
    } else if (expectedCount - nextExpectedIndex() != intermediate.getCounter()) {
      throw new ProtocolException("Missing fragment detected, index: " + fragmentIndex, true);
    } else {
      buffer = ByteUtils.join(buffer, intermediate.getBody());
      fragmentIndex++;
    }
  }


  public enum AssemblyState {
    EMPTY,
    PROCESSING;

    public static AssemblyState fromName(String name) {
      return Enum.valueOf(AssemblyState.class, name);
    }
  }

}
