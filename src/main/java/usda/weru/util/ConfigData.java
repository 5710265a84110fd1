package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The WEPS configuration values: the defaults of the main config file with the user's own values
 * over them. Both files hold key=value lines; lines starting with '#' are comments. Only the user
 * file is ever written.
 */
public class ConfigData {

	private static final Logger logger = LogManager.getLogger(ConfigData.class);
	private static final Pattern PROPERTY_REF = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final ConfigData c_default = new ConfigData();

	private final Map<String, String> mainData = new LinkedHashMap<>();
	private final Map<String, String> userData = new LinkedHashMap<>();
	private TFile mainFile;
	private TFile userFile;

	public static ConfigData getDefault() {
		return c_default;
	}

	/**
	 * Replaces all values with those of the two files. A file that does not exist yet holds no
	 * values: on a first install the main file arrives later.
	 */
	public synchronized void load(TFile mainFile, TFile userFile) {
		this.mainFile = mainFile;
		this.userFile = userFile;
		read(mainFile, mainData);
		read(userFile, userData);
	}

	private static void read(TFile file, Map<String, String> data) {
		data.clear();
		if (!file.isFile()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int idx = line.indexOf('=');
				if (idx > 0 && !line.trim().startsWith("#")) {
					data.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
				}
			}
		} catch (IOException ex) {
			logger.error("Unable to read config file: " + file, ex);
		}
	}

	/**
	 * @return the user's value, else the main file's, else null
	 */
	public synchronized String getData(String key) {
		return userData.containsKey(key) ? userData.get(key) : mainData.get(key);
	}

	public synchronized void setData(String key, String value) {
		userData.put(key, value);
	}

	/**
	 * @return the value with each ${name} replaced by Util.getProperty(name); unknown names stay
	 */
	public String getDataParsed(String key) {
		String value = getData(key);
		if (value == null) {
			return null;
		}
		Matcher matcher = PROPERTY_REF.matcher(value);
		StringBuilder parsed = new StringBuilder();
		while (matcher.find()) {
			String property = Util.getProperty(matcher.group(1));
			matcher.appendReplacement(parsed, Matcher.quoteReplacement(property != null ? property : matcher.group()));
		}
		return matcher.appendTail(parsed).toString();
	}

	/**
	 * Writes the user's values to the user file, creating its folder.
	 */
	public synchronized void save() {
		userFile.getParentFile().mkdirs();
		try (PrintWriter writer = new PrintWriter(new FileWriter(userFile))) {
			for (Map.Entry<String, String> entry : userData.entrySet()) {
				writer.println(entry.getKey() + "=" + entry.getValue());
			}
		} catch (IOException ex) {
			logger.error("Unable to save config file: " + userFile, ex);
		}
	}

	public TFile getMainFile() {
		return mainFile;
	}

	public TFile getUserFile() {
		return userFile;
	}
}
