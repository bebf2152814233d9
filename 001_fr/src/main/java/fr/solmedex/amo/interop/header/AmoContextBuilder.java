/*
 * Gives one entry point to four child builders: the BAM and LPS context builders and the PS and
 * Vitale SAML assertion builders. Each child is handed this instance when it is built, and is then
 * kept in a field, so values already set on a child survive later calls to the same accessor.
 */
package fr.solmedex.amo.interop.header;

import fr.solmedex.amo.interop.header.bam.CtxBamBuilder;
import fr.solmedex.amo.interop.header.lps.CtxLpsBuilder;
import fr.solmedex.amo.interop.header.saml.AssertionPsBuilder;
import fr.solmedex.amo.interop.header.saml.AssertionVitaleBuilder;

/**
 * Constructeur des contextes AMO : chaque constructeur enfant est créé au premier appel, avec ce
 * constructeur pour parent, puis rendu tel quel aux appels suivants.
 */
public class AmoContextBuilder {

    /**
     * Each field stays null until its accessor is first called, then holds the one child that
     * accessor returns from then on.
     */
    private CtxBamBuilder          ctxBam;
    private CtxLpsBuilder          ctxLps;
    private AssertionPsBuilder     assertionPs;
    private AssertionVitaleBuilder assertionVitale;

    public CtxBamBuilder ctxBam() {
        // Without this null check, a second call would hand back a fresh child and drop everything
        // set on the first one.
        if (ctxBam == null) {
            ctxBam = new CtxBamBuilder(this);
        }
        return ctxBam;
    }

    public CtxLpsBuilder ctxLps() {
        if (ctxLps == null) {
            ctxLps = new CtxLpsBuilder(this);
        }
        return ctxLps;
    }

    public AssertionPsBuilder assertionPs() {
        if (assertionPs == null) {
            assertionPs = new AssertionPsBuilder(this);
        }
        return assertionPs;
    }

    public AssertionVitaleBuilder assertionVitale() {
        if (assertionVitale == null) {
            assertionVitale = new AssertionVitaleBuilder(this);
        }
        return assertionVitale;
    }

}
