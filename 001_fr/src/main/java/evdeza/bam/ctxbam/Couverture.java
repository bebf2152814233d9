package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour Couverture complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="Couverture">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GrandRegime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Organisme" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CodeCentre" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ASSURE" type="{urn:evdeza:bam:ctxbam}Assure" minOccurs="0"/>
 *         &lt;element name="BENEFICIAIRE" type="{urn:evdeza:bam:ctxbam}Beneficiaire" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Couverture", propOrder = {"grandRegime", "organisme", "codeCentre", "assure", "beneficiaire"})
public class Couverture {

    @XmlElement(name = "GrandRegime")
    protected String grandRegime;

    @XmlElement(name = "Organisme")
    protected String organisme;

    @XmlElement(name = "CodeCentre")
    protected String codeCentre;

    @XmlElement(name = "ASSURE")
    protected Assure assure;

    @XmlElement(name = "BENEFICIAIRE")
    protected Beneficiaire beneficiaire;

    /**
     * Définit la valeur de la propriété grandRegime.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setGrandRegime(String value) {
        this.grandRegime = value;
    }

    /**
     * Définit la valeur de la propriété organisme.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setOrganisme(String value) {
        this.organisme = value;
    }

    /**
     * Définit la valeur de la propriété codeCentre.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCodeCentre(String value) {
        this.codeCentre = value;
    }

    /**
     * Définit la valeur de la propriété assure.
     * 
     * @param value allowed object is {@link Assure }
     * 
     */
    public void setASSURE(Assure value) {
        this.assure = value;
    }

    /**
     * Définit la valeur de la propriété beneficiaire.
     * 
     * @param value allowed object is {@link Beneficiaire }
     * 
     */
    public void setBENEFICIAIRE(Beneficiaire value) {
        this.beneficiaire = value;
    }

}
