/*
 * Holds two delimiter constants for file handling; the private constructor prevents instantiation.
 */
package me.pm2.infiniteshops.interfaces.files;

public class FileSettings {

	public static final String SPLITTER_1 = ",";
	public static final String SPLITTER_2 = ";";

	private FileSettings() {}

}
