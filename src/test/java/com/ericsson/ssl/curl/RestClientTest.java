/*
 * Runs RestClient.main against local TestHttpServers and checks both the printed output and the
 * requests the servers recorded. The arguments are given in order: a comma-separated host list,
 * the path, the request body, an SSL flag, and optionally a header list and the HTTP method. The
 * run helper swaps System.out for a buffer and polls it, because output can still arrive after
 * main has returned.
 */
package com.ericsson.ssl.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.common.http.TestHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class RestClientTest {

    /** Runs main and returns what it printed, once the output satisfies done or after 10 s. */
    private static String run(Predicate<String> done, String... args) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Autoflush is on, so each println is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        try {
            RestClient.main(args);
            // Polls at most 100 times, 100 ms apart, which gives up to 10 s for output from
            // threads that are still running.
            for (int i = 0; i < 100 && !done.test(out.toString()); i++) {
                Thread.sleep(100);
            }
        } finally {
            // System.out is restored even if main throws, so the tests that follow still print
            // normally.
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    void sendsToEachHostInParallelWithDefaults() throws Exception {
        try (TestHttpServer a = new TestHttpServer(); TestHttpServer b = new TestHttpServer()) {
            a.body = "from-a";
            b.body = "from-b";
            // split with limit -1 gives 4 pieces for 3 "cost:" lines: one for each of the two host
            // calls and one for the total.
            String out = run(o -> o.split("cost:", -1).length == 4, a.host() + ", " + b.host(), "api/items",
                    "{\"x\":1}", "ssl-disable");

            assertTrue(out.contains("Response status: 200 from http://" + a.host() + "/api/items"), out);
            assertTrue(out.contains("Response body: from-b from http://" + b.host() + "/api/items"), out);
            assertTrue(out.contains("Call 'api/items' on " + a.host() + " cost: "), out);
            assertTrue(out.contains("Total cost: "), out);
            // With no method or header arguments the client sends a PUT with a JSON Content-Type
            // and Accept.
            assertEquals("PUT", a.last().method);
            assertEquals("{\"x\":1}", a.last().body);
            assertEquals("application/json", a.last().headers.getFirst("Content-Type"));
            assertEquals("application/json", a.last().headers.getFirst("Accept"));
        }
    }

    @Test
    void usesGivenHeadersAndMethod() throws Exception {
        try (TestHttpServer a = new TestHttpServer()) {
            a.status = 201;
            // The headers come as one comma-separated list of name:value pairs, and the HTTP
            // method is the last argument.
            String out = run(o -> o.contains("body"), a.host(), "p", "data", "ssl-disable", "X-Token:abc, X-Mode:fast", "POST");

            assertTrue(out.contains("Response status: 201 from http://" + a.host() + "/p"), out);
            assertEquals("POST", a.last().method);
            assertEquals("abc", a.last().headers.getFirst("X-Token"));
            assertEquals("fast", a.last().headers.getFirst("X-Mode"));
        }
    }

    @Test
    void printsUsageForTooFewArguments() throws Exception {
        // Two arguments are fewer than the three needed, so only the usage line is printed; the
        // predicate returns at once.
        assertTrue(run(o -> true, "host", "path").contains("curl-client [host:port] [url] [requestData]"));
    }
}
