package fr.solmedex.amo.interop;

/**
 * Erreur non vérifiée des composants AMO.
 */
public class AmoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AmoException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
