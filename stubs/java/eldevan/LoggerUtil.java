// Stand-in for the host's open-connector SPI (not in this repo): puts the current operation, object type and native identity in the logging context (log4j ThreadContext).
package eldevan;

import org.apache.logging.log4j.ThreadContext;

public class LoggerUtil {

    public static final String opTestConfiguration = "testconfiguration";
    public static final String opIterateObjects = "iterateobjects";
    public static final String opGetObject = "getobject";
    public static final String opCreate = "create";
    public static final String opModify = "modify";
    public static final String opDelete = "delete";
    public static final String opEnable = "enable";
    public static final String opDisable = "disable";
    public static final String opChangePassword = "changepassword";

    public static final String KEY_OPERATION = "operation";
    public static final String KEY_OBJECT_TYPE = "objectType";
    public static final String KEY_NATIVE_IDENTITY = "nativeIdentity";

    private LoggerUtil() {
    }

    public static void setOperation(String operation) {
        put(KEY_OPERATION, operation);
    }

    public static void setObjectType(String objectType) {
        put(KEY_OBJECT_TYPE, objectType);
    }

    public static void setNativeIdentity(String nativeIdentity) {
        put(KEY_NATIVE_IDENTITY, nativeIdentity);
    }

    public static void unsetNativeIdentity() {
        ThreadContext.remove(KEY_NATIVE_IDENTITY);
    }

    public static void clearMDCData() {
        ThreadContext.remove(KEY_OPERATION);
        ThreadContext.remove(KEY_OBJECT_TYPE);
        ThreadContext.remove(KEY_NATIVE_IDENTITY);
    }

    private static void put(String key, String value) {
        if (value == null)
            ThreadContext.remove(key);
        else
            ThreadContext.put(key, value);
    }
}
