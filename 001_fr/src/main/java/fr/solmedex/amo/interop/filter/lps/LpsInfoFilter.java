/*
 * Servlet filter that, on each request, reads up to three optional HTTP headers and writes any
 * value it finds into the LpsInfo object given at construction, then passes the request down the
 * chain. Each header is looked up first by its plain key and, if that is absent, by the key
 * prefixed with the component name and a dot. The LpsInfo instance is held by reference and
 * changed in place. Later requests and any other holder of that object therefore see the last
 * values written. Absent headers leave earlier values untouched.
 */
package fr.solmedex.amo.interop.filter.lps;

import fr.solmedex.amo.interop.header.lps.CtxLpsBuilder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LpsInfoFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(LpsInfoFilter.class);

    private CtxLpsBuilder.LpsInfo lpsInfo;
    private String component;

    public LpsInfoFilter(CtxLpsBuilder.LpsInfo lpsInfo, String component) {
        log.info("lpsInfoFilter({},component)", lpsInfo, component);
        this.lpsInfo = lpsInfo;
        this.component = component;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // The cast assumes an HTTP container; a non-HTTP request would fail here with
        // ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String numeroAutorisation = getValueFromHeader("lpsInfo.numeroAutorisation", httpRequest);
        if (numeroAutorisation != null) {
            log.trace("change lpsInfo.numeroAutorisation");
            // The authorisation number header feeds the idam field of LpsInfo, not a field of the
            // same name.
            this.lpsInfo.setIdam(numeroAutorisation);
        }

        String nom = getValueFromHeader("lpsInfo.nom", httpRequest);
        if (nom != null) {
            log.trace("change lpsInfo.nom" + nom);
            this.lpsInfo.setNom(nom);
        }

        String version = getValueFromHeader("lpsInfo.version", httpRequest);
        if (version != null) {
            log.trace("change lpsInfo.version" + version);
            this.lpsInfo.setVersion(version);
        }

        log.debug("lpsinfo : {}", lpsInfo);

        // The chain is always continued, whether or not any header matched.
        chain.doFilter(request, response);

    }

    /**
     * Falls back to a component-scoped header and returns null when neither exists. For example,
     * with component "x" and key "lpsInfo.nom", it tries "lpsInfo.nom" and then "x.lpsInfo.nom".
     */
    private String getValueFromHeader(String key, HttpServletRequest httpRequest) {
        log.trace("search for {}", key);
        String value = httpRequest.getHeader(key);

        if (value == null) {
            String path = component + "." + key;
            log.trace("search for {}", path);
            value = httpRequest.getHeader(path);
        }
        return value;
    }

}
