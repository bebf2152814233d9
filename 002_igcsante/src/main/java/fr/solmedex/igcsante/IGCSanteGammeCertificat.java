package fr.solmedex.igcsante;

/**
 * Gammes de certificats de l'<a href="https://igc-sante.esante.gouv.fr/">IGC Santé</a>
 * (OIDs de Oids.ANS_1_2_250_1_213).
 * Le certificat et la CRL d'une gamme sont publiés sous une URL de base, lue à chaque appel dans la
 * propriété système {@link #BASE_URL_PROPERTY}.
 */
public enum IGCSanteGammeCertificat {

  ELEMENTAIRE("igc-sante-elementaire", "AC-IGC-SANTE-ELEMENTAIRE"),
  STANDARD("igc-sante-standard", "AC-IGC-SANTE-STANDARD"),
  FORT("igc-sante-fort", "AC-IGC-SANTE-FORT"),
  TEST("igc-sante-test", "AC-IGC-SANTE-TEST");

  public static final String BASE_URL_PROPERTY = "devbox-sante.igc-sante.base-url";
  public static final String DEFAULT_BASE_URL = "https://igc-sante.esante.gouv.fr/";

  private final String alias;
  private final String fileName;

  IGCSanteGammeCertificat(String alias, String fileName) {
    this.alias = alias;
    this.fileName = fileName;
  }

  public String getAlias() {
    return alias;
  }

  public String getCertificatUrl() {
    return baseUrl() + getCertificateFilename();
  }

  public String getCrlUrl() {
    return baseUrl() + fileName + ".crl";
  }

  public String getCertificateFilename() {
    return fileName + ".cer";
  }

  private static String baseUrl() {
    return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
  }

}
