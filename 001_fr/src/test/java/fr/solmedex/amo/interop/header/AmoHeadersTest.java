/*
 * Unit tests for the AMO header builders and the LPS filter. They marshal each built context with
 * JAXB and compare the XML text against expected fragments. CtxBamBuilder and CtxLpsBuilder are
 * checked both on their own and when reached through AmoContextBuilder. The tests also check that
 * the filter overwrites a shared LpsInfo from request headers before handing the request on. Every
 * builder gets the fixed TEMPS instant, so the Temps element can be compared literally.
 */
package fr.solmedex.amo.interop.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.amo.interop.filter.lps.LpsInfoFilter;
import fr.solmedex.amo.interop.header.bam.CtxBamBuilder;
import fr.solmedex.amo.interop.header.lps.CtxLpsBuilder;

import java.io.StringWriter;
import java.time.Instant;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AmoHeadersTest {

    /**
     * Fixed instant shared by every test; the expected strings show it written in UTC with three
     * millisecond digits.
     */
    static final Instant TEMPS = Instant.parse("2026-03-04T05:06:07Z");
    /**
     * Fixed instance UUID, written unchanged into the Instance element and concatenated into the
     * expected XML.
     */
    static final UUID INSTANCE = UUID.fromString("11111111-2222-3333-4444-555555555555");

    /**
     * JAXB_FRAGMENT keeps the XML declaration out, so results can be searched with contains. The
     * regex blanks every Id element whose content has no child element, so tests don't depend on
     * that generated value. The ASSURE and Nir identifiers hold Num and Cle children, so the [^<]*
     * pattern stops at '<' and leaves them intact.
     */
    static String xml(final Object contexte) throws Exception {
        final Marshaller marshaller = JAXBContext.newInstance(contexte.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        final StringWriter out = new StringWriter();
        marshaller.marshal(contexte, out);
        return out.toString().replaceAll("<Id>[^<]*</Id>", "<Id/>");
    }

    @Test
    void ctxBamCarriesTheBeneficiaireOnlyWhenSet() throws Exception {
        // One builder is reused across three beneficiary states; each setBeneficiaire call
        // replaces the previous one rather than adding a second BENEFICIAIRE.
        final CtxBamBuilder bam = new CtxBamBuilder().setEmetteur("EMETTEUR").setTemps(TEMPS)
                .setGrandRegime("01").setCodeCaisse("751").setCodeCentre("0001").setNirAssure("1800175123456", "12");
        // Shared expected prefix: envelope fields, then COUVERTURE with the organism codes and the
        // insured NIR split into Num and Cle.
        final String couverture = "<Nature>CTXBAM</Nature><Version>01_02</Version><Id/>"
                + "<Temps>2026-03-04T05:06:07.000Z</Temps><Emetteur>EMETTEUR</Emetteur>"
                + "<COUVERTURE><GrandRegime>01</GrandRegime><Organisme>751</Organisme><CodeCentre>0001</CodeCentre>"
                + "<ASSURE><Id><Num>1800175123456</Num><Cle>12</Cle></Id></ASSURE>";
        final String sansBeneficiaire = xml(bam.toContexteBAM());
        // Without a beneficiary, COUVERTURE must close right after ASSURE.
        assertTrue(sansBeneficiaire.contains(couverture + "</COUVERTURE>"), sansBeneficiaire);

        // Date lunaire de la carte Vitale (JJMMAAAA) vers AAAAMMJJ.
        bam.setBeneficiaire("00001980", 2, "2800175123456", "34");
        // Worked example: day 00, month 00, year 1980 are reordered to 1980, 00, 00, giving
        // 19800000. The rank and NIR follow as Rang and Nir.
        assertTrue(xml(bam.toContexteBAM()).contains(couverture + "<BENEFICIAIRE><DateNai>19800000</DateNai><Rang>2</Rang>"
                + "<Nir><Num>2800175123456</Num><Cle>34</Cle></Nir></BENEFICIAIRE></COUVERTURE>"));

        // Sans NIR, le bénéficiaire n'a pas de NIR certifié.
        bam.setBeneficiaire("31021980", null, null, null);
        // Day 31, month 02 becomes 19800231: the digits are only reordered, never checked as a
        // calendar date. With null rank and NIR, only DateNai is written.
        assertTrue(xml(bam.toContexteBAM()).contains("<BENEFICIAIRE><DateNai>19800231</DateNai></BENEFICIAIRE>"));
        // mapDateNaissance returns null for null and passes an already ISO-formatted date through
        // unchanged.
        assertNull(AmoContextHelper.mapDateNaissance(null));
        assertEquals("1980-01-31", AmoContextHelper.mapDateNaissance("1980-01-31"));
    }

    @Test
    void ctxLpsCarriesTheSoftwareIdentity() throws Exception {
        final CtxLpsBuilder lps = new CtxLpsBuilder().setEmetteur("EMETTEUR").setTemps(TEMPS)
                .setLpsInfo("IDAM42", "1.2", INSTANCE, "logiciel");
        // Exact match including the namespace. Nom is composed as urn:lps:<nom>:<version>, so
        // "logiciel" and "1.2" give urn:lps:logiciel:1.2, and IDAM carries the fixed attribute
        // R="4".
        assertEquals("<ContexteLPS xmlns=\"urn:evdeza:lps:ctxlps\"><Nature>CTXLPS</Nature><Version>01_00</Version><Id/>"
                + "<Temps>2026-03-04T05:06:07.000Z</Temps><Emetteur>EMETTEUR</Emetteur>"
                + "<LPS><IDAM R=\"4\">IDAM42</IDAM><Version>1.2</Version><Instance>" + INSTANCE + "</Instance>"
                + "<Nom>urn:lps:logiciel:1.2</Nom></LPS></ContexteLPS>", xml(lps.toContexteLPS()));
    }

    @Test
    void lpsInfoFilterTakesTheHeadersThenPassesTheRequestOn() throws Exception {
        final CtxLpsBuilder.LpsInfo lpsInfo = new CtxLpsBuilder.LpsInfo("IDAM42", "1.2", INSTANCE, "logiciel");
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // An unprefixed header and a header with the filter's "facturation." prefix are both
        // taken.
        request.addHeader("lpsInfo.nom", "autre");
        request.addHeader("facturation.lpsInfo.version", "2.0");
        final MockFilterChain chain = new MockFilterChain();

        // The filter writes into the same LpsInfo instance it was constructed with, which is why a
        // builder made from lpsInfo afterwards sees the header values.
        new LpsInfoFilter(lpsInfo, "facturation").doFilter(request, new MockHttpServletResponse(), chain);

        // The chain received the very request object, not a wrapper.
        assertSame(request, chain.getRequest());
        final String xml = xml(new CtxLpsBuilder().setLpsInfo(lpsInfo).toContexteLPS());
        // IDAM keeps its constructor value while Version is replaced by 2.0 from the prefixed
        // header.
        assertTrue(xml.contains("<IDAM R=\"4\">IDAM42</IDAM><Version>2.0</Version>"), xml);
        // Nom combines the overridden name and version: "autre" and "2.0" give urn:lps:autre:2.0.
        assertTrue(xml.contains("<Nom>urn:lps:autre:2.0</Nom>"), xml);
    }

    @Test
    void amoContextBuilderReachesEachChildThroughAnd() throws Exception {
        // Each child accessor returns a builder whose and() leads back to this same parent, so one
        // chain can fill every part.
        final AmoContextBuilder contexte = new AmoContextBuilder();
        final CtxLpsBuilder lps = contexte.ctxBam().setEmetteur("EMETTEUR").setTemps(TEMPS).setNirAssure("1800175123456", "12")
                .and().ctxLps().setEmetteur("EMETTEUR").setTemps(TEMPS).setLpsInfo("IDAM42", "1.2", INSTANCE, "logiciel");
        // Walking through every child and back with and() ends on the original AmoContextBuilder.
        // assertionPs is only visited, never set.
        assertSame(contexte, lps.and().assertionVitale().setCarteVitaleId("42").and().assertionPs().and());

        // The accessor returns the same child instance each time, not a fresh builder.
        assertSame(lps, contexte.ctxLps());
        // The card id "42" is left-padded with zeros to twelve digits.
        assertEquals("000000000042", contexte.assertionVitale().getNameId());
        // A child that was reached but never set reports isEmpty.
        assertTrue(contexte.assertionPs().isEmpty());
        assertFalse(contexte.assertionVitale().isEmpty());
        // Values set through the parent produce the same XML as a standalone builder given the
        // same values.
        assertEquals(xml(new CtxBamBuilder().setEmetteur("EMETTEUR").setTemps(TEMPS).setNirAssure("1800175123456", "12")
                .toContexteBAM()), xml(contexte.ctxBam().toContexteBAM()));
        assertEquals(xml(new CtxLpsBuilder().setEmetteur("EMETTEUR").setTemps(TEMPS)
                .setLpsInfo("IDAM42", "1.2", INSTANCE, "logiciel").toContexteLPS()), xml(contexte.ctxLps().toContexteLPS()));
    }
}
