// Part of the SAP stand-in (stubs/java/targets/sap): JCo's destination over the SAP stand-in. It
// answers only for an application server (or message server) on 127.0.0.1 or localhost, and logs
// on to the stand-in with jco.client.client/user/passwd when first used.
package targets.sap;

import java.util.Properties;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

public class SapDestination implements JCoDestination {
    private final String name;
    private final Properties props;
    private SapSession session;

    public SapDestination(String name, Properties props) {
        this.name = name;
        this.props = (Properties) props.clone();
    }

    private String prop(String key) {
        String v = props.getProperty(key);
        return v == null ? "" : v.trim();
    }

    synchronized SapSession logon() throws JCoException {
        if (session == null) {
            String host = prop("jco.client.ashost").isEmpty() ? prop("jco.client.mshost") : prop("jco.client.ashost");
            if (!SapSystem.answers(host))
                throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                        "Connect to SAP gateway failed\nConnection parameters: TYPE=A DEST=" + name + " ASHOST="
                                + host + " SYSNR=" + prop("jco.client.sysnr") + "\n\nLOCATION    CPIC (TCP/IP) on local host\n"
                                + "ERROR       partner '" + host + ":33" + prop("jco.client.sysnr") + "' not reached");
            session = SapSystem.get().logon(prop("jco.client.client"), prop("jco.client.user"),
                    props.getProperty("jco.client.passwd"), prop("jco.client.lang"));
        }
        return session;
    }

    public String getDestinationName() {
        return name;
    }

    public String getClient() {
        return prop("jco.client.client");
    }

    public String getUser() {
        return prop("jco.client.user");
    }

    public String getLanguage() {
        return prop("jco.client.lang");
    }

    public String getApplicationServerHost() {
        return prop("jco.client.ashost");
    }

    public String getSystemNumber() {
        return prop("jco.client.sysnr");
    }

    public Properties getProperties() {
        return (Properties) props.clone();
    }

    public void ping() throws JCoException {
        logon();
    }

    public JCoRepository getRepository() throws JCoException {
        logon();
        return new JCoRepository() {
            public String getName() {
                return name;
            }

            public JCoFunction getFunction(String functionName) {
                FunctionSpec spec = SapSystem.get().spec(functionName);
                return spec == null ? null : new SapFunction(spec);
            }
        };
    }

    public JCoAttributes getAttributes() throws JCoException {
        SapSession s = logon();
        return new JCoAttributes() {
            public String getSystemID() {
                return SapSystem.get().systemId();
            }

            public String getClient() {
                return s.client;
            }

            public String getUser() {
                return s.user;
            }

            public String getLanguage() {
                return s.language;
            }

            public String getPartnerHost() {
                return "localhost";
            }

            public String getPartnerRelease() {
                return SapSystem.get().release();
            }
        };
    }

    @Override
    public String toString() {
        return "JCoDestination[" + name + "]";
    }
}
