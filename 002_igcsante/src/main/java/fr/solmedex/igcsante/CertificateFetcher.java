/*
 * Downloads one X.509 certificate or a set of CRLs over HTTP and parses them with the X.509
 * CertificateFactory built in the constructor. Both public getters hand a parsing lambda to
 * _doGet, which builds a client with the shared request settings, runs the GET, applies the lambda
 * to the response and closes the client. Network, timeout and parse errors are logged and returned
 * as an empty Optional rather than thrown.
 */
package fr.solmedex.igcsante;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitaire de récupération des certificats et CRLs.
 */
public class CertificateFetcher {

  private static final Logger log = LoggerFactory.getLogger(CertificateFetcher.class);

  public static final int CONNECT_TIMEOUT_IN_SECONDS = 2;

  public static final int TIMEOUT_IN_SECONDS = 5;

  private CertificateFactory certificateFactory;

  /**
   * All three limits use TIMEOUT_IN_SECONDS, so connecting, waiting for a pooled connection and
   * waiting on response data each give up after 5 seconds.
   */
  RequestConfig requestConfig = RequestConfig.custom()
    .setConnectTimeout(Timeout.ofSeconds(TIMEOUT_IN_SECONDS))
    .setResponseTimeout(Timeout.ofSeconds(TIMEOUT_IN_SECONDS))
    .setConnectionRequestTimeout(Timeout.ofSeconds(TIMEOUT_IN_SECONDS))
    .build();

  public CertificateFetcher() {
    log.info("CertificateFetcher with HttpCommons5");
    try {
      // A failure here is only logged, leaving the field null for later parsing calls.
      certificateFactory = CertificateFactory.getInstance("X.509");
    } catch (CertificateException ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  /**
   * Récupère un certificat.
   * @param url URL du certificat
   * @return Un certificat ou optionnel vide si une erreur a eu lieu.
   *
   * @see CertStore
   */
  public Optional<X509Certificate> getCertificate(String url) {

    return _doGet(url, response ->  {
      try {
        // The body stream is parsed inside the handler, while the connection is still open; the
        // HTTP status is not checked, so an error page reaches the parser and ends as a
        // CertificateException and an empty result.
        return Optional.of((X509Certificate) certificateFactory.generateCertificate(response.getEntity().getContent()));
      } catch (CertificateException e) {
        log.warn("Erreur lors du chargement du certificat : " + url);
        log.debug("Erreur lors du chargement du certificat", e);
      }
      return Optional.empty();
    });
  }

  /**
   * Récupère une CRL.
   * @param url URL de la CRL
   * @return Un CertStore ou optionnel vide si une erreur a eu lieu.
   *
   * @see CertStore
   */
  public Optional<CertStore> getCrlStore(String url) {

    return _doGet(url, response -> {
      try {
        // Every CRL in the body is read; an empty body still yields a present, empty store.
        Collection<? extends CRL> crls = certificateFactory.generateCRLs(response.getEntity().getContent());
        // Wrapping the CRLs in a Collection CertStore lets PKIX revocation checking query them.
        return Optional.of(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
      } catch (CRLException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
        log.warn("Erreur lors du chargement de la CRL : {} ", url);
        log.debug("Erreur lors du chargement de la CRL", e);
      }
      return Optional.empty();
    });
  }

  private <T> Optional<T> _doGet(String url, HttpClientResponseHandler<Optional<T>> responseHandler) {
    log.debug("load {}", url);
    HttpGet request = new HttpGet(url);
    // A new client per download, closed by try-with-resources, so no connection state is shared
    // between calls.
    try (CloseableHttpClient httpClient = HttpClientBuilder.create()
          .setDefaultRequestConfig(requestConfig)
          .setRedirectStrategy(new DefaultRedirectStrategy())
          .build()) {
      return httpClient.execute(request, responseHandler);
    } catch (ConnectTimeoutException timeoutEx) {
      log.info("Timeout du téléchargement ({} seconds) : {}", requestConfig.getResponseTimeout().toSeconds(), url);
    } catch (IOException e) {
      log.warn("Erreur lors de la récupération de : {}", url);
      log.debug("Erreur lors du chargement de : {} ", url, e);
    }
    return Optional.empty();
  }

}
