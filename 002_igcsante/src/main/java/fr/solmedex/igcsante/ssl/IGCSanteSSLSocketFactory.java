/*
 * Provides an SSLSocketFactory whose createSocket overloads all delegate to the factory returned
 * by the abstract getSocketFactory, called once per socket. Default supplies that factory by
 * building a TLSv1.3 SSLContext from a given key manager and trust manager on each call, under a
 * lock. The cipher suite methods return the fixed name arrays declared here instead of asking the
 * delegate.
 */
package fr.solmedex.igcsante.ssl;

import fr.solmedex.igcsante.IGCSanteException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IGCSanteSSLSocketFactory extends SSLSocketFactory {
    
    private static final Logger log = LoggerFactory.getLogger(IGCSanteSSLSocketFactory.class);
    
    /**
     * Protocol name passed to SSLContext.getInstance; on a runtime without it, getSocketFactory
     * throws IGCSanteException.
     */
    public static final String VERSION = "TLSv1.3";

    public final static String[] TLS_1_2_CYPHER_SUITES = {
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"
    };
    
    public final static String[] TLS_1_3_CYPHER_SUITES = {
        "TLS13-AES128-GCM-SHA256",
        "TLS13-AES256-GCM-SHA384",
        "TLS13-CHACHA20-POLY1305-SHA256"
    };
    
    /**
     * Called anew by every createSocket overload, so each implementation decides whether to reuse
     * a factory.
     */
    protected abstract SSLSocketFactory getSocketFactory();

    @Override
    public String[] getDefaultCipherSuites() {
        return TLS_1_3_CYPHER_SUITES;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Returns the four TLS 1.2 names followed by the three TLS 1.3 names, seven in all.
        return Stream.concat(Stream.of(TLS_1_2_CYPHER_SUITES), Stream.of(TLS_1_3_CYPHER_SUITES)).toArray(String[]::new);
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException, UnknownHostException {
        return getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException {
        return getSocketFactory().createSocket(address, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return getSocketFactory().createSocket(address, port, localAddress, localPort);
    }
    
    public static class Default extends IGCSanteSSLSocketFactory {
        
        private static final Logger log = LoggerFactory.getLogger(Default.class);
        
        private final X509KeyManager keyManager;
        private final TrustManager trustManager;
        
        /**
         * The managers are kept as given and reused for every context built.
         */
        public Default(final X509KeyManager keyManager, final TrustManager trustManager) {
            this.keyManager = keyManager;
            this.trustManager = trustManager;
        }
        
        @Override
        protected synchronized SSLSocketFactory getSocketFactory() {
            
            if (log.isDebugEnabled()) {
                // Debug only: looks for a chain under "Authentification", then under "1", and logs
                // the subject of its first certificate; with IGCSanteP12KeyManager the match
                // ignores case, and any other alias logs nothing.
                X509Certificate[] authentifications = keyManager.getCertificateChain("Authentification");
                authentifications = (null != authentifications) ? authentifications : keyManager.getCertificateChain("1");
                if (null != authentifications) { 
                    final String subject = authentifications[0].getSubjectDN().toString();
                    log.debug("getSocketFactory({})", subject);
                }
            }

            try {
                final SSLContext sslContext = SSLContext.getInstance(VERSION);
                // A null SecureRandom lets the context use its default source of randomness.
                sslContext.init(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
                return sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                throw new IGCSanteException("Socket factory non initialigé.", ex);
            }
            
        }
        
    }
    
}
