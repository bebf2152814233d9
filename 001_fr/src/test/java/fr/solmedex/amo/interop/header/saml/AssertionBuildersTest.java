/*
 * Tests for the SAML assertion builders. A professional assertion is signed with the key and
 * certificate of a test PKCS#12 card, read back from the DOM element, and its signature is
 * validated with the standard XML digital signature API. The tests check the NameID and
 * NameQualifier derived from the issuer DN and the card type, the mapping of card types to
 * qualifiers, and the zero padding of the Vitale card number. CARD is loaded once and shared by
 * every test.
 */
package fr.solmedex.amo.interop.header.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.amo.interop.header.AmoContextException;
import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;

import java.time.Instant;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class AssertionBuildersTest {

    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final Instant INSTANT = Instant.parse("2026-03-04T05:06:07Z");

    /**
     * Returns the text of the first descendant with this local name in the SAML namespace;
     * getTextContent includes the text of nested elements, which the attribute check relies on.
     */
    static String text(final Element element, final String name) {
        return element.getElementsByTagNameNS(SAML, name).item(0).getTextContent();
    }

    /**
     * Loaded once for the class. The bare file name works because the loader falls back to the
     * classpath when the path is not found on disk.
     */
    static final IGCSanteP12KeyManager CARD =
            new IGCSanteP12KeyManager(IGCSanteP12Loader.load("client.p12", "changeit"), "changeit");

    /**
     * Builds a signed assertion whose only varying input is the card type. The issuer is the card
     * subject DN, from which the builder takes the NameID. The key is requested as
     * "Authentification", which works because the key manager matches aliases without regard to
     * case.
     */
    static Element psAssertion(final String cardType) {
        return new AssertionPsBuilder().setInstant(INSTANT).setIssuer(CARD.getCertificate().getSubjectX500Principal().getName())
                .setCardType(cardType).setCodeSpecialite("SM26").setCodeSpecialiteAMO("01")
                .setIdentifiantFacturation("991234567").setSecteurActivite("SA07")
                .setSignature(CARD.getPrivateKey("Authentification"), CARD.getCertificate(), CARD.getCertificateChain())
                .toSamlAssertionElement();
    }

    /**
     * Takes the first ds:Signature inside the assertion and validates it against the card's public
     * key. A false result, rather than an exception, signals a digest or signature mismatch.
     */
    static boolean signatureIsValid(final Element assertion) throws Exception {
        final Element signature = (Element) assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        final DOMValidateContext context = new DOMValidateContext(CARD.getCertificate().getPublicKey(), signature);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    void professionalAssertionIsSignedWithTheCardCertificate() throws Exception {
        final Element assertion = psAssertion("00");

        // IssueInstant is written in UTC with millisecond precision.
        assertEquals("2026-03-04T05:06:07.000Z", assertion.getAttribute("IssueInstant"));
        assertEquals(CARD.getCertificate().getSubjectX500Principal().getName(), text(assertion, "Issuer"));
        final Element nameId = (Element) assertion.getElementsByTagNameNS(SAML, "NameID").item(0);
        // The NameID is the first value of the multivalued CN in the subject, which begins
        // CN=899700218896+UID=, so only 899700218896 remains.
        assertEquals("899700218896", nameId.getTextContent());
        assertEquals("CPS", nameId.getAttribute("NameQualifier"));
        // Exactly one SAML Attribute per value set on the builder: specialty, AMO specialty,
        // billing identifier and activity sector.
        assertEquals(4, assertion.getElementsByTagNameNS(SAML, "Attribute").getLength());
        final String attributes = text(assertion, "AttributeStatement");
        for (final String value : new String[] {"SM26", "01", "991234567", "SA07"}) {
            assertTrue(attributes.contains(value), value);
        }
        assertTrue(signatureIsValid(assertion));

        // Toute modification après signature la rend invalide.
        nameId.setTextContent("899700218897");
        assertFalse(signatureIsValid(assertion));
    }

    @Test
    void cardTypesAndIssuerErrors() {
        // Known card types map to their qualifier; an unknown code such as "99" is written
        // unchanged.
        final String[][] qualifiers = {{"01", "CPF"}, {"02", "CDE-CPE"}, {"03", "CPA"}, {"99", "99"}};
        for (final String[] qualifier : qualifiers) {
            final Element nameId = (Element) psAssertion(qualifier[0]).getElementsByTagNameNS(SAML, "NameID").item(0);
            assertEquals(qualifier[1], nameId.getAttribute("NameQualifier"));
        }
        // An issuer that is not a parseable DN fails immediately in setIssuer with
        // AmoContextException.
        assertThrows(AmoContextException.class, () -> new AssertionPsBuilder().setIssuer("pas un DN"));
        // Un CN sans partie multivaluée donne tout le CN ; sans CN, pas d'identifiant du sujet.
        assertEquals("Dr Martin", new AssertionPsBuilder().setIssuer("CN=Dr Martin,O=Cabinet,C=FR").getSubjectNameId());
        // Without a CN no subject identifier is derived, so the builder stays empty.
        assertTrue(new AssertionPsBuilder().setIssuer("O=Cabinet,C=FR").isEmpty());
    }

    @Test
    void vitaleAssertionPadsTheCardSerialNumber() {
        final Element assertion = new AssertionVitaleBuilder().setCarteVitaleId("1234567").setIssuer("EMETTEUR")
                .setInstant(INSTANT).toSamlAssertionElement();

        assertEquals("2026-03-04T05:06:07.000Z", assertion.getAttribute("IssueInstant"));
        assertEquals("EMETTEUR", text(assertion, "Issuer"));
        final Element nameId = (Element) assertion.getElementsByTagNameNS(SAML, "NameID").item(0);
        // "1234567" has seven digits and is left-padded with five zeros to twelve.
        assertEquals("000001234567", nameId.getTextContent());
        assertEquals("VITALE", nameId.getAttribute("NameQualifier"));
    }
}
