/*
 * Maps a structure name to a P12 bundle made of a key store and its password, with AmoP12Resource
 * adding a path. Lombok generates the getters, setters, both constructors and the builders.
 * SuperBuilder on both classes lets the subclass builder set the inherited fields too.
 */
package fr.solmedex.amo.interop.security.p12;

import java.security.KeyStore;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * With a single method, a lambda taking a name can serve as the provider.
 */
@FunctionalInterface
public interface AmoP12Provider {
    
    /**
     * Fournisseur de la ressource de type P12 par le nom de la structure
     * @param name nom de la structure
     * @return Ressource P12
     */
    AmoP12 getP12(String name);
    
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @SuperBuilder
    public static class AmoP12 {
        protected String name;
        protected KeyStore keyStore;
        protected String password;
    }
    
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @SuperBuilder
    class AmoP12Resource extends AmoP12 {
        private String path;

        /**
         * Only name is hashed while equals also compares path, so equal objects share a hash; the
         * same name with different paths gives the same hash but stays unequal.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 37 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact same class, so an instance is never equal to an instance of a
            // subclass.
            if (getClass() != obj.getClass()) {
                return false;
            }
            // The key store and password take no part in equality, only name and path.
            final AmoP12Resource other = (AmoP12Resource) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!Objects.equals(this.path, other.path)) {
                return false;
            }
            return true;
        }
    }
}
