/*
 * Loads a JKS trust store from the classpath and wraps it in an X.509 TrustManagerFactory, whose
 * trust managers are handed out for server certificate checks. init runs after construction and
 * builds the factory and store only while they are still null, so a later call does nothing.
 * Checked key store and I/O errors are rethrown as AmoException.
 */
package fr.solmedex.amo.interop.security;

import fr.solmedex.amo.interop.AmoException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.annotation.PostConstruct;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class AmoTrustStoreManager {
	
	private static final String JKS = "JKS";
	
	private static final String X_509 = "X.509";
	
	private TrustManagerFactory trustManagerFactory;
	
	private KeyStore trustStore;
	
	private String trustPath;
	
	private String trustPassword;
	
    public AmoTrustStoreManager(String trustPath, String trustPassword) {
        this.trustPath = trustPath;
        this.trustPassword = trustPassword;
    }
    
    @PostConstruct
    public void init() {
    	try {
			// A non-null factory means init already ran, so changing the path with setTrustPath
			// afterwards does not reload the store.
			if (this.trustManagerFactory == null) {
					
				this.trustManagerFactory = TrustManagerFactory.getInstance(X_509);
				
				if (this.trustStore == null) {
					
					this.trustStore = KeyStore.getInstance(JKS);
					
					// The path is looked up through the class loader, so it names a classpath
					// resource, not a file on disk.
					try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(trustPath)) {
					
						this.trustStore.load(is, trustPassword.toCharArray());
					}
				}
				// The factory must be initialised with the store before getTrustManagers can be
				// called on it.
				this.trustManagerFactory.init(trustStore);
			}
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException exception) {
			throw new AmoException("Erreur lors de l'initialisation du truststore.", exception);
		}
    }
    
    /**
     * Needs init to have run first; before that the factory field is still null.
     */
    public TrustManager[] getServerTrustManager() {
        return this.trustManagerFactory.getTrustManagers();
    }

	public void setTrustPath(String trustPath) {
		this.trustPath = trustPath;
	}

}
