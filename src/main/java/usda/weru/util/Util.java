package usda.weru.util;

/**
 * General helpers shared by the WEPS utilities.
 */
public class Util {

	/**
	 * Value of a named property, such as user.home, used for ${name} in config values.
	 * @return the value, or null if the property is not defined
	 */
	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Parses the leading "major.minor" of a version string: "17" gives 17.0, "1.8" and "1.8.0" give 1.8.
	 */
	public static float parseVersionStringToFloat(String version) {
		String[] parts = version.trim().split("\\.");
		return Float.parseFloat(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
	}
}
