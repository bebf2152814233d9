/*
 * Unchecked exception thrown by the IGC Santé components, with constructors for a message, a
 * cause, or both.
 */
package fr.solmedex.igcsante;

/**
 * Erreur non vérifiée des composants IGC Santé.
 */
public class IGCSanteException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IGCSanteException(String message) {
    super(message);
  }

  public IGCSanteException(String message, Throwable cause) {
    super(message, cause);
  }

  public IGCSanteException(Throwable cause) {
    super(cause);
  }

}
