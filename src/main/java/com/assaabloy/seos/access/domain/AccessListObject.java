package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object containing information regarding read or update permissions for other objects on the applet.
 * 
 * @see Permission
 */
public final class AccessListObject extends WritableSeosObjectBase {

    /**
     * The type of data this object contains
     */
    public static enum AccessType {
        /** Get access types */
        GET(new SeosTag(0xFF6E)),

        /** Put access types */
        PUT(new SeosTag(0xFF6F));

        private SeosTag seosTag;

        private AccessType(SeosTag seosTag) {
            this.seosTag = seosTag;
        }

        /**
         * @return the SEOS TLV tag of the access type
         */
        public SeosTag seosTag() {
            return seosTag;
        }
    }

    private final AccessType type;

    /**
     * Rules are keyed by the tag with its constructed bit cleared. The constructed and primitive
     * forms of one tag therefore share an entry, and a later put replaces the earlier rule.
     */
    private final Map<Integer, AccessRule> accessRules = new HashMap<Integer, AccessRule>();

    /**
     * Constructs a new Access List Object with no Access Rules.
     * 
     * @param type
     *            the type of access list
     */
    public AccessListObject(AccessType type) {
        this(type, Collections.<AccessRule> emptyList());
    }

    AccessListObject(AccessType type, List<AccessRule> accessRules) {
        super(type.seosTag(), new byte[0], false, AmrObjectPriority.ACCESS_LIST_PRIORITY);
        this.type = type;
        // If the list holds two rules for the same cleared tag, the one that comes last is kept.
        for (AccessRule accessRule : accessRules) {
            this.accessRules.put(accessRule.getTag().tagClearConstructed(), accessRule);
        }
    }

    /**
     * @return the type of this access list (get or put)
     */
    public AccessType getType() {
        return type;
    }

    /**
     * @param tag
     *            the tag to retrieve permission for
     * @return the {@link Permission}s associated with this {@link SeosTag} or an empty list of {@link Permission}s if
     *         no permissions are set
     */
    public List<? extends Permission> getPermissionsForTag(SeosTag tag) {
        // Lookup uses the same cleared-tag key as the map, so either form of a tag finds the rule.
        if (accessRules.containsKey(tag.tagClearConstructed())) {
            return accessRules.get(tag.tagClearConstructed()).getPermissions();
        }

        // A fresh mutable list is returned on each miss, so callers can change it without
        // affecting this object.
        return new ArrayList<Permission>();
    }

    /**
     * Sets the {@link Permission}s associated with the {@link SeosTag}.
     * 
     * @param tag
     *            the SeosTag
     * @param permissions
     *            the list of permissions that should be set.
     */
    public void setPermissionsForTag(SeosTag tag, List<Permission> permissions) {
        accessRules.put(tag.tagClearConstructed(), new AccessRule(tag, permissions));
    }

    @Override
    public byte[] seosData() {
        FluentOutputStream output = new FluentOutputStream();
        // HashMap iteration order is unspecified. The copy is sorted below by full tag value so
        // that the encoded bytes come out in a fixed order.
        List<AccessRule> accessRuleList = new ArrayList<AccessRule>(accessRules.values());

        /* Sort access rules in numerical order for AMR! */
        Collections.sort(accessRuleList, new Comparator<AccessRule>() {
            @Override
            public int compare(AccessRule o1, AccessRule o2) {
                return Integer.valueOf(o1.getTag().tag()).compareTo(o2.getTag().tag());
            }

        });

        /* Write the encoded access rules */
        for (AccessRule accessRule : accessRuleList) {
            output.write(accessRule.encode());
        }
        return output.toByteArray();

    }

    static class Parser implements Parsable<AccessListObject> {

        @Override
        public AccessListObject parse(SeosTag seosTag, SeosTag seosObjectTagNumber, byte[] seosData) {
            SeosInputStream inputStream = new SeosInputStream(seosData);
            List<AccessRule> accessRules = new ArrayList<AccessRule>();

            try {
                SeosObject rawObject;
                // Reads TLVs until the stream returns null. Each TLV becomes one rule, and each
                // byte of its value becomes one permission.
                while ((rawObject = inputStream.readRawObject()) != null) {
                    accessRules.add(new AccessRule(rawObject.seosTag(), parsePermissions(rawObject.seosData())));
                }
            } catch (IOException e) {
                throw new SeosException("Failed to parse access rules", e);
            }

            // Anything that is not the GET tag is treated as PUT. This relies on canParse having
            // accepted only these two tags.
            return new AccessListObject(getAccessType(seosTag), accessRules);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag seosObjectTagNumber, byte[] seosData) {
            return seosTag.equals(AccessType.GET.seosTag()) || seosTag.equals(AccessType.PUT.seosTag());
        }

        private AccessType getAccessType(SeosTag seosTag) {
            if (seosTag.equals(AccessType.GET.seosTag())) {
                return AccessType.GET;
            } else {
                return AccessType.PUT;
            }
        }

        private List<Permission> parsePermissions(byte[] seosData) {
            List<Permission> permissions = new ArrayList<Permission>();
            for (int i = 0; i < seosData.length; i++) {
                permissions.add(parsePermission(seosData[i]));
            }
            return permissions;
        }

        /**
         * A byte that matches no InterfacePermission value is read as a KeyPermission instead, so
         * every data byte yields one permission.
         */
        private Permission parsePermission(byte data) {
            try {
                return InterfacePermission.parseValue(data);
            } catch (EnumConstantNotPresentException e) {
                return KeyPermission.fromData(data);
            }
        }
    }

    static class Builder {
        private AccessType accessType;
        private List<AccessRule> accessRules = new ArrayList<AccessRule>();

        public Builder(AccessType accessType) {
            this.accessType = accessType;
        }

        public Builder addAccessRule(AccessRule accessRule) {
            // Whether a rule counts as a duplicate depends on AccessRule equality. A rejected rule
            // leaves the list unchanged.
            if (accessRules.contains(accessRule)) {
                throw new IllegalArgumentException("Permissions has already been defined for tag " + accessRule.getTag().toHexString());
            }

            accessRules.add(accessRule);
            return this;
        }

        public AccessListObject build() {
            return new AccessListObject(accessType, accessRules);
        }

    }
}
