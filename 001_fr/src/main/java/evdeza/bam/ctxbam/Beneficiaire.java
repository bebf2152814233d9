package evdeza.bam.ctxbam;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour Beneficiaire complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="Beneficiaire">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DateNai" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Rang" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="Nir" type="{urn:evdeza:stdcomp:ident}NIRCertifie" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Beneficiaire", propOrder = {"dateNai", "rang", "nir"})
public class Beneficiaire {

    @XmlElement(name = "DateNai")
    protected String dateNai;

    @XmlElement(name = "Rang")
    protected BigInteger rang;

    @XmlElement(name = "Nir")
    protected NIRCertifie nir;

    /**
     * Définit la valeur de la propriété dateNai.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDateNai(String value) {
        this.dateNai = value;
    }

    /**
     * Définit la valeur de la propriété rang.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setRang(BigInteger value) {
        this.rang = value;
    }

    /**
     * Définit la valeur de la propriété nir.
     * 
     * @param value allowed object is {@link NIRCertifie }
     * 
     */
    public void setNir(NIRCertifie value) {
        this.nir = value;
    }

}
