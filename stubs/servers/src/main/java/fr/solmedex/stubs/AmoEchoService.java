package fr.solmedex.stubs;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Interface de service du stand-in AMO : une opération qui renvoie son entrée et le sujet du
 * certificat client vu par le serveur.
 */
@WebService(targetNamespace = AmoServiceStub.NAMESPACE)
public interface AmoEchoService {

    String echo(@WebParam(name = "entree") String entree);
}
