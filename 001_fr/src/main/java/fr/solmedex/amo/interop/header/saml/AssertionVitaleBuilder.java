/*
 * Builds an unsigned OpenSAML 2.0 assertion that identifies a card by its serial number, and
 * marshals it to a DOM element. Setters store the zero-padded serial, the issuer and the instant.
 * toVitaleAssertion assembles issuer and subject, and toSamlAssertionElement serializes the result
 * through the SamlHelper marshaller factory. Unlike the professional assertion, no signature and
 * no attributes are added.
 */
package fr.solmedex.amo.interop.header.saml;

import fr.solmedex.amo.interop.header.AmoContextBuilder;
import fr.solmedex.amo.interop.header.AmoContextException;

import java.time.Instant;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.w3c.dom.Element;

/**
 * Constructeur de l'assertion SAML Vitale de l'AMO
 */
public class AssertionVitaleBuilder {

    private String nameId;
    private String issuer;
    private Instant instant;

    private AmoContextBuilder parent;

    public AssertionVitaleBuilder(final AmoContextBuilder parent) {
        this.parent = parent;
    }

    public AssertionVitaleBuilder() {
    }

    public AmoContextBuilder and() {
        return parent;
    }

    /**
     * True until setCarteVitaleId has been called; issuer and instant are not checked.
     */
    public boolean isEmpty() {
        return nameId == null;
    }

    public AssertionVitaleBuilder setCarteVitaleId(final String numSerieCarteVitale) {
        // Right-aligns the serial in twelve characters and turns every space into '0', including
        // spaces inside the value. For example, "12345" becomes "000000012345". Longer values are
        // kept whole, and null becomes "00000000null".
        nameId = String.format("%1$12s", numSerieCarteVitale).replace(' ', '0');
        return this;
    }

    public String getNameId (){
        return nameId;
    }

    public AssertionVitaleBuilder setIssuer(final String issuer) {
        this.issuer = issuer;
        return this;

    }

    public AssertionVitaleBuilder setInstant(final Instant instant) {
        this.instant = instant;
        return this;
    }

    public Instant getInstant() {
        return instant;
    }

    /**
     * instant must be set first, since its epoch milliseconds are read here; issuer and nameId are
     * passed on as they are.
     */
    public Assertion toVitaleAssertion() {
        final Assertion assertion = new AssertionBuilder().buildObject();
        assertion.setVersion(SAMLVersion.VERSION_20);
        // The underscore keeps the ID a valid xs:ID when the UUID starts with a digit.
        assertion.setID("_" + UUID.randomUUID()
            .toString());
        assertion.setIssueInstant(new DateTime(instant.toEpochMilli()));

        final Issuer issuerElt = (Issuer) createSamlObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuerElt.setValue(issuer);
        assertion.setIssuer(issuerElt);

        final Subject subj = (Subject) createSamlObject(Subject.DEFAULT_ELEMENT_NAME);
        final NameID nameId = (NameID) createSamlObject(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(this.nameId);
        // The qualifier is fixed here, whereas the professional builder derives it from the card
        // type.
        nameId.setNameQualifier("VITALE");
        subj.setNameID(nameId);

        assertion.setSubject(subj);

        return assertion;
    }

    private XMLObject createSamlObject(final QName qname) {
        return SamlHelper.INSTANCE.getXmlObjectBuilderFactory().getBuilder(qname)
            .buildObject(qname);
    }

    public Element toSamlAssertionElement() {
        final Assertion vitaleAssertion = toVitaleAssertion();
        try {
            final Marshaller marshaller = SamlHelper.INSTANCE.getMarshallerFactory()
                .getMarshaller(vitaleAssertion);
            // The assertion is not signed, so marshalling alone gives the final element; any
            // failure is wrapped in AmoContextException.
            return marshaller.marshall(vitaleAssertion);
        } catch (final MarshallingException ex) {
            throw new AmoContextException("Erreur lors de la sérialisation SAML 2.0", ex);
        }
    }
}
