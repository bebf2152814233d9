package fr.solmedex.igcsante;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Gestionnaire TrustManager pour les communications SSL légitimées par l'<a href="https://igc-sante.esante.gouv.fr/">IGC Santé</a> (Infrastructure de Gestion de Clés).
 * Les certificats des gammes sont récupérés en ligne.
 */
public class IGCSanteTrustoreManager {

  private static final Logger log = LoggerFactory.getLogger(IGCSanteTrustoreManager.class);

  private static final String JKS = "JKS";
  private static final String PKIX = "PKIX";
  public static final String X_509 = "X.509";

  private CertificateFetcher certificateFetcher = new CertificateFetcher();

  private volatile TrustManagerFactory trustManagerFactory;
  private CertificateFactory certificateFactory;
  private KeyStore trustStore;
  private List<IGCSanteGammeCertificat> gammeCertificats;

  private final Map<IGCSanteGammeCertificat, CertStore> certStoreMap = new ConcurrentHashMap<>();
  private final Map<IGCSanteGammeCertificat, X509Certificate> certificateMap = new ConcurrentHashMap<>();

  /**
   * IGCSanteTrustoreManager.
   * Note : Constructeur public pour compatibilité ascendante.
   * Il est préférable d'utiliser la méthode <pre>{@code IGCSanteTrustoreManager.create(gammeCertificats)}</pre> afin de simplifier le code.
   *
   * @see IGCSanteTrustoreManager#create(List)
   */
  @Deprecated
  public IGCSanteTrustoreManager() {
    try {
      certificateFactory = CertificateFactory.getInstance(X_509);
    } catch (CertificateException ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * IGCSanteTrustoreManager.
   * Note : Constructeur public pour compatibilité ascendante.
   * Il est préférable d'utiliser la méthode <pre>{@code IGCSanteTrustoreManager.create(gammeCertificats)}</pre> afin de simplifier le code.
   *
   * @param gammeCertificats de certificats autorisés.
   *
   * @see IGCSanteTrustoreManager#create(List)
   */
  @Deprecated
  public IGCSanteTrustoreManager(List<IGCSanteGammeCertificat> gammeCertificats) {
    this();
    this.gammeCertificats = gammeCertificats;
  }

  /**
   * IGCSanteTrustoreManager.
   * @param gammeCertificats de certificats autorisés.
   * @return Une instance prête à fonctionner
   */
  public static IGCSanteTrustoreManager create(List<IGCSanteGammeCertificat> gammeCertificats) {
    return new IGCSanteTrustoreManager(gammeCertificats);
  }

  /**
   * Chargement initial des certificats.
   * <p>
   * Il est préférable d'appeler cette méthode au démarrage d'une VM (et/ou périodiquement). Dans le cas d'une
   * application Spring, vous pouvez simplement appeler cette méthode sur un gestionnaire d'évenement
   * {@link org.springframework.context.event.ContextRefreshedEvent}.
   * </p>.
   */
  public void loadCertificateAndCRLs() {
    gammeCertificats.forEach(gammeCertificat -> {
        _loadCertificate(gammeCertificat);
        _loadCRL(gammeCertificat);
      }
    );
  }

  /**
   * Chargement régulier de CRLs.
   * Il est recommandé d'effectuer cette opération toutes les 2 heures.
   * Les CertStores des CRLs sont téléchargées puis injectées au TrustManagerFactory. {@link fr.solmedex.igcsante.IGCSanteTrustoreManager#_initCRLs}.
   *
   */
  @Scheduled(cron="${devbox-sante.igc-sante.fetch.cron:0 0 */2 * * *}")
  public void scheduledLoadCertificateAndCRLs() {
    log.debug("scheduledLoadCertificateAndCRLs");
    loadCertificateAndCRLs();
  }

  /**
   * @param gammeCertificats de certificats autorisés.
   * @deprecated utiliser la méthode <pre>{@link IGCSanteTrustoreManager#create(List)}</pre> afin d'initialiser une instance.
   */
  @Deprecated
  public final void init(List<IGCSanteGammeCertificat> gammeCertificats) {
    this.gammeCertificats = gammeCertificats;
    loadCertificateAndCRLs();
  }

  protected synchronized void initTrustStore() {

    log.info("Initialisation du truststore");

    try {

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(PKIX);
      certificateFactory = CertificateFactory.getInstance(X_509);
      trustStore = KeyStore.getInstance(JKS);

      // Chargement d'un truststore vide.
      try (InputStream is = getClass().getClassLoader().getResourceAsStream("empty.jks")) {
        trustStore.load(is, "empty".toCharArray());
      }

      for (IGCSanteGammeCertificat gammeCertificat : this.gammeCertificats) {
        log.info("Ajout du certificat {} au trustStore", gammeCertificat.name());

        X509Certificate certificat = certificateMap.get(gammeCertificat);
        if (certificat == null) {
          loadCertificateAndCRLs();
          certificat = certificateMap.get(gammeCertificat);
        }
        _checkExpirationDate(certificat);
        trustStore.setCertificateEntry(gammeCertificat.getAlias(), certificat);
      }

      // Initialisation des gammes de certificats avec les CRLs
      _initCRLs(this.gammeCertificats).ifPresentOrElse(
        managerFactoryParameters -> {
          try {
            trustManagerFactory.init(managerFactoryParameters);
          } catch (InvalidAlgorithmParameterException exception) {
            throw new IGCSanteException("Erreur lors de l'initialisation des CRLs https://igc-sante.esante.gouv.fr", exception);
          }
        },
        () -> {
          // CRLs non disponibles, on tente un fallback minimaliste en matière de sécurité.
          try {
            log.info("Initialisation fallback sans CRLs");
            trustManagerFactory.init(trustStore);
          } catch (KeyStoreException exception) {
            throw new IGCSanteException("Erreur lors de l'initialisation du keystore fallback sans CRLs.", exception);
          }
        });
      // Publiée une fois initialisée : une vérification concurrente ne voit jamais une fabrique vide.
      this.trustManagerFactory = trustManagerFactory;

    }
    catch (NoSuchAlgorithmException
       | CertificateException
       | IOException
       | KeyStoreException
       | InvalidAlgorithmParameterException exception) {
      throw new IGCSanteException(
                            "Erreur lors du chargement des gammes de certificats https://igc-sante.esante.gouv.fr",
                             exception);
    }
  }

  public TrustManager[] getTrustManagers() {
    return new X509TrustManager[]{
        new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            getWrapped().checkClientTrusted(x509Certificates, authType);
          }
          @Override
          public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            try {
              initTrustStore();
              getWrapped().checkServerTrusted(x509Certificates, authType);
            } catch (CertificateException certificateException) {
              throw new IGCSanteException(certificateException);
            }
          }
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return getWrapped().getAcceptedIssuers();
          }
          private X509TrustManager getWrapped() {
            if (trustManagerFactory == null) {
              initTrustStore();
            }
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
          }
        }
    };
  }

  private void _loadCertificate(IGCSanteGammeCertificat gammeCertificat) {
    String url = gammeCertificat.getCertificatUrl();
    log.info("Chargement du certificat {}", url);
    Optional<X509Certificate> certificate = certificateFetcher.getCertificate(url);
    if (certificate.isPresent()) {
      certificateMap.put(gammeCertificat, certificate.get());
    }
    else if (!certificateMap.containsKey(gammeCertificat)) {
      try {
        log.info("Chargement du certificat {} depuis le classpath.", gammeCertificat.getCertificateFilename());
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(gammeCertificat.getCertificateFilename())) {
          X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
          certificateMap.put(gammeCertificat, cert);
        }
      } catch (CertificateException | IOException e) {
        log.error("{} non trouvé dans le classpath", gammeCertificat.getCertificateFilename());
      }
    }
  }

  /**
   * Insert les CRLs des gammes de certificats dans le truststore IGC Santé.
   * La méthode s'appuie sur {@link javax.net.ssl.CertPathTrustManagerParameters} afin de configurer un TrustManager
   * qui vérifie les CRLs.
   *
   * @param gammeCertificats liste des gammes de certificats autorisés.
   * @return {@link ManagerFactoryParameters} configurés avec les CRLs des certificats autorisés.
   */
  private Optional<ManagerFactoryParameters> _initCRLs(List<IGCSanteGammeCertificat> gammeCertificats)
    throws KeyStoreException, InvalidAlgorithmParameterException {

    if (gammeCertificats.isEmpty()) {
      log.warn("Aucune gamme IGCSanté définie.");
      return Optional.empty();
    }

    PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustStore, new X509CertSelector());

    var certStoreList = gammeCertificats
                            .stream()
                            .map(certStoreMap::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());

    if (!certStoreList.isEmpty()) {
      pkixParams.setCertStores(certStoreList);
      pkixParams.setRevocationEnabled(true);
      return Optional.of(new CertPathTrustManagerParameters(pkixParams));
    }

    log.warn("Aucune CRL des gammes IGCSanté n'ont pu être chargées.");
    return Optional.empty();
 }

  private void _loadCRL(IGCSanteGammeCertificat gammeCertificat) {
    String url = gammeCertificat.getCrlUrl();
    log.info("Chargement de la CRL {}", url);
    var certStore = certificateFetcher.getCrlStore(url);
    if (certStore.isPresent()) {
      certStoreMap.put(gammeCertificat, certStore.get());
    }
  }

  private void _checkExpirationDate(X509Certificate certificat) {
    log.debug("Date expiration du certificat ({}) est : {}", certificat.getSubjectDN().toString(), certificat.getNotAfter());
    if (Instant.now().isAfter(certificat.getNotAfter().toInstant())) {
      throw new IGCSanteException(
        String.format("Le certificat (%s) est expiré. La date d'expiration est : %s",
                      certificat.getSubjectDN().toString(),
                      certificat.getNotAfter()));
    }
  }

}
