package fr.solmedex.amo.interop.cxf;

import lombok.Data;

/**
 * Contexte CXF du thread appelant : l'identifiant du dernier échange SOAP journalisé.
 */
@Data
public class AmoCxfContext {

	private static final ThreadLocal<AmoCxfContext> CURRENT = ThreadLocal.withInitial(AmoCxfContext::new);

	private String exchangeId;

	public static AmoCxfContext getCurrent() {
		return CURRENT.get();
	}
}
