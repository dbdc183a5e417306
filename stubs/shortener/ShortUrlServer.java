/*
 * Stand-in for the URL-shortening service, which can't be had here: a small HTTPS server on this
 * machine, with the key and certificate of the default SSL context (javax.net.ssl.keyStore), that
 * answers GET /shorten?version=2.0.1&longUrl=…&format=json&login=…&apiKey=… with the
 * JSON reply of that service, issuing a new short URL for each new long URL and the same one again
 * for a repeat.
 */
package shortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ShortUrlServer {
	private final HttpServer server;
	private final Map<String, String> hashes = new HashMap<String, String>();

	private ShortUrlServer(HttpServer server) {
		this.server = server;
		server.createContext("/shorten", this::shorten);
		server.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static ShortUrlServer start() throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return new ShortUrlServer(server);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String hashOf(String longUrl) {
		String hash = hashes.get(longUrl);
		if (hash == null) {
			hash = Integer.toString(hashes.size() + 1000, 36);
			hashes.put(longUrl, hash);
		}
		return hash;
	}

	private void shorten(HttpExchange exchange) throws IOException {
		// The long URL is sent unencoded and may hold '&' itself: it is all between "longUrl=" and
		// the "&format=" that the client appends.
		String query = exchange.getRequestURI().getRawQuery();
		int start = query == null ? -1 : query.indexOf("longUrl=");
		int end = query == null ? -1 : query.lastIndexOf("&format=");
		int status = 200;
		String body;
		// login, apiKey, version and format are never read here, so every request with a longUrl
		// gets the success reply; the real service checks the key.
		if (start < 0 || end < start) {
			status = 400;
			body = "missing longUrl";
		} else {
			String longUrl = URLDecoder.decode(query.substring(start + 8, end), "UTF-8");
			String hash = hashOf(longUrl);
			// The short URL points at this server, which has no handler that redirects it, unlike
			// the real service.
			String shortUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + hash;
			try {
				body = new JSONObject().put("errorCode", 0).put("errorMessage", "").put("statusCode", "OK")
						.put("results", new JSONObject().put(longUrl, new JSONObject().put("hash", hash)
								.put("shortCNAMEUrl", shortUrl).put("shortKeywordUrl", "").put("shortUrl", shortUrl)
								.put("userHash", hash)))
						.toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
