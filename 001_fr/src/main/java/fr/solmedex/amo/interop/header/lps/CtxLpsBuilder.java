/*
 * Fluent builder for the LPS context header, which describes the calling software, turned into a
 * ContexteLPS by toContexteLPS. The software identity lives in the nested LpsInfo, which can be
 * set whole or built from its four parts. LpsInfo is stored by reference and its fields are read
 * only at build time, so changes made to it after setLpsInfo appear in the output. The id is drawn
 * once per builder, and and() returns the parent given at construction, or null.
 */
package fr.solmedex.amo.interop.header.lps;

import fr.solmedex.amo.interop.header.AmoContextBuilder;
import fr.solmedex.amo.interop.tools.XmlDataTypes;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import evdeza.lps.ctxlps.ContexteLPS;
import evdeza.lps.ctxlps.IdentiteStringRef;
import evdeza.lps.ctxlps.LOGICIEL;
import evdeza.lps.ctxlps.ObjectFactory;

/**
 * Constructeur de l'entête LPS de l'AMO
 */
public class CtxLpsBuilder {

    private static final ObjectFactory LPS_FACTORY = new ObjectFactory();
    private static final String        CTXLPS       = "CTXLPS";
    private static final String        VERSION      = "01_00";

    private UUID              id;
    private Instant           temps;
    private String            emetteur;
    private LpsInfo     lpsInfo;
    private AmoContextBuilder parent;

    public CtxLpsBuilder(final AmoContextBuilder parent) {
        id = UUID.randomUUID();
        this.parent = parent;
    }

    public CtxLpsBuilder() {
        id = UUID.randomUUID();
    }

    public AmoContextBuilder and() {
        return parent;
    }

    public CtxLpsBuilder setTemps(final Instant temps) {
        this.temps = temps;
        return this;
    }

    public CtxLpsBuilder setEmetteur(final String emetteur) {
        this.emetteur = emetteur;
        return this;
    }

    public String getEmetteur() {
        return emetteur;
    }

    /**
     * Keeps the reference, not a copy, so later setter calls on the LpsInfo are seen at build
     * time.
     */
    public CtxLpsBuilder setLpsInfo(final LpsInfo lpsInfo) {
        this.lpsInfo = lpsInfo;
        return this;
    }

    public CtxLpsBuilder setLpsInfo(final String idam, final String version, final UUID instance,
            final String nom) {
        setLpsInfo(new LpsInfo(idam, version, instance, nom));
        return this;
    }

    /**
     * setLpsInfo must have been called first, with a non-null instance UUID, because both are
     * dereferenced here.
     */
    public ContexteLPS toContexteLPS() {
        final ContexteLPS contexte = LPS_FACTORY.createContexteLPS();

        contexte.setNature(CTXLPS);
        contexte.setVersion(VERSION);
        contexte.setId(id.toString());
        contexte.setEmetteur(emetteur);

        final LOGICIEL logiciel = LPS_FACTORY.createLOGICIEL();

        final IdentiteStringRef idam = LPS_FACTORY.createIdentiteStringRef();
        idam.setValue(lpsInfo.getIdam());
        // r carries the fixed reference code set by the LpsInfo constructor, unless it was changed
        // through its setter.
        idam.setR(lpsInfo.getR());

        logiciel.setIDAM(idam);
        logiciel.setInstance(lpsInfo.getInstance().toString());
        // The name is a URN built from name and version; for example, nom "abc" and version "1.2"
        // give "urn:lps:abc:1.2".
        logiciel.setNom("urn:lps:" + lpsInfo.getNom() + ":" + lpsInfo.getVersion());
        logiciel.setVersion(lpsInfo.getVersion());

        contexte.setLPS(logiciel);
        contexte.setNature(CTXLPS);
        contexte.setTemps(XmlDataTypes.toXmlGregorianCalendar(temps));
        contexte.setVersion(VERSION);

        return contexte;
    }

    /**
     * Mutable holder of the software identity. Lombok generates a getter and a setter for each
     * field, and a toString that leaves out idam.
     */
    @Getter
    @Setter
    @ToString(exclude = "idam")
    public static class LpsInfo {
        // constante qui représente le numéro d'autorisation CNDA dans l'énumération
        private static final String NUMERO_AUTORISATION_CNDA = "4";
        private String              idam;
        private String              r;
        private String              version;
        private UUID                instance;
        private String              nom;

        public LpsInfo(final String idam, final String version, final UUID instance,
                final String nom) {
            this.idam = idam;
            // r is not a constructor parameter and always starts as the constant code.
            this.r = NUMERO_AUTORISATION_CNDA;
            this.version = version;
            this.instance = instance;
            this.nom = nom;
        }

    }

}
