package usda.weru.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * Log4j configuration factory for WEPS, named by the log4j.configurationFactory property. It reads
 * the XML configuration (usda/weru/util/log4jWeps.xml) and lets the program move the file log.
 */
public class Log4jWepsConfigurationFactory extends ConfigurationFactory {

	/** System property that log4jWeps.xml reads for the file log's path. */
	public static final String LOG_FILE_PROPERTY = "weps.logFileName";

	private static Log4jWepsConfigurationFactory currentFactory = null;

	public Log4jWepsConfigurationFactory() {
		currentFactory = this;
	}

	/**
	 * @return the factory log4j created, or null if log4j was not configured through this class
	 */
	public static Log4jWepsConfigurationFactory getCurrentFactory() {
		return currentFactory;
	}

	@Override
	protected String[] getSupportedTypes() {
		return new String[] {".xml", "*"};
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
		return new XmlConfiguration(loggerContext, source);
	}

	/**
	 * Sends the file log to the given path from now on.
	 */
	public void updateLogFileName(String logFileName) {
		System.setProperty(LOG_FILE_PROPERTY, logFileName);
		((LoggerContext) LogManager.getContext(false)).reconfigure();
	}
}
