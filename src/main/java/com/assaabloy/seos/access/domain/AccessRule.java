package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions on one tag, encoded as the tag, a length and one byte per permission. Two rules
 * on the same tag are equal.
 */
public final class AccessRule {
    private final SeosTag tag;
    private final List<? extends Permission> permissions;

    public AccessRule(SeosTag tag, List<? extends Permission> permissions) {
        this.tag = tag;
        this.permissions = new ArrayList<>(permissions);
    }

    public SeosTag getTag() {
        return tag;
    }

    public List<? extends Permission> getPermissions() {
        return new ArrayList<>(permissions);
    }

    public byte[] encode() {
        FluentOutputStream out = new FluentOutputStream().write(tag.toBytes()).writeLength(permissions.size());
        for (Permission permission : permissions) {
            out.write(permission.value());
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessRule && ((AccessRule) o).tag.tagClearConstructed() == tag.tagClearConstructed();
    }

    @Override
    public int hashCode() {
        return tag.tagClearConstructed();
    }
}
