package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

public class RemedyITSMConnector extends AbstractConnector {

	private ARServerUser _arServer = null;

	private String _appType = null;
	private int _id;
	private String _form = null;
	private Filter _filter = null;
	private QualifierInfo _qualInfo = null;
	private List<Entry> _listPriFormEntries = null;
	private OutputInteger _nMatches = null;
	private String _strQualification = null;
	private int[] _ids = null;

	/**
	 * Logger for this connector.
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(RemedyITSMConnector.class);
	Iterator<Map<String, Object>> it;
	private String operation;

	private Map<String, Object> getByLoginName(String nativeIdentifier) throws ARException, ConnectorException, ObjectNotFoundException {
		Map<String, Object> account = new HashMap<>();

		if (_appType == null) {
			_appType = config.getString("templateApplication");
		}

		// Checking which application template it is
		if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
			_id = 4;
			_form = "CTM:People";
		} else {
			_id = 101;
			_form = "User";
		}

		// setting up string qualification
		_strQualification = "('" + _id + "' = \"" + quoteQualificationValue(nativeIdentifier) + "\" )";
		log.debug(() -> "_strQualification - " + _strQualification);

		// parsing qualifications to Qualification
		_qualInfo = _arServer.parseQualification(_form, _strQualification);
		_nMatches = new OutputInteger();

		// get the IDs from schema
		getIDs();

		// Builds a list of primary form entries
		_listPriFormEntries = _arServer.getListEntryObjects(_form,
				_qualInfo, 0, 1, null, _ids,
				true, _nMatches);

		// If a single record is returned
		if (_nMatches.toString().equalsIgnoreCase("1")) {

			for (Entry entry : _listPriFormEntries) {

				if (entry != null) {
					getAccount(account, entry);

					// If Login is called with a disabled account
					if (account.containsKey("*disabled*") && "AUTHENTICATE".equalsIgnoreCase(operation)) {
						log.debug(() -> "Account is disbaled.  Cannot login");
						throw new ConnectorException("Disabled Account");
					}
				}
			}
		}
		// If user is not found or user does not exist
		else {
			log.debug(() -> "getByLoginName failed with exception - ObjectNotFound");
			throw new ObjectNotFoundException();
		}
		return account;
	}

	@Override
	public Map<String, Object> read(String nativeIdentifier)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String, Object> object = new HashMap<>();
		_appType = config.getString("templateApplication");
		log.debug(() -> "Application type is - " + _appType);

		try {
			init();

			// User Object
			if ("account".equals(objectType)) {
				log.debug(() -> "Object Type - Account");
				// Checking which application template it is
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_id = 4;
					_form = "CTM:People";
				} else {
					_id = 101;
					_form = "User";
				}
				try {
					object = getByLoginName(nativeIdentifier);
				} catch (Exception e) {
					// If read fetches details of a disbaled account through getByloginname
					if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Disabled Account")) {
						throw new ConnectorException("Disabled Account");
					}
					log.error(() -> "Exception in getByLoginName.  Try to find user by identityAttribute");
					log.debug(() -> "Before getEntry");
					// The fallback treats nativeIdentifier as the entry ID and reuses the _ids
					// filled during the login-name lookup.
					Entry entry = _arServer.getEntry(_form, nativeIdentifier, _ids);
					log.debug(() -> "After getEntry");
					getAccount(object, entry);
				}
			} else if ("group".equals(objectType)) {
				log.debug(() -> "Object Type - Group");
				// Checking which application template it is
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_form = "CTM:Support Group";
				} else {
					_form = "Group";
				}

				getIDs();
				log.debug(() -> "Before getEntry");
				Entry entry = _arServer.getEntry(_form, nativeIdentifier, _ids);
				log.debug(() -> "After getEntry");
				String k = null, v = null;
				for (Map.Entry<Integer, Value> en : entry.entrySet()) {

					k = en.getKey().toString();
					v = en.getValue().toString();

					// changing the status values of fields
					if (k.equalsIgnoreCase("1000003745")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Yes");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "No");
						}

					} else if (k.equalsIgnoreCase("1000000902")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Yes");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "No");
						}

					} else if (k.equalsIgnoreCase("107")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "None");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "View");
						} else if (v.equalsIgnoreCase("2")) {
							object.put(k, "Change");
						}

					} else if (k.equalsIgnoreCase("120")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Regular");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "Dynamic");
						} else if (v.equalsIgnoreCase("2")) {
							object.put(k, "Computed");
						}
					} else {
						object.put(k, v);
					}
				}
			}
		}

		// If read fails
		catch (ARException e) {
			String errorMsg = "";
			// The cause's text is preferred. The message is used only when there is no cause.
			if (e.getCause() != null) {
				errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
				errorMsg = e.getMessage();
			}
			// This is an effectively final copy, so the logging lambda can capture it.
			String errMsg = errorMsg;
			log.error(() -> "Read failed with exception " + errMsg, e);
			List<StatusInfo> info = e.getLastStatus();
			if(info != null){
				int infoLen = info.size();
				// Any status with message number 302 maps to ObjectNotFoundException. Every other
				// ARException becomes a ConnectorException.
				for (int i=0; i < infoLen; i++)  {
					// 302: no matching entry on the server
					if (info.get(i).getMessageNum() == 302L)  {
						log.debug(() -> "No such user exists");
						throw new ObjectNotFoundException();
					}
				}
			}
			throw new ConnectorException("Exception occurred in read "+errMsg, e);
		}
		return object;
	}

	public Iterator<Map<String, Object>> iterate(Filter filter) {
		_filter = filter;
		// Get the records from current page and return an Iterator.
		try {
			// All objects are loaded and copied into a list before paging starts. Any failure
			// surfaces as a ConnectorException.
			it = new ArrayList<>(getObjectsMap().values()).iterator();
		} catch(Exception e) {
			throw new ConnectorException(e);
		}

		final Iterator<Map<String, Object>> iterator1 = new PagingIterator(this.it);
		return iterator1;
	}


	/* Doubles embedded double quotes so the value stays a single string literal in a qualification */
	private static String quoteQualificationValue(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/* Function to fetch the schema of records */
	private void getIDs() {
		// If the record type is account, get the account schema
		if (objectType.equalsIgnoreCase("account")) {
			schema = config.getSchema("account");
		} else {
			schema = config.getSchema("group");
		}
		if (_appType == null) {
			_appType = config.getString("templateApplication");
		}
		List<Schema.Attribute> listAttribute = schema.getAttributes();
		int listLen=listAttribute.size();
		log.debug(() -> "listAttribute.size() - " + listLen);
		// If the application type is BMC ITSM Direct and record type is ACCOUNT
		// subtract 1 from listattribute.size()
		// As the Groups attribute is skipped below.
		if (_appType.equalsIgnoreCase("BMC ITSM - Direct") && objectType.equalsIgnoreCase("account")) {
			_ids = new int[listLen - 1];
		} else {
			_ids = new int[listLen];
		}
		int i = 0;
		for (Schema.Attribute att : listAttribute){
			String sAttribute = att.getName();
			if (sAttribute.equalsIgnoreCase("Groups")) {
				continue;
			}
			// Every attribute other than Groups must be named by a numeric field ID. Otherwise
			// parseInt throws NumberFormatException.
			_ids[i] = Integer.parseInt(sAttribute);
			i++;
		}
	}

}
