/*
 * Loads a PKCS12 keystore from a stream or from a path and wraps load failures in
 * IGCSanteException. The path variant opens the file or falls back to a classpath resource. It
 * then passes the stream to the stream variant and closes it afterwards.
 */
package fr.solmedex.igcsante.p12;

import fr.solmedex.igcsante.IGCSanteException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IGCSanteP12Loader {
    
    private static final Logger log = LoggerFactory.getLogger(IGCSanteP12Loader.class);
    
    public static KeyStore load(final InputStream input, final String p12Password) {
        
        try {
            
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A null password throws NullPointerException, which is caught below with the I/O and
            // format errors so callers see one exception type.
            keyStore.load(input, p12Password.toCharArray());
            return keyStore;
            
        } catch (NullPointerException | IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException ex) {
            throw new IGCSanteException("Erreur lors du chargement du fichier de certificat.", ex);
        }
        
    }
    
    public static KeyStore load(final String p12Path, final String p12Password) {
        
        try {
            
            log.info("Try to load {}", p12Path);
            
            InputStream input = null;
            
            try {
                input = new FileInputStream(p12Path);
            } catch (final FileNotFoundException fileNotFoundException) {
                // Repli sur le classpath avec le seul nom du fichier
                final String resourceName = p12Path.substring(p12Path.lastIndexOf("/")+1);
                // Only the name after the last slash is looked up, so "conf/certs/a.p12" becomes
                // "a.p12"; a path with no slash is used whole because lastIndexOf gives -1.
                log.info("Try to find in the classpath {}", resourceName);
                input = IGCSanteP12Loader.class.getClassLoader().getResourceAsStream(resourceName);
                // When neither source exists, the original FileNotFoundException is rethrown and
                // wrapped below with the requested path.
                if (null == input)
                    throw fileNotFoundException;
            }
            
            // Try-with-resources closes the stream once the keystore is loaded, whether loading
            // succeeds or throws.
            try (InputStream opened = input) {
                return load(opened, p12Password);
            }
            
        } catch (NullPointerException | IOException ex) {
            throw new IGCSanteException(String.format("Erreur lors du chargement du fichier de certificat : %s", p12Path), ex);
        }
        
    }
    
}
