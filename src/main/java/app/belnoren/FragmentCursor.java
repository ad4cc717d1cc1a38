package app.belnoren;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterates over the fragments of a response.
 */
public class FragmentCursor {

  private List<ProtocolV1Fragment> fragments = new ArrayList<>();
  private int index;

  /**
   * Loads a response by splitting it into fragments.
   */
  public void load(byte[] response, ApduFragmenter fragmenter) {
    // Replaces any earlier list and rewinds to the first fragment.
    fragments = fragmenter.fragment(response);
    index = 0;
  }

  /**
   * Returns the next response fragment.
   */
  public ProtocolV1Fragment next() {
    // Calling this after isExhausted is true throws IndexOutOfBoundsException from the list.
    return fragments.get(index++);
  }


  /**
   * Whether all fragments have been returned.
   */
  public boolean isExhausted() {
    return index == fragments.size();
  }

  public void seek(int index) {
    // An index equal to the size is rejected, so seek never leaves the cursor exhausted.
    if (index >= fragments.size()) {
      throw new IllegalArgumentException("Specified fragment number exceeds number of available fragments");
    }
    this.index = index;
  }

}
