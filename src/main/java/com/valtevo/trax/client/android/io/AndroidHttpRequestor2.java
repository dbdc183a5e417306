/*
 * Fetches a URL with a blocking GET and returns the body split into lines, or null for any status
 * other than 200. The static userAgentString applies to every instance, and when it is null the
 * platform's default header is sent.
 */
package com.valtevo.trax.client.android.io;

import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * HTTP GET over HttpURLConnection, sending userAgentString.
 */
public class AndroidHttpRequestor2 implements IHttpRequestor {

	public static String userAgentString;

	@Override
	public String[] httpRequestGET(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are 15 s, so an unreachable or stalled server ends in an IOException
			// instead of blocking.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (userAgentString != null) {
				connection.setRequestProperty("User-Agent", userAgentString);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ArrayList<String> lines = new ArrayList<String>();
			// The body is read as UTF-8 whatever charset the response names, and readLine drops
			// the line ends.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			reader.close();
			return lines.toArray(new String[lines.size()]);
		} finally {
			connection.disconnect();
		}
	}
}
