package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour Assure complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="Assure">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Id" type="{urn:evdeza:stdcomp:ident}NIR" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Assure", propOrder = {"id"})
public class Assure {

    // Mapped to the capitalised XML element "Id". Because minOccurs is 0, the element may be
    // absent.
    @XmlElement(name = "Id")
    protected NIR id;

    /**
     * Obtient la valeur de la propriété id.
     * 
     * @return possible object is {@link NIR }
     * 
     */
    public NIR getId() {
        // Null when the Id element was absent from the document.
        return id;
    }

    /**
     * Définit la valeur de la propriété id.
     * 
     * @param value allowed object is {@link NIR }
     * 
     */
    public void setId(NIR value) {
        this.id = value;
    }

}
