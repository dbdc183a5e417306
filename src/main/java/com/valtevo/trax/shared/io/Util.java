/*
 * Encodes strings for URLs and for length-prefixed binary streams; readShortLenString reads back
 * exactly what writeShortLenString wrote.
 */
package com.valtevo.trax.shared.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stream and URL helpers.
 */
public class Util {

	public static String urlEncode(String s) {
		try {
			// UTF-8 is always supported, so the catch does not fire in practice; spaces become
			// "+".
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a short length, then the string's UTF-8 bytes. */
	public static void writeShortLenString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		// The byte length, not the char count, must fit in 65535. "abc", for example, takes 2 + 3
		// bytes.
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	public static String readShortLenString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
