/*
 * Tests the cookie handoff between a component and the portal. A component-side
 * CookieCacheManager, created with false, posts the cookies of a login request as JSON to the
 * portal's web service URL. The test server records that post, and the recorded body is then fed
 * to a portal-side manager, created with true. The portal manager caches the cookies only if the
 * mocked validateToken says the token is valid. When sendLogoutRequest is called for that token,
 * the cached cookies are sent to the component's logout URL on the same test server.
 */
package com.ericsson.neptune.security.filter.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.mirovio.neptune.common.http.TestHttpServer;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * A component hands its cookies to the portal; the test server stands for both the portal's SSO web
 * service and the component's logout URL.
 */
class CookieCacheManagerTest {
    /**
     * Both managers share this mock; each test stubs validateToken, and that result decides
     * whether the posted cookies are cached.
     */
    private final AuthProviderClient provider = mock(AuthProviderClient.class);

    /** The component posts its cookies; returns what the portal's web service received. */
    private String postFromComponent(TestHttpServer server) {
        HttpServletRequest login = mock(HttpServletRequest.class);
        // The cookies are tied to this token, and the logout calls later in each test use the same
        // value, tok-1.
        when(login.getParameter("access_token")).thenReturn("tok-1");
        // The URL points at the test server and the context path is /app; the portal's logout call
        // is expected at /app/logout on this same host.
        when(login.getRequestURL()).thenReturn(new StringBuffer("http://" + server.host() + "/app/page"));
        when(login.getContextPath()).thenReturn("/app");
        when(login.getCookies()).thenReturn(new Cookie[] {new Cookie("JSESSIONID", "s-1"), new Cookie("lang", "en")});
        new CookieCacheManager(provider, false, "http://" + server.host() + "/sso/cookies", "catalog").sendCookieJsonToNeptune(login);
        assertEquals("POST", server.last().method);
        assertEquals("/sso/cookies", server.last().uri);
        return server.last().body;
    }

    private static HttpServletRequest post(String uri, String json) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader(json)));
        return request;
    }

    @Test
    void portalCachesAComponentsCookiesAndPassesTheLogoutOn() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String json = postFromComponent(server);
            when(provider.validateToken(any(), any())).thenReturn(new TokenInfo(true, "ann", 60));
            CookieCacheManager portal = new CookieCacheManager(provider, true, "https://portal:8443/sso/cookies", "DEFAULT_NEPTUNE");

            // A request to any path other than the web service path /sso/cookies is not handled,
            // and the method returns false.
            assertFalse(portal.storeCookieInCache(post("/portal/", "")));
            // A request on /sso/cookies is handled: the JSON body is read through getReader.
            assertTrue(portal.storeCookieInCache(post("/sso/cookies", json)));
            portal.sendLogoutRequest("tok-1", mock(HttpSession.class));

            assertEquals("GET", server.last().method);
            assertEquals("/app/logout", server.last().uri);
            // The cached cookies are sent back in one Cookie header, in their original order and
            // joined by "; ".
            assertEquals("JSESSIONID=s-1; lang=en", server.last().headers.getFirst("Cookie"));
            int requests = server.requests.size();
            // A second logout for the same token sends nothing, so the first logout used up the
            // cache entry.
            portal.sendLogoutRequest("tok-1", mock(HttpSession.class));
            assertEquals(requests, server.requests.size());
        }
    }

    @Test
    void cookiesWithAnInvalidTokenAreNotCached() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String json = postFromComponent(server);
            when(provider.validateToken(any(), any())).thenReturn(new TokenInfo(false, null, 0));
            CookieCacheManager portal = new CookieCacheManager(provider, true, "https://portal:8443/sso/cookies", "DEFAULT_NEPTUNE");

            // The request is still reported as handled, even though an invalid token means nothing
            // is cached.
            assertTrue(portal.storeCookieInCache(post("/sso/cookies", json)));
            portal.sendLogoutRequest("tok-1", mock(HttpSession.class));
            // The only request the server saw is the component's post, so no logout was sent.
            assertEquals(1, server.requests.size());
        }
    }
}
