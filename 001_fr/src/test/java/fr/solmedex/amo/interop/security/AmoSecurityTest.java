/*
 * Tests for the AMO-side key and trust managers. AmoP12KeyManager serves one alias from a PKCS#12
 * store with a one-element chain. AmoTrustStoreManager loads a JKS trust store and must be
 * initialised with init() before its trust managers are read. A wrong password is reported as
 * AmoException by both: the key manager raises it from its constructor, the trust store manager
 * from init().
 */
package fr.solmedex.amo.interop.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.solmedex.amo.interop.AmoException;
import fr.solmedex.amo.interop.security.p12.AmoP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12KeyManager;
import fr.solmedex.igcsante.p12.IGCSanteP12Loader;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class AmoSecurityTest {

    @Test
    void keyManagerServesTheFirstAliasWithAChainOfOne() throws Exception {
        final KeyStore keyStore = IGCSanteP12Loader.load("client.p12", "changeit");
        final AmoP12KeyManager keyManager = new AmoP12KeyManager(keyStore, "changeit");

        // The key type and issuer arguments do not restrict the choice here; the alias returned is
        // then used to check every getter against the raw KeyStore.
        final String alias = keyManager.chooseClientAlias(new String[] {"RSA"}, null, null);
        assertEquals(keyStore.getCertificate(alias), keyManager.getCertificate());
        // Alias lookup ignores case: the upper-cased alias still returns the key stored under the
        // original alias.
        assertEquals(keyStore.getKey(alias, "changeit".toCharArray()), keyManager.getPrivateKey(alias.toUpperCase()));
        // Unlike IGCSanteP12KeyManager, which returns two certificates for the same store, this
        // manager returns only the leaf certificate as its chain.
        assertArrayEquals(new X509Certificate[] {keyManager.getCertificate()}, keyManager.getCertificateChain(alias));
        // An alias that is not the served one yields null rather than an exception.
        assertNull(keyManager.getPrivateKey("autre"));
        assertThrows(AmoException.class, () -> new AmoP12KeyManager(keyStore, "mauvais"));
    }

    @Test
    void trustStoreTrustsTheStandInAuthorityOnly() throws Exception {
        final AmoTrustStoreManager manager = new AmoTrustStoreManager("truststore.jks", "changeit");
        // init() loads the store; getServerTrustManager is only read after it.
        manager.init();
        final X509TrustManager trustManager = (X509TrustManager) manager.getServerTrustManager()[0];

        final X509Certificate[] chain =
                new IGCSanteP12KeyManager(IGCSanteP12Loader.load("serveur.p12", "changeit"), "changeit").getCertificateChain();
        // Passes without exception because the server chain is issued by an authority in
        // truststore.jks.
        trustManager.checkServerTrusted(chain, "RSA");

        try (FileInputStream other = new FileInputStream("../stubs/pki/autre-ac.cer")) {
            final X509Certificate autre = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(other);
            // A self-contained certificate from another authority is refused with the standard
            // CertificateException.
            assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] {autre}, "RSA"));
        }
        assertThrows(AmoException.class, () -> new AmoTrustStoreManager("truststore.jks", "mauvais").init());
    }
}
