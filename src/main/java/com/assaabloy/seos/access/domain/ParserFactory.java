/*
 * Lists the parsers that SeosInputStream tries in turn for each TLV it reads.
 */
package com.assaabloy.seos.access.domain;

import java.util.Arrays;
import java.util.List;

public final class ParserFactory {
    private ParserFactory() {
    }

    /**
     * The first parser that accepts a TLV takes it, so DataObject, which takes any tag, comes last.
     */
    public static List<Parsable> registeredParsers() {
        // The order matters. OtpValue and OtpCounter share FF43 and differ only by selector byte.
        // DataObject accepts every tag, so any parser placed after it would never be reached. Each
        // call builds a new fixed-size list.
        return Arrays.<Parsable>asList(
                new Oid.Parser(),
                new Diversifier.Parser(),
                new AccessListObject.Parser(),
                new AuthenticationInfo.Parser(),
                new AdfChangedFlag.Parser(),
                new Metadata.Parser(),
                new EndpointParameters.Parser(),
                new OtpValue.Parser(),
                new OtpCounter.Parser(),
                new SeosHotp.Parser(),
                new MemoryQuota.Parser(),
                new LastAccessedDisabledAdf.Parser(),
                new DataObject.Parser());
    }
}
