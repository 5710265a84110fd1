/*
 * Loads images and icons stored as classpath resources beside this class; getIcon wraps getImage,
 * and getImage substitutes weruface.gif when a name cannot be resolved.
 */
package usda.weru.resources;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Resources {
    private static final Logger logger
            = LogManager.getLogger(Resources.class);

    public static final Image getImage(final String filename) {
        try {
          // Names without a leading slash resolve relative to this class's package, so resource
          // files sit beside it.
          URL url = Resources.class.getResource(filename);
          if (url == null) {
              logger.error("URL for image " + filename + " returned null.  Replacing with weruface.gif.");
              // A missing name is retried once with the fallback image, so callers get that image
              // rather than null.
              return getImage("weruface.gif");
          } 
          return Toolkit.getDefaultToolkit()
                  .createImage(Resources.class.getResource(filename));
        } catch (Exception e) {
            // Null is returned only when creating the image throws; a missing resource takes the
            // fallback path above instead.
            logger.warn("Unable to load image. " + filename, e);
            return null;
        }
    } 
    
    public static final Icon getIcon(final String filename) {
      Image res = getImage(filename);
      // Passes getImage's null through rather than wrapping it.
      if (res == null) {
        return null;
      } else {
        return new ImageIcon(res);
      }
    }
}
