/*
 * Loads a configuration file with Apache Commons Configuration: names ending in ".xml" use the XML
 * properties format and ".conf" names use the plain properties format. The constructor throws for
 * any other extension. isEmpty and clear delegate to the loaded configuration.
 */
package com.renmeno.sso.configuration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLPropertiesConfiguration;

public class ConfigManager {
	
	private Configuration config;
	
	public ConfigManager(String configFileName) throws ConfigurationException {
	
		loadConfig(configFileName);

	}

	private void loadConfig(String configFileName) throws ConfigurationException {
		
		// The extension check is case-sensitive, so a name like "app.XML" reaches the
		// unsupported-extension exception.
		if(configFileName.endsWith(".xml")) { //xml file
			
			config = new XMLPropertiesConfiguration(configFileName);
				
		}else if(configFileName.endsWith(".conf")) {
			try {
				((AbstractConfiguration)config).setDefaultListDelimiter((char)0);
				config = new PropertiesConfiguration(configFileName);
			} catch (ConfigurationException ce) {
				// Wrapping the error adds the file name to the loading failure.
				throw new ConfigurationException("Configuration loading error : " + configFileName, ce);
			}
			
		}else {
			throw new UnsupportedOperationException("not supported file extension. (.conf, .xml)");	
		}


	}


/**
 * @return the config
 */
public Configuration getConfig() {
	return config;
}
	
	public boolean isEmpty() {
		return config.isEmpty();
	}
	
	public void clear() {
		config.clear();
	}
	
	
	
}
