package fr.solmedex.amo.interop.header;

/**
 * Utilitaires des contextes AMO.
 */
public final class AmoContextHelper {

    private AmoContextHelper() {
    }

    /**
     * Date de naissance de la carte Vitale (JJMMAAAA, dates lunaires comprises) vers AAAAMMJJ.
     * Les caractères sont déplacés sans analyse de date ; une valeur qui n'a pas 8 caractères est
     * rendue telle quelle.
     */
    public static String mapDateNaissance(final String dateNaissance) {
        if (dateNaissance == null || dateNaissance.length() != 8) {
            return dateNaissance;
        }
        return dateNaissance.substring(4, 8) + dateNaissance.substring(2, 4) + dateNaissance.substring(0, 2);
    }

}
