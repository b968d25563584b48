/*
 * Sends JSON requests along a fixed Route to a service whose base address comes from
 * NeptuneServiceLocator, and can map a GET response into a given type. Every constructor ends in
 * the three-argument one, which builds the HTTP client at once. That client uses bearer auth only
 * when a principal yields a non-empty OAuth2 token. Each call joins the base URL, the route path
 * and the keys, sends with JSON headers, validates the response through the client and returns its
 * body.
 */
package com.ericsson.neptune.configuration.settings.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.mirovio.neptune.common.http.AuthorizationMethod;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NeptuneClient<T> {
	private static final Logger logger = Logger.getLogger(NeptuneClient.class);
	public static final int DEFAULT_TIME_OUT = 30000;

	private Route route;

	private String[] keys;
	
	private Principal principal;

	private CommonHttpClient httpClient;

	public NeptuneClient(Route route) {
		// The cast passes a null array rather than an array holding null, so keys stays null and
		// toUrlString appends nothing.
		this(route, (String[]) null);
	}

	public NeptuneClient(Route route, String... keys) {
		this(null, route, keys);
	}

	public NeptuneClient(Principal principal, Route route) {
		this(principal, route, null);
	}

	public NeptuneClient(Principal principal, Route route, String[] keys) {
		this.route = route;
		this.keys = keys;
		this.principal = principal;
		buildHttpClient();
	}

	/**
	 * The request is sent for every method, but only a GET route has its body read into t; for a
	 * PUT route such as SETTINGS_SAVE the result is null.
	 */
	public T invoke(Class<T> t, String payload) throws IOException {
		String response = request(payload);
		if ("GET".equals(route.method)) {
			return new ObjectMapper().readValue(response, t);
		}
		return null;
	}

	public String getResponseAsString() {
		return request(null);
	}
	
	/**
	 * After this call the client built in the constructor, with any token it was given, is no
	 * longer used by request.
	 */
	public void setHttpClient(CommonHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	protected String request(String payload) {
		Map<String, String> headers = Maps.newHashMap();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		logger.debug("http client:" + httpClient.toString());
		// route.method must match an HttpMethod constant name, or valueOf throws; validateResponse
		// runs before the body is logged and returned.
		ResponseEntity entity = httpClient.sendHttpRequest(toUrlString(route.isUseSSLCert()), payload,
				HttpMethod.valueOf(route.method), headers);
		httpClient.validateResponse(entity);
		logger.debug("Response from neptune:\n" + entity.getBody());
		return entity.getBody();
	}

	private void buildHttpClient() {
		String accessToken = null;
		// Without a principal, or when the token lookup returns null or empty, the else branch
		// builds a client with no authorization method.
		if (Optional.ofNullable(this.principal).isPresent()) {
			accessToken = NeptuneCredentials.getOAuth2Token(this.principal);
		}
		
		if (StringUtils.isNotEmpty(accessToken)) {
			httpClient = new CommonHttpClient.CommonHttpClientBuilder()
					.connectionTimeOut(DEFAULT_TIME_OUT).socketTimeOut(DEFAULT_TIME_OUT).sslMode(SSLMode.CERT)
					.authorizationMethod(AuthorizationMethod.BEARER).accessToken(accessToken).build();
		} else {
			httpClient = new CommonHttpClient.CommonHttpClientBuilder()
					.connectionTimeOut(DEFAULT_TIME_OUT)
					.socketTimeOut(DEFAULT_TIME_OUT)
					.sslMode(SSLMode.CERT)
					.build();
		}
	}

	private String toUrlString(boolean isUseSSLCert) {
		// Keys are appended with no separator, so LICENSE_PROPERTY with keys {"foo"} gives the
		// base URL plus "/cms/services/licensing/getProperty?key=foo".
		String urlString = NeptuneServiceLocator.baseURL(isUseSSLCert) + route.path;
		if (keys != null && keys.length > 0)
			urlString += StringUtils.join(keys, "");
		return urlString;
	}

	public CommonHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Constructors without a boolean leave useSSLCert false, and those without a method use GET;
	 * the flag is passed to NeptuneServiceLocator.baseURL to pick the base URL.
	 */
	public static final class Route {
		String path;
		String method;
		boolean useSSLCert = false;

		public static final Route SETTINGS = new Route("/cms/services/settings/", true);

		public static final Route SETTINGS_SAVE = new Route("/cms/services/settings/", "PUT", true);

		public static final Route USER_DETAILS = new Route("/cms/services/users/getUsers", true);

		public static final Route USER_SELF = new Route("/cms/services/users/self");

		public static final Route LICENSE_DETAILS = new Route("/cms/services/licensing/", true);

		public static final Route LICENSE_PROPERTY = new Route("/cms/services/licensing/getProperty?key=", true);

		public static final Route PARTNERS = new Route("/services/partners");

		public static final Route TITLE_USERS = new Route("/services/titles/", false);

		public static final Route TITLE_SERVICE = new Route("/services/titles/", "PUT", true);

		Route(String path) {
			this(path, "GET");
		}

		Route(String path, boolean useSSLCert) {
			this(path, "GET");
			this.useSSLCert = useSSLCert;
		}

		Route(String path, String method) {
			this.path = path;
			this.method = method;
		}

		Route(String path, String method, boolean useSSLCert) {
			this.path = path;
			this.method = method;
			this.useSSLCert = useSSLCert;
		}

		boolean isUseSSLCert() {
			return useSSLCert;
		}
	}
}
