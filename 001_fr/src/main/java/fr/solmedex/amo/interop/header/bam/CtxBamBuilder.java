/*
 * Fluent builder that collects coverage data for the BAM context header and turns it into a
 * ContexteBAM through the shared ObjectFactory. Setters store raw values and return the builder
 * for chaining. and() hands control back to the parent AmoContextBuilder. The random id is fixed
 * at construction, so repeated toContexteBAM calls on one builder give objects with the same id.
 * The insured and beneficiary blocks are created only when their data was supplied.
 */
package fr.solmedex.amo.interop.header.bam;

import fr.solmedex.amo.interop.header.AmoContextBuilder;
import fr.solmedex.amo.interop.header.AmoContextHelper;
import fr.solmedex.amo.interop.tools.XmlDataTypes;

import java.math.BigInteger;
import java.time.Instant;
import java.util.UUID;

import evdeza.bam.ctxbam.Assure;
import evdeza.bam.ctxbam.Beneficiaire;
import evdeza.bam.ctxbam.ContexteBAM;
import evdeza.bam.ctxbam.Couverture;
import evdeza.bam.ctxbam.NIR;
import evdeza.bam.ctxbam.NIRCertifie;
import evdeza.bam.ctxbam.ObjectFactory;

/**
 * Constructeur de l'entête BAM de l'AMO
 */
public class CtxBamBuilder {

    private static final ObjectFactory  BAM_FACTORY = new ObjectFactory();
    /**
     * Nature and version are stamped unchanged on every built context.
     */
    private static final String         VERSION     = "01_02";
    private static final String         CTXBAM      = "CTXBAM";

    /**
     * Drawn once per builder and reused by every toContexteBAM call.
     */
    private UUID         id;
    private Instant      temps;
    private String       emetteur;
    private String       grandRegime;
    private String       codeCaisse;
    private String       codeCentre;
    private NIR          nirAssure;
    private NIR          nirBeneficiaire;
    private Integer rangBeneficiaire;
    private String          dateNaissanceBeneficiaire;
    /**
     * Stays null with the no-argument constructor, in which case and() returns null.
     */
    private AmoContextBuilder   parent;

    public CtxBamBuilder(final AmoContextBuilder parent) {
        this.id = UUID.randomUUID();
        this.parent = parent;
    }

    public CtxBamBuilder() {
        this.id = UUID.randomUUID();
    }

    public AmoContextBuilder and() {
        return this.parent;
    }

    public CtxBamBuilder setTemps(final Instant temps) {
        this.temps = temps;
        return this;
    }

    public CtxBamBuilder setEmetteur(final String emetteur) {
        this.emetteur = emetteur;
        return this;
    }

    public String getEmetteur() {
        return this.emetteur;
    }

    public CtxBamBuilder setGrandRegime(final String grandRegime) {
        this.grandRegime = grandRegime;
        return this;
    }

    public CtxBamBuilder setCodeCaisse(final String codeCaisse) {
        this.codeCaisse = codeCaisse;
        return this;
    }

    public CtxBamBuilder setCodeCentre(final String codeCentre) {
        this.codeCentre = codeCentre;
        return this;
    }

    /**
     * Stores number and key without checks. Even a null nir yields a non-null NIR, so the insured
     * block is still emitted.
     */
    public CtxBamBuilder setNirAssure(final String nir, final String cle) {
        this.nirAssure = _createNIR(nir, cle);
        return this;
    }

    /**
     * The date goes through AmoContextHelper.mapDateNaissance before storage. nirBeneficiaire is
     * always set to a non-null NIR here, even when nir is null.
     */
    public CtxBamBuilder setBeneficiaire(final String dateNaissance, final Integer rang, final String nir, final String cle) {

        this.dateNaissanceBeneficiaire = AmoContextHelper.mapDateNaissance(dateNaissance);
        this.rangBeneficiaire = rang;
        this.nirBeneficiaire = _createNIR(nir, cle);
        return this;
    }

    public ContexteBAM toContexteBAM() {
        final ContexteBAM contexte = BAM_FACTORY.createContexteBAM();

        contexte.setNature(CTXBAM);
        contexte.setVersion(VERSION);

        contexte.setId(id.toString());
        contexte.setTemps(XmlDataTypes.toXmlGregorianCalendar(temps));
        contexte.setEmetteur(emetteur);

        final Couverture couverture = BAM_FACTORY.createCouverture();
        couverture.setGrandRegime(grandRegime);
        couverture.setCodeCentre(codeCentre);
        // The caisse code is written to the organisme field of the coverage.
        couverture.setOrganisme(codeCaisse);

        if (nirAssure != null) {
            final Assure assure = BAM_FACTORY.createAssure();
            assure.setId(nirAssure);
            couverture.setASSURE(assure);
        }

        // Because setBeneficiaire always sets nirBeneficiaire, any call to it makes this block
        // appear. Without that call, all three fields stay null and no beneficiary is attached.
        if (rangBeneficiaire != null || dateNaissanceBeneficiaire != null || nirBeneficiaire != null) {
            final Beneficiaire beneficiaire = BAM_FACTORY.createBeneficiaire();
            // The date is set even when null; only rank and NIR are guarded.
            beneficiaire.setDateNai(dateNaissanceBeneficiaire);

            if (rangBeneficiaire != null) {
                beneficiaire.setRang(BigInteger.valueOf(rangBeneficiaire));
            }
            // The NIR is copied only when it has a number. For example, setBeneficiaire(d, 2,
            // null, null) gives a beneficiary with rank 2 and no NIR.
            if (nirBeneficiaire != null && nirBeneficiaire.getNum() != null) {
                beneficiaire.setNir(_convertNIRToCertifie(nirBeneficiaire));
            }

            couverture.setBENEFICIAIRE(beneficiaire);
        }

        contexte.setCOUVERTURE(couverture);

        return contexte;
    }

    /**
     * Always returns a new NIR, whatever the inputs are.
     */
    private NIR _createNIR(final String nir, final String cle) {
        final NIR toReturn = BAM_FACTORY.createNIR();
        toReturn.setNum(nir);
        toReturn.setCle(cle);
        return toReturn;
    }

    /**
     * Returns null for a missing NIR or number; otherwise copies number and key field by field
     * into the certified type.
     */
    private NIRCertifie _convertNIRToCertifie(final NIR nir) {
        if (nir == null || nir.getNum() == null) {
            return null;
        }
        else {
            final NIRCertifie toReturn = BAM_FACTORY.createNIRCertifie();
            toReturn.setNum(nir.getNum());
            toReturn.setCle(nir.getCle());
            return toReturn;
        }
    }

}
