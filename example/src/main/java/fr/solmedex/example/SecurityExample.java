/*
 * Runnable walkthrough of the libraries. It starts a site that serves the test PKI files and an
 * AMO service from the folder given as argument, then points the gamme base URL property at the
 * site. A Spring context then wires the trust store manager, the card key manager and a CXF
 * endpoint factory. The program calls the echo service over mutual TLS, prints the retained
 * exchange log, builds and prints both header contexts and both SAML assertions, and finally looks
 * up an OID and its parent.
 */
package fr.solmedex.example;

import fr.solmedex.amo.interop.cxf.AmoCxfContext;
import fr.solmedex.amo.interop.cxf.AmoCxfExchangeLogRetentioner;
import fr.solmedex.amo.interop.cxf.AmoCxfWsEndPointFactory;
import fr.solmedex.amo.interop.header.AmoContextBuilder;
import fr.solmedex.igcsante.IGCSanteGammeCertificat;
import fr.solmedex.igcsante.IGCSanteTrustoreManager;
import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;
import fr.solmedex.oid.Oid;
import fr.solmedex.oid.Oids;
import fr.solmedex.stubs.AmoEchoService;
import fr.solmedex.stubs.AmoServiceStub;
import fr.solmedex.stubs.IgcSanteSiteStub;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.w3c.dom.Element;

/**
 * Exemple : une application Spring qui appelle un service AMO sur TLS mutuel et construit ses entêtes,
 * contre les stand-ins de stubs/ (argument : le dossier de la PKI de test).
 */
public class SecurityExample {

    /**
     * Set in main before the Spring context starts, because the keyManager bean reads it when it
     * is created.
     */
    static Path pki;

    @Configuration
    @EnableScheduling
    static class Application {

        @Bean
        IGCSanteTrustoreManager igcSanteTrustoreManager() {
            return IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST));
        }

        /**
         * Runs when the context has finished refreshing and loads the certificates and CRLs into
         * the same singleton the endpoint factory was given.
         */
        @EventListener(ContextRefreshedEvent.class)
        void loadCertificates() {
            igcSanteTrustoreManager().loadCertificateAndCRLs();
        }

        @Bean
        IGCSanteP12KeyManager keyManager() {
            return new IGCSanteP12KeyManager(IGCSanteP12Loader.load(pki.resolve("client.p12").toString(), "changeit"),
                                             "changeit");
        }

        @Bean
        AmoCxfExchangeLogRetentioner amoCxfExchangeLogRetentioner() {
            return new AmoCxfExchangeLogRetentioner();
        }

        @Bean
        AmoCxfWsEndPointFactory amoCxfWsEndPointFactory() {
            // The factory combines the card key manager for client authentication with the IGC
            // Santé trust managers that check the server.
            return new AmoCxfWsEndPointFactory(keyManager(), igcSanteTrustoreManager().getTrustManagers());
        }
    }

    public static void main(final String[] args) throws Exception {
        // Without an argument, the PKI folder is resolved from the working directory.
        pki = Path.of(args.length > 0 ? args[0] : "stubs/pki");
        try (IgcSanteSiteStub site = new IgcSanteSiteStub(pki);
             AmoServiceStub amo = AmoServiceStub.start(pki)) {
            // Set before the Spring context starts, so the trust store manager fetches from the
            // local site rather than the default base URL.
            System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, site.getBaseUrl());
            try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Application.class)) {

                // Creates a client proxy for the service interface at the address where the AMO
                // service is listening.
                final AmoEchoService service = spring.getBean(AmoCxfWsEndPointFactory.class)
                        .createEndPoint(AmoEchoService.class, amo.getAddress());
                System.out.println("== Réponse du service AMO (stand-in)\n" + service.echo("bonjour"));

                // The retained log is looked up by the exchange id AmoCxfContext reports as
                // current, and the file at that path is printed.
                final Path exchange = spring.getBean(AmoCxfExchangeLogRetentioner.class).getExchangeLogs()
                        .get(AmoCxfContext.getCurrent().getExchangeId()).getPath();
                System.out.println("\n== Échange retenu " + exchange + "\n" + Files.readString(exchange));

                final IGCSanteP12KeyManager card = spring.getBean(IGCSanteP12KeyManager.class);
                final AmoContextBuilder contexte = new AmoContextBuilder();
                // Fills every child through and(). The card DN gives the PS NameID, card type "00"
                // gives the CPS qualifier, the "Authentification" alias is matched without regard
                // to case, and the Vitale id becomes 000001234567.
                contexte.ctxBam().setEmetteur("EMETTEUR").setTemps(Instant.now()).setGrandRegime("01")
                        .setCodeCaisse("751").setCodeCentre("0001").setNirAssure("1800175123456", "12")
                        .setBeneficiaire("00001980", 2, "2800175123456", "34")
                        .and().ctxLps().setEmetteur("EMETTEUR").setTemps(Instant.now())
                        .setLpsInfo("IDAM42", "1.0", UUID.randomUUID(), "exemple")
                        .and().assertionPs().setInstant(Instant.now())
                        .setIssuer(card.getCertificate().getSubjectX500Principal().getName()).setCardType("00")
                        .setCodeSpecialiteAMO("01")
                        .setSignature(card.getPrivateKey("Authentification"), card.getCertificate(), card.getCertificateChain())
                        .and().assertionVitale().setCarteVitaleId("1234567").setIssuer("EMETTEUR").setInstant(Instant.now());

                System.out.println("\n== CTXBAM\n" + jaxb(contexte.ctxBam().toContexteBAM()));
                System.out.println("\n== CTXLPS\n" + jaxb(contexte.ctxLps().toContexteLPS()));
                System.out.println("\n== Assertion SAML du professionnel (signée)\n" + dom(contexte.assertionPs().toSamlAssertionElement()));
                System.out.println("\n== Assertion SAML Vitale\n" + dom(contexte.assertionVitale().toSamlAssertionElement()));

                // orElseThrow stops the example if the value is not registered; getParent returns
                // its nearest registered ancestor.
                final Oid oid = Oids.get("1.2.250.1.213").orElseThrow();
                final Oid parent = oid.getParent().orElseThrow();
                System.out.println("\n== OID " + oid + " (" + oid.name() + "), parent " + parent + " (" + parent.name() + ")");
            }
        }
    }

    static String jaxb(final Object contexte) throws Exception {
        final Marshaller marshaller = JAXBContext.newInstance(contexte.getClass()).createMarshaller();
        // Unlike the tests, the output is indented and keeps the XML declaration, for reading
        // rather than comparison.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        final StringWriter out = new StringWriter();
        marshaller.marshal(contexte, out);
        return out.toString();
    }

    static String dom(final Element element) throws Exception {
        final StringWriter out = new StringWriter();
        // A transformer with no stylesheet copies the element as it is, including the signature of
        // the PS assertion.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
