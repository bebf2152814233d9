/*
 * Tests for IGCSanteTrustoreManager and IGCSanteSSLSocketFactory. IgcSanteSiteStub serves the
 * certificate and CRL files of a test PKI folder. The gamme base URL system property is pointed at
 * it, or at an unreachable port, before the manager is created and loaded. The tests check that
 * the trust manager accepts a valid chain, rejects a revoked or foreign one, and falls back to the
 * classpath certificate without a CRL. They also run concurrent checks against the shared trust
 * manager and a full mutual TLS exchange. The property is read on every URL lookup, so each test
 * sets it and resetBaseUrl clears it.
 */
package fr.solmedex.igcsante;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;
import fr.solmedex.igcsante.ssl.IGCSanteSSLSocketFactory;
import fr.solmedex.stubs.IgcSanteSiteStub;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IGCSanteTrustTest {

    /**
     * Relative to the working directory, so the tests expect to run from the module folder.
     */
    static final String PKI = "../stubs/pki/";

    /**
     * Loads a PKCS#12 store into a key manager and returns its certificate chain as a TLS peer
     * would present it.
     */
    static X509Certificate[] chain(final String p12) {
        return new IGCSanteP12KeyManager(IGCSanteP12Loader.load(PKI + p12, "changeit"), "changeit").getCertificateChain();
    }

    /**
     * loadCertificateAndCRLs has to run before getTrustManagers; the first trust manager is
     * assumed to be the X509 one.
     */
    static X509TrustManager trustManager(final IGCSanteTrustoreManager manager) {
        manager.loadCertificateAndCRLs();
        return (X509TrustManager) manager.getTrustManagers()[0];
    }

    @AfterEach
    void resetBaseUrl() {
        // Clearing the property after each test keeps one test's base URL from leaking into the
        // next, since it is read on each call.
        System.clearProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY);
    }

    @Test
    void gammeFetchedFromTheSiteTrustsItsChainsAndHonoursTheCrl() throws Exception {
        try (IgcSanteSiteStub site = new IgcSanteSiteStub(Path.of(PKI))) {
            System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, site.getBaseUrl());
            // The CRL URL is the base URL followed by the gamme file name and .crl.
            assertEquals(site.getBaseUrl() + "AC-IGC-SANTE-TEST.crl", IGCSanteGammeCertificat.TEST.getCrlUrl());
            final X509TrustManager trustManager =
                    trustManager(IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST)));
            // Avant toute vérification serveur, les émetteurs acceptés sont déjà ceux de la gamme.
            assertEquals("CN=AC IGC-SANTE TEST,O=Stand-in IGC-Sante,C=FR",
                         trustManager.getAcceptedIssuers()[0].getSubjectX500Principal().getName());

            // A chain issued by the fetched gamme passes with no exception.
            trustManager.checkServerTrusted(chain("serveur.p12"), "RSA");

            // Revocation found in the CRL surfaces as the unchecked IGCSanteException, not
            // CertificateException, and its message mentions "revoked".
            final IGCSanteException revoked = assertThrows(IGCSanteException.class,
                    () -> trustManager.checkServerTrusted(chain("serveur-revoque.p12"), "RSA"));
            assertTrue(revoked.getMessage().contains("revoked"), revoked.getMessage());

            try (FileInputStream other = new FileInputStream(PKI + "autre-ac.cer")) {
                final X509Certificate autre = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(other);
                // A certificate from another authority is also refused with IGCSanteException.
                assertThrows(IGCSanteException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] {autre}, "RSA"));
            }
        }
    }

    @Test
    void unreachableSiteFallsBackToTheClasspathWithoutCrl() throws Exception {
        // Nothing listens on port 1, so fetching from the site fails and the manager falls back to
        // the certificate on the classpath.
        System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, "http://localhost:1/");
        final X509TrustManager trustManager =
                trustManager(IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST)));

        // The classpath certificate alone is enough to accept a valid chain.
        trustManager.checkServerTrusted(chain("serveur.p12"), "RSA");
        // Sans CRL, la révocation n'est plus vérifiée.
        trustManager.checkServerTrusted(chain("serveur-revoque.p12"), "RSA");
    }

    @Test
    void concurrentHandshakesAreAllChecked() throws Exception {
        // Uses the unreachable base URL, so no CRL is loaded and only the chain itself is checked.
        System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, "http://localhost:1/");
        final X509TrustManager trustManager =
                trustManager(IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST)));
        final X509Certificate[] serveur = chain("serveur.p12");
        // Each task runs 50 checks against the same trust manager instance.
        final Callable<Void> handshakes = () -> {
            for (int i = 0; i < 50; i++) {
                trustManager.checkServerTrusted(serveur, "RSA");
            }
            return null;
        };
        final ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            // Four copies run on four threads; get() rethrows any failure as ExecutionException,
            // so a check that fails on any thread fails the test.
            for (final Future<Void> result : threads.invokeAll(Collections.nCopies(4, handshakes))) {
                result.get();
            }
        } finally {
            // shutdown in finally releases the pool even when a check fails.
            threads.shutdown();
        }
    }

    @Test
    void mutualTlsThroughTheSocketFactory() throws Exception {
        // The server side uses plain JDK PKIX managers, so only the client side goes through the
        // IGC Santé classes.
        final KeyManagerFactory serverKeys = KeyManagerFactory.getInstance("PKIX");
        serverKeys.init(IGCSanteP12Loader.load(PKI + "serveur.p12", "changeit"), "changeit".toCharArray());
        final TrustManagerFactory serverTrust = TrustManagerFactory.getInstance("PKIX");
        serverTrust.init(IGCSanteP12Loader.load(PKI + "truststore.jks", "changeit"));
        final SSLContext serverContext = SSLContext.getInstance("TLSv1.3");
        serverContext.init(serverKeys.getKeyManagers(), serverTrust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port; the backlog of 1 is enough for the single
        // client, and binding to the loopback address keeps the socket local.
        try (IgcSanteSiteStub site = new IgcSanteSiteStub(Path.of(PKI));
             SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                     .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(IGCSanteGammeCertificat.BASE_URL_PROPERTY, site.getBaseUrl());
            // Requiring client authentication makes the handshake fail unless the client key
            // manager presents its certificate.
            server.setNeedClientAuth(true);
            // The server thread accepts one connection, completes the handshake, writes one byte
            // and returns the client principal it saw. Any exception is returned as text, so the
            // final comparison shows the cause.
            final CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    accepted.startHandshake();
                    accepted.getOutputStream().write(1);
                    return accepted.getSession().getPeerPrincipal().getName();
                } catch (Exception ex) {
                    return ex.toString();
                }
            });

            // Created after the base URL property is set, so the trust manager loads the gamme
            // from the site.
            final X509TrustManager igcSante = trustManager(IGCSanteTrustoreManager.create(List.of(IGCSanteGammeCertificat.TEST)));
            final IGCSanteP12KeyManager client =
                    new IGCSanteP12KeyManager(IGCSanteP12Loader.load(PKI + "client.p12", "changeit"), "changeit");
            try (SSLSocket socket = (SSLSocket) new IGCSanteSSLSocketFactory.Default(client, igcSante)
                    .createSocket("localhost", server.getLocalPort())) {
                // Reading the byte the server wrote proves the handshake completed in both
                // directions.
                assertEquals(1, socket.getInputStream().read());
            }
            // The principal the server authenticated is the client card's subject.
            assertEquals(client.getCertificate().getSubjectX500Principal().getName(), seen.get());
        }
    }
}
