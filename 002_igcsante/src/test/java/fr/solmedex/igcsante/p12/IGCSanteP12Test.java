/*
 * Tests for IGCSanteP12Loader and IGCSanteP12KeyManager on the test PKI files. The loader reads a
 * PKCS#12 store from disk, else from the classpath by file name, else fails with the path in its
 * message. The key manager always serves the store's first alias with its full chain, and its
 * constructor refuses an expired certificate.
 */
package fr.solmedex.igcsante.p12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.igcsante.IGCSanteException;

import java.security.KeyStore;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class IGCSanteP12Test {

    static final String PKI = "../stubs/pki/";

    @Test
    void loadsFromFileThenClasspathElseNamesThePath() throws Exception {
        assertTrue(IGCSanteP12Loader.load(PKI + "client.p12", "changeit").containsAlias("authentification"));
        // Absent du disque : repli sur le classpath avec le seul nom du fichier.
        assertTrue(IGCSanteP12Loader.load("/absent/serveur.p12", "changeit").isKeyEntry("authentification"));

        final IGCSanteException absent = assertThrows(IGCSanteException.class,
                () -> IGCSanteP12Loader.load("/absent/inconnu.p12", "changeit"));
        // When neither source has the file, the message names the path exactly as it was given.
        assertTrue(absent.getMessage().contains("/absent/inconnu.p12"));
        // A wrong password also surfaces as the unchecked IGCSanteException.
        assertThrows(IGCSanteException.class, () -> IGCSanteP12Loader.load(PKI + "client.p12", "mauvais"));
    }

    @Test
    void keyManagerServesTheFirstAliasKeyAndChain() throws Exception {
        final IGCSanteP12KeyManager keyManager =
                new IGCSanteP12KeyManager(IGCSanteP12Loader.load(PKI + "client.p12", "changeit"), "changeit");

        final String alias = keyManager.chooseClientAlias(new String[] {"RSA"}, null, null);
        // The key type is ignored: an EC request still returns the single served alias.
        assertArrayEquals(new String[] {alias}, keyManager.getClientAliases("EC", null));
        assertTrue(keyManager.getCertificate().getSubjectX500Principal().getName().startsWith("CN=899700218896+UID="));
        // The chain holds two certificates, the card certificate and its issuer.
        assertEquals(2, keyManager.getCertificateChain().length);
        // Alias lookup ignores case.
        assertArrayEquals(keyManager.getCertificateChain(), keyManager.getCertificateChain(alias.toUpperCase()));
        assertNull(keyManager.getCertificateChain("autre"));
        // Server aliases are never served, so server-side TLS use gets null.
        assertNull(keyManager.getServerAliases("RSA", null));

        // La clé privée est bien celle du certificat.
        final Signature signer = Signature.getInstance("SHA256withRSA");
        // Signing with the served private key and verifying with the served certificate's public
        // key shows that the two belong together.
        signer.initSign(keyManager.getPrivateKey(alias));
        signer.update(new byte[] {1, 2, 3});
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyManager.getCertificate());
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void keyManagerRefusesAnExpiredCertificate() {
        final KeyStore expired = IGCSanteP12Loader.load(PKI + "client-expire.p12", "changeit");
        // Validity is checked when the key manager is built, not at handshake time.
        final IGCSanteException ex = assertThrows(IGCSanteException.class,
                () -> new IGCSanteP12KeyManager(expired, "changeit"));
        assertTrue(ex.getMessage().contains("n'est plus valide"));
    }
}
