/*
 * Signs GET and POST requests with OAuth 1.0 HMAC-SHA1, with the result carried in the query
 * string. sign puts the five oauth_ parameters in a sorted map and merges the request's own query
 * parameters into it. It then builds the parameter string and the base string, hashes them with
 * the consumer secret, and rebuilds the request with every parameter plus oauth_signature.
 * addAuthorization formats an Authorization header instead.
 */
package com.pelvalia.util;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 
 * Handles the signing request, for the time being, only supports SHA_1.
 * 
 */
public class OAuthUtilities {

	private static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	private static final String OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";
	/**
	 * The HMAC key is the encoded consumer secret followed by "&" with nothing after it, which is
	 * the form used when there is no token secret.
	 */
	private static final String OAUTH_CONSUMER_SECRET = Uri
			.encode("YOUR_OAUTH_CONSUMER_SECRET") + "&";
	private static final String OAUTH_VERSION = "1.0";

	private static final String TAG = "arview.OAuthUtilities";

	public static HttpUriRequest sign(HttpHost host, HttpUriRequest request) {
		Map<String, String> parameters = oAuthParameters();
		// A query parameter whose name matches an oauth_ key replaces that value before signing.
		addQueryStringParams(request, parameters);

		String parameterString = parametersToString(parameters);
		String stringToSign = stringToSign(host, request, parameterString);
		String signature = sign(stringToSign);

		return createSignedRequest(request, parameters, signature);
	}

	private static HttpUriRequest createSignedRequest(HttpUriRequest request, Map<String, String> parameters,
			String signature) {

		Uri.Builder builder = new Uri.Builder();
		// Only path and query are set, so the new request has a relative URI and must be executed
		// against the given HttpHost.
		builder.path(request.getURI().getPath());
		// Raw query values are decoded first because appendQueryParameter encodes them again, so
		// each value ends up encoded once.
		for (String param : parameters.keySet())
			builder.appendQueryParameter(param, Uri.decode(parameters.get(param)));

		builder.appendQueryParameter("oauth_signature", signature);

		HttpUriRequest signedPost;
		if (request.getMethod().equals("GET")) {
			signedPost = new HttpGet(builder.build().toString());
		} else if (request.getMethod().equals("POST")) {
			signedPost = new HttpPost(builder.build().toString());
			// Only the entity is carried across; headers set on the original POST are not copied.
			HttpPost oldPost = (HttpPost) request;
			((HttpPost) signedPost).setEntity(oldPost.getEntity());
		} else {
			throw new UnsupportedOperationException("We only support GET and POST, this request is a " + request.getMethod());
		}

		return signedPost;
	}

	private static String sign(String stringToSign) {
		String signature = null;
		try {
			SecretKeySpec key = new SecretKeySpec(OAUTH_CONSUMER_SECRET.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			// encode it, base64 it, change it to string and return
			byte[] hash = mac.doFinal(stringToSign.getBytes());
			// An HMAC-SHA1 digest is 20 bytes, so the Base64 signature is 28 characters; on any
			// exception the method logs and returns null.
			signature = new String(Base64.encodeBase64(hash));
		} catch (Exception e) {
			Log.e(TAG, "Could not sign request", e);
		}
		return signature;
	}

	// The base string always uses GET as its method.
	private static String stringToSign(HttpHost target, HttpUriRequest request,
			String parameterString) {
		// Example: host a.b, path /x and parameters k=v&m=n give
		// GET&http%3A%2F%2Fa.b%2Fx&k%3Dv%26m%3Dn. The scheme is fixed to http and no port is
		// included.
		return "GET&" + Uri.encode("http://" + target.getHostName() + request.getURI().getPath()) + "&" + Uri.encode(parameterString);
	}

	private static String parametersToString(Map<String, String> parameters) {
		StringBuilder parameterString = new StringBuilder();
		// The TreeMap yields keys in sorted order, and values go in as stored, so query values
		// keep their raw encoding. The map always holds the five oauth_ entries, so trimming the
		// trailing "&" never meets an empty builder.
		for (String param : parameters.keySet()) {
			parameterString.append(param + "=" + parameters.get(param) + "&");
		}
		// Delete last "&".
		parameterString.deleteCharAt(parameterString.length() - 1);
		return parameterString.toString();
	}

	private static void addQueryStringParams(HttpUriRequest request, Map<String, String> result) {
		URI uri = request.getURI();
		if (uri.getRawQuery() != null) {
			String[] params = uri.getRawQuery().split("&");
			for (String param : params) {
				// Limit 2 keeps any later "=" in the value: a=b=c maps a to b=c, and a bare flag
				// maps to an empty string.
				String[] paramSplit = param.split("=", 2);
				if (paramSplit.length == 2)
					result.put(paramSplit[0], paramSplit[1]);
				else
					result.put(paramSplit[0], "");
			}
		}
	}

	private static Map<String, String> oAuthParameters() {
		Map<String, String> oAuthMap = new TreeMap<String, String>();
		oAuthMap.put("oauth_consumer_key", OAUTH_CONSUMER_KEY);
		oAuthMap.put("oauth_signature_method", OAUTH_SIGNATURE_METHOD);
		oAuthMap.put("oauth_version", OAUTH_VERSION);
		oAuthMap.put("oauth_nonce", createNonce());
		oAuthMap.put("oauth_timestamp", createTimestamp());

		return oAuthMap;
	}
	
	/**
	 * Separate from sign: values are inserted exactly as stored, without encoding, and realm is
	 * always empty.
	 */
	public static void addAuthorization(HttpGet request, Map<String, String> oauthParameters, String signature) {
		String authorizationHeaderString = "OAuth realm=\"\"" +
				", oauth_consumer_key=\"" + oauthParameters.get("oauth_consumer_key") + "\"" +
		 		", oauth_nonce=\"" + oauthParameters.get("oauth_nonce") + "\"" +
		 		", oauth_timestamp=\"" + oauthParameters.get("oauth_timestamp") + "\"" +
				", oauth_signature_method=\"" + oauthParameters.get("oauth_signature_method") + "\"" +
				", oauth_version=\"" + oauthParameters.get("oauth_version")+ "\"" +
				", oauth_signature=\"" + signature + "\"";
		request.addHeader("Authorization", authorizationHeaderString);
	}

	private static String createTimestamp() {
		// Whole seconds since the epoch, truncated: 1700000000999 ms gives "1700000000".
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	private static String createNonce() {
		// A random UUID in upper case, 36 characters with hyphens, so each signing gets a fresh
		// nonce.
		return UUID.randomUUID().toString().toUpperCase();
	}

}
