/*
 * Keeps five pieces of connector state (application, its type, operation, object type and native
 * identity) as entries in the calling thread's log4j ThreadContext. Every setter goes through put,
 * unsetNativeIdentity drops only the identity, and clearMDCData drops all five. The entries stay
 * on the thread until removed, so a reused thread carries them forward unless clearMDCData runs.
 */
package branobex.connector;

import org.apache.logging.log4j.ThreadContext;

/**
 * Puts the application, its type, the current operation, object type and native identity into the
 * logging context (log4j ThreadContext), so that each log line of a connector names what it was doing.
 */
public class LoggerUtil {

    /**
     * Lowercase operation names meant for setOperation; nothing in this class reads them.
     */
    public static final String opTestConfiguration = "testconfiguration";
    public static final String opIterateObjects = "iterateobjects";
    public static final String opGetIteratorPartitions = "getiteratorpartitions";
    public static final String opGetObject = "getobject";
    public static final String opCreate = "create";
    public static final String opModify = "modify";
    public static final String opDelete = "delete";
    public static final String opEnable = "enable";
    public static final String opDisable = "disable";
    public static final String opUnlock = "unlock";
    public static final String opChangePassword = "changepassword";
    public static final String opAuthenticate = "authenticate";

    /**
     * Context keys under which the values are stored; a log layout must use these exact names to
     * print them.
     */
    public static final String KEY_APPLICATION = "application";
    public static final String KEY_APP_TYPE = "appType";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_OBJECT_TYPE = "objectType";
    public static final String KEY_NATIVE_IDENTITY = "nativeIdentity";

    /**
     * All members are static, so no instance is ever made.
     */
    private LoggerUtil() {
    }

    public static void setApplication(String application) {
        put(KEY_APPLICATION, application);
    }

    public static void setAppType(String appType) {
        put(KEY_APP_TYPE, appType);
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

    /**
     * Leaves the application, type, operation and object type entries in place.
     */
    public static void unsetNativeIdentity() {
        ThreadContext.remove(KEY_NATIVE_IDENTITY);
    }

    /**
     * Removes only these five keys, so entries that other code put into the ThreadContext survive.
     */
    public static void clearMDCData() {
        ThreadContext.remove(KEY_APPLICATION);
        ThreadContext.remove(KEY_APP_TYPE);
        ThreadContext.remove(KEY_OPERATION);
        ThreadContext.remove(KEY_OBJECT_TYPE);
        ThreadContext.remove(KEY_NATIVE_IDENTITY);
    }

    /**
     * A null value removes the key instead of storing it, so setNativeIdentity(null) has the same
     * effect as unsetNativeIdentity().
     */
    private static void put(String key, String value) {
        if (value == null)
            ThreadContext.remove(key);
        else
            ThreadContext.put(key, value);
    }
}
