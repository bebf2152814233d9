/*
 * Builds and signs an OpenSAML 2.0 assertion for a health professional. Callers set the issue
 * instant, the issuer DN (from which the subject id is taken), the card type, optional attributes
 * and a signing credential, then call toSamlAssertionElement. That method assembles the assertion
 * with toPsAssertion, marshals it to a DOM element and only then computes the signature, because
 * the signer works on the marshalled DOM. Builder, marshaller and key-info factories all come from
 * the SamlHelper singleton.
 */
package fr.solmedex.amo.interop.header.saml;

import com.sun.istack.NotNull;

import fr.solmedex.amo.interop.header.AmoContextBuilder;
import fr.solmedex.amo.interop.header.AmoContextException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Constructeur de l'assertion SAML Professionnel de l'AMO
 */
public class AssertionPsBuilder {

    private static final Logger         log           = LoggerFactory.getLogger(AssertionPsBuilder.class);
    private static final ObjectFactory  WSSEC_FACTORY = new ObjectFactory();

    /**
     * toPsAssertion reads instant.toEpochMilli(), so this must be set before building.
     */
    @NotNull
    private Instant instant;
    private LdapName issuerName;
    private String   subjectNameId;
    private String   subjectNameQualifier;
    /**
     * Serves both as the signing credential and as the source of the KeyInfo embedded in the
     * signature.
     */
    private Credential signatureCredential;
    private String     codeSpecialite;       // Code spécialité RPPS / S_SPEC 
    private String     codeSpecialiteAMO;    // Code spécialité AMO / SPEC_AMO
    private String     identifiantFacturation; // Numéro FINESS / NUM-FT
    private String     secteurActivite;       // Secteur d'activité : Code Libre 

    private AmoContextBuilder parent;

    public AssertionPsBuilder(final AmoContextBuilder parent) {
        this.parent = parent;
    }

    public AssertionPsBuilder() {
    }

    public AmoContextBuilder and() {
        return parent;
    }

    /**
     * True when no issuer was set or its DN had no CN, since setIssuer then leaves subjectNameId
     * null.
     */
    public boolean isEmpty() {
        return (issuerName == null || subjectNameId == null);
    }

    public AssertionPsBuilder setInstant(final Instant instant) {
        this.instant = instant;
        return this;
    }

    public Instant getInstant() {
        return instant;
    }

    /**
     * Parses the DN and keeps the first CN found as the subject id. LdapName lists RDNs from the
     * right end of the string, so with several CNs the rightmost wins. An invalid name becomes an
     * AmoContextException.
     */
    public AssertionPsBuilder setIssuer(final String issuer) {
        try {
            issuerName = new LdapName(issuer);

            issuerName.getRdns().stream().filter(rdn -> rdn.getType().equals("CN"))
                      .findFirst()
                      .ifPresent(rdn -> {
                                      // Rdn.toString gives the whole RDN in string form, type
                                      // included, for example "CN=801234567+SN=A".
                                      subjectNameId = rdn.toString();
                      });

            // Sans CN, pas d'identifiant ; un CN sans partie multivaluée est pris en entier.
            if (subjectNameId != null) {
                final int plus = subjectNameId.indexOf("+");
                // Drops the three-character "CN=" prefix and anything from a '+' onward. For
                // example, "CN=801234567+SN=A" gives "801234567", and "CN=ABC" gives "ABC".
                subjectNameId = subjectNameId.substring(3, plus < 0 ? subjectNameId.length() : plus);
            }

            return this;
        } catch (final InvalidNameException ex) {
            throw new AmoContextException("issuer not a valid ldap name " + issuer, ex);
        }
    }

    public AssertionPsBuilder setSignature(final PrivateKey key,
            final X509Certificate certificate,final X509Certificate[] certificateChain) {
        setSignature(createCredential(key, certificate, certificateChain));
        return this;
    }

    public AssertionPsBuilder setSignature(final Credential credential) {
        this.signatureCredential = credential;
        return this;
    }

    /**
     * Maps the two-digit card code to the subject NameID qualifier; for example, "01" gives "CPF",
     * and any unknown code is kept as is. A null argument throws NullPointerException from the
     * string switch.
     */
    public AssertionPsBuilder setCardType(final String cardType) {
        switch (cardType) {
        case "00":
            this.subjectNameQualifier = "CPS";
            return this;
        case "01":
            this.subjectNameQualifier = "CPF";
            return this;
        case "02":
            this.subjectNameQualifier = "CDE-CPE";
            return this;
        case "03":
            this.subjectNameQualifier = "CPA";
            return this;
        default:
            this.subjectNameQualifier = cardType;
            return this;
        }
    }

    public AssertionPsBuilder setCodeSpecialite (final String  codeSpecialite) {
        this.codeSpecialite = codeSpecialite;
        return this;
    }

    public AssertionPsBuilder setCodeSpecialiteAMO (final String  codeSpecialiteAMO) {
        this.codeSpecialiteAMO = codeSpecialiteAMO;
        return this;
    }

    public  AssertionPsBuilder setSecteurActivite(final String secteurActivite) {
        this.secteurActivite = secteurActivite;
        return this;
    }

    public AssertionPsBuilder setIdentifiantFacturation ( final String identifiantFacturation) {
        this.identifiantFacturation = identifiantFacturation;
        return  this;
    }

    public String getSubjectNameId() {
        return subjectNameId;
    }

    /**
     * Assembles issuer, subject, attributes and a Signature whose digest and value stay empty
     * until Signer runs after marshalling.
     */
    private Assertion toPsAssertion() {
        final Assertion assertion = new AssertionBuilder().buildObject();
        assertion.setVersion(SAMLVersion.VERSION_20);
        // An xs:ID cannot start with a digit, and a UUID may, hence the underscore prefix.
        assertion.setID("_" + UUID.randomUUID().toString());
        assertion.setIssueInstant(new DateTime(instant.toEpochMilli()));

        final Issuer issuer = (Issuer) createSamlObject(Issuer.DEFAULT_ELEMENT_NAME);
        // The full issuer DN is sent as an X509 subject name.
        issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        issuer.setValue(issuerName.toString());
        assertion.setIssuer(issuer);

        final Subject subj = (Subject) createSamlObject(Subject.DEFAULT_ELEMENT_NAME);
        final NameID nameId = (NameID) createSamlObject(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(subjectNameId);
        nameId.setNameQualifier(subjectNameQualifier);
        subj.setNameID(nameId);

        assertion.setSubject(subj);

        // Only non-null optional values become attributes. HashMap iteration order is unspecified,
        // so attribute order in the output is too. An empty map still adds an empty
        // AttributeStatement.
        Map<String, String> attributes = new HashMap<>();
        if (codeSpecialiteAMO != null) {
            attributes.put("codeSpecialiteAMO", codeSpecialiteAMO);
        } 
        if (codeSpecialite != null) {
            attributes.put("codeSpecialite", codeSpecialite);
        }
        if (identifiantFacturation != null) {
            attributes.put("identifiantFacturation", identifiantFacturation);
        }
        if (secteurActivite != null) {
            attributes.put("secteurActivite", secteurActivite);
        }
        assertion.getAttributeStatements().add(createAttributeStatement(attributes));

        try {
            final Signature signature = (Signature) SamlHelper.INSTANCE.getXmlObjectBuilderFactory()
                .getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                .buildObject(Signature.DEFAULT_ELEMENT_NAME);

            signature.setSigningCredential(signatureCredential);
            // RSA-SHA256 with exclusive canonicalization; the credential must therefore hold an
            // RSA private key for signing to succeed.
            signature.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            signature.setCanonicalizationAlgorithm(
                "http://www.w3.org/2001/10/xml-exc-c14n#");

            // The contents of the KeyInfo, such as the certificate, depend on how SamlHelper
            // configures its generator factory.
            final KeyInfo keyInfo = SamlHelper.INSTANCE.getKeyInfoGeneratorFactory()
                .newInstance()
                .generate(signatureCredential);
            signature.setKeyInfo(keyInfo);
            assertion.setSignature(signature);
            return assertion;
        } catch (final org.opensaml.security.SecurityException se) {
            throw new AmoContextException("Erreur lors de la signature de l'assertion SAML 2.0",
                se);
        }
    }

    /**
     * Order matters here. Marshalling must come first so the Signature has a DOM to work on.
     * signObject then fills in digest and signature value in place, so the returned element
     * already carries them.
     */
    public Element toSamlAssertionElement() {
        final Assertion assertion  = toPsAssertion();
        try {
            final Marshaller marshaller = SamlHelper.INSTANCE.getMarshallerFactory()
                .getMarshaller(assertion);
            final Element assertionElement = marshaller.marshall(assertion);

            Signer.signObject(assertion.getSignature());

            return assertionElement;
        } catch ( MarshallingException | SignatureException ex) {
            throw new AmoContextException("Erreur lors de la sérialisation SAML 2.0", ex);
        }
        
    }

    private XMLObject createSamlObject(final QName qname) {
        return SamlHelper.INSTANCE.getXmlObjectBuilderFactory()
            .getBuilder(qname).buildObject(qname);
    }

    private BasicX509Credential createCredential(final PrivateKey key,
            final X509Certificate certificate,final X509Certificate[] certificateChain) {
        // The credential is made from the end certificate and private key alone.
        return new BasicX509Credential(certificate, key);
    }

    /**
     * Creates one Attribute per map entry, each holding a single xs:string value; a null map
     * yields an empty statement.
     */
    private AttributeStatement createAttributeStatement(final Map<String, String> attributes) {
        AttributeStatement attributeStatement = new AttributeStatementBuilder().buildObject();
        AttributeBuilder attributeBuilder = new AttributeBuilder();

        if (attributes != null ) {
        for ( Map.Entry<String, String> entry : attributes.entrySet()) {
        final Attribute attribute = attributeBuilder.buildObject();
        attribute.setName(entry.getKey());
        XSStringBuilder stringBuilder = new XSStringBuilder();
        final XSString attributeValue = stringBuilder.buildObject(
            AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        attributeValue.setValue(entry.getValue());
        attribute.getAttributeValues().add(attributeValue);
        attributeStatement.getAttributes().add(attribute);
        }
        }

        return attributeStatement;
    }

}
