/*
 * Holds the data objects of a GENERAL AUTHENTICATE template as a map from tag to value, kept in
 * insertion order. parse unwraps the outer 7C object and fills the map, descending into
 * constructed objects so their inner tags can be looked up directly. containsTag and getContent
 * then query that map. toByteArray writes each entry as tag, length and value, and wraps them all
 * in a new 7C object.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dynamic authentication template (7C) of GENERAL AUTHENTICATE. Session keys handed over in
 * terminal mode come inside their own constructed object, whose parts are read like the others.
 */
public class AuthenticationTemplate {
    public static final SeosTag AUTHENTICATION_TEMPLATE_TAG = new SeosTag(0x7C);
    public static final SeosTag ENCRYPTED_CERTIFICATE = new SeosTag(0x80);
    public static final SeosTag CHALLENGE_TAG = new SeosTag(0x81);
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);
    public static final SeosTag SESSION_KEYS = new SeosTag(0xA3);
    public static final SeosTag SESSION_ENC = new SeosTag(0x84);
    public static final SeosTag SESSION_MAC = new SeosTag(0x85);
    public static final SeosTag SESSION_KEK_ENC = new SeosTag(0x86);
    public static final SeosTag SESSION_KEK_MAC = new SeosTag(0x87);
    public static final SeosTag SESSION_SSC = new SeosTag(0x88);
    /**
     * Bit of the first tag byte that marks a constructed object: 0xA3 & 0x20 is non-zero, while
     * 0x84 to 0x88 give zero.
     */
    private static final int CONSTRUCTED_BIT = 0x20;

    /**
     * Entries keep the order in which they were put, which is the order toByteArray writes them. A
     * repeated tag keeps its first position but takes the last value.
     */
    private final Map<SeosTag, byte[]> content = new LinkedHashMap<>();

    public AuthenticationTemplate(SeosTag tag) {
        // The tag is stored with an empty value, so it is written with a zero length.
        this(tag, new byte[0]);
    }

    public AuthenticationTemplate(SeosTag tag, byte[] data) {
        content.put(tag, data);
    }

    /**
     * Used only by parse, so the map starts empty before read fills it.
     */
    private AuthenticationTemplate() {
    }

    public static AuthenticationTemplate parse(byte[] data) {
        try {
            // Only the first object of data is read; any bytes after it are not looked at.
            SeosObject template = new SeosInputStream(data).readRawObject();
            // null means the data held no object at all. Both that case and a wrong outer tag
            // throw SeosException.
            if (template == null || !AUTHENTICATION_TEMPLATE_TAG.equals(template.seosTag())) {
                throw new SeosException("Expected an authentication template");
            }
            AuthenticationTemplate result = new AuthenticationTemplate();
            result.read(template.seosData());
            return result;
        } catch (IOException e) {
            // Read errors are rethrown as the unchecked SeosException.
            throw new SeosException("Failed to read authentication template", e);
        }
    }

    private void read(byte[] data) throws IOException {
        SeosInputStream in = new SeosInputStream(data);
        // readRawObject returning null marks the end of the data and ends the loop.
        for (SeosObject object = in.readRawObject(); object != null; object = in.readRawObject()) {
            // A constructed object is stored with its whole content before its children are added.
            // After parsing A3, the map holds A3 and also 84 to 88 at the top level.
            content.put(object.seosTag(), object.seosData());
            // For A3, the constructed bit is set, so its content is read recursively. A child
            // whose tag was already seen overwrites that value.
            if ((object.seosTag().toBytes()[0] & CONSTRUCTED_BIT) != 0) {
                read(object.seosData());
            }
        }
    }

    public boolean containsTag(SeosTag tag) {
        return content.containsKey(tag);
    }

    public byte[] getContent(SeosTag tag) {
        // Returns null when the tag was not present.
        return content.get(tag);
    }

    public byte[] toByteArray() {
        // Entries are written to a separate stream first, so the outer 7C length can be taken from
        // inner.size().
        FluentOutputStream inner = new FluentOutputStream();
        for (Map.Entry<SeosTag, byte[]> entry : content.entrySet()) {
            inner.write(entry.getKey().toBytes()).writeLength(entry.getValue().length).write(entry.getValue());
        }
        return new FluentOutputStream().write(AUTHENTICATION_TEMPLATE_TAG.toBytes()).writeLength(inner.size())
                .write(inner.toByteArray()).toByteArray();
    }
}
