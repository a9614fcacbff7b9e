package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Connector extended from SAPInternalConnector to get the data from SAP HR.
 */

public class SAPHRInternalConnector extends SAPInternalConnector {
	private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

	boolean isNativeIdentityCP;
	protected JCoDestination _destination;
	private boolean _isPartitionAggregation;
	private boolean _isSingleGet;
	public String _terminationOffset;
	public String _futureOffset;
	public HashMap<String, String> _tableColumnAttributeMap;
	public Set<String> _errorSet;
	private boolean _oldApp;
	private Map<String, Object> _attributeToAddMap;
	private ISAPHRExceptionHandlerService saphrExceptionHandlerService;

	public void validateAttribute() throws ConnectorException {
		String terminationOffset = this
				.getStringAttribute("terminationOffset");
		String futureOffset = this
				.getStringAttribute("futureOffset");
		String error;
		// The old-app flag is recomputed here only for test configuration. Otherwise the value
		// left by upgrade() is used.
		if (_operationType == SAPInternalConnector.OperationTypes.TESTCONFIGURATION) {
			_oldApp = checkForOldApp();
		}

		if (!_oldApp && Util.isNotNullOrEmpty(terminationOffset)) {
			try {
				if (!validateRange(terminationOffset)) {
					error = "Value '"
							+ terminationOffset
							+ "' is not proper for 'Inactive Employees Offset'";
					_errorSet.add(error);
					throw new ConnectorException(error);
				}
			} catch (ConnectorException ce) {
				// The exception is caught locally so that validation goes on. The message stays in
				// _errorSet and is thrown by checkForError().
				if(log.isErrorEnabled())
				{
					log.error("Error in the attribute validation "
							+ _errorSet.toString());
				}
			}
		}

		if (Util.isNotNullOrEmpty(futureOffset)) {
			try {
				if (!validateRange(futureOffset)) {
					error = "Value '"
							+ futureOffset
							+ "' is not proper for 'Future Dated Hires Offset'";
					_errorSet.add(error);
					throw new ConnectorException(error);
				}

				// The termination offset is checked again whenever a future offset is present.
				// Because _errorSet is a Set, an identical message is kept only once.
				if (Util.isNotNullOrEmpty(terminationOffset)) {
					if (!validateRange(terminationOffset)) {
						error = "Value '"
								+ terminationOffset
								+ "' is not proper for 'Inactive Employees Offset'";
						_errorSet.add(error);
						throw new ConnectorException(error);
					}
				}
			} catch (ConnectorException ce) {
				if(log.isErrorEnabled())
				{
					log.error("Error in the attribute validation "
							+ _errorSet.toString());
				}
			}

		} else if (Util.isNullOrEmpty(_futureOffset)) {
			// With no configured or derived future offset, the default is "-1".
			_futureOffset = "-1";
		}

		// Collected validation errors are reported together here
		checkForError();
	}

	public void upgrade() throws ConnectorException {
		// Offsets are derived and saved before validateAttribute() runs, so validation sees the
		// migrated values.
		_oldApp = checkForOldApp();

		if (_oldApp) {
			this.checkForSearchAdditionalField();
			this.checkForTerminationOffset();
			// Derivation errors are thrown before anything is saved.
			this.checkForError();
			saveConnectorState(_attributeToAddMap);

		}
		validateAttribute();

	}

	/**
	 * An application is treated as old when an aggregation end date is set
	 * but neither a future offset nor a last aggregation date is known.
	 */
	public boolean checkForOldApp() {
		boolean oldApp = false;
		String aggregationEndDate = this
				.getStringAttribute("acctAggregationEnd");
		String lastAggregationDate = this.getLastAggregationDate();
		// Without an aggregation end date the application is never old, whatever the other values
		// are.
		if (Util.isNullOrEmpty(aggregationEndDate)) {
			oldApp = false;
		} else if (Util.isNullOrEmpty(_futureOffset)
				&& Util.isNullOrEmpty(lastAggregationDate)) {
			oldApp = true;
		}
		return oldApp;
	}

	public void checkForError() throws ConnectorException {
		if (!Util.isEmpty(_errorSet)) {
			throw new ConnectorException(_errorSet.toString());
		}
	}

	public boolean isNativeIdentityCP(final Schema schema) {
		boolean isNativeIdentityCP = false;
		String nativeIdentity = schema.getIdentityAttribute();
		// This is an exact, case-sensitive match on the identity attribute name.
		if (nativeIdentity.equals("Central Person ID")) {
			isNativeIdentityCP = true;
		}
		return isNativeIdentityCP;
	}

	/**
	 * Derives the future offset of an old application from its search
	 * additional field settings.
	 */
	public void checkForSearchAdditionalField() {
		String fieldName = getStringAttribute("searchAdditionalField");
		String error;
		if (Util.isNotNullOrEmpty(fieldName)) {
			if (!fieldName.equalsIgnoreCase("SEARCH_DATE")
					&& !fieldName.equalsIgnoreCase("DATE")) {
				// Any field other than SEARCH_DATE or DATE, compared without case, means an offset
				// of "0".
				_futureOffset = "0";
				_attributeToAddMap.put("futureOffset", _futureOffset);
			} else {
				List searchAdditionalStrings = (List) getAttribute("searchAdditionalStrings");
				if (!Util.isEmpty(searchAdditionalStrings)) {
					String date = (String) searchAdditionalStrings.get(0);
					if (Util.isNotNullOrEmpty(date)) {
						// A leading "+" marks an offset, so "+30" gives "30". Without it the
						// offset is fixed at "120".
						String firstChar = date.substring(0, 1);
						if (firstChar.equals("+")) {
							_futureOffset = date.substring(1);
							if (log.isDebugEnabled()) {
								log.debug("Offset is " + _futureOffset);
							}
							// Non-digit remainders such as "+3d" are replaced by ATTR_NULL_VALUE
							// before being saved.
							if (!validateRange(_futureOffset)) {
								_futureOffset = SAPHRConnector.ATTR_NULL_VALUE;
								error = "Value" + _futureOffset
										+ " is not proper for 'Future Dated Hires Offset'";
								_errorSet.add(error);
							}
							_attributeToAddMap.put("futureOffset", _futureOffset);
						} else {
							_futureOffset = "120";
							_attributeToAddMap.put("futureOffset", _futureOffset);
						}
					}
				}
			}
		} else {
			_futureOffset = "0";
			_attributeToAddMap.put("futureOffset", _futureOffset);
		}
	}

	/**
	 * Derives the termination offset of an old application from the
	 * include terminated employees flag.
	 */
	public void checkForTerminationOffset() {
		boolean includeTerminationOffset = getBooleanAttribute("includeTerminatedEmployees");
		if (log.isDebugEnabled()) {
			log.debug("Value for includeTerminationOffset is "
					+ includeTerminationOffset
					+ " and for terminationOffset is " + _terminationOffset);
		}
		if (includeTerminationOffset) {
			// "-1" is set only in memory here and is not added to the map to save.
			if (Util.isNullOrEmpty(_terminationOffset)) {
				_terminationOffset = "-1";
			} else if (Util.isNotNullOrEmpty(_terminationOffset)
					&& _terminationOffset.equals("-1")) {
				// An existing "-1" with the flag on is saved as ATTR_NULL_VALUE.
				_attributeToAddMap.put("terminationOffset",
						SAPHRConnector.ATTR_NULL_VALUE);
			}
		} else if (Util.isNullOrEmpty(_terminationOffset)) {
			_terminationOffset = "0";
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		} else if (_terminationOffset.equals("0")) {
			_terminationOffset = "0";
			_attributeToAddMap.put("includeTerminatedEmployees", false);
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		} else if (_terminationOffset.equals("-1")) {
			_terminationOffset = "0";
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		}
	}

	/**
	 * Checks that the value consists of digits only.
	 */
	public boolean validateRange(final String value) {
		// Only digits are accepted, so "-1" and "" fail and there is no upper bound. A null value
		// throws NullPointerException, which is why callers check for empty first.
		String regex = "[0-9]+";
		boolean matches = false;
		if (value.matches(regex)) {
			matches = true;
		} else if (log.isDebugEnabled()) {
			String msg = "Value " + value + " is not a proper number";
			log.debug(msg);
		}
		return matches;
	}

	public String getLastAggregationDate() {
		String lastAggDate = null;
		List attrDeltaList = getListAttribute("deltaAggregation");
		if (!Util.isEmpty(attrDeltaList)) {
			// Only the first entry of deltaAggregation is read. If it is not a Map, null is
			// returned.
			Object deltaObject = attrDeltaList.get(0);
			if (deltaObject != null && deltaObject instanceof Map) {
				Map deltaMap = (Map) deltaObject;
				if (!Util.isEmpty(deltaMap)) {
					// The value is cast to String, so any other stored type throws
					// ClassCastException.
					lastAggDate = (String) deltaMap.get("lastAggregationDate");
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Last aggregation date in YYYYMMDD format is "
					+ lastAggDate);
		}
		return lastAggDate;
	}

	/**
	 * Maps SAP table column names to the attribute names of the connector.
	 */
	public void initializeAttributeMap() {
		// Each call replaces the map. Some columns, such as BEGDA, map to their own names.
		_tableColumnAttributeMap = new HashMap<>();
		_tableColumnAttributeMap.put("PERNR", "Employee Number");
		_tableColumnAttributeMap.put("VORNA", "FirstName");
		_tableColumnAttributeMap.put("NACHN", "LastName");
		_tableColumnAttributeMap.put("MIDNM", "MiddleName");
		_tableColumnAttributeMap.put("TITEL", "Title");
		_tableColumnAttributeMap.put("NATIO", "Nationality");
		_tableColumnAttributeMap.put("SPRSL", "Language Code");
		_tableColumnAttributeMap.put("PERID", "Personal Number");
		_tableColumnAttributeMap.put("GBDAT", "Birth Date");
		_tableColumnAttributeMap.put("GBLND", "Country of Birth Code");
		_tableColumnAttributeMap.put("GBDEP", "Name State of Birth");
		_tableColumnAttributeMap.put("GBORT", "GBORT");
		_tableColumnAttributeMap.put("BEGDA", "BEGDA");
		_tableColumnAttributeMap.put("ENDDA", "ENDDA");
		_tableColumnAttributeMap.put("NAME2", "Birth Name");
		_tableColumnAttributeMap.put("ORGEH", "Org Unit");
		_tableColumnAttributeMap.put("VDSK1", "Org Key");
		_tableColumnAttributeMap.put("ABKRS", "Payarea");
		_tableColumnAttributeMap.put("SACHA", "Payrole Admin");
		_tableColumnAttributeMap.put("SACHP", "Personal Admin");
		_tableColumnAttributeMap.put("WERKS", "Personal Area");
		_tableColumnAttributeMap.put("PLANS", "Position");
		_tableColumnAttributeMap.put("GSBER", "Business Area");
		_tableColumnAttributeMap.put("BUKRS", "Comp Code");
		_tableColumnAttributeMap.put("KOSTL", "Cost Center");
		_tableColumnAttributeMap.put("PERSG", "E Group");
		_tableColumnAttributeMap.put("PERSK", "Sub E Group");
		_tableColumnAttributeMap.put("STELL", "Job");
		_tableColumnAttributeMap.put("JUPER", "LegPerson");
		_tableColumnAttributeMap.put("ENAME", "Name");
		_tableColumnAttributeMap.put("BTRTL", "P subArea");
		_tableColumnAttributeMap.put("ANSVH", "Contract");
		_tableColumnAttributeMap.put("SACHZ", "Time Admin");
		_tableColumnAttributeMap.put("SBMOD", "Admin Group");
		_tableColumnAttributeMap.put("KOKRS", "Co Area");
		_tableColumnAttributeMap.put("COMP_NAME", "Company Name");
	}

	@Override
	public String getConnectorType() {
		return null;
	}

	@Override
	public ResourceObject getObject(final String objectType,
			final String identity, final Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException,
			ConnectionFailedException, ConnectorException {

		ResourceObject object = null;

		Schema schema = null;
		try {
			schema = getSchema(objectType);
		} catch (Exception ex) {
			// This only rethrows when the lookup failed before assigning the schema.
			if (schema == null) {
				throw new SchemaNotDefinedException(
						"Schema not found in getObject");
			}
		}

		try {
			// upgrade() runs on every call, before the connection is made.
			upgrade();
			isNativeIdentityCP = isNativeIdentityCP(schema);
			if (Util.isNotNullOrEmpty(identity)) {
				// The destination is created once and reused by later calls.
				if (_destination == null) {
					_destination = connect();
					initializeAllAttributes(_destination);
					initializeManagerRelationshipModel(schema);
				}

				if (isAccount(schema)) {
					if(log.isDebugEnabled()) {
						log.debug("Getting details for employee "+identity);
					}
					
					// Single-get mode is set only outside delta and partition aggregation. Once
					// set, it stays set, and an empty identity then raises ObjectNotFoundException
					// instead of returning null.
					if (!_isSingleGet && !_isDeltaAggregation && !_isPartitionAggregation) {
						_isSingleGet = true;
					}

					object = getObjectBasedOnNativeIdentity(identity, schema);
				}
			} else {
				if(log.isErrorEnabled()) {
					log.error("Id : "+identity+" not found in getObject");
				}
				if (_isSingleGet) {
					throw new ObjectNotFoundException(identity);
				}
			}
		} catch (ObjectNotFoundException ex) {
			// The exception is wrapped again to carry the localized message.
			throw new ObjectNotFoundException(new Message(
					"getObject_saphr_error", identity)
					.getLocalizedMessage());
		} catch (Exception jce) {
			// If the handler returns normally, null is returned.
			saphrExceptionHandlerService.handleException(jce, null,
					ISAPHRExceptionHandlerService.ExceptionOperationTypes.GETOBJECT);
		}
		return object;
	}
}
