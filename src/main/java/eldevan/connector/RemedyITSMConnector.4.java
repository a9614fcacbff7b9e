package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;

public class RemedyITSMConnector extends AbstractConnector {
	private ARServerUser _arServer;
	private int _pageSize;

	private boolean useAccIDBasedQualifier;
	private boolean useGrpIDBasedQualifier;

	private String customAccQualifier;
	private String customGrpQualifier;

	private String _appType;

	private int _id;
	private String _form;
	private QualifierInfo _qualInfo;
	private List<Entry> _listPriFormEntries;
	private OutputInteger _nMatches;
	private String _strQualification;
	private int[] _ids;
	private int _cnt;
	String endId;
	long end;

	private static ConnectorLogger log;

	boolean _first;
	private Map<String, Map<String, Object>> _accounts;
	private Map<String, Map<String, Object>> _groups;

	private void checkIfExists(String form, String nativeIdentifier) throws ARException {
		getIDs();
		log.debug(() -> "Before getEntry");
		_arServer.getEntry(form, nativeIdentifier, _ids);
		log.debug(() -> "After getEntry");
	}

	private void getGroupsMap() throws ARException {
		Map<String, Object> dattr = new HashMap<String, Object>();
		String nativeID = "";
		log.debug(() -> "Before getListEntryObjects");
		generateQualifier();
		_qualInfo = _arServer.parseQualification(_form, _strQualification);
		_listPriFormEntries = _arServer.getListEntryObjects(_form,   _qualInfo, _cnt, _pageSize, null, _ids, true,_nMatches);
		log.debug(() -> "_cnt - " +_cnt);
		// The offset moves forward after the fetch, so the next call reads the following page
		// unless generateQualifier resets it.
		_cnt += _pageSize;
		log.debug(() -> "_cnt - " +_cnt);
		int listPriFormEntriesLen = _listPriFormEntries.size();
		if (listPriFormEntriesLen > 0) {
			log.debug(() -> "Inside if(listPriFormEntriesLen > 0)");
			Entry priFormEntry;
			Iterator ite;
			Map.Entry<Integer, Value> fieldIdVal;
			String attrVal = null;
			String fieldId = null;
			for (int i = 0; i < listPriFormEntriesLen; i++) {
				priFormEntry = _listPriFormEntries.get(i);
				if (priFormEntry != null) {
					dattr = new HashMap<String, Object>();
					ite = priFormEntry.entrySet().iterator();
					while (ite.hasNext()) {
						fieldIdVal = (Map.Entry<Integer, Value>) ite.next();
						fieldId = (fieldIdVal.getKey()).toString();
						attrVal = (fieldIdVal.getValue()).toString();

						// An unlisted value for these mapped fields leaves the field out of dattr.
						if (fieldId.equalsIgnoreCase("1000003745")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Yes");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "No");

							}

						} else if (fieldId.equalsIgnoreCase("1000000902")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Yes");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "No");

							}

						} else if (fieldId.equalsIgnoreCase("107")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "None");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "View");
							} else if (attrVal.equalsIgnoreCase("2")) {
								dattr.put(fieldId, "Change");

							}

						} else if (fieldId.equalsIgnoreCase("120")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Regular");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "Dynamic");
							} else if (attrVal.equalsIgnoreCase("2")) {
								dattr.put(fieldId, "Computed");

							}

						} else {
							// The value of field 1 becomes the key under which this entry is
							// stored in _groups.
							if ((fieldIdVal.getKey()).intValue() == 1) {
							nativeID = attrVal;
								dattr.put(fieldId, attrVal);
							} else {
								dattr.put(fieldId, attrVal);
							}

						}

					}
					// nativeID is reassigned in the loop, so the lambda needs this effectively
					// final copy.
					String id = nativeID;
					log.debug(() -> "nativeID - " +id);
					_groups.put(nativeID, dattr);

				}
			}
		}

	}

	private void generateQualifier() {
		// The default matches every entry whose field _id is non-empty; for example, _id = 4 gives
		// ('4' LIKE "%").
		String strQualification = "(" + "'" + _id + "' LIKE \"%\"" + " )";
		String beginId = null;
		// This local shadows the endId field; the field holds the running upper bound between
		// calls, and this only supplies the prefix and width.
		String endId = null;
		boolean useIDBasedQualifier = false;
		if ("account".equals(objectType)) {
			beginId = endId = "PPL000000000000";
			useIDBasedQualifier = useAccIDBasedQualifier;

		} else if ("group".equals(objectType)) {
			beginId = endId = "SGP000000000000";
			useIDBasedQualifier = useGrpIDBasedQualifier;

		}

		// end grows by one page on every call, whether or not ID-range paging is used.
		end = end + _pageSize;

		// ID-range paging takes precedence over any custom account or group qualifier.
		if (!isBMCRemedyApp(_appType) && useIDBasedQualifier && Util.isNotNullOrEmpty(endId)
				&& Util.isNotNullOrEmpty(beginId)) {
			// Page by ID range: the new upper bound is the sample ID with its tail replaced by the running end count
			beginId = this.endId;

			this.endId = String.valueOf(end);
			// Worked example: end = 500 gives "500", so the last 3 characters of "PPL000000000000"
			// are replaced, giving "PPL000000000500".
			this.endId = endId.substring(0, endId.length() - this.endId.length()) + this.endId;
			strQualification = "(" + "'1'" + " > \"" + beginId + "\"" + " AND " + "'1'" + " < \"" + this.endId
					+ "\"" + " )";
			// The ID range itself moves the window, so each range query reads from its first
			// match.
			_cnt = 0;
		} else if ("account".equals(objectType) && Util.isNotNullOrEmpty(customAccQualifier)) {
			strQualification = customAccQualifier;
		} else if ("group".equals(objectType) && Util.isNotNullOrEmpty(customGrpQualifier)) {
			strQualification = customGrpQualifier;
		}
		_strQualification = strQualification;

		String logMsg = "Qualifier - " + _strQualification;
		log.info(() -> logMsg);

	}

	private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

		Map<String, Map<String, Object>> object = null;

		if (_first) {
			log.debug(() -> "After _first");
			init();
			String strPageSize = config.getString("pageSize");

			if (strPageSize != null) {
				// Without a pageSize setting, _pageSize keeps its previous value.
				_pageSize = Integer.parseInt(config.getString("pageSize"));
			}

			_appType = config.getString("templateApplication");
			if ("account".equals(objectType)) {
				log.debug(() -> "Object type - Account");
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_id = 4;
					_form = "CTM:People";
					// The seed is the first lower bound of ID-range paging and fixes the prefix
					// and width of later bounds.
					endId = "PPL000000000000";
				} else {
					_id = 101;
					_form = "User";
				}
				_nMatches = new OutputInteger();
				getIDs();
				getAccountsMap();
				_first = false;
				object = _accounts;
			} else if ("group".equals(objectType)) {
				log.debug(() -> "Object Type - Group");
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_id = 1;
					_form = "CTM:Support Group";
					endId = "SGP000000000000";
				} else {
					_id = 1;
					_form = "Group";
				}
				_nMatches = new OutputInteger();
				getIDs();
				getGroupsMap();
				_first = false;
				object = _groups;
			}
		} else {
			log.debug(() -> "_first=false");
			if ("account".equals(objectType)) {
				// The same map instance is returned each time, so clearing it also empties the map
				// from the previous call.
				_accounts.clear();
				getAccountsMap();
				object = _accounts;
			} else if ("group".equals(objectType)) {
				_groups.clear();
				getGroupsMap();
				object = _groups;
			}
		}
		return object;
	}

}
