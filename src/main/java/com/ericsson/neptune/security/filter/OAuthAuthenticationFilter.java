/*
 * Authenticates servlet requests against an OAuth2 provider and keeps the resulting principal in
 * the HTTP session. loadConfiguration reads the client settings and provider URLs, then builds
 * providerClient and cookieCacheManager, so it must run before applyFilter. Per request,
 * applyFilter checks for logout, lets cookieCacheManager end the request, and exchanges an
 * authorization code on the portal path for an access token. It then accepts a session principal
 * or validates an access_token parameter; failing both, it redirects to the provider login. The
 * session carries the principal and the state value written when a login URL is built and checked
 * when the code returns.
 */
package com.ericsson.neptune.security.filter;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.filter.helper.CookieCacheManager;
import com.ericsson.neptune.security.util.EncodingUtils;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.ericsson.neptune.security.util.OAuth2Util;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses can override buildProviderLoginUrl, refreshTokenWithProvider, buildLogoutUrl and
 * validateTokenWithProvider; applyFilter reaches them directly or through
 * redirectUserToProviderLogin and logoutSSOUser.
 */
public class OAuthAuthenticationFilter extends BaseSecurityFilter {
    /**
     * Session key written by updatePrincipalAndComponentNameInSession once a token has been
     * validated.
     */
    public static final String SESSION_COMPONENT_NAME = "COMPONENT_NAME";
    /**
     * Fallback component name; when componentName equals it, applyFilter redirects to the cleaned
     * original URL after a token login instead of continuing the chain.
     */
    public static final String DEFAULT_NEPTUNE_COMPONENT_NAME = "DEFAULT_NEPTUNE";
    /**
     * Filter init-parameter names read in loadConfiguration; client id is required, secret and
     * response type are optional.
     */
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";
    protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_TOKEN_TYPE = "token_type";
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_USERNAME = "username";
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_EXPIRES_IN = "expires_in";
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK = "bookmark";
    /**
     * Query parameters removed when request URLs are rebuilt; entries are added only in the static
     * block below.
     */
    private static final List<String> NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS = new ArrayList<>();
    private static final String OAUTH2_ACCESS_TOKEN = "access_token";
    private static final String OAUTH2_CLIENT_ID = "client_id";
    private static final String OAUTH2_AUTHORIZATION_CODE = "code";
    private static final String OAUTH2_CLIENT_SECRET = "client_secret";
    private static final String OAUTH2_REDIRECT_URI = "redirect_uri";
    private static final String OAUTH2_GRANT_TYPE = "grant_type";
    private static final String OAUTH2_RESPONSE_TYPE = "response_type";
    private static final String OAUTH2_SCOPE = "scope";
    private static final String OAUTH2_STATE = "state";
    /**
     * Appended to the request base URL when providerTokenEndpointUrl is not a valid URL.
     */
    private static final String OAUTH2_TOKEN_ENDPOINT = "/provider/oauth/token";
    /**
     * Only a request URI exactly equal to this path triggers the code exchange, and the same path
     * is the redirect_uri sent in login and token requests.
     */
    private static final String CMS_PORTAL_PAGE = "/portal/";
    private static final String URL_SEPARATOR = "/";
    private static final String QUERY_MARK_SIGN = "?";
    private static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();
    /**
     * Key for the principal in the session, also looked up as a request attribute first.
     */
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    /**
     * Session key for the state sent with the last built login URL; tryLoginWithGrantCode compares
     * the returned state against it.
     */
    private static final String NEPTUNE_SSO_OAUTH2_STATE = "neptune_sso_oauth2_state";
    private static final String DEFAULT_RESPONSE_TYPE = "code";
    private static final String DEFAULT_OAUTH2_SCOPE = "read+write";
    private static final String DEFAULT_OAUTH_CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Sent as client_secret in the token request when no secret init parameter is set.
     */
    private static final String DEFAULT_OAUTH2_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String DEFAULT_OAUTH2_GRANT_TYPE = "authorization_code";
    /**
     * Used when the neptune_sso_token_endpoint_url property is absent.
     */
    private static final String DEFAULT_PROVIDER_TOKEN_ENDPOINT_URL = "https://app:8443/provider/oauth/token";

    static {
        // OAuth2 request parameters used by the SSO login; they are stripped when rebuilding request urls.
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_ACCESS_TOKEN);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_TOKEN_TYPE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_AUTHORIZATION_CODE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_USERNAME);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_STATE);
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_EXPIRES_IN);
        // bookmark is not in this list, so buildProviderLoginOrLogoutURL keeps it in the callback
        // URL while redirectUserToOriginalUrl removes it separately.
        NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS.add(OAUTH2_CLIENT_ID);
    }

    /**
     * Configuration fields below are all assigned in loadConfiguration and only read afterwards.
     */
    protected String clientId;
    protected String clientSecret;
    protected String providerLoginUri;
    protected String providerLogoutUri;
    protected String providerValidateUrl;
    protected String providerTokenEndpointUrl;
    /**
     * Sent as response_type; with the default "code" the provider returns a code parameter, which
     * leads to tryLoginWithGrantCode.
     */
    protected String responseType; // NOSONAR
    protected CookieCacheManager cookieCacheManager;
    protected String componentName;
    /**
     * Validates tokens; tryLoginWithGrantCode creates a separate client for the token request.
     */
    protected AuthProviderClient providerClient;

    /**
     * Load OAuth2 SSO config based on filter init params
     */
    @Override
    public void loadConfiguration(FilterConfig config) throws ServletException {
        logger.info("init started...");
        // May stay null; the token request then falls back to DEFAULT_OAUTH2_CLIENT_SECRET.
        clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        // A missing or blank value becomes "code".
        responseType = StringUtils.isBlank(config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE)) ? DEFAULT_RESPONSE_TYPE : config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
        clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        // Only a missing parameter falls back to the default; unlike responseType, a blank value
        // is kept.
        componentName = Optional.ofNullable(config.getInitParameter("component_name")).orElse(DEFAULT_NEPTUNE_COMPONENT_NAME);
        providerLoginUri = providerUrls.getProperty("neptune_sso_oauth2_provider_login_url");

        // Both values are needed to build a login URL, so initialisation fails with a
        // ServletException rather than running unconfigured.
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(providerLoginUri)) {
            logger.error("SSO Integration can not work properly. Either a neptune_sso_oauth2_client_id is not provided or neptune_sso_oauth2_provider_login_url is not provided");
            throw new ServletException("SSO Integration can not work properly. Either a neptune_sso_oauth2_client_id is not provided or neptune_sso_oauth2_provider_login_url is not provided");
        }

        providerValidateUrl = providerUrls.getProperty("neptune_sso_oauth2_provider_validate_url");
        if (StringUtils.isBlank(providerValidateUrl)) {
            logger.debug("neptune_sso_oauth2_provider_validate_url is not set." +
                    " Set it to the default value: https://app:8443/provider/oauth/validate");
            providerValidateUrl = "https://app:8443/provider/oauth/validate";
        }

        // The default is relative; buildProviderLoginOrLogoutURL prefixes relative paths with the
        // request's base URL.
        providerLogoutUri = providerUrls.getProperty("neptune_sso_oauth2_provider_logout_url");
        if (StringUtils.isBlank(providerLogoutUri)) {
            providerLogoutUri = "/provider/logout";
            logger.debug("neptune_sso_oauth2_provider_logout_url is not set." + " Using default value: " + providerLogoutUri);
        }
        // If this value is not a valid URL, tryLoginWithGrantCode uses the request base URL plus
        // OAUTH2_TOKEN_ENDPOINT instead.
        providerTokenEndpointUrl = providerUrls.getProperty("neptune_sso_token_endpoint_url", DEFAULT_PROVIDER_TOKEN_ENDPOINT_URL);

        // providerClient has to exist before cookieCacheManager, which receives it.
        providerClient = new AuthProviderClient();
        providerClient.setValidateUrl(providerValidateUrl);

        cookieCacheManager = new CookieCacheManager(providerClient, isNeptune, providerUrls.getProperty("neptune_sso_webservice_url"),
                componentName == null ? DEFAULT_NEPTUNE_COMPONENT_NAME : componentName);

        logger.info("SSO Integration configured with " + "neptune_sso_oauth2_provider_login_url" + " of " + providerLoginUri + " "
                + NEPTUNE_SSO_OAUTH2_CLIENT_ID + " of " + clientId + " " + "neptune_sso_oauth2_provider_validate_url" + " "
                + providerValidateUrl + " " + "neptune_sso_oauth2_provider_logout_url" + " " + providerLogoutUri);
    }

    /**
     * Each branch returns after passing the request down the chain or writing a redirect; in the
     * logout branch both can happen, since logoutSSOUser redirects when isNeptune and the chain
     * still runs afterwards.
     */
    @Override
    public void applyFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        logger.debug("Neptune OAuth SSO Filter interrupting the request");

        // getSession() creates a session when none exists, so the attribute writes below and the
        // state stored while building a login URL always have a session.
        HttpSession session = request.getSession();

        if (isLogoutRequested(request)) {
            logoutSSOUser(request, response);
            filterChain.doFilter(request, response);
            return;
        }

        // A true result ends the request here, with no chain call and no redirect from this
        // filter.
        if (cookieCacheManager.storeCookieInCache(request)) {
            return;
        }

        // Client addresses are recorded before any login branch, so they are set even for requests
        // that end in a redirect.
        updateAddressInfoInSession(request, session);

        // if code is not null, try to retrieve access token using authorization code.
        // if access_token is not null, it means retrieving token using implicit grant mode has succeeded
        boolean isGrantCodeRequest = Objects.nonNull(request.getParameter(OAUTH2_AUTHORIZATION_CODE)) && Objects.isNull(request.getParameter(OAUTH2_ACCESS_TOKEN));
        // Needs a code, no access_token, and the exact portal URI: "/portal/?code=c&state=s" is
        // exchanged, while "/portal/page?code=c" falls through.
        if (isGrantCodeRequestForPortal(request, isGrantCodeRequest)) {
            tryLoginWithGrantCode(request, response);
            return;
        }

        // check if user info exists in request or session, or else we need to
        // get access token by either implicit grant mode or authorization code grant mode
        NeptunePrincipal principal = (NeptunePrincipal)
                Optional.ofNullable(request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL))
                        .orElse(session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL));

        // The request attribute takes precedence over the session one; only a non-null principal
        // skips the token handling below.
        if (principal != null) {
            logger.debug("Validating SSO Principal to Continue..");

            // An expired principal is dropped from the session before the redirect, so the next
            // request cannot reuse it.
            if (principal.isExpired()) {
                logger.debug("Going to refresh token with provider");
                session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
                refreshTokenWithProvider(request, response);
                return;
            }

            continueDoFilter(request, response, filterChain);
            return;
        }

        // no user info in the session, try to see if token is carried with the request or not
        String loginToken = request.getParameter(OAUTH2_ACCESS_TOKEN);
        // A null or empty access_token means no login has happened yet.
        if (Strings.isNullOrEmpty(loginToken)) {
            // need to fetch token with either implicit grant or auth code
            logger.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");
            redirectUserToProviderLogin(request, response);
            return;
        }

        // token found from request, validate token with provider, get user info
        logger.debug("Token found in request parameters");

        // A null result is treated as invalid, the same as a token the provider rejects.
        TokenInfo tokenInfo = validateTokenWithProvider(request, loginToken);
        if (tokenInfo != null && tokenInfo.isValid()) {
            logger.debug("Login succeeded at provider, caching user info");
            // The session is updated before cookie data is sent, so the principal is in place
            // first.
            updatePrincipalAndComponentNameInSession(request, session, loginToken, tokenInfo);
            cookieCacheManager.sendCookieJsonToNeptune(request);

            // For the default component the browser is redirected so the token parameters leave
            // the address; other components continue the chain with them still in the query.
            if (DEFAULT_NEPTUNE_COMPONENT_NAME.equals(componentName)) {
                logger.debug(componentName);
                redirectUserToOriginalUrl(request, response);
                return;
            }

            continueDoFilter(request, response, filterChain);
        } else {
            // When isNeptune, logoutSSOUser has already sent a redirect, and a second sendRedirect
            // on a committed response throws IllegalStateException, so the login redirect is only
            // sent otherwise.
            logger.error("Invalid token found: " + tokenInfo);
            logoutSSOUser(request, response);
            if (!isNeptune) {
                redirectUserToProviderLogin(request, response);
            }
        }
    }

    private void continueDoFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        logger.debug("Continuing with rest of the filters in the filter chain");
        filterChain.doFilter(request, response);
    }

    /**
     * The comparison is exact and includes any context path, so "/app/portal/" does not match.
     */
    private boolean isGrantCodeRequestForPortal(HttpServletRequest request, boolean isGrantCodeRequest) {
        return request.getRequestURI().equals(CMS_PORTAL_PAGE) && isGrantCodeRequest;
    }

    /**
     * The principal holds both the validation result and the raw token.
     */
    private void updatePrincipalAndComponentNameInSession(HttpServletRequest request, HttpSession session, String loginToken, TokenInfo tokenInfo) {
        session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, new NeptunePrincipal(tokenInfo, loginToken));
        String requestUrl = request.getRequestURL().toString();
        requestUrl = requestUrl.substring(0, requestUrl.length() - request.getRequestURI().length());
        session.setAttribute("REST_BASE_URL", requestUrl);
        session.setAttribute(SESSION_COMPONENT_NAME, componentName == null ? DEFAULT_NEPTUNE_COMPONENT_NAME : componentName);
    }

    /**
     * X-Forwarded-For is stored as received, and only when the header is present.
     */
    private void updateAddressInfoInSession(HttpServletRequest request, HttpSession session) {
        String clientIP = request.getHeader("X-Forwarded-For");
        String remoteAddr = request.getRemoteAddr();
        session.setAttribute("RemoteAddress", remoteAddr);
        if (clientIP != null) {
            session.setAttribute("X-Forwarded-For", clientIP);
        }
    }

    /**
     * Returns the OAuth2 provider login url built with the OAuth2 login query parameters for the current request.
     *
     * @return the provider login url, or an empty string if it could not be built
     */
    protected String buildProviderLoginUrl(HttpServletRequest request) {
        // Any exception is logged and an empty string returned instead of being thrown.
        String providerLoginUrl = "";
        try {
            providerLoginUrl = buildProviderLoginOrLogoutURL(request, true);
        } catch (Exception e) {
            logger.error(e);
        }
        logger.debug("Provider login url is " + providerLoginUrl);
        return providerLoginUrl;
    }

    /**
     * Does not call a refresh endpoint; the user simply goes through the provider login again.
     */
    protected void refreshTokenWithProvider(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("Going to refresh token with provider");
        redirectUserToProviderLogin(request, response);
    }

    /**
     * Uses the same builder with isLogin false, so the logout URL also carries client_id,
     * redirect_uri, response_type, scope and a fresh state, which overwrites the stored one.
     */
    protected String buildLogoutUrl(HttpServletRequest request) {
        String logoutUrl = "";
        try {
            logoutUrl = buildProviderLoginOrLogoutURL(request, false);
        } catch (Exception e) {
            logger.error(e);
        }
        logger.debug("Logout redirection URL is " + logoutUrl);
        return logoutUrl;
    }

    /**
     * Validates the token at the provider.
     *
     * @return tokenInfo
     */
    protected TokenInfo validateTokenWithProvider(HttpServletRequest request, String loginToken) {
        // Delegates to the shared providerClient; applyFilter checks both null and isValid on the
        // result.
        return providerClient.validateToken(loginToken, request);
    }

    /**
     * Get the authorization code from the request, construct an access OAuth2 access token request to provider by code,
     * try to fetch the access token.
     */
    private void tryLoginWithGrantCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Without a base URL neither the redirect_uri nor the fallback token URL can be built, so
        // the user restarts login.
        String baseUrl = HttpURLUtil.buildBaseURL(request.getRequestURL().toString());
        if (baseUrl == null) {
            logger.error("Failed to build base url from servlet request");
            redirectUserToProviderLogin(request, response);
            return;
        }

        // Only the state from the most recently built login URL matches, since each build
        // overwrites it; a session without a stored state always fails this check.
        Object sentState = request.getSession().getAttribute(NEPTUNE_SSO_OAUTH2_STATE);
        if (sentState == null || !sentState.equals(request.getParameter(OAUTH2_STATE))) {
            logger.warn("Login failed: the state parameter is not the one sent to the provider.");
            redirectUserToProviderLogin(request, response);
            return;
        }

        AuthProviderClient client = new AuthProviderClient();
        String tokenUri = providerTokenEndpointUrl;
        if (!HttpURLUtil.isValidURL(providerTokenEndpointUrl)) {
            tokenUri = baseUrl + OAUTH2_TOKEN_ENDPOINT;
        }
        // build the authorization code grant token request parameters
        Map<String, String> parameters = ImmutableMap.of(
                OAUTH2_GRANT_TYPE, DEFAULT_OAUTH2_GRANT_TYPE,
                OAUTH2_CLIENT_ID, clientId,
                OAUTH2_AUTHORIZATION_CODE, request.getParameter(OAUTH2_AUTHORIZATION_CODE),
                OAUTH2_CLIENT_SECRET, StringUtils.defaultString(clientSecret, DEFAULT_OAUTH2_CLIENT_SECRET),
                OAUTH2_REDIRECT_URI, baseUrl + CMS_PORTAL_PAGE);

        // ImmutableMap.of rejects null values; clientId is non-blank after loadConfiguration, the
        // code is non-null on this path, and the secret is defaulted. redirect_uri repeats the
        // base-plus-portal value sent at login.
        Map<String, Object> accessTokenInfo = client.requestAccessToken(tokenUri, parameters);
        // Success is judged only by an access_token key in the response; anything else sends the
        // user back to login.
        if (accessTokenInfo.containsKey(OAUTH2_ACCESS_TOKEN)) {
            String accessToken = (String) accessTokenInfo.get(OAUTH2_ACCESS_TOKEN);
            String defaultRedirectUrl = baseUrl + CMS_PORTAL_PAGE;
            String originalRequestUrl = defaultRedirectUrl;

            if (StringUtils.isNotBlank(request.getParameter(OAUTH2_STATE))) {
                String encodedStateParam = request.getParameter(OAUTH2_STATE);
                originalRequestUrl = OAuth2Util.getCallbackURLFromStateParameter(encodedStateParam, defaultRedirectUrl);
                if (originalRequestUrl == null || !baseUrl.equals(HttpURLUtil.buildBaseURL(originalRequestUrl))) {
                    logger.warn("Callback url from state parameter does not match the request base url, using default redirect url");
                    originalRequestUrl = defaultRedirectUrl;
                }
            }

            String redirectUrl = HttpURLUtil.appendParameterToRequestUrl(originalRequestUrl, OAUTH2_ACCESS_TOKEN, accessToken);
            if (Strings.isNullOrEmpty(redirectUrl)) {
                redirectUrl = String.format("%s?%s=%s", defaultRedirectUrl, OAUTH2_ACCESS_TOKEN, accessToken);
            }

            logger.debug("Access grant successfully, redirecting to " + originalRequestUrl);
            response.sendRedirect(redirectUrl);
        } else {
            logger.warn("Login failed: cannot issue access token.");
            redirectUserToProviderLogin(request, response);
        }
    }

    /**
     * Redirects to whatever buildProviderLoginUrl returned, including an empty string after a
     * build failure.
     */
    private void redirectUserToProviderLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String redirectionUrl = buildProviderLoginUrl(request);
        logger.debug("redirectUserToProviderLogin:" + redirectionUrl);
        response.sendRedirect(redirectionUrl);
    }

    private void redirectUserToOriginalUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // rebuild the original if there are neptune sso params
        String requestUrl = request.getRequestURL().toString();

        // remove any parameters we may have appended to the url earlier
        StringBuilder redirectUrlBuilder = new StringBuilder();

        // Process the query string and remove any params that were there only for NEPTUNE SSO processing and re-add any original ones.
        redirectUrlBuilder.append(requestUrl);
        String hashLocation = StringUtils.EMPTY;

        // The bookmark value becomes the URL fragment at the end.
        if (StringUtils.isNotBlank(request.getParameter(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK))) {
            hashLocation = request.getParameter(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK);
        }

        Map<String, String> queryParamMap = HttpURLUtil.parseQueryString(request.getQueryString());
        // Removing keys through the key set view removes the entries from the map.
        queryParamMap.keySet().removeAll(NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS);
        queryParamMap.keySet().remove(NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_BOOKMARK);

        if (!queryParamMap.isEmpty()) {
            redirectUrlBuilder.append(QUERY_MARK_SIGN).append(HttpURLUtil.buildQueryString(queryParamMap));
        }

        if (StringUtils.isNotBlank(hashLocation)) {
            redirectUrlBuilder.append("#").append(hashLocation);
        }

        logger.debug("Redirect to " + redirectUrlBuilder.toString());
        response.sendRedirect(redirectUrlBuilder.toString());
    }

    /**
     * getSession(false) does not create a session; without one there is no principal, so nothing
     * is done.
     */
    private void logoutSSOUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("Going to log out user from provider");
        HttpSession session = request.getSession(false);
        if (session == null)
            return;

        // Send a logout request for the principal's token if neptune.
        if (isNeptune) {
            // The token is read before the principal is removed below, because the logout request
            // needs it.
            NeptunePrincipal principal = (NeptunePrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            if (principal != null) {
                cookieCacheManager.sendLogoutRequest(principal.getToken(), session);
            }
        }

        // Done whenever a session exists, whether or not isNeptune is set.
        session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);

        if (isNeptune) {
            // Redirect the user to the Provider's logout page
            response.sendRedirect(buildLogoutUrl(request));
        }
    }

    /**
     * The request URL, minus the SSO parameters, becomes the callback encoded in the state; the
     * login or logout URI is used as is when absolute or prefixed with the request base URL when
     * relative.
     */
    private String buildProviderLoginOrLogoutURL(HttpServletRequest request, boolean isLogin) {

        // retrieve original request url and preserve existing query params
        StringBuilder originalRequestUrlBuilder = new StringBuilder(request.getRequestURL().toString());
        Map<String, String> queryParamMap = HttpURLUtil.parseQueryString(request.getQueryString());
        logger.debug("original request url path is: " + originalRequestUrlBuilder + " and query params are: " + queryParamMap);

        // we have to remove SSO query params that NEPTUNE brings, otherwise, conflicts would occur
        if (!queryParamMap.isEmpty()) {
            queryParamMap.keySet().removeAll(NEPTUNE_SSO_LOGIN_SUCCESS_PARAMS);
            originalRequestUrlBuilder.append(QUERY_MARK_SIGN).append(HttpURLUtil.buildQueryString(queryParamMap));
        }

        // build the provider login/logout url
        StringBuilder logInOutUrlBuilder = new StringBuilder(32);
        String providerLogInOutUri = isLogin ? providerLoginUri : providerLogoutUri;

        if (!HttpURLUtil.isAbsoluteURL(providerLogInOutUri)) {
            logger.debug("Relative Login/Logout Uri is : " + providerLogInOutUri);
            // if it is a relative URL, we construct it with a base URL from the request url
            logInOutUrlBuilder.append(HttpURLUtil.buildBaseURL(request.getRequestURL().toString()));

            if (!providerLogInOutUri.startsWith(URL_SEPARATOR)) {
                logInOutUrlBuilder.append(URL_SEPARATOR);
            }
        }

        logInOutUrlBuilder.append(providerLogInOutUri);

        // Generating this query string also stores a new state in the session, for login and
        // logout URLs alike.
        String queryStr = buildOAuth2LoginQueryString(request.getSession(), originalRequestUrlBuilder.toString());
        if (StringUtils.isNotBlank(queryStr)) {
            logInOutUrlBuilder.append(QUERY_MARK_SIGN).append(queryStr);
        }

        return logInOutUrlBuilder.toString();
    }

    private String buildOAuth2LoginQueryString(HttpSession session, String originalRequestUrl) {
        logger.debug("full original request url: " + originalRequestUrl);

        // build codeAuthUri, this is where the authorization code is redirected once access is granted for client
        // context app portal path is required in the callback url
        String codeAuthUri = HttpURLUtil.buildBaseURL(originalRequestUrl) + CMS_PORTAL_PAGE;
        // client_id is added only when non-blank, which always holds after loadConfiguration.
        Map<String, String> optionalParamMap = Maps.newHashMap();
        if (StringUtils.isNotBlank(clientId)) {
            optionalParamMap.put(OAUTH2_CLIENT_ID, EncodingUtils.encodeURL(clientId, UTF8_ENCODING));
        }

        // A random value is combined with the callback URL, so the state both matches the session
        // copy and carries the URL tryLoginWithGrantCode redirects to.
        String originalStateParam = Double.toString(new SecureRandom().nextDouble());
        String state = OAuth2Util.encodeStateWithCallbackURL(originalStateParam, originalRequestUrl);
        session.setAttribute(NEPTUNE_SSO_OAUTH2_STATE, state);
        // build request parameters for OAuth 2.0 grant mode request (Implicit Grant or Authorization Code Grant)
        Map<String, String> oauth2LoginParamMap = ImmutableMap.<String, String>builder()
                .putAll(optionalParamMap)
                .put(OAUTH2_REDIRECT_URI, EncodingUtils.encodeURL(codeAuthUri, UTF8_ENCODING))
                .put(OAUTH2_RESPONSE_TYPE, responseType)
                .put(OAUTH2_SCOPE, DEFAULT_OAUTH2_SCOPE)
                .put(OAUTH2_STATE, state)
                .build();
        // ImmutableMap.Builder rejects duplicate keys; optionalParamMap can only hold client_id,
        // which the builder does not put again.
        return HttpURLUtil.buildQueryString(oauth2LoginParamMap);
    }

}
