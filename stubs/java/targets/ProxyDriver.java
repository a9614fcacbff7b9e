// The shared part of the JDBC driver stand-ins that answer over H2 (DB2Driver, HANADriver, MSSQLDriver,
// OracleDriver, SybaseDriver): a stand-in takes the URLs that start with its prefix, gives its major
// version, and hands out dynamic proxies of JDBC types (equal only to themselves) whose calls go on to
// H2's objects.
package targets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class ProxyDriver implements Driver {

    private final String prefix;
    private final int majorVersion;

    protected ProxyDriver(String prefix, int majorVersion) {
        this.prefix = prefix;
        this.majorVersion = majorVersion;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    // ---- the proxies ----

    /** A proxy of the type whose calls go to the handler; equals and hashCode are by identity. */
    protected static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(ProxyDriver.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("equals") && m.getParameterCount() == 1)
                return p == a[0];
            if (m.getName().equals("hashCode") && m.getParameterCount() == 0)
                return System.identityHashCode(p);
            return handler.invoke(p, m, a);
        });
    }

    /** Calls the method on the target; what the method throws comes out as it is. */
    protected static Object call(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
