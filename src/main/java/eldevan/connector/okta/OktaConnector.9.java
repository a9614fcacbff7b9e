package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.Partition;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Okta account connector that supports partitioned aggregation: getIteratorPartitions splits all
 * user ids into slices with their cache entries, and iterate reads one slice back.
 */
public class OktaConnector
extends AbstractConnector {

	private static ConnectorLogger log;
	
	/**
	 * Json retrieved form client request
	 */
	private String responseBody;

	/**
	 * for get all user request url
	 */
	private String aggregationUrl;

	/**
	 * Holds the application cache.
	 */
	private Map<String, List<String>> appCache;

	/**
	 * Holds group cache.
	 */
	private Map<String, List<String>> groupCache;

	/**
	 * Holds the filtered groups when group caching is disabled.
	 */
	private Set<String> filteredGroupsNoCache;

	/**
	 * Mapping of group to users.
	 */
	private Map<String, List<String>> usersConnectedTogroup;

	/**
	 * Holds the user type cache.
	 */
	private Map<String, List<String>> userTypeCache;

	/**
	 * mapping of all user to application.
	 */
	private Map<String, List<String>> usersConnectedToApplication;

	/**
	 * Mapping of all user to roles.
	 */
	private Map<String, List<String>> usersConnectedToRoles;

	/**
	 * for holding filtred application with user
	 */
	private Set<String> filteredApps;

	/**
	 * time when aggregation started.
	 */
	private String aggregationStartTime;

	/**
	 * identifing next object is present or not.
	 */
	private Iterator<Map<String, Object>> it;
    /**
     * Total time spent sleeping.
     */
    long duration;
    /**
     * variable to hold the list of usersids for this partition
     */
    List<String> usersList;
    /**
     * variable used to determine if getIterator is invoked in partition mode
     */
    boolean isPartition;
    /**
     * variable used to hold partition name
     */
    String partitonName;

	/** Join point static parts used for tracing. */
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_168;
	private static JoinPoint.StaticPart ajc$tjp_169;
	private static JoinPoint.StaticPart ajc$tjp_170;
	private static JoinPoint.StaticPart ajc$tjp_171;
	private static JoinPoint.StaticPart ajc$tjp_172;
	private static JoinPoint.StaticPart ajc$tjp_173;
	private static JoinPoint.StaticPart ajc$tjp_174;
	private static JoinPoint.StaticPart ajc$tjp_175;
	private static JoinPoint.StaticPart ajc$tjp_176;
	private static JoinPoint.StaticPart ajc$tjp_177;
	private static JoinPoint.StaticPart ajc$tjp_178;
	private static JoinPoint.StaticPart ajc$tjp_179;
	private static JoinPoint.StaticPart ajc$tjp_180;


	/**
	 * Creates the account partitions for partitioned aggregation.
	 *
	 * @param suggestedPartitionCount partition count used when none is configured.
	 * @param filter Any filter on partition
	 * @param ops options of the request
	 * @return a list of partitions of the user ids, or null if none was created
	 */
	@Override
	public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) {
		// Each traced method records entry, then exit with its result, or the throwable before
		// rethrowing it; the log lambdas below follow the same pattern.
		JoinPoint point = Factory.makeJP(ajc$tjp_51, this, this,
				new Object[] { Conversions.intObject(suggestedPartitionCount), filter, ops });
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Configuration has to be loaded before the object type and the partition attributes
			// are read.
			getConfigParam();
			List<Partition> partitions = new ArrayList<>();
			List<String> userIdList = null;
			try {
				// Only accounts can be partitioned; any other object type is rejected before any
				// user ids are fetched.
				if (!"account".equals(getObjectType())) {
					throw new InvalidConfigurationException(new StringBuilder("Cannot detect partitions for the object type ' ")
							.append(objectType)
							.append(". The partitioned aggregation is supported only for the object type ")
							.append("account").append(".").toString(), null);
				}
				// Every user id is fetched before any partition is built, so all pages are held in
				// memory at once.
				userIdList = getAllUserIds();
				int partitionCount;
				if (config.getAttribute("partitionCount") == null) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_174, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Partitioning auto mode detected. ";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
					// With no configured partitionCount, the caller's suggested count is used as
					// is.
					partitionCount = suggestedPartitionCount;
				} else {
					partitionCount = getInt("partitionCount", 1);
				}
				log.debug(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_175, null, null, Conversions.intObject(partitionCount));
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = new StringBuilder("Number of partition to be created ").append(partitionCount).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e2) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
						throw e2;
					}
				});
				// Caches are built after the user ids are known and before slicing, so each
				// partition can get the entries for its own users.
				createCache();
				int noofUsers = userIdList.size();
				// Ceiling division, so at most partitionCount slices cover every user: 10 users
				// over 3 partitions gives chunk 4 and slices of 4, 4 and 2. A partitionCount of 0
				// throws ArithmeticException here, which the ConnectorException handler does not
				// catch.
				int chunckSize = noofUsers / partitionCount;
				if (noofUsers % partitionCount != 0) {
					chunckSize++;
				}
				int startIndex = 0;
				for (int index = 0; index < partitionCount; index++) {
					// all users are already assigned to a partition
					if (index > 0 && startIndex >= userIdList.size()) {
						break;
					}
					int partitionNumber = index;
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_176, null, null, Conversions.intObject(partitionNumber));
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = new StringBuilder("Partition number ").append(partitionNumber + 1).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
					Partition partition = new Partition();
					partition.setName(new StringBuilder("Okta Connector Partition ").append(index + 1).toString());
					// The end index is clamped to the list size for the last slice. subList
					// returns a view over userIdList, not a copy.
					List<String> uList = userIdList.subList(startIndex,
							startIndex + chunckSize >= userIdList.size() ? userIdList.size() : startIndex + chunckSize);
					partition.setAttribute("userList", uList);
					// Cache entries are added per slice, so a partition only carries data for its
					// own users.
					addCachestoPartition(partition, uList);
					// Every partition carries the same aggregationStartTime.
					partition.setAttribute("aggregationStartTime", aggregationStartTime);
					partition.setObjectType(objectType);
					partitions.add(partition);
					startIndex += chunckSize;
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_177, null, null, partition, uList);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = new StringBuilder("Number of users in ").append(partition.getName())
									.append(" : ").append(uList.size()).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
				}
			} catch (ConnectorException e) {
				log.error(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_178, this, this);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = new StringBuilder("Cannot detect partitions for the '").append(objectType)
								.append("'. ").append("Partitioned aggregation failed. ").toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e2) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
						throw e2;
					}
				}, e);
			}
			log.info(() -> {
				JoinPoint point1 = Factory.makeJP(ajc$tjp_179, this, this);
				try {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
					String s = new StringBuilder("Total sleep in getIterator Partition is : ").append(duration)
							.append(" seconds.").toString();
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
					return s;
				} catch (Throwable e2) {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
					throw e2;
				}
			});
			userIdList = null;
			// An empty partition list is returned as null, not as an empty list.
			List<Partition> result = !partitions.isEmpty() ? partitions : null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

	/**
	 * creates users cache
	 */
	private void createCache() {
		JoinPoint point = Factory.makeJP(ajc$tjp_50, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The account schema's attribute names decide which caches are built; attributes not
			// in the schema get no cache.
			schema = config.getSchema("account");
			List<String> accountSchemaAttributes = schema.getAttributeNames();
			if (isDeltaEnabled()) {
				log.debug(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_168, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = "Enabled Account delta aggreagtion.";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
						throw e;
					}
				});
				// Delta mode recreates these maps on every call, so results from an earlier run
				// are dropped.
				usersConnectedTogroup = new HashMap<>();
				usersConnectedToApplication = new HashMap<>();
				usersConnectedToRoles = new HashMap<>();
				if (!Util.isEmpty(config.getString("accountAggFilter"))) {
					getUsers();
				}
				getDeletedUsers();
				if (accountSchemaAttributes.contains("groups")) {
					if (Util.isNotNullOrEmpty(config.getString("groupAggFilter"))) {
						cacheFilteredGroups();
					}
					// Modified built-in and app groups are cached whether or not groupAggFilter is
					// set.
					cacheUsersForModifiedBuiltInGroups();
					cacheUsersForModifiedAppGroups();
				}
				if (accountSchemaAttributes.contains("applications")) {
					if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))) {
						cacheFilteredApplications();
					}
					cacheUsersForModifiedApps();
				}
				if (accountSchemaAttributes.contains("roles")) {
					cacheUsersForModifiedRoles();
				}
			} else {
				// Full mode with noAppCaching set keeps only the filtered application set instead
				// of a per-user appCache.
				if (accountSchemaAttributes.contains("applications")
						&& Util.isNotNullOrEmpty(getString("applicationAggFilter")) && config.getBoolean("noAppCaching")) {
					cacheFilteredApplications();
				}
				// With noGroupCaching set but no groupAggFilter, neither filteredGroupsNoCache nor
				// groupCache is built here.
				if (accountSchemaAttributes.contains("groups") && config.getBoolean("noGroupCaching")
						&& Util.isNotNullOrEmpty(config.getString("groupAggFilter"))) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_169, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noGroupCaching flag is true.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					// Reset before getFilteredGroups runs, so groups from a previous run do not
					// carry over.
					filteredGroupsNoCache = new HashSet<>();
					getFilteredGroups();
				}
				// groupCache is built only when group caching is on; it is keyed by user id, as
				// addCachestoPartition reads it.
				if (accountSchemaAttributes.contains("groups") && !config.getBoolean("noGroupCaching")) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_170, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noGroupCaching flag is false.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					groupCache = new HashMap<>();
					populateGroupMembershipsCache();
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_171, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Creating groupcache End";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
				}
				// appCache is built only when application caching is on; it is keyed by user id
				// like groupCache.
				if (accountSchemaAttributes.contains("applications") && !config.getBoolean("noAppCaching")) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_172, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noAppCaching flag is false.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					appCache = new HashMap<>();
					populateAppMembershipCache();
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_173, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Creating appcache end";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
				}
			}
			// User types are cached in both delta and full mode whenever either type attribute is
			// in the schema.
			if (accountSchemaAttributes.contains("type_name") || accountSchemaAttributes.contains("type_displayName")) {
				cacheUserTypes();
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

	/**
	 * Get the list of user ids.
	 */
	private List<String> getAllUserIds() {
		JoinPoint point = Factory.makeJP(ajc$tjp_52, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			List<String> userIdList = new ArrayList<>();
			aggregationUrl = getRequestURL("aggregationURL", null);
			// follow the next page links until all users are read
			do {
				doRestRequest(aggregationUrl, null, "get");
				// The next link is read right after the request, before the body is parsed.
				aggregationUrl = getNextBlockLink();
				List<Map<String, Object>> lstlItems = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
				for (Map<String, Object> account : lstlItems) {
					// Each page is parsed as a JSON array of account objects. A missing id adds
					// null to the list.
					userIdList.add((String) account.get("id"));
				}
			} while (Util.isNotNullOrEmpty(aggregationUrl));
			log.info(() -> {
				JoinPoint point1 = Factory.makeJP(ajc$tjp_180, null, null, userIdList);
				try {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
					String s = new StringBuilder("Total number of accounts are ").append(userIdList.size()).toString();
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
					return s;
				} catch (Throwable e) {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
					throw e;
				}
			});
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, userIdList);
			return userIdList;
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

    /**
     * Add the caches to the partition
     *
     * @param partition the partition
     * @param uList     the user ids
     */
    private void addCachestoPartition(Partition partition, List<String> uList) {
        JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this, partition, uList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, List<String>> localAppCache = new HashMap<>();
            Map<String, List<String>> localGroupCache = new HashMap<>();
            // The per-user copy is skipped when both caches are null or empty.
            if (!Util.isEmpty(appCache) || !Util.isEmpty(groupCache)) {
                for (String user : uList) {
                    if (Util.isNotNullOrEmpty(user) && appCache != null) {
                        // A user missing from appCache is still added, with a null value, so the
                        // local map is only empty when appCache is empty or every id in the slice
                        // is null or empty.
                        localAppCache.put(user, appCache.get(user));
                    }
                    if (Util.isNotNullOrEmpty(user) && groupCache != null) {
                        localGroupCache.put(user, groupCache.get(user));
                    }
                }
            }
            if (!Util.isEmpty(localAppCache)) {
                partition.setAttribute("appCache", localAppCache);
            } else {
                // With no per-user app entries, the filtered application set is passed on instead;
                // it may be null.
                partition.setAttribute("filteredApps", filteredApps);
            }
            if (!Util.isEmpty(localGroupCache)) {
                partition.setAttribute("groupCache", localGroupCache);
            } else {
                // Same fallback for groups: the uncached filtered group set replaces groupCache;
                // it may be null.
                partition.setAttribute("filteredGroupsNoCache", filteredGroupsNoCache);
            }
            if (!Util.isEmpty(userTypeCache)) {
                // The whole userTypeCache is attached to every partition, not sliced by user.
                partition.setAttribute("userTypeCache", userTypeCache);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * @param partition the partition to iterate.
     * @return Iterator for users with user details
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) {
        JoinPoint point = Factory.makeJP(ajc$tjp_54, this, this, partition);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            partitonName = partition.getName();
            // Marks this instance as running in partition mode; the flag is never cleared here.
            isPartition = true;
            getConfigParam();
            Map<String, Map<String, Object>> dataMap = new HashMap<>();
            usersList = (List<String>) partition.get("userList");
            // A null or empty userList, as left by a partition built with no users, fails the
            // request.
            if (Util.isEmpty(usersList)) {
                throw new ConnectorException("The partition request was incorrectly terminated hence unable to get user list from partition.",
                        "Retrigger the aggregation task", null);
            }
            // move the caches out of the partition and release them there
            partition.setAttribute("userList", null);
            // Each cache is copied into a field and then cleared on the partition, so only this
            // connector instance keeps it.
            appCache = (Map<String, List<String>>) partition.getAttribute("appCache");
            partition.setAttribute("appCache", null);
            groupCache = (Map<String, List<String>>) partition.getAttribute("groupCache");
            partition.setAttribute("groupCache", null);
            filteredGroupsNoCache = (Set<String>) partition.getAttribute("filteredGroupsNoCache");
            partition.setAttribute("filteredGroupsNoCache", null);
            filteredApps = (Set<String>) partition.getAttribute("filteredApps");
            partition.setAttribute("filteredApps", null);
            userTypeCache = (Map<String, List<String>>) partition.getAttribute("userTypeCache");
            partition.setAttribute("userTypeCache", null);
            dataMap = getNextPartitionBlock();
            // The block's values are copied into a new list, and the field keeps the iterator that
            // PagingIterator wraps.
            it = new ArrayList<>(dataMap.values()).iterator();
            PagingIterator iterator = new PagingIterator(it);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, iterator);
            return iterator;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

}
