// Stand-in for the host's API (not in this repo): helpers of the host's integration layer.
package branobex.integration;

public class Util {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }
}
