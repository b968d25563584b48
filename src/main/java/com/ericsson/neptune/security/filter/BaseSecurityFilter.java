/*
 * Base of the servlet security filters. init reads the is_neptune flag and loads the SSO
 * properties resource, then hands over to the subclass's loadConfiguration. doFilter passes HTTP
 * requests to the subclass's applyFilter and lets any other request through unchanged. A missing
 * properties resource, or one that cannot be read, fails init with a ServletException.
 */
package com.ericsson.neptune.security.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base of the security filters. Init params: "neptune_sso_properties_file", the web app resource
 * holding the SSO settings, and "is_neptune", true where this deployment is the portal itself.
 */
public abstract class BaseSecurityFilter implements Filter {
    /** A request to a path ending with this logs the user out. */
    public static final String LOGOUT_PATH = "/logout";

    protected final Logger logger = Logger.getLogger(getClass());
    /**
     * Stays empty when no properties file is configured, so subclasses must allow for keys that
     * are absent.
     */
    protected Properties providerUrls = new Properties();
    protected boolean isNeptune;

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Boolean.parseBoolean gives false for a missing parameter or any value other than "true"
        // (case ignored).
        isNeptune = Boolean.parseBoolean(config.getInitParameter("is_neptune"));
        String propertiesFile = config.getInitParameter("neptune_sso_properties_file");
        // Without the init parameter no file is read and init goes straight on to
        // loadConfiguration.
        if (propertiesFile != null) {
            try (InputStream in = config.getServletContext().getResourceAsStream(propertiesFile)) {
                // getResourceAsStream returns null for a path the web app does not contain;
                // try-with-resources skips closing a null resource.
                if (in == null) {
                    throw new ServletException("SSO properties file not found: " + propertiesFile);
                }
                providerUrls.load(in);
            } catch (IOException e) {
                throw new ServletException("Cannot read SSO properties file " + propertiesFile, e);
            }
        }
        // Runs last, so a subclass already sees isNeptune and the loaded properties.
        loadConfiguration(config);
    }

    public abstract void loadConfiguration(FilterConfig config) throws ServletException;

    public abstract void applyFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws IOException, ServletException;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Only HTTP request and response pairs are filtered; anything else goes down the chain
        // untouched.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            applyFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // nothing to release
    }

    protected boolean isLogoutRequested(HttpServletRequest request) {
        // getRequestURI excludes the query, so "/app/logout?x=1" matches, while "/app/logout/"
        // does not.
        return request.getRequestURI().endsWith(LOGOUT_PATH);
    }
}
