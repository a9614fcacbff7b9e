package branobex.connector.successfactors;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.successfactors.dto.UserDetails;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapXmlParser;
import branobex.connector.successfactors.soap.service.SuccessFactorsSoapService;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import org.apache.commons.logging.Log;

/**
 * Reads SuccessFactors user accounts: the user from the OData (REST) API, merged with the
 * employment data of the CompoundEmployee SOAP (SFAPI) query. Also tests the configuration
 * against both APIs, and keeps what the SOAP parser asks for while it parses: the server date,
 * the code labels of the reference data, the users seen as active or future.
 */
public class SuccessFactorsAccountAggregator {

	private static final ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsAccountAggregator.class);

	/** Which employments a parse keeps: a user's own, the active, the inactive or the future ones. */
	public enum TYPE {
		USER, ACTIVE, INACTIVE, FUTURE
	}

	private final Application app;
	private final AbstractConnector connector;

	/** Configuration read from the application (see SFUtil.populateSFConfigMap). */
	public Map<String, String> sfConfigMap;

	/** The date the aggregation or provisioning runs at; employments are judged against it. */
	public Date _serverDateFormatted;
	public SuccessFactorsStatisticMeter _statisticMeter;
	public List<String> _inactiveUserWithNoJobInfoList = new ArrayList<>();

	private boolean isProvisionOperation;
	private final List<String> futureUserList = new ArrayList<>();
	private final List<String> activeUserListCopy = new ArrayList<>();
	private final Map<String, UserDetails> userDetailsMap = new HashMap<>();
	private Map<CodeNameEnum, Map<String, String>> codeValueMap;
	private SuccessFactorsRestApi restApi;

	public SuccessFactorsAccountAggregator(final Application app, final AbstractConnector connector) {
		this.app = app;
		this.connector = connector;
		this._statisticMeter = new SuccessFactorsStatisticMeter(app);
		resetServerDateFields();
	}

	/** Reads the configuration of the application into sfConfigMap. */
	@SuppressWarnings("unchecked")
	public void getConfigParameter() throws ConnectorException {
		sfConfigMap = SFUtil().populateSFConfigMap((Attributes<String, Object>) app.getAttributes());
	}

	private static branobex.connector.successfactors.util.SFUtil SFUtil() {
		return new branobex.connector.successfactors.util.SFUtil();
	}

	/** Signs in to the OData API and checks that the user may read users; then the same through SFAPI. */
	public void testConfiguration() throws ConnectorException {
		try {
			SuccessFactorsRestApi rest = getRESTClientConnection();
			if (!rest.authorize()) {
				throw new ConnectorException("Authorization failed for REST");
			}
			getConfigParameter();
			SuccessFactorsSoapApi soapApi = new SuccessFactorsSoapApi(sfConfigMap.get("apiUrl") + "/sfapi/"
					+ Util.otos(Util.isNullOrEmpty(app.getStringAttributeValue("soapApiVersion")) ? "v1"
							: app.getStringAttributeValue("soapApiVersion")) + "/soap",
					sfConfigMap.get("companyId"), sfConfigMap.get("userName"), sfConfigMap.get("password"),
					sfConfigMap.get("apiTimeout"));
			if (!soapApi.authenticate() || !soapApi.authorize()) {
				throw new ConnectorException("Authentication failed for SOAP");
			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/** A signed-in client of the OData API. */
	public SuccessFactorsRestApi getRESTClientConnection() throws Exception {
		if (restApi == null) {
			getConfigParameter();
			SuccessFactorsRestApi rest = new SuccessFactorsRestApi(sfConfigMap);
			rest.authenticate();
			restApi = rest;
		}
		return restApi;
	}

	/** One account: the user from OData with the employment data of its CompoundEmployee record. */
	public ResourceObject getObject(final String objectType, final String identity, final Map<String, Object> options)
			throws ConnectorException {
		Schema schema = app.getSchema("account");
		prepareServerDate();
		SuccessFactorsRestSDKService restService = new SuccessFactorsRestSDKService(app.getAttributes());
		List<ResourceObject> users = restService.getUserAccount(identity, schema);
		ResourceObject user = users.get(0);
		List<String> ids = new ArrayList<>();
		ids.add(identity);
		SuccessFactorsSoapService soapService = new SuccessFactorsSoapService(app.getAttributes(),
				new SuccessFactorsSoapXmlParser(this, app), schema);
		for (ResourceObject employment : soapService.getUserAccountsEmpInfo(ids)) {
			for (Map.Entry<String, Object> e : employment.getAttributes().entrySet()) {
				if (user.get(e.getKey()) == null) {
					user.put(e.getKey(), e.getValue());
				}
			}
		}
		if (user.getIdentity() == null) {
			throw new ObjectNotFoundException(identity);
		}
		return user;
	}

	/** Every account, page by page: OData users merged with their employment data. */
	public CloseableIterator<ResourceObject> iterateObjects(final String objectType, final Filter filter,
			final Map<String, Object> options) throws ConnectorException {
		Schema schema = app.getSchema(objectType);
		prepareServerDate();
		int batchSize = Util.otoi(app.getStringAttributeValue("batchSizeUserRole"));
		boolean aggregateInactiveUsers = Util.otob(app.getAttributeValue("aggregateInactiveAccounts"));
		return new SuccessFactorsUserAccountIterator(schema, app, new HashMap<String, List<String>>(),
				batchSize <= 0 ? 100 : batchSize, aggregateInactiveUsers, new SuccessFactorsSoapXmlParser(this, app));
	}

	/** The SOAP query reads the date it judges employments by from the application. */
	private void prepareServerDate() {
		app.setAttribute("serverDateFormatted", _serverDateFormatted);
	}

	public void resetServerDateFields() {
		_serverDateFormatted = new Date();
	}

	public boolean getIsProvisionOperation() {
		return isProvisionOperation;
	}

	public void setIsProvisionOperation(boolean isProvisionOperation) {
		this.isProvisionOperation = isProvisionOperation;
	}

	public List<String> getFutureUserList() {
		return futureUserList;
	}

	public void removeUserInFutureUserList(String userId) {
		futureUserList.remove(userId);
	}

	public List<String> getActiveUserListCopy() {
		return activeUserListCopy;
	}

	public void addToActiveUserListCopy(String userId) {
		if (!activeUserListCopy.contains(userId)) {
			activeUserListCopy.add(userId);
		}
	}

	/** The user's name, read once from the OData User entity; null when there is no such user. */
	public UserDetails getUserDetails(String userId) {
		if (!userDetailsMap.containsKey(userId)) {
			UserDetails details = null;
			try {
				String body = getRESTClientConnection().executeGetRequest(getRESTClientConnection().get_restOdataUrl()
						+ "User('" + userId + "')?$format=json&$select=userId,username", new HashMap<>());
				Object d = JsonUtil.toMap(body).get("d");
				if (d instanceof Map) {
					details = new UserDetails(userId, Util.otos(((Map<?, ?>) d).get("username")));
				}
			} catch (Exception e) {
				log.debug(() -> "No user details for " + userId + ": " + e.getMessage());
				return null;
			}
			userDetailsMap.put(userId, details);
		}
		return userDetailsMap.get(userId);
	}

	/** The label of a coded value (department, country...), from the reference data read once. */
	public String getCodeValue(CodeNameEnum codeName, String code) throws ConnectorException {
		if (codeValueMap == null) {
			try {
				codeValueMap = new SFMasterData(app).fetchSFMasterData(getRESTClientConnection());
			} catch (ConnectorException e) {
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}
		Map<String, String> values = codeValueMap.get(codeName);
		return values == null ? null : values.get(code);
	}
}
