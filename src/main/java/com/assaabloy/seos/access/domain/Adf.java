package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Application data file - contains all data objects in a SEOS application.
 */

public final class Adf {

    private static final SeosTag AMR_TAG = new SeosTag(0x61);
    /**
     * Header size in bytes. It is added to each object's position, and half of it sets the width
     * of the length field.
     */
    private static final int AMR_TL_SIZE = 4;
    private static final int DF_TO_1F_FILTER = 0xC000;

    private final Oid oid;
    private final Diversifier diversifier;
    /**
     * Iteration order is AMR priority first, then tag number within a priority. Two objects with
     * equal priority and tag number compare as equal, so the set keeps only the first one added.
     */
    private final Set<WritableSeosObject> seosObjects = new TreeSet<WritableSeosObject>(new SeosTagAmrComparator());
    private SymmetricKeyPair kekKeyPair;

    Adf(Oid oid, Diversifier diversifier, Collection<WritableSeosObject> seosObjects, AccessListObject getPermission,
            AccessListObject setPermission) {
        DataValidator.notNull(oid, "oid");
        DataValidator.notNull(diversifier, "diversifier");
        DataValidator.notNull(getPermission, "Get Permissions");
        DataValidator.notNull(setPermission, "Put Permissions");

        this.oid = oid;
        this.diversifier = diversifier;

        // The OID and diversifier are added first. An object in seosObjects that compares equal to
        // either of them is therefore not added.
        this.seosObjects.add(oid);
        this.seosObjects.add(diversifier);
        this.seosObjects.addAll(seosObjects);
        this.seosObjects.add(getPermission);
        this.seosObjects.add(setPermission);
    }

    /**
     * Constructs a new ADF object from the incoming ADF DTO
     * 
     * @param adfDto
     *            the incoming DTO object
     * @param keyProtectionProvider
     *            the provider used to protect incoming keys
     */
    public Adf(AdfDto adfDto, KeyProtectionProvider keyProtectionProvider) {
        Map<Integer, WritableSeosObject> seosObjectMap = adfDto.deserialize(keyProtectionProvider);

        // The DTO must contain both the OID and the diversifier. The casts below throw if the
        // entries under those tags are of another type.
        DataValidator.containsKey(seosObjectMap, Oid.ENABLED_OID_TAG.tag(), "ADF", "OID");
        DataValidator.containsKey(seosObjectMap, Diversifier.DIVERSIFIER_TAG.tag(), "ADF", "Diversifier");

        this.oid = (Oid) seosObjectMap.get(Oid.ENABLED_OID_TAG.tag());
        this.diversifier = (Diversifier) seosObjectMap.get(Diversifier.DIVERSIFIER_TAG.tag());
        // Every object, including the access lists, comes from the DTO as is. No objects are added
        // here, unlike on the builder path.
        this.seosObjects.addAll(seosObjectMap.values());
    }

    /**
     * Serializes the ADF into the DTO object
     * 
     * @param keyProtectionProvider
     *            the key protection provider used to protect keys
     * @param encryptionAlgorithm
     *            the encryption algorithm used to generate tweaks
     * @param hashAlgorithm
     *            the hash algorithm used to generate tweaks
     * 
     * @return the serialized DTO object
     */
    public AdfDto serialize(KeyProtectionProvider keyProtectionProvider, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm) {
        return AdfDto.serialize(this, keyProtectionProvider, oid, diversifier, encryptionAlgorithm, hashAlgorithm);
    }

    /**
     * Serializes the ADF into the data object that can be sent in an application management request from an administrator application
     * 
     * @param encryptionAlgorithm
     *            the encryption algorithm used to generate tweaks
     * @param hashAlgorithm
     *            the hash algorithm used to generate tweaks
     * @param offset
     *            bonus bytes @NFC layer
     * @return a byte array containing all TLV objects
     */
    public byte[] toApplicationManagementRequestData(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset) {
        SeosOutputStream temphack = new SeosOutputStream();
        for (WritableSeosObject seosObject : seosObjects) {
            // The position passed to AdfAware objects is where the object starts in the final
            // frame: bytes already written, plus the header, plus the caller's offset. For
            // example, with 10 bytes already written and offset 3, it receives 10 + 4 + 3 = 17.
            // The call comes before the object is written, so anything it updates is included in
            // the written bytes.
            if (seosObject instanceof AdfAware) {
                ((AdfAware) seosObject).writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, temphack.size() + AMR_TL_SIZE + offset);
            }
            // Keysets are wrapped only after protectWith has been called, and wrapping happens
            // before the keyset is written.
            if (isKekProtected() && seosObject instanceof KeysetObject) {
                ((KeysetObject<?>) seosObject).protectWithKek(kekKeyPair);
            }
            temphack.writeSeosObject(seosObject);
        }
        byte[] seosObjectArray = temphack.toByteArray();

        // The length is written in AMR_TL_SIZE / 2 = 2 bytes and covers only the object data, not
        // the header.
        return new FluentOutputStream().write(AMR_TAG.toBytes()).writeLength(seosObjectArray.length, AMR_TL_SIZE / 2).write(seosObjectArray).toByteArray();
    }

    /**
     * @return the OID of this ADF
     */
    public Oid getOid() {
        return oid;
    }

    /**
     * @return the diversifier of this ADF
     */
    public Diversifier getDiversifier() {
        return diversifier;
    }

    public Set<WritableSeosObject> getSeosObjects() {
        // This is a read-only view in AMR order; attempts to modify it throw.
        return Collections.unmodifiableSet(seosObjects);
    }

    /**
     * Enables protection of the keysets in this ADF with the given KEK key pair.
     * 
     * @param kekPair
     *            wrapper symmetric keys pair
     */
    public void protectWith(SymmetricKeyPair kekPair) {
        // Null is rejected, so once a KEK pair is set, protection cannot be switched off again.
        DataValidator.notNull(kekPair, "kekKeyPair");
        this.kekKeyPair = kekPair;
    }

    private boolean isKekProtected() {
        return kekKeyPair != null;
    }

    private static class SeosTagAmrComparator implements Comparator<WritableSeosObject>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(WritableSeosObject o1, WritableSeosObject o2) {
            // Priority decides the order first; tag numbers only break ties.
            if (o1.amrObjectPriority().priority() == o2.amrObjectPriority().priority()) {
                /* Sort objects with the same AMR priority in numerical order for AMR! */
                return Integer.valueOf(o1.seosTag().tagNumber()).compareTo(o2.seosTag().tagNumber());
            }
            return Integer.valueOf(o1.amrObjectPriority().priority()).compareTo(o2.amrObjectPriority().priority());
        }
    }

    /**
     * Builder class for Adf
     */
    public static final class Builder {
        private final Map<Integer, WritableSeosObject> seosObjectMap = new HashMap<Integer, WritableSeosObject>();
        private Oid oid;
        private Diversifier diversifier;

        private AccessListObject.Builder getPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.GET);
        private AccessListObject.Builder putPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.PUT);

        /**
         * Builds the ADF object from builder data
         * 
         * @return the ADF object built from builder data
         */
        public Adf build() {
            // The Adf constructor rejects a missing OID or diversifier, so withOid and
            // withDiversifier must be called before build. Each build creates new access lists
            // from the rules collected so far.
            return new Adf(this.oid, this.diversifier, this.seosObjectMap.values(), this.getPermissionsBuilder.build(),
                    this.putPermissionsBuilder.build());
        }

        /**
         * Sets the OID associated with this ADF
         * 
         * @param oid
         *            the OID associated with this ADF
         * @return the builder implementation to allow chaining
         */
        public Builder withOid(Oid oid) {
            this.oid = oid;
            return this;
        }

        /**
         * Sets the Diversifier associated with this ADF
         * 
         * @param diversifier
         *            the Diversifier associated with this ADF
         * @return the builder implementation to allow chaining
         */
        public Builder withDiversifier(Diversifier diversifier) {
            this.diversifier = diversifier;
            return this;
        }

        /**
         * Adds an object to this ADF
         * 
         * @param seosObject
         *            the object to add
         * @param getPermissions
         *            the list of get permission to set on this object
         * @param putPermissions
         *            the list of put permission to set on this object
         * @return the builder implementation to allow chaining
         */
        public Builder withSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            addSeosObject(seosObject, getPermissions, putPermissions);
            return this;
        }

        /**
         * Adds a list of objects to this ADF. Permissions specified shall be added to all objects in the seosObjects list.
         * 
         * @param seosObjects
         *            the list of object to add to this ADF object
         * @param getPermissions
         *            the list of get permissions to set on all objects in the list
         * @param putPermissions
         *            the list of put permissions to set on all objects in the list
         * @return the builder implementation to allow chaining
         */
        public Builder withSeosObjects(List<? extends WritableSeosObject> seosObjects, List<Permission> getPermissions,
                List<Permission> putPermissions) {
            for (WritableSeosObject seosObject : seosObjects) {
                withSeosObject(seosObject, getPermissions, putPermissions);
            }
            return this;
        }

        /**
         * Adds explicit tags and permission to the access right objects. Note: Should only be used for objects that does not exist in this ADF.
         * 
         * @param seosTag
         *            the explicit tag number to set
         * @param getPermissions
         *            the list of get permissions to add to the access right objects
         * @param putPermissions
         *            the list of put permissions to add to the access right objects
         * @return the builder implementation to allow chaining
         */
        public Builder withAdditionalAccessRights(SeosTag seosTag, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            this.getPermissionsBuilder.addAccessRule(new AccessRule(seosTag, getPermissions));
            this.putPermissionsBuilder.addAccessRule(new AccessRule(seosTag, putPermissions));
            return this;
        }

        /**
         * Sets an access rule by calculating its SeosTags
         * 
         * @param keyNumber
         *            the KeyNumber of the key
         * @param permissions
         *            the permissions that are set to the key
         * @return the builder implementation to allow chaining
         */
        public Builder withTerminalAkeAccessRights(KeyNumber keyNumber, List<? extends Permission> permissions) {
            // Subtracting 0xC000 from the cleared key tag turns a DF-prefixed tag into its 1F
            // form; for example, 0xDF05 becomes 0x1F05. Only a PUT rule is added.
            this.putPermissionsBuilder.addAccessRule(
                    new AccessRule(new SeosTag(keyNumber.seosTag().tagClearConstructed() - DF_TO_1F_FILTER), permissions));
            return this;
        }

        /**
         * Sets Put permissions to the core administration object.
         * 
         * @param setPermissions
         *            the permission to set
         * @return the builder instance
         */
        public Builder withCoreAdministrationPermissions(List<? extends Permission> setPermissions) {
            // An empty GET rule is still added for this tag, so the tag appears in both access
            // lists.
            return withAdditionalAccessRights(SeosConstants.INS_CORE_ADMINISTRATION_PERMISSION_TAG, Collections.<Permission>emptyList(), setPermissions);
        }

        /**
         * Sets Put permissions to the ADF administration object.
         * 
         * @param setPermissions
         *            the permission to set
         * @return the builder instance
         */
        public Builder withAdfManagementPermissions(List<Permission> setPermissions) {
            return withAdditionalAccessRights(SeosConstants.ADD_REMOVE_ADF_PERMISSION_TAG, Collections.<Permission>emptyList(), setPermissions);
        }

        private void addSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            int tagNumber = seosObject.seosTag().tagNumber();
            // The check runs before the put, so a duplicate tag number leaves the map unchanged.
            // Uniqueness is by tag number, not by full tag.
            verifyNoDuplicateObjects(tagNumber);
            seosObjectMap.put(tagNumber, seosObject);

            // Every added object gets a rule in both the GET and the PUT list, even when a
            // permission list is empty.
            this.getPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), getPermissions));
            this.putPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), putPermissions));
        }

        private void verifyNoDuplicateObjects(int tagNumber) {
            if (seosObjectMap.containsKey(tagNumber)) {
                throw new IllegalArgumentException("Tag number " + tagNumber + " already exists in this ADF");
            }
        }
    }
}
