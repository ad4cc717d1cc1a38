/*
 * Builds the data field that requests one tag from the card. Without a selector it is a tag-list
 * object (0x5C) that wraps the tag bytes. With a selector it is an extended header list (0x4D)
 * that wraps the tag, a length and the selector. The bytes are fixed at construction and handed
 * out as copies.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

final class TagDescriptor {

  private static final byte TAGLIST_OBJECT = 0x5C;
  private static final byte EXTENDED_HEADER_LIST_OBJECT = 0x4D;

  private final SeosTag tag;
  private final byte[] getCommandData;

  private TagDescriptor(SeosTag tag, byte[] getCommandData) {
    this.tag = tag;
    this.getCommandData = ArrayUtils.copy(getCommandData);
  }

  static TagDescriptor taglistObject(SeosTag tag) {
    // With one-byte lengths, a two-byte tag gives 5C 02 followed by the two tag bytes.
    byte[] getCommandData = new FluentOutputStream()
        .write(TAGLIST_OBJECT)
        .writeLength(tag.toBytes().length)
        .write(tag.toBytes())
        .toByteArray();

    return new TagDescriptor(tag, getCommandData);
  }

  static TagDescriptor extendedHeaderList(SeosTag tag, byte[] selector) {
    // Builds two layers. The inner payload is the tag, the selector length and the selector. The
    // outer layer is 0x4D, the payload length and the payload. For a two-byte tag and a three-byte
    // selector with one-byte lengths, the payload is 6 bytes and the whole field is 8 bytes.
    byte[] payload = new FluentOutputStream()
        .write(tag.toBytes())
        .writeLength(selector.length)
        .write(selector)
        .toByteArray();

    byte[] getCommandData = new FluentOutputStream()
        .write(EXTENDED_HEADER_LIST_OBJECT)
        .writeLength(payload.length)
        .write(payload)
        .toByteArray();

    return new TagDescriptor(tag, getCommandData);
  }

  byte[] asBytes() {
    return ArrayUtils.copy(getCommandData);
  }

  SeosTag tag() {
    return tag;
  }

}
