/*
 * Defines a lookup of PKCS12 keystores by name and the holders it returns: a name, a loaded
 * keystore and a password. A subtype adds the path the keystore came from. SuperBuilder lets the
 * subtype's builder set the inherited fields too.
 */
package fr.solmedex.igcsante.p12;

import java.security.KeyStore;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

public interface IGCSanteP12Provider {
    
    public IGCSanteP12 getP12(String p12Name);
    
    @SuperBuilder
    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    public static class IGCSanteP12 {

        protected String name;
        protected KeyStore keyStore;
        protected String password;
        
    }
    
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @SuperBuilder
    public static class IGCSanteP12Resource extends IGCSanteP12 {

        protected String path;

        @Override
        public int hashCode() {
            // Hashes only the name, which stays consistent with equals because equal objects share
            // a name; the same name with different paths gives equal hashes but unequal objects.
            int hash = 3;
            hash = 37 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact same class, so a resource never equals an instance of a subclass.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IGCSanteP12Resource other = (IGCSanteP12Resource) obj;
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
