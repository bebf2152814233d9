/*
 * Keeps a process-wide registry of Oid objects keyed by their dotted string and sorted as strings
 * by a TreeMap. Each nested class declares a ROOT and builds its entries through its own __
 * helper, which prefixes the root value and hands off to put. put stores the entry and then walks
 * upward through generateBranch, adding nameless ancestors until it meets one already present. get
 * and getParentValue serve lookups, including Oid.getParent. Entries exist only once the class
 * declaring them has been initialized.
 */
package fr.solmedex.oid;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class Oids {

    /**
     * Must stay declared before hl7 and ans: static fields initialize in text order, and those
     * nested classes call put while loading, which would meet a null map if this field came later.
     * Keys compare as strings, so "1.10" sorts before "1.2".
     */
    private static Map<String, Oid> oids = new TreeMap<>();

    /**
     * Instantiating these nested classes runs their static initializers, so HL7 and ANS entries
     * are registered as soon as Oids loads. GIP CPS, JALBENEX and IHE entries appear only once
     * their class is first used.
     */
    private static HL7_2_16_840_1_113883 hl7 = new HL7_2_16_840_1_113883();
    private static ANS_1_2_250_1_213 ans = new ANS_1_2_250_1_213();

    public static final Oid _1_2_250_1_AFNOR = put("1.2.250.1", "AFNOR");

    public static class GIP_CPS_1_2_250_1_71 {

        /**
         * ROOT must be the first field here and in every nested class: the __ helpers read
         * ROOT.val(), and a field placed above it would see ROOT still null and throw
         * NullPointerException.
         */
        public static final Oid ROOT = put("1.2.250.1.71", "GIP CPS");

        /**
         * Has no leading dot; __ inserts one, giving "1.2.250.1.71.1.4.2.5".
         */
        public static final Oid _1_4_2_5_R01_ENSEMBLE_SAVOIR_FAIRE = __("1.4.2.5", "Ensemble Savoir Faire-CISIS");

        public static final Oid _1_2_7_G15_PROFESSIONS = __(".1.2.7", "Professions");
        public static final Oid _1_2_8_G16_FUTURES_PROFESSIONS = __(".1.2.8", "Futures Professions");

        public static final Oid _4_2_1_AUTEUR = __(".4.2.1", "Auteur");
        public static final Oid _4_2_2_INSTITUTION = __(".4.2.2", "Institution");

        /**
         * Accepts suffixes with or without a leading dot, so ".4.2.1" and "4.2.1" both give
         * "1.2.250.1.71.4.2.1"; calling again with the same suffix replaces the registered entry
         * with a new Oid.
         */
        public static final Oid __(final String suffix, final String displayName) {
            return put(ROOT.val() + (suffix.startsWith(".") ? suffix : "." + suffix), displayName);
        }

        /**
         * The display name becomes the suffix exactly as passed, not the full dotted value.
         */
        public static final Oid __(final String suffix) {
            return GIP_CPS_1_2_250_1_71.__(suffix, suffix);
        }

    }

    public static class ANS_1_2_250_1_213 {

        public static final Oid ROOT = put("1.2.250.1.213", "ANS");

        public static final Oid _1_1_1_1_CI_SIS = __(".1.1.1.1", "ANS CI_SIS");
        public static final Oid _1_1_1_36_CNAM_HR = __(".1.1.1.36", "ANS CNAM HR");
        public static final Oid _1_1_1_37_VACCINATION = __(".1.1.1.37", "ANS VACCINATION");
        public static final Oid _1_1_1_46_VAC_NOTE = __(".1.1.1.46", "ANS VAC-NOTE");
        public static final Oid _1_1_1_55_CR_BIO = __(".1.1.1.55", "ANS CR-BIO");

        public static final Oid _1_1_2_147_VACCINATIONS_SECTION = __(".1.1.2.147", "Template FR-Vaccinations section");
        public static final Oid _1_1_2_70_CR_BIO_SECTION = __(".1.1.2.70", "Template FR-CR_BIO section chapitre");
        public static final Oid _1_1_2_71_CR_BIO_SOUS_SECTION = __(".1.1.2.71",
                "Template FR-CR_BIO section sous chapitre");
        public static final Oid _1_1_3_32_COMMENTAIRE_ER = __(".1.1.3.32", "Entrée FR-Commentaire-ER");
        public static final Oid _1_1_3_43_VACCINATIONS_PRODUCT = __(".1.1.3.43", "Template FR-Vaccinations product");
        public static final Oid _1_1_3_45_VACCINATIONS_ENTRY = __(".1.1.3.45", "Template FR-Vaccinations entry");
        public static final Oid _1_1_3_82_VACCINATIONS_RANG = __(".1.1.3.82", "Template FR-Vaccinations rang");
        public static final Oid _1_1_4_11_TEST_EXISTENCE = __(".1.1.4.11", "Test Existence");

        public static final Oid _2_3_2_CIP = __(".2.3.2", "Nomenclature CIP");
        public static final Oid _2_3_1_CIS = __(".2.3.1", "CIS");

        public static final Oid _1_4_1_INSA = __(".1.4.1", "INSA");

        public static final Oid _1_4_2_INSC = __(".1.4.2", "INSC");

        public static final Oid _1_4_8_INS_NIR = __(".1.4.8", "INS NIR");
        public static final Oid _1_4_9_INS_NIA = __(".1.4.9", "INS NIA");
        public static final Oid _1_4_10_INS_NIR_TEST = __(".1.4.10", "INS NIR Test");
        public static final Oid _1_4_11_INS_NIR_DEMO = __(".1.4.11", "INS NIR Démo");

        public static final Oid _4_1_1_1_DMP_SERVER = __(".4.1.1.1", "DMP Server");

        public static final Oid _4_1_2_3_DMP_RATTACHEMENT_ENS = __(".4.1.2.3",
                "information de rattachement du DMP à un ENS");
        public static final Oid _4_1_2_6_2_DMP_AUTORISATION = __(".4.1.2.6.2", "Autorisation d'accès au DMP");
        public static final Oid _4_1_2_6_3_DMP_AUTORISATION_STATUT = __(".4.1.2.6.3",
                "Statut de l'autorisation d'accès au DMP");
        public static final Oid _4_1_2_9_DMP_COMPTE_INTERNET = __(".4.1.2.9", "DMP_COMPTE_INTERNET");

        /**
         * These suffixes lack a leading dot, so __ adds one: "1.2.250.1.213.1.7.1.1.3.1.1".
         */
        public static final Oid _1_7_1_1_3_1_1_IGC_SANTE_ELEMENTAIRE = __("1.7.1.1.3.1.1", "IGC-Santé élémentaire");
        public static final Oid _1_7_1_2_3_1_1_IGC_SANTE_STANDARD = __("1.7.1.2.3.1.1", "IGC-Santé standard");
        public static final Oid _1_7_1_3_3_1_1_IGC_SANTE_FORT = __("1.7.1.3.3.1.1", "IGC-Santé fort");
        public static final Oid _1_7_2_1_1_1_1_IGC_SANTE_TEST = __("1.7.2.1.1.1.1", "IGC-Santé test");

        public static final Oid __(final String suffix, final String displayName) {
            return put(ROOT.val() + (suffix.startsWith(".") ? suffix : "." + suffix), displayName);
        }

        public static final Oid __(final String suffix) {
            return ANS_1_2_250_1_213.__(suffix, suffix);
        }
    }

    public static class JALBENEX_1_2_250_1_287 {

        public static final Oid ROOT = put("1.2.250.1.287", "JALBENEX");

    }

    public static class IHE_1_3_6_1_4_1_19376 {
        /**
         * No other class registers under "1.3.6.1.4.1", so that branch and everything above it is
         * created nameless on first use.
         */
        public static final Oid ROOT = put("1.3.6.1.4.1.19376", "Integrating the Healthcare Enterprise");

        public static final Oid _1_2_20_XDS_SD = __(".1.2.20", "Template identifier for an XDS-SD document");

        public static final Oid _1_3_1_XDS_LAB_DATA = __(".1.3.1", "Laboratory Report Data Processing Entry");
        public static final Oid _1_3_1_6_XDS_LAB_OBSERVATION = __(".1.3.1.6", "Laboratory Observation");
        public static final Oid _1_3_3_XDS_LAB = __(".1.3.3", "Laboratory Report Summary");
        /**
         * Reuses the display name of an earlier entry; only the value is a map key, so both stay
         * registered.
         */
        public static final Oid _1_3_3_1_2_1_XDS_LAB_ACT = __(".1.3.3.1.2.1", "Laboratory Report Summary");
        public static final Oid _1_3_3_1_5_XDS_LAB_VERIFIER = __(".1.3.3.1.5", "Laboratory Result Verifier");
        public static final Oid _1_3_3_1_7_XDS_LAB_PERFORMER = __(".1.3.3.1.7", "Laboratory Performer");
        public static final Oid _1_3_3_2_1_XDS_LAB_SECTION = __(".1.3.3.2.1", "Laboratory Specialty Section");
        public static final Oid _1_3_3_2_2_XDS_LAB_ITEM = __(".1.3.3.2.2", "Laboratory Report Item Section");

        public static final Oid _1_5_3_1_1_13_2_11_ACTS_SECTION = __(".1.5.3.1.1.13.2.11", "Acts Section");
        public static final Oid _1_5_3_1_1_18_1_2_PCC_IMMUNIZATION_CONTENT = __(".1.5.3.1.1.18.1.2",
                "IHE PCC Immunization Content");
        public static final Oid _1_5_3_1_3_19_MEDICATIONS_SECTION = __(".1.5.3.1.3.19", "Medications Section");
        public static final Oid _1_5_3_1_3_23_IMMUNIZATIONS_SECTION = __(".1.5.3.1.3.23", "Immunizations Section");
        public static final Oid _1_5_3_1_4_2_COMMENTS = __(".1.5.3.1.4.2", "Comments");
        public static final Oid _1_5_3_1_4_12_IMMUNIZATIONS_ENTRY = __(".1.5.3.1.4.12", "Immunizations Entry");
        public static final Oid _1_5_3_1_4_13_ = __(".1.5.3.1.4.13", "Immunizations Entry");
        public static final Oid _1_5_3_1_4_7_2_PRODUCT_ENTRY = __(".1.5.3.1.4.7.2", "Product Entry");

        public static final Oid __(final String suffix, final String displayName) {
            return put(ROOT.val() + (suffix.startsWith(".") ? suffix : "." + suffix), displayName);
        }

        public static final Oid __(final String suffix) {
            return IHE_1_3_6_1_4_1_19376.__(suffix, suffix);
        }
    }

    public static class HL7_2_16_840_1_113883 {

        /**
         * First root registered, since hl7 is the first nested class that Oids instantiates.
         */
        public static final Oid ROOT = put("2.16.840.1.113883", "HL7");

        public static final Oid _1_3_CDA_DOCUMENT_TYPE = __(".1.3", "POCD_HD000040");

        public static final Oid _1_6_MESSAGE_INTERACTION_ID = __(".1.6", "Message Interaction Id");

        public static final Oid _2_8_2_1_HL7_FRANCE = __(".2.8.2.1", "HL7 France");

        /**
         * Registering ".5" before its children means their generateBranch calls find the parent
         * present and stop at once.
         */
        public static final Oid _5_V3_CODE_SYSTEMS = __(".5", "v3codeSystems");
        public static final Oid _5_1_ADMINISTRATIVE_GENDER = __(".5.1", "AdministrativeGender");
        public static final Oid _5_2_MARITAL_STATUS = __(".5.2", "MaritalStatus");
        public static final Oid _5_3_ACT = __(".5.3", "Act");
        public static final Oid _5_4_ACT_CODE = __(".5.4", "HL7:ActCode");
        public static final Oid _5_25_CONFIDENTIALITY = __(".5.25", "Confidentiality");
        public static final Oid _5_83_OBSERVATION_INTERPRETATION = __(".5.83", "Observation Interpretation");
        public static final Oid _5_112_ROUTE_OF_ADMINISTRATION = __(".5.112", "routeOfAdministration");
        public static final Oid _5_1052_HUMAN_SUBSTANCE_ADMINISTRATION_SITE = __(".5.1052",
                "HumanSubstanceAdministrationSite");

        public static final Oid _6_EXTERNAL_CODE_SYSTEMS = __(".6", "externalCodeSystems");
        public static final Oid _6_1_LOINC = __(".6.1", "LOINC");
        public static final Oid _6_73_ATC = __(".6.73", "ATC");

        /**
         * Neither "2.16.840.1.113883.10.12" nor "2.16.840.1.113883.10" exists yet, so both are
         * added nameless before recursion reaches ROOT and stops.
         */
        public static final Oid _10_12_201_CDA_SECTION = __(".10.12.201", "CDA Section");
        public static final Oid _10_20_CCD = __(".10.20", "Continuity of Care Document");
        public static final Oid _10_20_1_3_ENCOUNTERS_SECTION = __(".10.20.1.3", "Encounters section");
        public static final Oid _10_20_1_6_IMMUNIZATION_SECTION = __(".10.20.1.6", "Immunization section");
        public static final Oid _10_20_1_8_MEDICATIONS_SECTION = __(".10.20.1.8", "Medications section");
        public static final Oid _10_20_1_24_MEDICATION_ACTIVITY = __(".10.20.1.24", "Medication activity");
        public static final Oid _10_20_1_46_POSITION_OF_VACCINATION = __(".10.20.1.46", "Position of Vaccination");
        public static final Oid _10_20_1_40_COMMENT = __(".10.20.1.40", "Comment");
        public static final Oid _10_20_1_53_PRODUCT = __(".10.20.1.53", "Product");

        public static final Oid __(final String suffix, final String displayName) {
            return put(ROOT.val() + (suffix.startsWith(".") ? suffix : "." + suffix), displayName);
        }

        public static final Oid __(final String suffix) {
            return HL7_2_16_840_1_113883.__(suffix, suffix);
        }

    }

    /**
     * Uses the value as its own display name.
     */
    public static Oid put(final String value) {
        return put(value, value);
    }

    /**
     * Replaces any entry already stored under the same value, including a nameless one
     * generateBranch made earlier. A null value throws IllegalArgumentException from Oid.from
     * before the map is touched.
     */
    public static Oid put(final String value, final String displayName) {
        final Oid oid = Oid.from(value, displayName);
        oids.put(value, oid);
        // Check recursivement le parent et peuple la liste si besoin
        generateBranch(value);
        return oid;
    }

    public static Optional<Oid> get(final String value) {
        if (value == null)
            return Optional.empty();
        // Values never registered, directly or as an ancestor, give an empty Optional.
        return Optional.ofNullable(oids.get(value));
    }

    /**
     * Recurses only while ancestors are missing and stops at the first existing one, so this never
     * overwrites an entry or its display name; the ancestors it adds get a null display name.
     */
    private static void generateBranch(final String value) {
        getParentValue(value).ifPresent(parent -> {
            if (!oids.containsKey(parent)) {
                oids.put(parent, Oid.from(parent));
                generateBranch(parent);
            }
        });
    }

    /**
     * Takes everything before the last separator: "2.16.840.1.113883.5" gives "2.16.840.1.113883",
     * while null or a value without a dot, such as "1", gives empty, which ends the recursion in
     * generateBranch.
     */
    public static Optional<String> getParentValue(final String representation) {
        return (representation != null && representation.contains(Oid.SEPARATOR))
                ? Optional.of(representation.substring(0, representation.lastIndexOf(Oid.SEPARATOR)))
                : Optional.empty();
    }
}
