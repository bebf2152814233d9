/*
 * Serves one client key and its certificate chain to JSSE during TLS handshakes, read once from
 * the first alias of a PKCS12 keystore. The constructor fills all four fields and rejects a
 * certificate whose notAfter has passed. The X509KeyManager methods then answer from these fields
 * alone. Client alias lookups return that alias, server lookups return null, and key or chain
 * lookups match the alias case-insensitively.
 */
package fr.solmedex.igcsante.p12;

import fr.solmedex.igcsante.IGCSanteException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IGCSanteP12KeyManager implements X509KeyManager {
    
    private static final Logger log = LoggerFactory.getLogger(IGCSanteP12KeyManager.class);
    
    private String alias;
    private PrivateKey key;
    private X509Certificate certificate;
    private X509Certificate[] certificateChain;
    
    /**
     * Lit la clé, le certificat et la chaîne de certification du premier alias du keystore.
     * Le certificat doit être encore valide.
     * @param keyStore Le keystore.
     * @param password Le mot de passe p12.
     */
    public IGCSanteP12KeyManager(final KeyStore keyStore, final String password) {
        
        try {
            
            log.info("Lecture du keystore.");
            
            // Only the first alias is used; on an empty keystore nextElement throws
            // NoSuchElementException, which the catch below does not wrap.
            alias = keyStore.aliases().nextElement();
            key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
            certificate = (X509Certificate) keyStore.getCertificate(alias);
            
            log.debug("Certificat {} lu : {}", alias, certificate.getSubjectX500Principal().toString());
            
            // Checked against the clock once, at construction: a notAfter of yesterday makes the
            // constructor throw, and expiry is not checked again afterwards.
            if (certificate.getNotAfter().before(new Date()))
                throw new IGCSanteException(String.format("Le certificat %s n'est plus valide, notAfter %s",
                                                          certificate.getSubjectX500Principal().toString(),
                                                          new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(certificate.getNotAfter())));

            // The chain entries are cast one by one into a typed array so getCertificateChain can
            // return it as is; an entry that is not X509 raises ClassCastException.
            certificateChain = Stream.of(keyStore.getCertificateChain(alias))
                                     .map(X509Certificate.class::cast)
                                     .toArray(X509Certificate[]::new);
            
        } catch (KeyStoreException | NoSuchAlgorithmException |UnrecoverableKeyException ex) {
            throw new IGCSanteException("Erreur lors de la lecture du keystore", ex);
        }
        
    }
    
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return new String[] {alias};
    }

    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        return alias;
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        // Null tells JSSE that this manager has no server-side identity.
        return null;
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return null;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
    
    @Override
    public X509Certificate[] getCertificateChain(final String forAlias) {
        // A null or different alias yields null, so JSSE finds no chain for it; an alias read as
        // "Auth" also matches "AUTH".
        return alias.equalsIgnoreCase(forAlias) ? certificateChain : null;
    }

    @Override
    public PrivateKey getPrivateKey(final String forAlias) {
        // Uses the same case-insensitive match as the chain lookup, so a caller gets either both
        // the key and the chain or neither.
        return alias.equalsIgnoreCase(forAlias) ? key : null;
    }
    
}
