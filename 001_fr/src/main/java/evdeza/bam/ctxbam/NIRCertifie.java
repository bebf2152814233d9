package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour NIRCertifie complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="NIRCertifie">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Num" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Cle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NIRCertifie", propOrder = {"num", "cle"})
public class NIRCertifie {

    @XmlElement(name = "Num")
    protected String num;

    @XmlElement(name = "Cle")
    protected String cle;

    /**
     * Définit la valeur de la propriété num.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNum(String value) {
        this.num = value;
    }

    /**
     * Définit la valeur de la propriété cle.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCle(String value) {
        this.cle = value;
    }

}
