/*
 * Picks an HTTP proxy for a target URL from JVM system properties. readSystemProperties copies the
 * proxy host, port, user, password and nonProxyHosts properties once into a static map that every
 * instance shares. getProxy loads that copy if it is missing, then sends the URL's host through
 * validateNonProxyHosts, isHostInNonProxyList and match to see whether it is exempt. If it is not
 * exempt, getProxy chooses the http or https host and port by the URL's protocol. The result is an
 * HTTP-type Proxy when both a host and a port are set, and null, meaning no proxy, in every other
 * case.
 */
package eldevan.connector;

import connector.common.logging.ConnectorTracingAspect;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import eldevan.Log;

import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings({"unused", "finally", "rawtypes", "unchecked"})
public class ConnectorProxy
{

    private static final String SYSTEM_PROPERTIES_HTTPS_PROXYHOST = "https.proxyHost";
    private static final String SYSTEM_PROPERTIES_HTTP_PROXYHOST = "http.proxyHost";
    private static final String SYSTEM_PROPERTIES_HTTP_PROXYUSER = "http.proxyUser";
    private static final String SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD = "http.proxyPassword";
    private static final String SYSTEM_PROPERTIES_HTTPS_PROXYPORT = "https.proxyPort";
    private static final String SYSTEM_PROPERTIES_HTTP_PROXYPORT = "http.proxyPort";
    private static final String SYSTEM_PROPERTIES_HTTPS_PROXYUSER = "https.proxyUser";
    private static final String SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD = "https.proxyPassword";
    // A single exclusion key serves both protocols, since getProxy checks it before looking at the
    // protocol.
    private static final String SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS = "http.nonProxyHosts";
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";
    // Optional per-instance logger, set only by the one-argument constructor; while it is null,
    // every message goes to the class-wide commons logger below.
    private Log _log;
    private static org.apache.commons.logging.Log log = LogFactory.getLog(ConnectorProxy.class);
    // Snapshot of the proxy properties, null until readSystemProperties runs and not replaced
    // after that, so later System property changes are not seen. A value is null where its
    // property was unset. It is volatile so that getProxy's unlocked null check sees a map that is
    // fully built.
    private static volatile HashMap<String, String> _sysProxyProps;

    public ConnectorProxy()
    {
        super();
    }

    public ConnectorProxy(Log logObject)
    {
        super();
        _log = logObject;
    }

    // The else-if also reaches the class logger when an instance logger exists but has debug off,
    // so a message can still be logged through the class logger.
    private void printDebugLogs(String message)
    {
        if (_log != null && _log.isDebugEnabled())
        {
            _log.debug(message);
        } else
        if (log != null && log.isDebugEnabled())
        {
            log.debug(message);
        }
    }

    private void printTraceLogs(String message)
    {
        if (_log != null && _log.isTraceEnabled())
        {
            _log.trace(message);
        } else
        if (log != null && log.isTraceEnabled())
        {
            log.trace(message);
        }
    }
    
    // Returns the shared snapshot itself, not a copy, and null before readSystemProperties has
    // run.
    public static Map<String, String> getSysProxyProps()
    {
        return _sysProxyProps;
    }

    public synchronized void readSystemProperties()
    {
        // The method's own lock only covers one instance, but the map is static. This class lock
        // makes concurrent callers on different instances build it once; the null recheck below
        // stops a second build by a caller that waited on the lock.
        synchronized (ConnectorProxy.class)
        {
            if (_sysProxyProps != null)
            {
                return;
            }
            HashMap<String, String> props = new HashMap<String, String>();
            Properties properties = System.getProperties();
            props.put(SYSTEM_PROPERTIES_HTTP_PROXYHOST, properties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYHOST));
            props.put(SYSTEM_PROPERTIES_HTTP_PROXYPORT, properties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYPORT));
            props.put(SYSTEM_PROPERTIES_HTTPS_PROXYHOST, properties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYHOST));
            props.put(SYSTEM_PROPERTIES_HTTPS_PROXYPORT, properties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYPORT));
            props.put(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS, properties.getProperty(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS));
            props.put(SYSTEM_PROPERTIES_HTTP_PROXYUSER, properties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYUSER));
            props.put(SYSTEM_PROPERTIES_HTTPS_PROXYUSER, properties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYUSER));
            // Passwords are added only after logging so they never reach the log
            printDebugLogs((new StringBuilder()).append("Proxy : System Properties Scanned : ").append(props).toString());
            props.put(SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD, properties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD));
            props.put(SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD, properties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD));
            // The map is published only after every key is in, so no reader sees it partly filled.
            _sysProxyProps = props;
        }
    }

    public Proxy getProxy(URL targetURL)
    {
        // This load has to come before validateNonProxyHosts, which reads the map without checking
        // for null.
        if (_sysProxyProps == null)
        {
            readSystemProperties();
        }
        String proxyHost = null;
        int proxyPort = -1;
        Proxy proxy = null;
        String host = targetURL.getHost();
        printDebugLogs((new StringBuilder()).append("Proxy : Host name resolved : ").append(host).toString());
        // An exempt host returns the same null as an unconfigured proxy, so callers cannot tell
        // the two apart.
        if (validateNonProxyHosts(host))
        {
            printDebugLogs("Proxy : Target host is not allowed for proxy. Host name contains in the nonProxyHosts list");
            return null;
        }
        try
        {
            printDebugLogs((new StringBuilder()).append("Proxy : Getting proxy details. URL : ").append(targetURL).toString());
            if (targetURL.getProtocol().equalsIgnoreCase(PROTOCOL_HTTP))
            {
                if (!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYHOST)))
                {
                    proxyHost = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYHOST);
                    printDebugLogs((new StringBuilder()).append("Proxy : systemProperty HttpHost : ").append(proxyHost).toString());
                }
                if (!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYPORT)))
                {
                    // A non-numeric value, including one with spaces around it (isNullOrEmpty
                    // trims only for its test), throws NumberFormatException. The catch below
                    // turns that into null.
                    proxyPort = Integer.parseInt(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYPORT));
                    printDebugLogs((new StringBuilder()).append("Proxy : systemProperty HttpPort : ").append(proxyPort).toString());
                }
            } else
            if (targetURL.getProtocol().equalsIgnoreCase(PROTOCOL_HTTPS))
            {
                if (!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYHOST)))
                {
                    proxyHost = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYHOST);
                    printDebugLogs((new StringBuilder()).append("Proxy : systemProperty HttpsHost : ").append(proxyHost).toString());
                }
                if (!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYPORT)))
                {
                    proxyPort = Integer.parseInt(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYPORT));
                    printDebugLogs((new StringBuilder()).append("Proxy : systemProperty HttpsPort : ").append(proxyPort).toString());
                }
            }
            // -1 is the marker for "port not configured". A port outside 0–65535 makes
            // InetSocketAddress throw IllegalArgumentException, which also ends in null.
            if (proxyHost != null && -1 != proxyPort)
            {
                // The type is HTTP for https targets as well, since the proxy is reached over
                // plain HTTP in both cases.
                proxy = new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            } else
            {
                proxy = null;
            }
        }
        catch (Exception exception)
        {
            // This repeats the logger choice of printDebugLogs but also passes the exception, so
            // the stack trace is logged.
            if (_log != null && _log.isDebugEnabled())
            {
                _log.debug((new StringBuilder()).append("Proxy : Exception during checking and setting proxy : ").append(exception.getMessage()).toString(), exception);
                _log.debug("Proxy : Default or no proxy will be set");
            } else
            if (log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append("Proxy : Exception during checking and setting proxy : ").append(exception.getMessage()).toString(), exception);
                log.debug("Proxy : Default or no proxy will be set");
            }
            proxy = null;
        }
        return proxy;
    }

    // Requires readSystemProperties to have run first. getProxy makes sure of that, but a direct
    // caller must do so itself.
    public boolean validateNonProxyHosts(String host)
    {
        String nonProxyHosts = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS);
        printDebugLogs((new StringBuilder()).append("Proxy : systemProperty nonProxyHosts : ").append(nonProxyHosts).toString());
        boolean result = isHostInNonProxyList(host, nonProxyHosts);
        printDebugLogs((new StringBuilder()).append("Proxy : isHostInNonProxyList() returned : ").append(result).toString());
        return result;
    }

    // Returns false when the property is unset, so every host is then eligible for the proxy.
    private boolean isHostInNonProxyList(String host, String nonProxyHosts)
    {
        if (nonProxyHosts == null || host == null)
        {
            return false;
        }
        // Splitting on both '|' and '"' also removes quotes around the whole list. For example
        // "localhost|*.corp.local" gives two patterns, and StringTokenizer skips any empty ones.
        // The first pattern that matches ends the scan.
        for (StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "|\""); tokenizer.hasMoreTokens();)
        {
            String pattern = tokenizer.nextToken();
            // Host matching ignores case, so "*.Corp.Local" exempts "api.corp.local".
            boolean matched = match(pattern, host, false);
            printTraceLogs((new StringBuilder()).append("Proxy : match() returned : ").append(matched).toString());
            if (matched)
            {
                return true;
            }
        }

        return false;
    }

    private boolean isNullOrEmpty(String str)
    {
        // A value of only whitespace counts as empty, so a property such as "  " behaves as if it
        // were unset.
        return str == null ? true : str.trim().length() == 0;
    }

    // Matches str against pattern, where '*' stands for any run of characters
    private boolean match(String pattern, String str, boolean isCaseSensitive)
    {
        // '*' is the only special character. The algorithm matches the literal run before the
        // first star from the left and the run after the last star from the right. It then
        // searches the remaining text from left to right for each literal segment between stars.
        // Taking the leftmost match is enough, because every later segment is searched only to its
        // right.
        printTraceLogs((new StringBuilder()).append("Proxy : Enter match(), pattern : ").append(pattern).append(" , str : ").append(str).toString());
        char patArr[] = pattern.toCharArray();
        char strArr[] = str.toCharArray();
        int patIdxStart = 0;
        int patIdxEnd = patArr.length - 1;
        int strIdxStart = 0;
        int strIdxEnd = strArr.length - 1;
        boolean containsStar = false;
        printTraceLogs((new StringBuilder()).append("Proxy : Indexes - patIdxEnd : ").append(patIdxEnd).append(" , strIdxEnd :").append(strIdxEnd).toString());
        for (int i = 0; i < patArr.length; i++)
        {
            if (patArr[i] != '*')
            {
                continue;
            }
            containsStar = true;
            break;
        }

        printTraceLogs((new StringBuilder()).append("Proxy : contains star : ").append(containsStar).toString());
        // With no star, the pattern must equal the string character by character, so the lengths
        // must be equal first.
        if (!containsStar)
        {
            if (patIdxEnd != strIdxEnd)
            {
                return false;
            }
            for (int i = 0; i <= patIdxEnd; i++)
            {
                char ch = patArr[i];
                printTraceLogs((new StringBuilder()).append("Proxy : loop_1 Characetr mismatch check : ch :").append(ch).append(" , starArr : ").append(String.valueOf(strArr)).append(" , i : ").append(i).append(" , isCaseSesitive : ").append(isCaseSensitive).toString());
                if (isCaseSensitive && ch != strArr[i])
                {
                    return false;
                }
                if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[i]))
                {
                    return false;
                }
            }

            printTraceLogs((new StringBuilder()).append("Proxy : String matches against pattern : ").append(pattern).append(" , str : ").append(str).toString());
            return true;
        }
        // A star is present and the pattern is one character long, so the pattern is exactly "*"
        // and it matches any string, even an empty one.
        if (patIdxEnd == 0)
        {
            return true;
        }
        // Consumes the literal prefix. It stops at the first star, or when the string runs out
        // while pattern characters remain.
        do
        {
            char ch;
            if ((ch = patArr[patIdxStart]) == '*' || strIdxStart > strIdxEnd)
            {
                break;
            }
            printTraceLogs((new StringBuilder()).append("Proxy : loop_2 Characetr mismatch check before * : ch :").append(ch).append(" , starArr : ").append(String.valueOf(strArr)).append(" , strIdxEnd : ").append(strIdxEnd).append(" , isCaseSesitive : ").append(isCaseSensitive).toString());
            if (isCaseSensitive && ch != strArr[strIdxStart])
            {
                return false;
            }
            if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart]))
            {
                return false;
            }
            patIdxStart++;
            strIdxStart++;
        } while (true);
        printTraceLogs((new StringBuilder()).append("Proxy : variables - strIdxStart : ").append(strIdxStart).append(" , strIdxEnd : ").append(strIdxEnd).toString());
        // The string was used up by the prefix, so whatever is left of the pattern must be only
        // stars. For example "abc*" matches "abc", while "abcd*" fails on 'd'.
        if (strIdxStart > strIdxEnd)
        {
            int i = patIdxStart;
            do
            {
                if (i > patIdxEnd)
                {
                    break;
                }
                printTraceLogs((new StringBuilder()).append("Proxy : loop_3 patArr : ").append(patArr.toString()).append(" , i ").append(i).toString());
                if (patArr[i] != '*')
                {
                    return false;
                }
                i++;
            } while (true);
            return true;
        }
        // Consumes the literal suffix, walking both arrays from their ends toward the first star
        // seen from the right.
        do
        {
            char ch;
            if ((ch = patArr[patIdxEnd]) == '*' || strIdxStart > strIdxEnd)
            {
                break;
            }
            printTraceLogs((new StringBuilder()).append("Proxy : loop_4 Characetr mismatch check before * : ch :").append(ch).append(" , patArr : ").append(String.valueOf(patArr)).append(" , patIdxEnd : ").append(patIdxEnd).append(" ,strIdxStart : ").append(strIdxStart).append(" , strIdxEnd : ").append(strIdxEnd).append(" , isCaseSesitive : ").append(isCaseSensitive).toString());
            if (isCaseSensitive && ch != strArr[strIdxEnd])
            {
                return false;
            }
            if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxEnd]))
            {
                return false;
            }
            patIdxEnd--;
            strIdxEnd--;
        } while (true);
        printTraceLogs((new StringBuilder()).append("Proxy : variables - patIdxEnd : ").append(patIdxEnd).append(" , strIdxEnd : ").append(strIdxEnd).append(" , patIdxStart : ").append(patIdxStart).toString());
        // The same rule applies when the suffix uses up the string: the part of the pattern
        // between the two cursors must be only stars.
        if (strIdxStart > strIdxEnd)
        {
            int i = patIdxStart;
            do
            {
                if (i > patIdxEnd)
                {
                    break;
                }
                printTraceLogs((new StringBuilder()).append("Proxy : loop_5 patArr : ").append(patArr.toString()).append(" , i ").append(i).toString());
                if (patArr[i] != '*')
                {
                    return false;
                }
                i++;
            } while (true);
            return true;
        }
        printTraceLogs((new StringBuilder()).append("Proxy : variables - patIdxEnd : ").append(patIdxEnd).append(" , strIdxEnd : ").append(strIdxEnd).append(" , patIdxStart : ").append(patIdxStart).append(" , strIdxStart : ").append(strIdxStart).toString());
        // From here both patIdxStart and patIdxEnd point at stars. The loop ends when only one
        // star is left between them or when the string is used up.
        do
        {
            if (patIdxStart == patIdxEnd || strIdxStart > strIdxEnd)
            {
                break;
            }
            int patIdxTmp = -1;
            // patIdxTmp is never left at -1, because patArr[patIdxEnd] is a star and patIdxEnd
            // lies after patIdxStart.
            for (int i = patIdxStart + 1; i <= patIdxEnd; i++)
            {
                printTraceLogs((new StringBuilder()).append("Proxy : loop_5 patArr : ").append(patArr.toString()).append(" , i ").append(i).toString());
                if (patArr[i] != '*')
                {
                    continue;
                }
                patIdxTmp = i;
                break;
            }

            printTraceLogs((new StringBuilder()).append("Proxy : variables - patIdxTmp : ").append(patIdxTmp).append(" , patIdxStart : ").append(patIdxStart).toString());
            // Two stars next to each other, as in "**", act as one; the loop moves to the second
            // star and searches nothing.
            if (patIdxTmp == patIdxStart + 1)
            {
                patIdxStart++;
                continue;
            }
            // patLength is the literal segment between the two stars, and strLength is the part of
            // the string not yet matched. Example: pattern "a*bc*d" against "axbcyd". The prefix
            // 'a' and suffix 'd' leave the window "xbcy" (strIdxStart 1). The segment is "bc", so
            // patLength is 2 and strLength is 4.
            int patLength = patIdxTmp - patIdxStart - 1;
            int strLength = (strIdxEnd - strIdxStart) + 1;
            int foundIdx = -1;
            printTraceLogs((new StringBuilder()).append("Proxy : variables - patIdxTmp : ").append(patIdxTmp).append(" , patIdxStart : ").append(patIdxStart).append(" , patLength : ").append(patLength).append(" , strLength : ").append(strLength).toString());
            int i = 0;
strLoop:
            do
            {
                // Start offsets run from 0 to strLength−patLength. If the segment is longer than
                // the window, no offset is tried, foundIdx stays -1 and the match fails.
                if (i > strLength - patLength)
                {
                    break;
                }
                int j = 0;
                do
                {
                    if (j >= patLength)
                    {
                        // In the example, offset 0 fails on 'x', and offset 1 matches "bc", so
                        // foundIdx is 2.
                        foundIdx = strIdxStart + i;
                        printTraceLogs((new StringBuilder()).append("Proxy : variable - found : ").append(foundIdx).toString());
                        break strLoop;
                    }
                    char ch = patArr[patIdxStart + j + 1];
                    printTraceLogs((new StringBuilder()).append("Proxy : loop_6 ch : ").append(ch).append(" , patArr : ").append(patArr.toString()).append(" , patIdxStart : ").append(patIdxStart).append(" , i ").append(i).toString());
                    if (isCaseSensitive && ch != strArr[strIdxStart + i + j])
                    {
                        printTraceLogs("Proxy : looping strLoop");
                        i++;
                        continue strLoop;
                    }
                    if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart + i + j]))
                    {
                        printTraceLogs("Proxy : looping strLoop");
                        i++;
                        continue strLoop;
                    }
                    j++;
                } while (true);
            } while (true);
            if (foundIdx == -1)
            {
                return false;
            }
            // The search resumes at the closing star, just after the matched segment. In the
            // example that gives patIdxStart 4 and strIdxStart 4, so the loop ends because
            // patIdxStart now equals patIdxEnd.
            patIdxStart = patIdxTmp;
            strIdxStart = foundIdx + patLength;
        } while (true);
        printTraceLogs((new StringBuilder()).append("Proxy : variables - patIdxStart : ").append(patIdxStart).append(" , patIdxEnd : ").append(patIdxEnd).toString());
        // Everything from patIdxStart to patIdxEnd must be a star. In the example only index 4 is
        // left and it is '*', so the match succeeds. If the string runs out while literal segments
        // remain, the match fails here.
        for (int i = patIdxStart; i <= patIdxEnd; i++)
        {
            if (patArr[i] != '*')
            {
                return false;
            }
        }

        return true;
    }
}
