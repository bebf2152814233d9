package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the evdeza.lps.ctxlps package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create an instance of {@link ContexteLPS }
     * 
     */
    public ContexteLPS createContexteLPS() {
        return new ContexteLPS();
    }

    /**
     * Create an instance of {@link LOGICIEL }
     * 
     */
    public LOGICIEL createLOGICIEL() {
        return new LOGICIEL();
    }

    /**
     * Create an instance of {@link IdentiteStringRef }
     * 
     */
    public IdentiteStringRef createIdentiteStringRef() {
        return new IdentiteStringRef();
    }

}
