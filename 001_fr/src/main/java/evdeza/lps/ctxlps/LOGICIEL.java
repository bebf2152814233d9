package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour LOGICIEL complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="LOGICIEL">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="IDAM" type="{urn:evdeza:lps:ctxlps}IdentiteStringRef" minOccurs="0"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Instance" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Nom" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LOGICIEL", propOrder = {"idam", "version", "instance", "nom"})
public class LOGICIEL {

    @XmlElement(name = "IDAM")
    protected IdentiteStringRef idam;

    @XmlElement(name = "Version")
    protected String version;

    @XmlElement(name = "Instance")
    protected String instance;

    @XmlElement(name = "Nom")
    protected String nom;

    /**
     * Définit la valeur de la propriété idam.
     * 
     * @param value allowed object is {@link IdentiteStringRef }
     * 
     */
    public void setIDAM(IdentiteStringRef value) {
        this.idam = value;
    }

    /**
     * Définit la valeur de la propriété version.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Définit la valeur de la propriété instance.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setInstance(String value) {
        this.instance = value;
    }

    /**
     * Définit la valeur de la propriété nom.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNom(String value) {
        this.nom = value;
    }

}
