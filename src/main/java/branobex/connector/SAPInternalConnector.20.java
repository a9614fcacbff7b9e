package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class SAPInternalConnector extends AbstractConnector {

	/**
	 * SAPJCOIterator class represents the iterator over the SAP IDs of the
	 * objects of a schema
	 */
	protected abstract class SAPJCOIterator implements CloseableIterator<ResourceObject> {

		/**
		 * SAP connection destination
		 */
		protected JCoDestination _destination;

		/**
		 * Provisioning schema
		 */
		Schema _schema;
		/**
		 * Rulestate
		 */
		Map<String, Object> _ruleState;
		/**
		 * List of object names
		 */
		protected Iterator<Object> _objectNames;

		/**
		 * Constructor
		 * 
		 * @param schema
		 *            provisioning schema
		 */
		public SAPJCOIterator(Schema schema) {
			this._schema = schema;
			this._ruleState = new HashMap<String, Object>();
		}

		/**
		 * Initializes the iterator attributes
		 * 
		 * @throws ConnectorException
		 *             on errors
		 */
		public void init() throws ConnectorException {
			// The connection must come first, because getObjectIds and the later lookups all use
			// _destination.
			_destination = connect();
			_objectNames = getObjectIds();
			// Active licenses are loaded only when the schema defines this attribute, so schemas
			// without it skip that call.
			if (_schema.getAttributeDefinition("Contractual User Type ID") != null) {

				populateActiveLicenses(_destination);
			}
			getServerDateTime(_destination);
		}

		/**
		 * Method to list the SAP IDs of the specified SAP object
		 * 
		 * @return iterator over the SAP IDs, or null if there are none
		 * @throws ConnectorException
		 *             on errors
		 */
		public abstract Iterator<Object> getObjectIds() throws ConnectorException;

		/**
		 * Method to identify whether the list of SAP objects has a next object
		 * SAP ID or not.
		 */
		public boolean hasNext() {
			// This clears the native identity on every check, so log lines between objects do not
			// carry the previous object's ID.
			LoggerUtil.unsetNativeIdentity();
			// A null _objectNames means getObjectIds found no IDs, and it reads as an empty
			// iteration.
			return (_objectNames != null) && _objectNames.hasNext();
		}

		/**
		 * Method to get the next SAP object
		 */
		public ResourceObject next() {
			ResourceObject obj = null;
			try {
				obj = getNextObject();
			} catch (ConnectorException e) {
				// Iterator.next cannot throw a checked exception, so ConnectorException is wrapped
				// unchecked.
				throw new RuntimeException(e);
			}
			return obj;
		}

		/**
		 * Method to get the next SAP object.
		 * 
		 * @return ResourceObject object containing information of the next SAP
		 *         uniquely identified object
		 * @throws ConnectorException
		 *             on errors
		 */
		public abstract ResourceObject getNextObject() throws ConnectorException;

		/**
		 * Method to return the map
		 * 
		 * @return map rulestate
		 */
		public Map<String, Object> getRuleState() {
			return _ruleState;
		}

		/**
		 * Method to perform the cleanup of the objects
		 */
		public void close() {
			// After close, getRuleState returns null.
			_ruleState = null;
			if (!Util.isEmpty(roleWithoutAuthorizationList)) {
				log.debug("List of Roles without any authorization objects assigned to them--->"
						+ printList(roleWithoutAuthorizationList));
				// This list is a field of the outer connector and is shared. Each group iterator's
				// constructor replaces it, and close clears it after logging.
				roleWithoutAuthorizationList = null;
			}
		}
	}

	/**
	 * Class to build objects by iterating through SAP IDs. ObjectType should be
	 * either ROLE or PROFILE depending on schema
	 */
	protected class SAPJCOGroupIterator extends SAPJCOIterator {

		private boolean _separatePermissions;

		@Override
		public ResourceObject getNextObject() throws ConnectorException {
			ResourceObject object = null;
			// Any failure here goes to the handler, including an exhausted ID iterator. If the
			// handler returns without throwing, this ID yields null.
			try {
				String id = _objectNames.next().toString();
				object = buildGroupObject(this._destination, _schema, id, _separatePermissions, getRuleState());

			} catch (Exception e) {

				sapDirectExceptionHandlerService.handleException(e, null,
						ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ITERATE);

			}
			return object;

		}

		public Iterator<Object> getObjectIds() throws ConnectorException {
			Stack groupIds = new Stack();
			// The CUA flag is reread on every call and stored on the connector.
			_isCUASystem = getBooleanAttribute("IsCUASystem");
			if (!_isCUASystem) {
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					JCoFunction prgnActivityGroupsLoadRFC = getFunction(this._destination,
							"PRGN_ACTIVITY_GROUPS_LOAD_RFC");
					prgnActivityGroupsLoadRFC.getImportParameterList().setValue("SELECT_TEXTS", ' ');
					boolean disableRangesParameter = getBooleanAttribute("disableRangesParameterForRoles");
					if (!disableRangesParameter) {
						// "*" selects all roles; setting disableRangesParameterForRoles leaves the
						// parameter unset.
						prgnActivityGroupsLoadRFC.getImportParameterList()
								.setValue("RANGES_PARAMETER_FOR_SELECT", "*");
					}

					executeFunction(this._destination, prgnActivityGroupsLoadRFC);

					JCoTable activityGroups = getTable(prgnActivityGroupsLoadRFC,
							"ACTIVITY_GROUPS_TEXTS");

					for (int row = 0; row < activityGroups.getNumRows(); row++) {
						activityGroups.setRow(row);
						String id = activityGroups.getString("AGR_NAME");
						// Blank role names are skipped.
						if (Util.isNotNullOrEmpty(id)) {
							groupIds.push(id);
						}
					}
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					List<String> singleProfileIds = getProfileIds(this._destination, true);
					List<String> compositeProfileIds = getProfileIds(this._destination, false);
					// A set is used so a profile ID returned as both single and composite appears
					// once; order is not kept.
					Set<String> allProfiles = new HashSet<String>();
					if ((!Util.isEmpty(singleProfileIds)) && (!Util.isEmpty(singleProfileIds))) {
						allProfiles.addAll(singleProfileIds);
					}
					if ((!Util.isEmpty(compositeProfileIds)) && (!Util.isEmpty(compositeProfileIds))) {
						allProfiles.addAll(compositeProfileIds);
					}
					groupIds.addAll(allProfiles);
				}
			} else if (_isCUASystem) {
				Set<String> listOfIds = new HashSet<String>();
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					listOfIds.addAll(getCUARoleIds(this._destination));
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					listOfIds.addAll(getCUAProfileIds(this._destination));
				}
				groupIds.addAll(listOfIds);
			}

			// Stack iterates in push order, not LIFO. Types other than ROLE and PROFILE yield no
			// IDs and so return null.
			return (!Util.isEmpty(groupIds)) ? groupIds.iterator() : null;
		}

		public SAPJCOGroupIterator(Schema schema) {
			super(schema);
			this._separatePermissions = getBooleanAttribute("separateIndirectPermissions");
			roleWithoutAuthorizationList = new ArrayList<String>();
		}
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, PROFILE, ROLE
	}

	/**
	 * Current Object Type
	 */
	private ObjectType _currentObjectType = ObjectType.UNKNOWN;

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);

	List<String> roleWithoutAuthorizationList;

	public boolean _isCUASystem;

	/**
	 * handle SAP Exception gracefully
	 */

	private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;

}
