/*
 * Builds log tags by putting a fixed app prefix before a class's simple name.
 */
package backend;

public class LogUtils {

    private static final String PREFIX = "Photo2Fun-";

    public static String getLogTag(Class cls) {
        return PREFIX + cls.getSimpleName();
    }
}
