/*
 * Command-line tool that sends one HTTP request to each of one or more hosts and prints the status
 * and body of each response. main checks that at least three arguments are given and parseArgs
 * turns them into Args. A single host is then called on the current thread, while several hosts
 * get a thread each, awaited on a latch. doRequest builds the URL and, through convertHeader, the
 * header map, then sends through the static client, whose SSL mode main sets before any request
 * starts.
 */
package com.ericsson.ssl.curl;

import com.google.common.annotations.VisibleForTesting;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class RestClient {

    /**
     * Shared by every request thread; main switches it to CERT mode before starting any of them.
     */
    static CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().build();
    static final String DEFAULT_HEADER = "Content-Type:application/json, Accept:application/json";

    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        try {
            if (args.length < 3) {
                System.out.println("Invalid number of arguments provided");
                System.out.println("Usage:");
                System.out.println("curl-client [host:port] [url] [requestData]");
                return;
            }
            Args parsedArgs = parseArgs(args);
            if (parsedArgs == null) {
                return;
            }

            if (parsedArgs.isSSL) {
                client.setSslMode(SSLMode.CERT);
            }

            int hostSize = parsedArgs.hosts.size();
            if (hostSize > 1) {
                CountDownLatch downLatch = new CountDownLatch(hostSize);
                for (int i = 0; i < hostSize; i++) {
                    String host = parsedArgs.hosts.get(i);
                    // doRequest catches its own exceptions, so each thread reaches countDown; the
                    // times printed are measured from the start of main, not of the thread.
                    new Thread(() -> {
                        doRequest(host, parsedArgs);
                        downLatch.countDown();
                        System.out.printf("Call '%s' on %s cost: %dms.%n", parsedArgs.path, host,
                                System.currentTimeMillis() - start);
                    }, "do-request-thread-" + i).start();
                }
                // Waits at most 10 seconds; on timeout the total is printed while slow threads
                // keep running and print later.
                downLatch.await(10L, TimeUnit.SECONDS);
                System.out.printf("Total cost: %dms.%n", System.currentTimeMillis() - start);

            } else {
                doRequest(parsedArgs.hosts.get(0), parsedArgs);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private static void doRequest(String host, Args args) {
        try {
            URL url;
            if (args.isSSL) {
                url = new URL("https://" + host + "/" + args.path);
            } else {
                url = new URL("http://" + host + "/" + args.path);
            }
            HttpMethod method = args.method == null ? HttpMethod.PUT : HttpMethod.valueOf(args.method);
            Map<String, String> header = convertHeader(args.headers);
            ResponseEntity response = client.sendHttpRequest(url.toString(), args.data, method, header);
            System.out.println("Response status: " + response.getStatusCode() + " from " + url);
            System.out.println("Response body: " + response.getBody() + " from " + url);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Argument order is hosts, path, data, then optional "ssl-disable", headers and method;
     * returns null after printing a message when hosts or path is blank.
     */
    @VisibleForTesting
    public static Args parseArgs(String[] args) {
        Args result = new Args();

        if (args[0] != null && args[0].trim().length() > 0) {
            String[] split = args[0].split(",");
            // Hosts are trimmed and blanks dropped, so "a:80, ,b:80" gives [a:80, b:80]; a list
            // that ends up empty makes main's get(0) throw, which main's catch prints.
            result.hosts = Arrays.stream(split).map(String::trim).filter(e -> !e.isEmpty())
                    .collect(Collectors.toList());
        } else {
            System.out.println("Invalid host parameter");
            return null;
        }

        if (args[1] != null && args[1].trim().length() > 0) {
            result.path = args[1];
        } else {
            System.out.println("Invalid url parameter");
            return null;
        }

        result.data = args[2];
        if (args.length > 3 && "ssl-disable".equals(args[3])) {
            result.isSSL = false;
        }

        if (args.length > 4 && args[4].trim().length() > 0) {
            result.headers = args[4];
        }

        if (args.length > 5 && args[5].trim().length() > 0) {
            result.method = args[5];
        }

        return result;
    }

    /**
     * Splits comma-separated "name:value" pairs into a header map.
     */
    @VisibleForTesting
    public static Map<String, String> convertHeader(String headers) {
        headers = StringUtils.isEmpty(headers) ? DEFAULT_HEADER : headers;
        // Null or empty input falls back to DEFAULT_HEADER. Each entry is split at every colon and
        // only the first two parts are kept, so "Host:a:80" maps Host to "a". An entry with no
        // colon throws, and a repeated name keeps its last value.
        return Arrays.stream(headers.split(","))
                .map(String::trim)
                .filter(e -> !e.isEmpty())
                .collect(Collectors.toMap(
                        e -> e.split(":")[0],
                        e -> e.split(":")[1],
                        (existing, replacement) -> replacement));
    }

    static class Args {
        String data;
        List<String> hosts;
        String path;
        boolean isSSL = true;
        String headers;
        String method;
    }
}
