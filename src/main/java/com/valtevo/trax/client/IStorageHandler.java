/*
 * Reads and stores byte arrays by key; store reports success as a boolean.
 */
package com.valtevo.trax.client;

/**
 * A key/value store of byte arrays. mode: 1 internal, 2 SD card, any other value automatic.
 */
public interface IStorageHandler {

	byte[] read(String key, byte mode);

	boolean store(String key, byte[] data, byte mode);
}
