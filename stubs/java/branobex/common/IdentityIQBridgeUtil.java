// Stand-in for the host's API (not in this repo): facts about the host's installation.
package branobex.common;

import java.io.File;

public class IdentityIQBridgeUtil {

    /**
     * The directory the host loads connector libraries from (its WEB-INF/lib). Here that is
     * the directory of the jar or class folder this class was loaded from; null when unknown.
     */
    public static String getLibraryPath() {
        try {
            File location = new File(IdentityIQBridgeUtil.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            return location.isFile() ? location.getParent() : location.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
