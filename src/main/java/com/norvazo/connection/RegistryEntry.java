package com.norvazo.connection;

/**
 * Entry in a registry of device's.
 * 
 */
final class RegistryEntry {

	/**
	 * Unique key
	 */
	public String key = null;
}
