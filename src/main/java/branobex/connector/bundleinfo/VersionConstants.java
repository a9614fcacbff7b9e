/*
 * Holds fixed build identification strings as static constants for reading without an instance.
 */
package branobex.connector.bundleinfo;

public class VersionConstants {
    public static final String VERSION = "8.1p3";
    public static final String PATCH_LEVEL = "";
    public static final String REVISION = "6d0f1c2bdb9e";
    public static final String REPO_LOCATION = "RC_8.1p3";
    public static final String BUILDER = "jenkins";
    public static final String BUILDTIME = "04/11/2021 07:19 PM -0500";
    public static final String BUILDHOST = "buildhost.example";
    
    /**
     * Private so outside code cannot instantiate this constants holder.
     */
    private VersionConstants() { }
}
