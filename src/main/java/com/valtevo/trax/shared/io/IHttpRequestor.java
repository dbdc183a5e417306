package com.valtevo.trax.shared.io;

import java.io.IOException;

/**
 * Blocking HTTP requests.
 */
public interface IHttpRequestor {

	/** @return the response body line by line, or null when the server did not answer with 200 */
	String[] httpRequestGET(String url) throws IOException;
}
