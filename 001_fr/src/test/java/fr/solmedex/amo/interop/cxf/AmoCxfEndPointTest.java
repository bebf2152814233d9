/*
 * Integration tests that start a stub certificate site and a stub AMO SOAP service, then build a
 * Spring context holding the endpoint factory and the exchange-log retention. Each test calls the
 * echo service with a client certificate and inspects the logged exchange files. The static fields
 * are shared by all tests, so retained logs carry over from one test to the next. Tests that count
 * logs therefore call clear() first, or count only after enough calls to fill the retention.
 * AmoCxfContext keeps the last exchange id per thread, and exchangeLog() uses it to find the file
 * of the call just made on the test thread.
 */
package fr.solmedex.amo.interop.cxf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.igcsante.IGCSanteGammeCertificat;
import fr.solmedex.igcsante.IGCSanteTrustoreManager;
import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;
import fr.solmedex.stubs.AmoEchoService;
import fr.solmedex.stubs.AmoServiceStub;
import fr.solmedex.stubs.IgcSanteSiteStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class AmoCxfEndPointTest {

    /**
     * The path is relative to the working directory, so the tests must run from the module
     * directory to reach the PKI files.
     */
    static final Path PKI = Path.of("../stubs/pki");

    static IgcSanteSiteStub site;
    static AmoServiceStub amo;
    static AnnotationConfigApplicationContext spring;
    static AmoCxfWsEndPointFactory factory;
    static AmoCxfExchangeLogRetentioner retentioner;

    @Configuration
    static class Application {

        @Bean
        IGCSanteTrustoreManager igcSanteTrustoreManager() {
            final IGCSanteTrustoreManager manager = IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST));
            // This runs while start() builds the context, after the base URL property already
            // points at the stub site.
            manager.loadCertificateAndCRLs();
            return manager;
        }

        @Bean
        AmoCxfExchangeLogRetentioner amoCxfExchangeLogRetentioner() {
            return new AmoCxfExchangeLogRetentioner();
        }

        @Bean
        AmoCxfWsEndPointFactory amoCxfWsEndPointFactory(final IGCSanteTrustoreManager igcSante) {
            // The client key comes from client.p12 with password changeit; its subject is the text
            // the echo stub appends in the first test.
            return new AmoCxfWsEndPointFactory(
                    new IGCSanteP12KeyManager(IGCSanteP12Loader.load("client.p12", "changeit"), "changeit"),
                    igcSante.getTrustManagers());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        site = new IgcSanteSiteStub(PKI);
        // This must be set before the Spring context is created below.
        System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, site.getBaseUrl());
        amo = AmoServiceStub.start(PKI);
        spring = new AnnotationConfigApplicationContext(Application.class);
        factory = spring.getBean(AmoCxfWsEndPointFactory.class);
        retentioner = spring.getBean(AmoCxfExchangeLogRetentioner.class);
    }

    @AfterAll
    static void stop() {
        // Resources are closed in the reverse order of their creation. The property is cleared
        // last so it does not leak into other test classes.
        spring.close();
        amo.close();
        site.close();
        System.clearProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY);
    }

    static String exchangeLog() throws Exception {
        // This throws NullPointerException if this thread's last exchange is no longer retained,
        // for example after it was evicted.
        return Files.readString(retentioner.getExchangeLogs().get(AmoCxfContext.getCurrent().getExchangeId()).getPath());
    }

    @Test
    void callReachesTheServiceWithTheClientCertificateAndIsRetained() throws Exception {
        final AmoEchoService service = factory.createEndPoint(AmoEchoService.class, amo.getAddress());

        // The stub answers with the input, then " | ", then the subject of the client certificate
        // it received.
        assertEquals("bonjour | CN=899700218896+UID=8997002188960,OU=899700218896,O=Cabinet de test,C=FR",
                     service.echo("bonjour"));

        final String log = exchangeLog();
        assertTrue(log.contains("<entree>bonjour</entree>"), log);
        assertTrue(log.contains("bonjour | CN=899700218896"), log);
    }

    @Test
    void suppliedMessageIdIsSent() throws Exception {
        factory.setMessageIdSupplier(() -> "urn:uuid:00000000-0000-0000-0000-000000000042");
        try {
            factory.createEndPoint(AmoEchoService.class, amo.getAddress()).echo("id");
        } finally {
            // The supplier is reset in finally so later tests go back to the default message ids
            // even if the call fails.
            factory.setMessageIdSupplier(null);
        }
        // The supplied id must appear as the WS-Addressing MessageID header of the logged request.
        assertTrue(exchangeLog().contains("MessageID xmlns=\"http://www.w3.org/2005/08/addressing\">urn:uuid:00000000-0000-0000-0000-000000000042<"),
                   exchangeLog());
    }

    @Test
    void faultSentWithHttp400ReachesTheCallerAsASoapFault() {
        final AmoEchoService service = factory.createEndPoint(AmoEchoService.class, amo.getAddress());
        // An empty input makes the stub answer with a fault over HTTP 400. It still reaches the
        // caller as a SOAPFaultException with the SOAP 1.2 Sender code.
        final SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> service.echo(""));
        assertEquals("Entrée vide", fault.getMessage());
        assertEquals("Sender", fault.getFault().getFaultCodeAsQName().getLocalPart());
    }

    @Test
    void aRequestLeftWithoutResponseDoesNotStopTheRetention() throws Exception {
        retentioner.clear();
        // Nothing listens on port 1, so this request is logged but never gets a response.
        assertThrows(WebServiceException.class,
                     () -> factory.createEndPoint(AmoEchoService.class, "https://localhost:1/amo").echo("perdu"));

        final AmoEchoService service = factory.createEndPoint(AmoEchoService.class, amo.getAddress());
        for (int i = 0; i < 7; i++) {
            service.echo("ensuite " + i);
        }
        // Seven answered calls after the lost request still leave exactly five logs, so the open
        // request does not block eviction.
        assertEquals(5, retentioner.getExchangeLogs().size());
    }

    static LogEvent event(final EventType type, final String exchangeId) {
        final LogEvent event = new LogEvent();
        event.setType(type);
        event.setExchangeId(exchangeId);
        return event;
    }

    @Test
    void concurrentExchangesKeepTheRetentionConsistent() throws Exception {
        retentioner.clear();
        final Callable<Void> exchanges = () -> {
            for (int i = 0; i < 500; i++) {
                final String id = UUID.randomUUID().toString();
                // Eight threads each log 500 request and response pairs, 4000 exchanges in all,
                // racing on the shared retention.
                retentioner.handle(event(EventType.REQ_OUT, id), "requête " + id);
                retentioner.handle(event(EventType.RESP_IN, id), "réponse " + id);
            }
            return null;
        };
        final ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            for (final Future<Void> result : threads.invokeAll(Collections.nCopies(8, exchanges))) {
                result.get();
            }
        } finally {
            threads.shutdown();
        }
        // Chaque fichier d'échange restant est connu de la rétention, et inversement.
        final Set<Path> retained = retentioner.getExchangeLogs().values().stream()
                .map(AmoCxfExchangeLogRetentioner.AmoCxfExchangeFileInfo::getPath).collect(Collectors.toSet());
        // This uses the directory of any retained file, so at least one exchange must remain.
        // Comparing the two sets shows there are no orphan files and no entries without a file.
        try (Stream<Path> files = Files.list(retained.iterator().next().getParent())) {
            assertEquals(retained, files.collect(Collectors.toSet()));
        }
    }

    @Test
    void onlyTheLatestExchangesAreKeptUntilCleared() throws Exception {
        final AmoEchoService service = factory.createEndPoint(AmoEchoService.class, amo.getAddress());
        service.echo("premier");
        // The id is captured right after the first call, while it is still this thread's latest
        // exchange.
        final String first = AmoCxfContext.getCurrent().getExchangeId();
        final Path firstLog = retentioner.getExchangeLogs().get(first).getPath();

        for (int i = 0; i < 6; i++) {
            service.echo("suivant " + i);
        }
        // After seven calls with five kept, the first exchange is evicted and its file is deleted.
        assertFalse(retentioner.getExchangeLogs().containsKey(first));
        assertFalse(Files.exists(firstLog));
        assertTrue(exchangeLog().contains("suivant 5"));

        retentioner.clear();
        assertTrue(retentioner.getExchangeLogs().isEmpty());
        // La rétention reprend après clear : seuls les 5 derniers échanges restent.
        for (int i = 0; i < 7; i++) {
            service.echo("après " + i);
        }
        assertEquals(5, retentioner.getExchangeLogs().size());
    }
}
