package fr.solmedex.amo.interop.header;

/**
 * Erreur non vérifiée lors de la construction des contextes AMO.
 */
public class AmoContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AmoContextException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
