package fr.evbelix.kafkaLatency.utils;

import java.beans.IntrospectionException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

//Configuration properties class
public class Config {
    //PropertiesConfiguration is used by the PropertiesBuilderParameters to work with properties files
    private static PropertiesConfiguration config;

    //    Properties initialization properties
    static {
        // Runs once when the class is loaded; every getter depends on the file config.properties
        // being found.
        try {
            FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                    new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
                            .configure(new Parameters().properties()
                                    .setFileName("config.properties")
                                    .setThrowExceptionOnMissing(true)
                                    .setIncludesAllowed(false));

            // When loading fails, the class fails to load with the ConfigurationException as cause.
            config=builder.getConfiguration();
        } catch (ConfigurationException ce) {
            throw new ExceptionInInitializerError(ce);
        }
    }

    //Return String properties
    public static String getProperty(String key) throws IntrospectionException {
        // With throw-on-missing enabled, getString throws NoSuchElementException for an absent
        // key instead of returning null.
        return config.getString(key);
    }
    //Return Integer properties
    public static Integer getIntProperty(String key) throws IntrospectionException {
        // Throws NumberFormatException when the value is not an integer.
        return Integer.valueOf(getProperty(key));
    }

}
