/**
 * Binds this package's JAXB types to the urn:evdeza:bam:ctxbam namespace, with qualified element
 * names.
 */
@XmlSchema(namespace = "urn:evdeza:bam:ctxbam", elementFormDefault = XmlNsForm.QUALIFIED)
package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
