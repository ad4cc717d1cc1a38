/*
 * Drives the session layer against SeosCard, a simulated card, and against an inline APDU stub.
 * The tests cover a full select with privacy, mutual authentication and secured read; a tampered
 * MAC or cryptogram in each phase; refusal of a secured answer whose MAC is wrong; command
 * chaining with GET RESPONSE; BER-TLV parsing by SeosInputStream; and an Adf round trip through
 * its serialized form. The tests share only the AUTHENTICATED parameters, and each builds its own
 * card.
 */
package com.assaabloy.seos.access.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.ApduConnection;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.domain.Adf;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.InterfacePermission;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.domain.WritableSeosObject;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SeosAccessTest {
    /**
     * Parameters for a full session: GDF selection, Genesis privacy keys to unwrap the select
     * answer, and SeosCard.KEYSET for mutual authentication, so establishSession must get through
     * every phase SeosCard answers.
     */
    private static final SessionParameters AUTHENTICATED = new SessionParameters.Builder()
            .setSelection(Select.selectGdf())
            .setPrivacyKeyset(new GenesisPrivacyKeyset())
            .setAuthenticationKeyset(SeosCard.KEYSET)
            .build();

    @Test
    public void sessionSelectsWithPrivacyAuthenticatesAndReadsSecured() throws SessionException {
        // Each test gets a fresh card, because SeosCard keeps its session crypto and GET DATA
        // counter between calls and records every command in received.
        SeosCard card = new SeosCard();
        Session session = new SeosConnection(card).establishSession(AUTHENTICATED);

        SelectionResult selection = session.selectionResult();
        // All three values come out of SeosCard.selectAnswer, so they match only if the
        // privacy-wrapped answer was decrypted and its MAC accepted.
        assertEquals(EncryptionAlgorithm.AES_128, selection.encryptionAlgorithm());
        assertEquals(new Oid(SeosCard.OID), selection.selectedAdf());
        assertArrayEquals(HexUtils.toBytes("11223344"), selection.diversifier().seosData());

        // This runs after authentication, so the card's securedObject checks the command MAC with
        // the initial counter plus one and returns OBJECT encrypted; 414243 is the value of tag
        // 5F20 in OBJECT.
        CommandResult<DataObject> result = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0x5F20))));
        assertEquals(CommandResult.Status.SUCCESS, result.status());
        assertArrayEquals(HexUtils.toBytes("414243"), result.responseData().seosData());
        // The GET DATA went out wrapped: secure messaging class byte, and no plain tag list.
        String getData = card.received.get(card.received.size() - 1);
        // 0CCB3FFF is also the fixed header that securedObject puts into its MAC input, so the
        // card's MAC check only passes for a command sent with this exact header.
        assertTrue(getData.startsWith("0CCB3FFF"));
        assertTrue(!getData.contains("5C025F20"));
    }

    @Test
    public void failuresOfEachPhaseEndTheSession() {
        SeosCard badSelect = new SeosCard();
        // Flips one bit of the select answer's MAC, which the session must detect before
        // authentication starts.
        badSelect.tamperSelectMac = true;
        SessionException select = assertThrows(SessionException.class, () -> new SeosConnection(badSelect).establishSession(AUTHENTICATED));
        assertEquals(SessionException.Phase.SELECT_DF, select.getPhase());

        SeosCard badCryptogram = new SeosCard();
        // Flips the last byte of the card's mutual authentication reply, so selection succeeds and
        // the failure is reported for the authentication phase.
        badCryptogram.tamperAuthentication = true;
        SessionException authentication = assertThrows(SessionException.class,
                () -> new SeosConnection(badCryptogram).establishSession(AUTHENTICATED));
        assertEquals(SessionException.Phase.AUTHENTICATION, authentication.getPhase());
    }

    @Test
    public void securedAnswerWithTamperedMacIsRefused() throws SessionException {
        SeosCard card = new SeosCard();
        // Selection and authentication pass and establishSession returns; only the first byte of
        // the GET DATA answer's MAC is flipped, so the error must come from execute.
        card.tamperResponseMac = true;
        Session session = new SeosConnection(card).establishSession(AUTHENTICATED);
        assertThrows(SeosException.class, () -> session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0x5F20)))));
    }

    @Test
    public void longCommandsAreChainedAndLongAnswersFetchedWithGetResponse() throws SessionException {
        List<String> sent = new ArrayList<>();
        // A stub with no crypto. sent.size() already counts the current command when the switch
        // runs, so case 2 is the last chained piece and case 3 is the GET RESPONSE that follows
        // it.
        ApduConnection card = new ApduConnection() {
            @Override
            public ApduResult send(ApduCommand command) {
                sent.add(command.toHexString());
                switch (sent.size()) {
                    case 2:
                        // Status 61 02 says two more bytes are waiting, so the data AABB must be
                        // kept and joined with what GET RESPONSE returns.
                        return new ApduResult(HexUtils.toBytes("AABB 6102"));
                    case 3:
                        return new ApduResult(HexUtils.toBytes("CCDD 9000"));
                    default:
                        return new ApduResult(HexUtils.toBytes("9000"));
                }
            }

            @Override
            public boolean requiresSelectAid() {
                // The asserts below expect index 0 of sent to be the first chained piece, so no
                // selection command may reach this stub during establishSession.
                return false;
            }
        };
        Command<byte[]> longCommand = new Command<byte[]>() {
            @Override
            public ApduCommand createCommand(SelectionResult selectionResult) {
                // A 300-byte body is too long for one short APDU: it goes out as 255 bytes (Lc FF)
                // under chaining class 10, then the remaining 45 bytes (2D hex) under class 00.
                return new ApduCommand(0x00, 0xDB, 0x3F, 0xFF, new byte[300], null);
            }

            @Override
            public byte[] parseResponse(byte[] response) {
                return response;
            }

            @Override
            public boolean supportsSecureMessaging() {
                return true;
            }
        };
        // Only a selection is set, with no privacy or authentication keyset, and the expected
        // class bytes carry no secure messaging bits even though the command allows it.
        Session session = new SeosConnection(card).establishSession(new SessionParameters.Builder().setSelection(Select.selectEmptySeos()).build());

        CommandResult<byte[]> result = session.execute(longCommand);

        assertTrue(sent.get(0).startsWith("10DB3FFFFF"));
        assertTrue(sent.get(1).startsWith("00DB3FFF2D"));
        // GET RESPONSE: class 00, INS C0, P1 and P2 zero, Le 00.
        assertEquals("00C0000000", sent.get(2));
        // The result joins AABB from the chained command's answer with CCDD from GET RESPONSE,
        // without the status words.
        assertArrayEquals(HexUtils.toBytes("AABBCCDD"), result.responseData());
    }

    @Test
    public void tlvStreamReadsObjectsAndRefusesTruncatedData() throws IOException {
        // Five reads: tag 06 with length 3; tag CF with length 1 and value 05, read as a
        // Diversifier; two-byte tag FF48 with long-form length 81 02, so the 2 bytes AABB; tag
        // DF45 with length 82 0001, so 1 byte; then the end of the data gives null.
        SeosInputStream in = new SeosInputStream(HexUtils.toBytes("06 03 2B0601 CF 01 05 FF48 81 02 AABB DF45 8200 01 01"));
        assertEquals(new Oid(HexUtils.toBytes("2B0601")), in.readObject());
        assertTrue(in.readObject() instanceof Diversifier);
        assertArrayEquals(HexUtils.toBytes("AABB"), in.readObject().seosData());
        assertEquals(0xDF45, in.readObject().seosTag().tag());
        assertNull(in.readObject());

        // The length byte declares 5 value bytes but only 2 follow, so readObject throws instead
        // of returning a short value.
        assertThrows(IOException.class, () -> new SeosInputStream(HexUtils.toBytes("06 05 2B06")).readObject());
    }

    @Test
    public void adfSurvivesItsDtoAndWritesInAmrOrder() {
        // One data object 5F20, with FREE_ACCESS in the first permission list and an empty second
        // list.
        Adf adf = new Adf.Builder()
                .withOid(new Oid(SeosCard.OID))
                .withDiversifier(new Diversifier(HexUtils.toBytes("01020304")))
                .withSeosObject(new DataObject(new SeosTag(0x5F20), HexUtils.toBytes("414243")),
                        Collections.singletonList(InterfacePermission.FREE_ACCESS), Collections.emptyList())
                .build();

        // The copy is parsed back from the serialized bytes, so the checks below see only what
        // serialize wrote.
        Adf copy = new Adf(adf.serialize(null, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256), null);

        assertEquals(adf.getOid(), copy.getOid());
        List<String> objects = new ArrayList<>();
        for (WritableSeosObject object : copy.getSeosObjects()) {
            objects.add(object.seosTag().toHexString() + ":" + HexUtils.toHex(object.seosData()));
        }
        // The expected order is the OID, the diversifier and the data object, then FF6E and FF6F
        // entries whose values begin with the object's tag 5F20.
        assertEquals(List.of("06:" + HexUtils.toHex(SeosCard.OID), "CF:01020304", "5F20:414243",
                "FF6E:5F2001F0", "FF6F:5F2000"), objects);
        byte[] amr = adf.toApplicationManagementRequestData(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0);
        // Only the leading bytes are checked: tag 61, then length byte 82, the BER form in which
        // the next two bytes hold the length.
        assertEquals("6182", HexUtils.toHex(java.util.Arrays.copyOf(amr, 2)));
    }
}
