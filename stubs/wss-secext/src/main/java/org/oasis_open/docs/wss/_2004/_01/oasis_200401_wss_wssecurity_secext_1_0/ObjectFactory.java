/*
 * Stand-in : aucun artefact publié ne fournit ce paquetage, généré d'ordinaire depuis le schéma
 * OASIS WS-Security (oasis-200401-wss-wssecurity-secext-1.0.xsd). AssertionPsBuilder ne fait que
 * construire cette fabrique : seul le constructeur est présent.
 */
package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

public class ObjectFactory {

    public ObjectFactory() {
    }

}
