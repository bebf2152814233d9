/*
 * Tests for the OID registry. Oids.put registers a value and all its ancestors, and Oids.get reads
 * the registry. getParent returns the nearest registered ancestor; Oid.concat builds a value
 * without registering it. Nested constant classes register their entries when they are first
 * initialised, and equality compares values only.
 */
package fr.solmedex.oid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OidsTest {

    @Test
    void putRegistersEveryAncestorWithItsValue() {
        Oids.put("9.8.7.6", "feuille");

        assertEquals("feuille", Oids.get("9.8.7.6").orElseThrow().getDisplayName());
        assertEquals("9.8.7", Oids.get("9.8.7").orElseThrow().getValue());
        // Ancestors created implicitly have no display name.
        assertNull(Oids.get("9.8").orElseThrow().getDisplayName());
        assertTrue(Oids.get("9").isPresent());
        // A null key returns an empty Optional instead of throwing.
        assertFalse(Oids.get(null).isPresent());
        assertFalse(Oids.get("5.4.3").isPresent());
    }

    @Test
    void getParentWalksUpToRegisteredAncestors() {
        final Oid test = Oids.ANS_1_2_250_1_213._1_7_2_1_1_1_1_IGC_SANTE_TEST;
        assertEquals("1.2.250.1.213.1.7.2.1.1.1.1", test.val());
        // The parent of a registered value is the entry one arc shorter.
        assertEquals("1.2.250.1.213.1.7.2.1.1.1", test.getParent().orElseThrow().val());

        final Oid afnor = Oids.ANS_1_2_250_1_213.ROOT.getParent().orElseThrow();
        // The root of a nested class leads up to the shared top-level constant, and that constant
        // is the returned instance.
        assertEquals(Oids._1_2_250_1_AFNOR, afnor);
        assertEquals("AFNOR", afnor.name());

        assertFalse(Oid.from("1").getParent().isPresent());
        // A single arc has no parent, and an unregistered chain has no registered ancestor to
        // return.
        assertFalse(Oid.from("4.3.2.1").getParent().isPresent());
    }

    @Test
    void concatIsNotRegistered() {
        final Oid oid = Oid.concat("1.2.250.1.287", "77");
        assertEquals("1.2.250.1.287.77", oid.toString());
        // concat only builds the value; the registry stays unchanged.
        assertFalse(Oids.get("1.2.250.1.287.77").isPresent());
    }

    @Test
    void equalityIsByValueOnly() {
        assertEquals(Oid.from("1.2", "a"), Oid.from("1.2", "b"));
        // The display name is ignored by both equals and hashCode.
        assertEquals(Oid.from("1.2", "a").hashCode(), Oid.from("1.2").hashCode());
        assertNotEquals(Oid.from("1.2"), Oid.from("1.3"));
        // Two Oids built from null are not equal, while from(null, "x") is rejected with
        // IllegalArgumentException.
        assertNotEquals(Oid.from(null), Oid.from(null));
        assertThrows(IllegalArgumentException.class, () -> Oid.from(null, "x"));
    }

    @Test
    void nestedClassesRegisterTheirConstantsUnderTheirRoot() {
        assertEquals("1.2.250.1.71.1.4.2.5", Oids.GIP_CPS_1_2_250_1_71._1_4_2_5_R01_ENSEMBLE_SAVOIR_FAIRE.val());
        assertEquals("Professions", Oids.get("1.2.250.1.71.1.2.7").orElseThrow().name());
        assertEquals("2.16.840.1.113883.6.1", Oids.HL7_2_16_840_1_113883._6_1_LOINC.val());
        assertEquals("LOINC", Oids.get("2.16.840.1.113883.6.1").orElseThrow().name());
        // IHE entries appear only once its class is first used.
        assertFalse(Oids.get("1.3.6.1.4.1.19376.1.3.1").isPresent());
        assertEquals("1.3.6.1.4.1.19376.1.3.1", Oids.IHE_1_3_6_1_4_1_19376._1_3_1_XDS_LAB_DATA.val());
        assertEquals("Laboratory Report Data Processing Entry",
                     Oids.get("1.3.6.1.4.1.19376.1.3.1").orElseThrow().name());
        // Another nested root also resolves its parent to the same top-level instance.
        assertEquals(Oids._1_2_250_1_AFNOR, Oids.JALBENEX_1_2_250_1_287.ROOT.getParent().orElseThrow());
    }
}
