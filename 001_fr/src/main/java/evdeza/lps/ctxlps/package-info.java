/**
 * Binds this package's JAXB types to the urn:evdeza:lps:ctxlps namespace, with qualified element
 * names.
 */
@XmlSchema(namespace = "urn:evdeza:lps:ctxlps", elementFormDefault = XmlNsForm.QUALIFIED)
package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
