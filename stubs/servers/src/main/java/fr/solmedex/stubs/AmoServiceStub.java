package fr.solmedex.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.security.transport.TLSSessionInfo;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.addressing.WSAddressingFeature;

/**
 * Stand-in d'un service web AMO, injoignable ici : un serveur CXF SOAP 1.2 avec WS-Addressing, en
 * HTTPS sur la boucle locale, qui exige un certificat client signé par l'AC de stubs/pki (certificat
 * serveur localhost). Une entrée vide reçoit une faute SOAP Sender envoyée avec le statut HTTP 400.
 */
@WebService(endpointInterface = "fr.solmedex.stubs.AmoEchoService", targetNamespace = AmoServiceStub.NAMESPACE,
            serviceName = "AmoEchoService")
public class AmoServiceStub implements AmoEchoService, AutoCloseable {

    public static final String NAMESPACE = "urn:stand-in:amo";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Bus bus;
    private Server server;
    private String address;

    /**
     * Démarre le service avec les fichiers de la PKI de test du dossier donné.
     */
    public static AmoServiceStub start(final Path pki) throws IOException, GeneralSecurityException {
        final AmoServiceStub stub = new AmoServiceStub();
        final KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(load(pki.resolve("serveur.p12"), "PKCS12"), PASSWORD);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(load(pki.resolve("truststore.jks"), "JKS"));
        final TLSServerParameters tls = new TLSServerParameters();
        tls.setKeyManagers(keys.getKeyManagers());
        tls.setTrustManagers(trust.getTrustManagers());
        final ClientAuthentication clientAuthentication = new ClientAuthentication();
        clientAuthentication.setWant(true);
        clientAuthentication.setRequired(true);
        tls.setClientAuthentication(clientAuthentication);

        final int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        stub.bus = BusFactory.newInstance().createBus();
        stub.bus.getExtension(JettyHTTPServerEngineFactory.class).setTLSServerParametersForPort("localhost", port, tls);
        stub.address = "https://localhost:" + port + "/amo/echo";

        final JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setBus(stub.bus);
        final SoapBindingConfiguration soap12 = new SoapBindingConfiguration();
        soap12.setVersion(Soap12.getInstance());
        factory.setBindingConfig(soap12);
        factory.getFeatures().add(new WSAddressingFeature());
        factory.setServiceClass(AmoEchoService.class);
        factory.setServiceBean(stub);
        factory.setAddress(stub.address);
        stub.server = factory.create();
        return stub;
    }

    private static KeyStore load(final Path file, final String type) throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance(type);
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    @Override
    public String echo(final String entree) {
        if (entree == null || entree.isEmpty()) {
            final SoapFault fault = new SoapFault("Entrée vide", Soap12.getInstance().getSender());
            fault.setStatusCode(400);
            throw fault;
        }
        final TLSSessionInfo tls = PhaseInterceptorChain.getCurrentMessage().get(TLSSessionInfo.class);
        return entree + " | " + ((X509Certificate) tls.getPeerCertificates()[0]).getSubjectX500Principal().getName();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void close() {
        server.destroy();
        bus.shutdown(true);
    }
}
