/*
 * Enum singleton that runs OpenSAML initialization once, when INSTANCE is first used. It then
 * gives out the global builder and marshaller factories and one shared X.509 KeyInfo generator
 * factory. The two OpenSAML factories are read from the provider registry on each call, so they
 * are filled only after the constructor has run initialize().
 */
package fr.solmedex.amo.interop.header.saml;

import fr.solmedex.amo.interop.header.AmoContextException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.xmlsec.keyinfo.KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;

/**
 * Initialise OpenSAML une seule fois et donne ses fabriques.
 */
public enum SamlHelper {

    /**
     * The JVM builds this constant once, during class initialization, so initialize() runs a
     * single time without explicit locking.
     */
    INSTANCE;

    private final X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();

    SamlHelper() {
        try {
            // A failure here escapes enum initialization: the first use fails with
            // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
            InitializationService.initialize();
        } catch (final InitializationException ex) {
            throw new AmoContextException("Erreur lors de l'initialisation d'OpenSAML", ex);
        }
        // Le KeyInfo porte le certificat de signature.
        keyInfoGeneratorFactory.setEmitEntityCertificate(true);
    }

    public XMLObjectBuilderFactory getXmlObjectBuilderFactory() {
        return XMLObjectProviderRegistrySupport.getBuilderFactory();
    }

    public MarshallerFactory getMarshallerFactory() {
        return XMLObjectProviderRegistrySupport.getMarshallerFactory();
    }

    public KeyInfoGeneratorFactory getKeyInfoGeneratorFactory() {
        return keyInfoGeneratorFactory;
    }

}
