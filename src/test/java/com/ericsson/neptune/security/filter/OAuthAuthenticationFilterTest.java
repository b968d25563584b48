/*
 * Tests the OAuth filter in its portal role, with a local TestHttpServer standing in for the
 * sign-in provider's login, token and validate endpoints. A request with no session principal is
 * redirected to the provider login, and the state sent there carries the original URL. A code that
 * comes back with a state the filter issued is exchanged by a POST to the token endpoint, and the
 * browser is sent to the original URL with the access token added. An access_token parameter is
 * checked against the validate URL and stored as the session principal. The session is a mock
 * backed by a HashMap, so attributes the filter sets in one doFilter call are seen by the next
 * call in the same test.
 */
package com.ericsson.neptune.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.ericsson.neptune.security.util.OAuth2Util;
import com.mirovio.neptune.common.http.TestHttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The filter deployed as the portal, with a local HTTP server as the SSO provider.
 */
class OAuthAuthenticationFilterTest {
    /**
     * Session key under which the test reads the principal the filter stores, or plants one of its
     * own.
     */
    private static final String PRINCIPAL = "neptune_sso_oauth2_principal";
    /**
     * Session key for the state the filter expects back; writing it lets a test make the filter
     * accept a state it did not send itself.
     */
    private static final String STATE = "neptune_sso_oauth2_state";
    private TestHttpServer provider;
    private OAuthAuthenticationFilter filter;
    /**
     * Backs the session mock, and JUnit creates a new test instance per method, so no session
     * state carries from one test to another.
     */
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private final HttpSession session = mock(HttpSession.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a provider on a fresh ephemeral port, and it must exist before config()
        // is called, because config() builds every provider URL from provider.host().
        provider = new TestHttpServer();
        filter = new OAuthAuthenticationFilter();
        filter.init(config("portal-client"));
        // These three stubs send get, set and remove to sessionAttributes, so the principal and
        // the state persist across doFilter calls.
        when(session.getAttribute(anyString())).thenAnswer(i -> sessionAttributes.get(i.getArgument(0)));
        doAnswer(i -> sessionAttributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(i -> sessionAttributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
    }

    @AfterEach
    void tearDown() {
        provider.close();
    }

    private FilterConfig config(String clientId) {
        // Points the login, token and validate URLs at the local provider; the logout URL is not
        // set here.
        String properties = "neptune_sso_oauth2_provider_login_url=http://" + provider.host() + "/provider/login\n"
                + "neptune_sso_token_endpoint_url=http://" + provider.host() + "/provider/oauth/token\n"
                + "neptune_sso_oauth2_provider_validate_url=http://" + provider.host() + "/provider/oauth/validate\n";
        ServletContext context = mock(ServletContext.class);
        when(context.getResourceAsStream("/WEB-INF/sso.properties"))
                .thenReturn(new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8)));
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(context);
        when(config.getInitParameter("neptune_sso_oauth2_client_id")).thenReturn(clientId);
        when(config.getInitParameter("neptune_sso_oauth2_client_secret")).thenReturn("portal-secret");
        when(config.getInitParameter("neptune_sso_properties_file")).thenReturn("/WEB-INF/sso.properties");
        when(config.getInitParameter("is_neptune")).thenReturn("true");
        return config;
    }

    private HttpServletRequest request(String uri, String query) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        when(request.getSession(false)).thenReturn(session);
        when(request.getRequestURI()).thenReturn(uri);
        // thenAnswer builds a new StringBuffer on every call, so the filter can append to the
        // returned URL without changing what later calls return.
        when(request.getRequestURL()).thenAnswer(i -> new StringBuffer("http://app:8080" + uri));
        when(request.getContextPath()).thenReturn("");
        when(request.getQueryString()).thenReturn(query);
        HttpURLUtil.parseQueryString(query).forEach((name, value) -> when(request.getParameter(name)).thenReturn(value));
        return request;
    }

    /**
     * verify with no count expects exactly one sendRedirect, so a test must reset(response) before
     * it checks a second redirect.
     */
    private String redirect() throws Exception {
        ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
        verify(response).sendRedirect(location.capture());
        return location.getValue();
    }

    @Test
    void withoutPrincipalRedirectsToTheProviderLogin() throws Exception {
        filter.doFilter(request("/app/page", "x=1"), response, chain);

        String location = redirect();
        assertTrue(location.startsWith("http://" + provider.host() + "/provider/login?"), location);
        Map<String, String> query = HttpURLUtil.parseQueryString(location.substring(location.indexOf('?') + 1));
        assertEquals("portal-client", query.get("client_id"));
        assertEquals("http%3A%2F%2Fapp%3A8080%2Fportal%2F", query.get("redirect_uri"));
        assertEquals("read+write", query.get("scope"));
        // The client secret is sent only in the token POST, never in the browser redirect.
        assertNull(query.get("client_secret"));
        // The state decodes back to the full original URL, query x=1 included, which is where the
        // user lands after the exchange.
        assertEquals("http://app:8080/app/page?x=1", OAuth2Util.getCallbackURLFromStateParameter(query.get("state"), null));
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    void exchangesTheCodeAndRedirectsToTheOriginalUrlWithTheToken() throws Exception {
        // The provider gives this body to every request, so here it serves as the token endpoint's
        // answer.
        provider.body = "{\"access_token\":\"tok-1\",\"expires_in\":60}";
        filter.doFilter(request("/app/page", "x=1"), response, chain);
        // redirect() is called twice on the same single recorded redirect; each call verifies that
        // one call again.
        String state = HttpURLUtil.parseQueryString(redirect().substring(redirect().indexOf('?') + 1)).get("state");
        reset(response);
        filter.doFilter(request("/portal/", "code=c-1&state=" + state), response, chain);

        // The original URL already has a query, so the token is added with "&", as in
        // ?x=1&access_token=tok-1.
        assertEquals("http://app:8080/app/page?x=1&access_token=tok-1", redirect());
        assertEquals("POST", provider.last().method);
        assertEquals("/provider/oauth/token", provider.last().uri);
        assertTrue(provider.last().body.contains("code=c-1"), provider.last().body);
        assertTrue(provider.last().body.contains("grant_type=authorization_code"), provider.last().body);
        assertTrue(provider.last().body.contains("client_id=portal-client"), provider.last().body);
        assertTrue(provider.last().body.contains("client_secret=portal-secret"), provider.last().body);

        // A state that the filter did not send is not exchanged: the user logs in again.
        reset(response);
        // This state was built by the test and never stored in the session, so the filter sends
        // the user back to the login and makes no exchange.
        filter.doFilter(request("/portal/", "code=c-2&state=" + OAuth2Util.encodeStateWithCallbackURL("0.5", "http://app:8080/")),
                response, chain);
        assertTrue(redirect().startsWith("http://" + provider.host() + "/provider/login?"));
        // The provider's last request is still the first exchange with code c-1, which shows that
        // no token call was made for c-2.
        assertTrue(provider.last().body.contains("code=c-1"), provider.last().body);

        // A state naming another host falls back to the portal.
        reset(response);
        // The state is valid for the session but names host evil:80, not the request's app:8080,
        // so the callback falls back to the portal root.
        state = OAuth2Util.encodeStateWithCallbackURL("0.5", "http://evil:80/x");
        sessionAttributes.put(STATE, state);
        filter.doFilter(request("/portal/", "code=c-1&state=" + state), response, chain);
        assertEquals("http://app:8080/portal/?access_token=tok-1", redirect());
    }

    @Test
    void aValidAccessTokenKeepsThePrincipalAndRedirectsToTheCleanUrl() throws Exception {
        // This time the provider body is the validate endpoint's answer: a valid token for user
        // ann that expires in 60 seconds.
        provider.body = "{\"valid\":true,\"username\":\"ann\",\"expires_in\":60}";
        filter.doFilter(request("/portal/", "access_token=tok-1&x=1"), response, chain);

        NeptunePrincipal principal = (NeptunePrincipal) sessionAttributes.get(PRINCIPAL);
        assertEquals("ann", principal.getName());
        assertEquals("tok-1", principal.getToken());
        // The token is sent to the validate URL as a query parameter.
        assertEquals("/provider/oauth/validate?access_token=tok-1", provider.last().uri);
        // The filter drops access_token from the URL and keeps the other parameters, so
        // ?access_token=tok-1&x=1 becomes ?x=1.
        assertEquals("http://app:8080/portal/?x=1", redirect());
    }

    @Test
    void anInvalidAccessTokenLogsOut() throws Exception {
        provider.body = "{\"valid\":false}";
        filter.doFilter(request("/portal/", "access_token=bad"), response, chain);

        assertNull(sessionAttributes.get(PRINCIPAL));
        // The logout redirect goes to /provider/logout on the request's own host, app:8080, not on
        // the provider host.
        assertTrue(redirect().startsWith("http://app:8080/provider/logout?"));
    }

    @Test
    void aLivePrincipalGoesOnAndAnExpiredOneLogsInAgain() throws Exception {
        // An expires_in of 60 counts as live, so the request goes on down the chain with no
        // redirect.
        sessionAttributes.put(PRINCIPAL, new NeptunePrincipal(new TokenInfo(true, "ann", 60), "tok-1"));
        HttpServletRequest request = request("/app/page", null);
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);

        // An expires_in of 0 counts as expired, so the next request is sent to the login.
        sessionAttributes.put(PRINCIPAL, new NeptunePrincipal(new TokenInfo(true, "ann", 0), "tok-1"));
        filter.doFilter(request("/app/page", null), response, chain);
        assertTrue(redirect().startsWith("http://" + provider.host() + "/provider/login?"));

        // Back from the login with a new token, the expired principal is replaced.
        provider.body = "{\"valid\":true,\"username\":\"ann\",\"expires_in\":60}";
        // An access_token on the URL is validated even while an expired principal is in the
        // session, and the new principal replaces the old one.
        filter.doFilter(request("/app/page", "access_token=tok-2"), response, chain);
        assertEquals("tok-2", ((NeptunePrincipal) sessionAttributes.get(PRINCIPAL)).getToken());
    }

    @Test
    void initFailsWithoutAClientId() {
        // A null client id makes init throw, and the message names the missing parameter.
        ServletException e = assertThrows(ServletException.class, () -> new OAuthAuthenticationFilter().init(config(null)));
        assertTrue(e.getMessage().contains("neptune_sso_oauth2_client_id is not provided"));
    }
}
