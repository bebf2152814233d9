package evdeza.lps.ctxlps;

import javax.xml.datatype.XMLGregorianCalendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ContexteLPS complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ContexteLPS">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Nature" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Temps" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="Emetteur" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LPS" type="{urn:evdeza:lps:ctxlps}LOGICIEL" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContexteLPS", propOrder = {"nature", "version", "id", "temps", "emetteur", "lps"})
@XmlRootElement(name = "ContexteLPS")
public class ContexteLPS {

    @XmlElement(name = "Nature")
    protected String nature;

    @XmlElement(name = "Version")
    protected String version;

    @XmlElement(name = "Id")
    protected String id;

    @XmlElement(name = "Temps")
    protected XMLGregorianCalendar temps;

    @XmlElement(name = "Emetteur")
    protected String emetteur;

    @XmlElement(name = "LPS")
    protected LOGICIEL lps;

    /**
     * Définit la valeur de la propriété nature.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNature(String value) {
        this.nature = value;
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
     * Définit la valeur de la propriété id.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Définit la valeur de la propriété temps.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setTemps(XMLGregorianCalendar value) {
        this.temps = value;
    }

    /**
     * Définit la valeur de la propriété emetteur.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEmetteur(String value) {
        this.emetteur = value;
    }

    /**
     * Définit la valeur de la propriété lps.
     * 
     * @param value allowed object is {@link LOGICIEL }
     * 
     */
    public void setLPS(LOGICIEL value) {
        this.lps = value;
    }

}
