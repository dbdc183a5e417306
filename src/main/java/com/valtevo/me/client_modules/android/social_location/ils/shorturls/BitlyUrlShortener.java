/*
 * Shortens a URL by sending a GET request to the bit.ly shorten API through an injected
 * IHttpRequestor, joining the returned lines into one JSON text and parsing it into a BitlyReply.
 * getShortenedURL builds the request from the static service host, the long URL and fixed format
 * and credential parameters. It keeps the parsed reply as the last response before returning that
 * reply's short URL. An empty HTTP result or unparsable JSON both surface as IOException.
 */
package com.valtevo.me.client_modules.android.social_location.ils.shorturls;

import android.util.Log;

import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that uses bit.ly service to shorten URLs.
 */
public class BitlyUrlShortener implements IUrlShortener {

	private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";
	private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";
	private static final String BITLY_SERVICE = "bit.ly";

	private final IHttpRequestor httpRequestor;
	private final String bitlyAuth;

	/**
	 * This field is public, static and mutable, so changing it moves every instance's next request
	 * to another host.
	 */
	public static String service = BITLY_SERVICE;

	public BitlyUrlShortener(IHttpRequestor createHttpRequestor) {
		httpRequestor = createHttpRequestor;
		// The format and credential parameters are built once and appended after the long URL in
		// every request.
		bitlyAuth = "&format=json&login=" + BITLY_LOGIN + "&apiKey=" + BITLY_API_KEY;
	}

	/**
	 * Requests a short URL for the given URL from the bit.ly service.
	 * 
	 * @throws IOException
	 */
	@Override
	public String getShortenedURL(String longURL) throws IOException {
		String bitlyHttpResponse = getBitlyHttpResponseText(longURL);
		if (bitlyHttpResponse != null) {
			BitlyReply bitlyReply = null;
			try {
				// Parse failures, including missing keys, are rethrown as IOException, so callers
				// only handle one exception type.
				bitlyReply = new BitlyReply(longURL, bitlyHttpResponse);
			} catch (JSONException e) {
				Log.w("Ils", "[BitlyShortener] JSONException when building BitlyReply: " + e.getMessage());
				e.printStackTrace();
				throw new IOException("JSON problem!");
			}

			// Only a successfully parsed reply replaces the last response, so a failed call leaves
			// the previous reply in place.
			lastResponse = bitlyReply;
			String shortUrl = null;
			if (bitlyReply != null) {
				shortUrl = bitlyReply.getShortUrl();
			}
			return shortUrl;
		}

		return null;
	}

	private String getBitlyHttpResponseText(String urlToShorten) throws IOException {
		// The long URL is appended as given, with no encoding done here; the reply later looks up
		// its result under the decoded form.
		String uri = this.getBitlyUrl() + urlToShorten + bitlyAuth;
		String[] responseArray = httpRequestor.httpRequestGET(uri);

		// A null or empty line array throws instead of producing an empty reply text.
		if (responseArray == null || responseArray.length < 1) {
			throw new IOException("Empty result!");
		}

		// Lines are joined with no separator, so the lines "{a" and "}" become "{a}".
		StringBuffer response = new StringBuffer(responseArray[0]);
		for (int i = 1; i < responseArray.length; i++) {
			response.append(responseArray[i]);
		}

		return response.toString();
	}

	private BitlyReply lastResponse = null;

	/**
	 * @return the received bitlyReply on the last getShortenedURL call
	 */
	public BitlyReply getLastResponseFromBitLy() {
		return lastResponse;
	}

	private String getBitlyUrl() {
		// The host is "api." followed by the service field, and the request asks for API version
		// 2.0.1.
		return "https://api." + service + "/shorten?version=2.0.1&longUrl=";
	}

	public static class BitlyResult {
		public String hash;
		public String shortCNAMEUrl;
		public String shortKeywordUrl;
		public String shortUrl;
		public String userHash;

		public BitlyResult(String hash, String shortCNAMEUrl, String shortKeywordUrl, String shortUrl, String userHash) {
			super();
			this.hash = hash;
			this.shortCNAMEUrl = shortCNAMEUrl;
			this.shortKeywordUrl = shortKeywordUrl;
			this.shortUrl = shortUrl;
			this.userHash = userHash;
		}
	}

	/**
	 * A POJO containing the parsed reply from the bit.ly service.
	 */
	protected static class BitlyReply {
		public Integer errorCode;
		public String errorMessage;
		public BitlyResult result;
		public String statusCode;
		public String longUrl = "";

		public BitlyReply(String longUrl, String bitlyMessage) throws JSONException {
			this.longUrl = longUrl;
			JSONObject jsonObject = new JSONObject(bitlyMessage);
			// getInt and getString throw JSONException when a key is absent, so each of these
			// top-level fields must be present.
			errorCode = jsonObject.getInt("errorCode");
			errorMessage = jsonObject.getString("errorMessage");
			statusCode = jsonObject.getString("statusCode");

			JSONObject jsonResults = jsonObject.getJSONObject("results");

			// The results object is keyed by the decoded long URL, so the lookup decodes first;
			// the one-argument decode uses the platform default charset.
			JSONObject jsonResult = jsonResults.getJSONObject(URLDecoder.decode(longUrl));
			result = new BitlyResult(
							jsonResult.getString("hash"),
							jsonResult.getString("shortCNAMEUrl"),
							jsonResult.getString("shortKeywordUrl"),
							jsonResult.getString("shortUrl"),
							jsonResult.getString("userHash")
					);
		}

		public String getShortUrl() {
			// result is set whenever the constructor returns normally, because any missing field
			// throws before the assignment.
			return result.shortUrl;
		}
	}
}
