/*
 * Turns an Instant into the XMLGregorianCalendar type used by the xs:dateTime Temps fields. It
 * goes through a GregorianCalendar fixed to UTC.
 */
package fr.solmedex.amo.interop.tools;

import fr.solmedex.amo.interop.AmoException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions vers les types de données XML.
 */
public final class XmlDataTypes {

    private XmlDataTypes() {
    }

    public static XMLGregorianCalendar toXmlGregorianCalendar(final Instant instant) {
        // A null input gives a null result, so an absent time leaves the optional element unset.
        if (instant == null) {
            return null;
        }
        try {
            // Because the time is zoned to UTC, the calendar carries offset zero whatever the JVM
            // default zone is. A new DatatypeFactory is looked up on every call.
            return DatatypeFactory.newInstance()
                                  .newXMLGregorianCalendar(GregorianCalendar.from(instant.atZone(ZoneOffset.UTC)));
        } catch (final DatatypeConfigurationException ex) {
            throw new AmoException("Erreur lors de la conversion de la date " + instant, ex);
        }
    }

}
