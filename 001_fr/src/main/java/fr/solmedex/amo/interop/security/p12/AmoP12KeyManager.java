/*
 * Supplies one private key and its certificate, both read from the first alias of a key store, as
 * the client identity in a TLS handshake. The constructor reads everything once. The client alias
 * methods always offer that single alias, and the key and chain lookups answer only for it,
 * ignoring case. The server alias methods return null, so this manager offers no server identity.
 */
package fr.solmedex.amo.interop.security.p12;

import fr.solmedex.amo.interop.AmoException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmoP12KeyManager implements X509KeyManager {

	private final static Logger log = LoggerFactory.getLogger(AmoP12KeyManager.class);

	private String alias;

	private PrivateKey key;

	private X509Certificate certificate;

	private X509Certificate certificateChain[];

	public AmoP12KeyManager(KeyStore keyStore, String password) {
		try {
			log.info("Lecture du keystore.");
			// Only the first alias is used; with an empty store nextElement throws
			// NoSuchElementException, which this catch does not handle.
			alias = keyStore.aliases().nextElement();
			// The same password unlocks both the store and the key entry.
			key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
			certificate = (X509Certificate) keyStore.getCertificate(alias);
			log.info("Ajout dans le keyManager {} du certificat : {} ", alias, certificate.getIssuerDN());

			// The chain holds only this one certificate, with no intermediate certificates from
			// the store.
			certificateChain = new X509Certificate[] { certificate };
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
			throw new AmoException("Erreur lors de la lecture du keystore", ex);
		}
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public X509Certificate[] getCertificateChain(String forAlias) {
		// The alias match ignores case, so "Client" matches "client"; any other alias gets null.
		return alias.equalsIgnoreCase(forAlias) ? certificateChain : null;
	}

	@Override
	public PrivateKey getPrivateKey(String forAlias) {
		return alias.equalsIgnoreCase(forAlias) ? key : null;
	}
}
