package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import eldevan.ConnectorException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.client.ServiceClient;

import workday.com.Human_ResourcesServiceStub;

/**
 * The connection settings of one Workday Accounts connector (the map the connector builds in
 * setObjectType: url, user, password, pageSize, customTimeOut) and what is made from them: the
 * Human_Resources service stub whose client carries the user's WS-Security user name token, and
 * the state that the account iterators of one aggregation share.
 */
public class WorkdayAccountsConfigService {

    private static final ConnectorLogger LOG = ConnectorLogger.getLogger(WorkdayAccountsConfigService.class);

    static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

    private final Map<String, Object> configMap;

    private Human_ResourcesServiceStub humanResourceStub;

    private final WorkdayAccountsVariableUtility variableUtility = new WorkdayAccountsVariableUtility();

    public WorkdayAccountsConfigService(Map<String, Object> configMap) {
        this.configMap = configMap;
    }

    /**
     * The stub for the configured url, made on first use. Its service client sends the user name
     * token with every call and waits customTimeOut minutes (one when unset) for an answer.
     */
    public Human_ResourcesServiceStub getHumanResourceStub() {
        if (this.humanResourceStub == null) {
            String url = (String) configMap.get("url");
            try {
                Human_ResourcesServiceStub stub = new Human_ResourcesServiceStub(
                        Axis2ConfigurationContextFactory.getConfigurationContext(null, null), url);
                ServiceClient client = stub._getServiceClient();
                client.addHeader(createSecurityHeader((String) configMap.get("user"), (String) configMap.get("password")));
                String customTimeOut = (String) configMap.get("customTimeOut");
                int minutes = Util.isNullOrEmpty(customTimeOut) ? 1 : Integer.parseInt(customTimeOut);
                client.getOptions().setTimeOutInMilliSeconds((minutes > 0 ? minutes : 1) * 60000L);
                this.humanResourceStub = stub;
            } catch (Exception e) {
                LOG.error(() -> "Unable to create the Human_Resources service client for " + url, e);
                throw new ConnectorException("Unable to create the Human_Resources service client for " + url + ": " + e.getMessage(), e);
            }
        }
        return this.humanResourceStub;
    }

    /** The shared record of the workers whose accounts this aggregation has already returned. */
    public WorkdayAccountsVariableUtility getWorkdayAccountsVariableUtility() {
        return this.variableUtility;
    }

    /** Lets go of the service client. */
    public void release() {
        if (this.humanResourceStub != null) {
            try {
                this.humanResourceStub.cleanup();
            } catch (Exception e) {
                LOG.debug(() -> "Cleaning up the Human_Resources service client failed: " + e.getMessage());
            }
            this.humanResourceStub = null;
        }
    }

    private static OMElement createSecurityHeader(String user, String password) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace wsse = factory.createOMNamespace(WSSE_NAMESPACE, "wsse");
        OMElement security = factory.createOMElement("Security", wsse);
        OMElement token = factory.createOMElement("UsernameToken", wsse, security);
        factory.createOMElement("Username", wsse, token).setText(user);
        OMElement passwordElement = factory.createOMElement("Password", wsse, token);
        passwordElement.addAttribute("Type", PASSWORD_TEXT, null);
        passwordElement.setText(password);
        return security;
    }
}
