/*
 * Builds CXF client proxies that speak SOAP 1.2 with WS-Addressing, mutual TLS from the given key
 * and trust managers, and verbose logging. createEndPoint first assembles a JaxWsProxyFactoryBean
 * through jaxwsFactory, then creates the proxy, then setTLS configures the proxy's HTTP conduit.
 * The message ID supplier is read only when jaxwsFactory runs, so it must be set before
 * createEndPoint to have any effect. Each logged event goes through the inner sender to the
 * injected AmoCxfExchangeLogRetentioner, which keeps the latest request/response pairs as files.
 */
package fr.solmedex.amo.interop.cxf;

import fr.solmedex.igcsante.ssl.IGCSanteSSLSocketFactory;

import java.util.function.Supplier;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.slf4j.Slf4jVerboseEventSender;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.ConnectionType;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.ContextUtils;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class AmoCxfWsEndPointFactory {
	private static final Logger log = LoggerFactory.getLogger(AmoCxfWsEndPointFactory.class);

	/**
	 * 1024 * 1024 * 5 = 5,242,880 characters, used as the LoggingFeature limit that caps how much
	 * of each payload is logged.
	 */
	private static final int LOGGING_MESSAGE_SIZE_LIMIT = 1024 * 1024 * 5; // 5M

	private final X509KeyManager keyManager;
	private final TrustManager[] trustManagers;
	private Supplier<String> messageIdSupplier;
	private Level logLevel;

	// Dependency injection of the retentioner object maintaining the list of exchanges to keep
	@Autowired
	private AmoCxfExchangeLogRetentioner exchangeLogRetentioner;

	/**
	 * Passes a null level, which the main constructor turns into INFO.
	 */
	public AmoCxfWsEndPointFactory(X509KeyManager keyManager, TrustManager[] trustManagers) {
		this(keyManager, trustManagers, null);
	}

	public AmoCxfWsEndPointFactory(X509KeyManager keyManager, TrustManager[] trustManagers, Level logLevel) {
		// Sets a JVM-wide system property on every construction, so it affects all XML security
		// processing in the process, not only these endpoints.
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
		this.keyManager = keyManager;
		this.trustManagers = trustManagers;
		this.logLevel = logLevel == null ? Level.INFO : logLevel;
	}

	/**
	 * The proxy has to exist before setTLS runs, because the conduit is reached through the client
	 * behind the created proxy.
	 */
	public <T> T createEndPoint(final Class<T> clasz, final String address) {
		var jaxwsFactory = jaxwsFactory();
		jaxwsFactory.setServiceClass(clasz);
		jaxwsFactory.setAddress(address);
		var endPoint = jaxwsFactory.create(clasz);
		setTLS((BindingProvider) endPoint);
		return endPoint;
	}

	private void setTLS(BindingProvider endPoint) {
		Client client = ClientProxy.getClient(endPoint);
		// Gives each thread its own request context, so settings one thread puts on a shared proxy
		// do not leak into calls made by other threads.
		client.setThreadLocalRequestContext(true);
		HTTPConduit conduit = (HTTPConduit) client.getConduit();
		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		conduit.getClient().setConnection(ConnectionType.CLOSE);
		// have TLS use our ssl socket factory
		conduit.setTlsClientParameters(newTlsClientParameters());
		conduit.setClient(httpClientPolicy);
	}

	private JaxWsProxyFactoryBean jaxwsFactory() {
		var jaxwsFactory = new JaxWsProxyFactoryBean();
		SoapBindingConfiguration soapBindingConfiguration = new SoapBindingConfiguration();
		soapBindingConfiguration.setVersion(Soap12.getInstance());
		jaxwsFactory.setBindingConfig(soapBindingConfiguration);
		jaxwsFactory.getFeatures().add(new WSAddressingFeature());
		// Without a supplier, no interceptor is added and the MessageID is left to the
		// WS-Addressing feature.
		if (messageIdSupplier != null) {
			jaxwsFactory.getOutInterceptors().add(new AmoSpecificMessageIdInterceptor(messageIdSupplier));
		}
		jaxwsFactory.getOutInterceptors().add(new ProcessFaultOnHttp400Interceptor());
		LoggingFeature loggingFeature = new LoggingFeature();
		AmoSlf4jVerboseEventSender logEventSender = new AmoSlf4jVerboseEventSender();
		logEventSender.setLoggingLevel(logLevel);
		loggingFeature.setSender(logEventSender);
		loggingFeature.setLimit(LOGGING_MESSAGE_SIZE_LIMIT);
		jaxwsFactory.getFeatures().add(loggingFeature);
		return jaxwsFactory;
	}

	private TLSClientParameters newTlsClientParameters() {
		// Only the first trust manager goes into the socket factory, so the array must hold at
		// least one element or this line throws.
		var socketFactory = new IGCSanteSSLSocketFactory.Default(keyManager, trustManagers[0]);
		var tlsClientParameters = new TLSClientParameters();
		tlsClientParameters.setTrustManagers(trustManagers);
		tlsClientParameters.setKeyManagers(new KeyManager[] { keyManager });
		tlsClientParameters.setSSLSocketFactory(socketFactory);
		return tlsClientParameters;
	}

	public void setMessageIdSupplier(Supplier<String> messageIdSupplier) {
		this.messageIdSupplier = messageIdSupplier;
	}

	/**
	 * Runs in the SETUP phase and stores fresh addressing properties under the JAX-WS addressing
	 * context key. The supplier is called once per outbound message, so each request gets its own
	 * MessageID.
	 */
	private static class AmoSpecificMessageIdInterceptor extends AbstractPhaseInterceptor<Message> {
		private final Supplier<String> messageIdSupplier;

		public AmoSpecificMessageIdInterceptor(Supplier<String> messageIdSupplier) {
			super(Phase.SETUP);
			this.messageIdSupplier = messageIdSupplier;
		}

		@Override
		public void handleMessage(Message message) throws Fault {
			AddressingProperties maps = new AddressingProperties();
			maps.setMessageID(ContextUtils.getAttributedURI(messageIdSupplier.get()));
			message.put("javax.xml.ws.addressing.context", maps);
		}
	}

	/**
	 * Runs in the SEND_ENDING phase and sets a flag on the exchange's outbound message, so that an
	 * HTTP 400 reply is processed as a fault.
	 */
	public static class ProcessFaultOnHttp400Interceptor extends AbstractPhaseInterceptor<Message> {

		public ProcessFaultOnHttp400Interceptor() {
			super(Phase.SEND_ENDING);
		}

		@Override
		public void handleMessage(Message message) throws Fault {
			message.getExchange().getOutMessage().put("org.apache.cxf.transport.process_fault_on_http_400", true);
		}
	}

	/**
	 * This class catches events on logging by CXF and log the full SOAP
	 * request/response exchange. It also adds the exchange to a list which
	 * maintain a limited list of exchanges.
	 */
	public class AmoSlf4jVerboseEventSender extends Slf4jVerboseEventSender {
		@Override
		protected String getLogMessage(LogEvent event) {
			// The superclass formats the message first; the same string is both kept and returned,
			// so the retained file matches the logged text.
			String message = super.getLogMessage(event);
			try {
				// The exchange ID is recorded on the current context before retention, so it is
				// still set when the retentioner fails.
				AmoCxfContext.getCurrent().setExchangeId(event.getExchangeId());
				exchangeLogRetentioner.handle(event, message);
			} catch (Throwable t) {
				// Any retention failure is logged at INFO without the stack trace, and the message
				// is still returned so that logging goes on.
				log.info("Erreur lors de la rétention de l'échange {}", event == null ? null : event.getExchangeId());
			}
			return message;
		}
	}
}
