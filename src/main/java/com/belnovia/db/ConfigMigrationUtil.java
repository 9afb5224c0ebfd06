/*
 * Merges legacy settings into the main properties file at /etc/WiKID/WiKID.properties. It loads
 * that file first, then layers key=value lines from setup.conf on top, then the entries of
 * WikidCode.properties, and writes the combined set back to the same path. Later sources overwrite
 * earlier values with the same key, while keys found in no source keep their loaded values. The
 * main file must already exist; any I/O failure is rethrown unchecked.
 */
package com.belnovia.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class ConfigMigrationUtil {

	private static final File config = new File("/etc/WiKID/WiKID.properties");
	private static final File networking = new File("/opt/WiKID/conf/setup.conf");
	private static final File services = new File("/opt/WiKID/conf/WikidCode.properties");
	
	/**
	 * Provides helpers to run the upgrade/migration from old strings
	 * to properties file. 
	 * Importer data from setup.conf and WikidCode.properties into 
	 * /etc/WiKID/WiKID.properties
	 */
	
	public static void main(String[] args) {
		try {
			Properties configProperties = new Properties();
			// A missing main file raises FileNotFoundException, which is an IOException and so
			// ends up in the RuntimeException below.
			try (FileReader reader = new FileReader(config)) {
				configProperties.load(reader);
			}
			
			if (networking.exists()) {
				BufferedReader br = new BufferedReader(
						new FileReader(networking));
	
				String line;
				int infCt = 0;
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}
					// String.split drops trailing empty strings, so "key=" and lines without "="
					// both give fewer than two parts and are skipped. Anything after a second "="
					// is lost, and values are not trimmed.
					String[] parts = line.split("=");
					if (parts.length < 2) {
						continue;
					}
					// Role values other than master or slave set nothing. Because the value is
					// untrimmed, " master" does not match either.
					if (parts[0].trim().equalsIgnoreCase("role")) {
						if (parts[1].equalsIgnoreCase("master")) {
							configProperties.setProperty("replica.role", "primary");
						}
						if (parts[1].equalsIgnoreCase("slave")) {
							configProperties.setProperty("replica.role", "standby");
						}
					} else if (parts[0].trim().equalsIgnoreCase("name")) {
						infCt++;
						configProperties.setProperty("interface.name." + infCt, parts[1]);
				
					} else if (parts[0].trim().equalsIgnoreCase("ip")) {
						configProperties.setProperty("interface.ip." + infCt, parts[1]);
				
					} else if (parts[0].trim().equalsIgnoreCase("netmask")) {
						configProperties.setProperty("interface.netmask." + infCt, parts[1]);
				
					} else if (parts[0].trim().equalsIgnoreCase("enabled")) {
						configProperties.setProperty("interface.enabled." + infCt, parts[1]);
				
					} else {
						// Unrecognised keys are copied with their key untrimmed.
						configProperties.setProperty(parts[0], parts[1]);
					}
				}
				br.close();
			}
			
			if (services.exists()) {
				Properties importProperties = new Properties();
				try (FileReader reader = new FileReader(services)) {
					importProperties.load(reader);
				}
				for (String k : importProperties.stringPropertyNames()) {
					String v = importProperties.getProperty(k);
					// These four keys are renamed case-insensitively, and all other keys are
					// copied unchanged.
					if (k.equalsIgnoreCase("jdbcDriver")) {
						k = "jdbc.driver";
					}
					if (k.equalsIgnoreCase("jdbcURL")) {
						k = "jdbc.url";
					}
					if (k.equalsIgnoreCase("user")) {
						k = "jdbc.user";
					}
					if (k.equalsIgnoreCase("password")) {
						k = "jdbc.password";
					}
					configProperties.setProperty(k, v);
				}
			}				
			// store rewrites the whole file with a header and a timestamp comment, so the file's
			// earlier comments and line order are not kept.
			try (FileWriter writer = new FileWriter(config)) {
				configProperties.store(writer, "Config consolidated.");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
}
