/*
 * Tests NeptuneClient against a local TestHttpServer that records each request and answers with a
 * status and body the test sets. Before each test, the two base-URL system properties read by
 * NeptuneServiceLocator point at that server, with the plain URL under "/plain". Which prefix
 * appears in a recorded URI therefore shows which base URL a route used. The tests cover GET
 * parsing with keys appended to the path, a PUT with a JSON payload, bearer headers taken from a
 * NeptunePrincipal, and an error status.
 */
package com.ericsson.neptune.configuration.settings.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient.Route;
import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.mirovio.neptune.common.http.TestHttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NeptuneClientTest {
    private TestHttpServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestHttpServer();
        // SSL-certificate routes reach the server at its root path, so their recorded URIs have no
        // prefix.
        System.setProperty("neptune.ssl.base.url", "http://" + server.host());
        // Plain routes get the "/plain" prefix, which tells the two kinds of route apart in the
        // assertions.
        System.setProperty("neptune.base.url", "http://" + server.host() + "/plain");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    @SuppressWarnings("rawtypes")
    void getParsesTheAnswerAndAppendsTheKeys() throws Exception {
        server.body = "{\"theme\":\"dark\"}";
        // SETTINGS with keys "ui" and "/v1" is expected to request /cms/services/settings/ui/v1 on
        // the SSL base URL and to map the JSON body to a Map.
        Map settings = new NeptuneClient<Map>(Route.SETTINGS, "ui", "/v1").invoke(Map.class, null);

        assertEquals("dark", settings.get("theme"));
        assertEquals("GET", server.last().method);
        assertEquals("/cms/services/settings/ui/v1", server.last().uri);
    }

    @Test
    void putSendsThePayloadAndReturnsNull() throws Exception {
        // A PUT to SETTINGS_SAVE returns null here and must send the payload unchanged as JSON.
        assertNull(new NeptuneClient<Object>(Route.SETTINGS_SAVE, "ui").invoke(Object.class, "{\"theme\":\"light\"}"));

        assertEquals("PUT", server.last().method);
        assertEquals("/cms/services/settings/ui", server.last().uri);
        assertEquals("{\"theme\":\"light\"}", server.last().body);
        assertEquals("application/json", server.last().headers.getFirst("Content-Type"));
    }

    @Test
    void aPrincipalWithATokenAddsABearerHeader() {
        // A 60-second token for "ann"; the client is expected to send tok-1 as "Bearer tok-1".
        NeptunePrincipal principal = new NeptunePrincipal(new TokenInfo(true, "ann", 60), "tok-1");
        new NeptuneClient<Object>(principal, Route.USER_SELF).getResponseAsString();
        assertEquals("/plain/cms/services/users/self", server.last().uri);
        assertEquals("Bearer tok-1", server.last().headers.getFirst("Authorization"));

        // A lambda Principal is not a NeptunePrincipal, so NeptuneCredentials finds no token and
        // no Authorization header is expected.
        new NeptuneClient<Object>(() -> "other", Route.USER_SELF).getResponseAsString();
        assertNull(server.last().headers.getFirst("Authorization"));
    }

    @Test
    void anErrorStatusThrows() {
        // A 403 with body "refused" should throw an IllegalStateException whose message holds
        // both, in the form CommonHttpClient.validateResponse builds: "HTTP status 403: refused".
        server.status = 403;
        server.body = "refused";
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new NeptuneClient<Object>(Route.LICENSE_DETAILS).getResponseAsString());
        assertTrue(e.getMessage().contains("403") && e.getMessage().contains("refused"), e.getMessage());
    }
}
