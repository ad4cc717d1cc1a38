/*
 * Converts an Adf to and from a flat list of AdfDtoEntry records. serialize walks the ADF's
 * objects in the ADF's sorted order and lets each AdfAware object compute its derived data first.
 * It then stores symmetric keysets as flags plus keys passed through the KeyProtectionProvider,
 * AKE keysets as TLV-encoded public info plus the protected private key, and other objects as raw
 * data. deserialize reverses this. Keyset entries become GenericKeysetObject, AKE entries are read
 * back field by field, and any other entry goes to the first registered parser that accepts its
 * tag.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EccPublicKeyBc;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A serializable DTO object
 */
public class AdfDto {
    /**
     * Loaded once for the class; parseEntry tries these in list order, so when two parsers accept
     * a tag the earlier one wins.
     */
    private static final List<Parsable> PARSERS = ParserFactory.registeredParsers();
    private List<AdfDtoEntry> entries = new ArrayList<AdfDtoEntry>();

    /**
     * Leaves entries as an empty list until setEntries replaces it.
     */
    private AdfDto() {
    }

    AdfDto(List<AdfDtoEntry> adfSerialized) {
        this.entries.addAll(adfSerialized);
    }

    /**
     * @return the entries in the dto object
     */
    public List<AdfDtoEntry> getEntries() {
        // Returns the live list rather than a copy, so a caller's edits change what deserialize
        // later reads.
        return entries;
    }

    /**
     * Sets the entries for the dto object
     * 
     * @param entries
     *            the entries for this dto object
     */
    public void setEntries(List<AdfDtoEntry> entries) {
        // Keeps the caller's list itself, so a later deserialize reads whatever that list holds at
        // the time of the call.
        this.entries = entries;
    }

    static AdfDto serialize(Adf adf, KeyProtectionProvider kekProvider, Oid oid, Diversifier diversifier, EncryptionAlgorithm alg, HashAlgorithm hashAlg) {
        List<AdfDtoEntry> serializedSeosObjects = new ArrayList<AdfDtoEntry>();

        for (WritableSeosObject seosObject : adf.getSeosObjects()) {
            // Passes offset 0, while the AMR encoding in Adf passes the byte position within the
            // request.
            if (seosObject instanceof AdfAware) {
                ((AdfAware) seosObject).writtenTo(oid, diversifier, alg, hashAlg, 0);
            }
            if (seosObject instanceof SymmetricKeysetObject) {
                SymmetricKeysetObject<?> keysetObject = (SymmetricKeysetObject<?>) seosObject;
                // Keys are always requested as AES_128 here, whatever algorithm was passed to this
                // method.
                serializedSeosObjects.add(AdfDtoEntry.keyset(keysetObject.seosTag(), keysetObject.getKeyFlags().encode(),
                        kekProvider.protect(keysetObject.keys(EncryptionAlgorithm.AES_128))));
            } else if (seosObject instanceof AkeKeysetObject) {
                AkeKeysetObject keyset = (AkeKeysetObject) seosObject;
                serializedSeosObjects.add(
                        AdfDtoEntry.akeKeyset(
                                keyset.seosTag(),
                                encodeAkeKeyPublicInfo(keyset),
                                kekProvider.protect(keyset.privateKey())));
            } else {
                byte[] seosData = seosObject.seosData();
                // An object whose data encodes to zero bytes is dropped unless its writeEmpty
                // returns true.
                if (seosObject.writeEmpty() || seosData.length > 0) {
                    serializedSeosObjects.add(AdfDtoEntry.data(seosObject.seosTag(), seosData));
                }
            }
        }

        return new AdfDto(serializedSeosObjects);
    }

    Map<Integer, WritableSeosObject> deserialize(KeyProtectionProvider kekProvider) {
        Map<Integer, WritableSeosObject> seosObjectMap = new HashMap<Integer, WritableSeosObject>();

        for (AdfDtoEntry entry : entries) {
            WritableSeosObject parsedEntry;

            if (entry.getType() == AdfDtoEntry.Type.KEYSET) {
                // Every KEYSET entry comes back as a GenericKeysetObject, whatever keyset class
                // produced it.
                GenericKeysetObject keyset = new GenericKeysetObject(
                        KeyNumber.fromSeosTag(entry.seosTag()),
                        parseKeysetFlags(entry.getValue()),
                        kekProvider.unwrap(entry.getKeys())
                );

                parsedEntry = keyset;
            } else if (entry.getType() == AdfDtoEntry.Type.AKE_KEYSET) {
                parsedEntry = parseAkeKeyset(kekProvider, entry);
            } else {
                parsedEntry = (WritableSeosObject) parseEntry(entry);
            }

            // Duplicates are checked on the full tag value, so two entries with the same tag fail
            // the whole conversion.
            int tag = parsedEntry.seosTag().tag();
            if (seosObjectMap.containsKey(tag)) {
                throw new IllegalArgumentException("Tag number " + tag + " already exists in this ADF");
            }
            seosObjectMap.put(tag, parsedEntry);
        }

        return seosObjectMap;
    }

    private WritableSeosObject parseAkeKeyset(KeyProtectionProvider kekProvider, AdfDtoEntry entry) {
        WritableSeosObject parsedEntry;

        try {
            // The three reads must follow the order that encodeAkeKeyPublicInfo writes: flags,
            // then certificate, then root public key.
            SeosInputStream inputStream = new SeosInputStream(entry.getValue());

            KeysetFlags keysetFlags = parseKeysetFlags(inputStream.readObject().seosData());

            AkeCertificate cert = AkeCertificate.parse(inputStream.readObject().seosData());

            EccPublicKeyBc rootKey = new EccPublicKeyBc(inputStream.readObject().seosData());

            // The cast fails if the flags are not authentication flags, and only the first key in
            // the entry is unwrapped. Either failure is caught below.
            parsedEntry = new AkeKeysetObject(
                    KeyNumber.fromSeosTag(entry.seosTag()),
                    (AuthenticationKeysetFlags) keysetFlags,
                    kekProvider.unwrapEcc(entry.getKeys().get(0)),
                    cert,
                    rootKey
            );
        } catch (Exception e) {
            // Any failure while parsing becomes an IllegalArgumentException that includes the
            // entry's tag, including a bad cast or a missing object.
            throw new IllegalArgumentException("Failed to parse AKE keyset, tag: " + entry.getTag(), e);
        }
        return parsedEntry;
    }

    private static byte[] encodeAkeKeyPublicInfo(AkeKeysetObject keyobject) {
        byte[] certData = keyobject.certificate().encoded();
        byte[] publicKeyData = keyobject.ifdRootKey().uncompressedPoint();

        // The flags field is written with a fixed length of 2, so the flags encoding must be two
        // bytes long. The certificate and public key follow as tag-length-value fields.
        return new FluentOutputStream()
                .write(HexUtils.toBytes("04")).writeLength(2)
                .write(keyobject.getKeyFlags().encode())
                .write(AkeKeysetObject.CERTIFICATE_TAG).writeLength(certData.length).write(certData)
                .write(AkeKeysetObject.PUBLIC_KEY_TAG).writeLength(publicKeyData.length).write(publicKeyData)
                .toByteArray();
    }

    private KeysetFlags parseKeysetFlags(byte[] data) {
        KeysetFlags res;

        // The key type read from the flag bytes picks which flags class decodes them; any other
        // type throws.
        switch (KeysetFlags.getKeyType(data)) {
            case PRIVACY_KEY:
                res = PrivacyKeysetFlags.fromKeysetData(data);
                break;
            case AUTHENTICATION_KEY:
                res = AuthenticationKeysetFlags.fromKeysetData(data);
                break;
            default:
                throw new IllegalStateException("Unknown keyset flag type");
        }

        return res;
    }

    private SeosObject parseEntry(AdfDtoEntry entry) {
        for (Parsable<?> parser : PARSERS) {
            // The entry's own tag is passed both as the object tag and as the tag number.
            if (parser.canParse(entry.seosTag(), entry.seosTag(), entry.getValue())) {
                return parser.parse(entry.seosTag(), entry.seosTag(), entry.getValue());
            }
        }
        throw new IllegalStateException("No parser available for object: " + entry);
    }
}
