package usda.weru.util;

/**
 * The program that an About report describes.
 */
public interface Application {

	/**
	 * @return the product name shown in the About report
	 */
	String getName();
}
