// Part of the SAP stand-in (stubs/java/targets/sap): JCo's destination over the SAP stand-in. It
// answers only for an application server (or message server) on 127.0.0.1 or localhost, and logs
// on to the stand-in with jco.client.client/user/passwd when first used.
package targets.sap;

import java.util.Properties;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

/**
 * JCo opens a connection to the gateway; this stub only asks SapSystem.answers about the host and
 * builds JCo's error text itself, and once a session is cached, ping checks nothing more.
 */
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

    public void ping() throws JCoException {
        logon();
    }

    public JCoRepository getRepository() throws JCoException {
        logon();
        return functionName -> {
            FunctionSpec spec = SapSystem.get().spec(functionName);
            return spec == null ? null : new SapFunction(spec);
        };
    }

    @Override
    public String toString() {
        return "JCoDestination[" + name + "]";
    }
}
