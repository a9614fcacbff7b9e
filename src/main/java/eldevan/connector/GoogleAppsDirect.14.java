package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.statisticscollector.StatisticsCollector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.connector.gcp.GCPAccountsIterator;

/**
 * Implementation of Google Apps Direct eldevan
 **/
public class GoogleAppsDirect extends AbstractConnector {
	/** Logger. **/
	private static ConnectorLogger _logger;

	private boolean _isDelta;
	/** Stores timestamp of Last full or delta aggregation operation */
	private String lastDeltaTimeStamp;

	private boolean _grpAgg;

	Iterator<Map<String, Object>> it;

	Filter _filter;

	private Map<String, List<String>> _groupMembership;
	private String _domainName;
	private List<String> _excludedDomains;

	private Set<String> _modifiedObjects;
	private Set<String> _createdObjects;
	private Set<String> _membershipChangeObjects;
	private Set<String> _roleAssignmentDeltaChange;
	private Set<String> _deletedObjects;
	private Map<String, String> renamedUsers;
	
	public Iterator<Map<String, Object>> iterateGoogleApp(final Filter filter) {
		_logger.debug(() -> "Aggreagation initiated for the object: " + objectType);
		setConnectorLogObjectForStats();

		List<String> schemaList = new ArrayList<>();
		if (objectType.equals("account")) {
			_logger.info(() -> "Filter value :" + filter);
			this._filter = filter;
			schemaList = getSchema().getAttributeNames();
		}
		try {

			_isDelta = config.getBoolean("deltaAggregation");

			Map objectsMap = new HashMap<>();
			String attributeName = "accountDeltaTimeStamp";
			String updatedTimeStamp = null;

			if (!objectType.equals("account")) {
				attributeName = "groupDeltaTimeStamp";
				_grpAgg = true;
			}

			if (_isDelta) {
				statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_TIMER);
				_logger.info(() -> "Delta Aggregation initiated for the object: " + objectType);
				lastDeltaTimeStamp = config.getString(attributeName);

				if(Util.isEmpty(lastDeltaTimeStamp)) {
					_logger.error(() -> "At least one full aggregation must be run before initiating delta. lastDeltaTimeStamp is null");
					throw new ConnectorException("At least one full aggregation must be run before initiating delta");
				}

				statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
				updatedTimeStamp = getDeltaChanges();
				statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);

				// Any change recorded under a user's old address is moved to the address it maps
				// to in renamedUsers, so the fetch below uses the current key. Keys that are
				// absent from every set are ignored.
				Set keys = renamedUsers.keySet();
				for (Iterator i = keys.iterator(); i.hasNext();) {
					String key = (String) i.next();
					if (_modifiedObjects.contains(key)) {
						_modifiedObjects.remove(key);
						_modifiedObjects.add(renamedUsers.get(key));
					}
					if (_deletedObjects.contains(key)) {
						_deletedObjects.remove(key);
						_deletedObjects.add(renamedUsers.get(key));
					}
					if (_createdObjects.contains(key)) {
						_createdObjects.remove(key);
						_createdObjects.add(renamedUsers.get(key));
					}
					if (_membershipChangeObjects.contains(key)) {
						_membershipChangeObjects.remove(key);
						_membershipChangeObjects.add(renamedUsers.get(key));
					}
					if (_roleAssignmentDeltaChange.contains(key)) {
						_roleAssignmentDeltaChange.remove(key);
						_roleAssignmentDeltaChange.add(renamedUsers.get(key));
					}
				}

				// deletions win over modifications, creations win over deletions
				_modifiedObjects.removeAll(_deletedObjects);
				// A create and a delete of the same object in one window keep only the create.
				_deletedObjects.removeAll(_createdObjects);				
				// Membership changes of deleted objects are dropped, so they are not fetched
				// again.
				_membershipChangeObjects.removeAll(_deletedObjects);
				_logger.info(() -> "Created Users :" + _createdObjects.size() + " Deleted Users :"
						+ _deletedObjects.size() + " Modified User:" + _modifiedObjects.size()
						+ " Membership Changed User:" + _membershipChangeObjects.size());

				_logger.debug(() -> "Created Users :" + _createdObjects + "n Deleted Users :" + _deletedObjects + "n Modified User:"
						+ _modifiedObjects + "n Membership Changed User:" + _membershipChangeObjects);

				// Creations and role changes are fetched through the same path as modifications.
				// This runs after the precedence step above, so created objects are not removed
				// again.
				_modifiedObjects.addAll(_createdObjects);
				_modifiedObjects.addAll(_roleAssignmentDeltaChange);
				// Only objects whose text after "@" equals _domainName, ignoring case, are kept.
				// For a value without "@", indexOf gives -1 and the whole string is compared.
				// Membership-change objects are also dropped when their domain is listed in
				// _excludedDomains.
				if(Util.isNotNullOrEmpty(_domainName) || _excludedDomains != null) {
					List<String> toBeRemoved = new ArrayList<>();
					for(String modifiedObject : _modifiedObjects) {
						String modifiedObjDomain = modifiedObject.substring(modifiedObject.indexOf("@")+1, modifiedObject.length());
						if(Util.isNotNullOrEmpty(_domainName) && !_domainName.equalsIgnoreCase(modifiedObjDomain)) {
							toBeRemoved.add(modifiedObject);
						}					
					}
					_modifiedObjects.removeAll(toBeRemoved);
					for(String membershipChangeObject : _membershipChangeObjects) {
						String membershipChangeDomain = membershipChangeObject.substring(membershipChangeObject.indexOf("@")+1, membershipChangeObject.length());
						if((Util.isNotNullOrEmpty(_domainName) && !_domainName.equalsIgnoreCase(membershipChangeDomain)) || (_excludedDomains != null && _excludedDomains.contains(membershipChangeDomain))) {
							toBeRemoved.add(membershipChangeObject);
						}		
					}
					_membershipChangeObjects.removeAll(toBeRemoved);
				}
				// Membership changes are merged in only after filtering, so filtered-out entries
				// never reach the fetch loop.
				_modifiedObjects.addAll(_membershipChangeObjects);

				if (!Util.isEmpty(_membershipChangeObjects)) {
					_logger.debug(
							() ->  "Membership changes found. Changes Count " + _membershipChangeObjects.size());
					// This fills _groupMembership, which the loop below reads for objects with
					// membership changes.
					prepareMembershipMap();
				}
				
				if (_modifiedObjects != null && _modifiedObjects.size() > 0) {
					for (String objMail : _modifiedObjects) {
						try {
							Map objectMap = objectType.equals("account") ? getAccount(objMail)
									: getGroupObject(objMail);
							// Every fetched object except new creations carries both flags.
							if (!_createdObjects.contains(objMail)) {
								objectMap.put("incomplete", true);
								objectMap.put("finalUpdate", true);
							}

							if (_membershipChangeObjects.contains(objMail)) {
								objectMap.put("Groups", _groupMembership.get(objMail));
							}
							
							// schemaList stays empty for groups, so roles are only looked up for
							// accounts whose schema defines "Roles".
							if(objectType.equalsIgnoreCase("account") && _roleAssignmentDeltaChange.contains(objMail) && schemaList.contains("Roles")) {
								if(!Util.isEmpty(objectMap)) {									
									String userId = (String) objectMap.get("objectID");
									List<String> roles = getUserRoles(userId);
									objectMap.put("Roles", roles);
									
									_logger.debug(() ->  "Populated Role assignmnet Delta changes for user: " + userId + ", Email: " +objMail + ", roles: " + roles);
								}
							}

							objectsMap.put(objMail, objectMap);
						} catch (ObjectNotFoundException exc) {
							// An object that can no longer be found becomes a deletion. The
							// deletion block below runs after this loop and emits it.
							_logger.info(() -> "User:" + objMail + " from modified list was not found ,moving into deleted list");
							_deletedObjects.add(objMail);
						} catch (ConnectorException exe) {
							// Skip the user only for unsupported userKey errors,
							// any other error fails the aggregation
							String errorMsg = getErrorMessage(exe);
							String errorToLog = "User Details not found for the user:" + objMail + " Error Message: "
									+ errorMsg;
							if (errorMsg.contains("Type not supported: userKey")) {
								_logger.warn(() -> errorToLog + ". Skipping user and Continuing");
							} else {
								_logger.error(() -> errorToLog, exe);
								throw exe;
							}
						}
					}
				}

				if(!Util.isEmpty(_deletedObjects)) {
					if(objectType.equals("account")) {
						// A deleted account missing from this mapping is emitted with a null
						// objectID.
						Map ObjectIDEmailMapping = getDeletedUserWithObjectID();
						for (String objMail : _deletedObjects) {
							String objectID = (String) ObjectIDEmailMapping.get(objMail);
							Map<String, Object> objectMap = new HashMap<>();
							objectMap.put("objectID", objectID);
							objectMap.put("primaryEmail", objMail);
							objectMap.put("*deleted*", true);
							objectsMap.put(objMail, objectMap);					
						}
					} else {
						for (String objMail : _deletedObjects) {
							Map<String, Object> objectMap = new HashMap<>();
							objectMap.put("email", objMail);
							objectMap.put("*deleted*", true);
							objectsMap.put(objMail, objectMap);					
						}
					}					
				}

				// objectsMap is keyed by email, so each object appears once, and a deletion record
				// replaces any earlier entry for the same address.
				it = new ArrayList<>(objectsMap.values()).iterator();
				// Set deltaTimeStamp
				if (!Util.isEmpty(updatedTimeStamp)) {
					// The new timestamp is stored only when getDeltaChanges returned one, so an
					// empty result keeps the previous starting point.
					setConnectorState(attributeName, updatedTimeStamp);
					saveConnectorState();
				}
				statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_TIMER);
				statisticsCollector.pushObjectWiseStats(this.objectType + " : DELTA",
						!Util.isEmpty(objectsMap) ? objectsMap.size() : 0);

			} else {
				// This builds a UTC stamp of the form yyyy-MM-ddTHH:mm:ss.SSSZ. The "/" is a
				// placeholder that is turned into "T" afterwards.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS");
				sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
				String stamp = sdf.format(new Date());
				lastDeltaTimeStamp = stamp.replace("/", "T") + "Z";

				it = new ArrayList<>(getObjectsMap().values()).iterator();

				// Subscribed applications are fetched only when data transfer on delete is
				// enabled. Here the result is used only for the statistics count.
				if (config.getBoolean("enableDataTransferOnDelete")) {
					statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
					Map appMapTmp = getSubscribedApplicationMap(true);
					statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
					statisticsCollector.pushObjectWiseStats("GET APPS",
							!Util.isEmpty(appMapTmp) ? appMapTmp.size() : 0);
				}

			}
		} catch (Exception exc) {
			final String message = getErrorMessage(exc);
			_logger.error(() -> "Exception occurred " + message + " in iterate(Filter filter)", exc);
			statisticsCollector.pushAggregationStatus(StatisticsCollector.Statistics.FAILURE, message);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}

		Iterator iterator = new PagingIterator(it);
		// Group results get an extra GCP wrapper on top of paging when GCP support is enabled.
		if (isGCPSupportEnabled() && objectType.equals("group")) {
			iterator = new GCPAccountsIterator(this, Arrays.asList("group"), iterator);
		}
		return iterator;
	}
}
