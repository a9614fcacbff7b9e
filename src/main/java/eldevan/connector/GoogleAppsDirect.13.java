package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Partition;
import eldevan.connector.gcp.GCPAccountsIterator;
import eldevan.connector.gcp.PagingIterator;
import eldevan.connector.gcp.service.GcpResourceService;
import eldevan.connector.gcp.service.IamResourcePermissonService;
import eldevan.connector.gcp.service.IamRoleService;
import eldevan.connector.gsuite.common.GSuiteConstants;

/**
 * A connector for provisioning to and from Google Apps.
 */
@SuppressWarnings("unchecked")
public class GoogleAppsDirect extends AbstractConnector {

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);

    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
            throws ConnectorException {
        _logger.debug(
                () -> "getIteratorPartitions: partition count - " + suggestedPartitionCount + " filter - " + filter + " ops - " + ops);
        List<Partition> partitions = new ArrayList<>();
        List<String> partitionEmail = new ArrayList<>();
        List<String> partitionGivenName = new ArrayList<>();
        List<String> partitionFamilyName = new ArrayList<>();
        partitionEmail = (List<String>) config.getAttribute("partitionEmail");
        partitionGivenName = (List<String>) config.getAttribute("partitionGivenName");
        partitionFamilyName = (List<String>) config.getAttribute("partitionFamilyName");

        List<String> accountTypes = supportedAccountTypes();
        // With no supported account types configured, users count as in scope, so attribute
        // partitions are still built.
        boolean isUserInScope = true;
        if (!Util.isEmpty(accountTypes)) {
            isUserInScope = isUserDefinedInScope(accountTypes);
        }
        int total = 0;
        boolean userPartitionDefined = false;
        if (isUserInScope) {
            if (partitionEmail != null) {
                total += partitionEmail.size();
            }
            if (partitionGivenName != null) {
                total += partitionGivenName.size();
            }
            if (partitionFamilyName != null) {
                total += partitionFamilyName.size();
            }

            // A nonzero total means at least one attribute list has entries, even if some lists
            // are null.
            if (total != 0) {
                userPartitionDefined = true;
            }

            if (!Util.isEmpty(partitionEmail)) {
                String partitionEmailToLog = partitionEmail.toString();
                _logger.debug(() -> "partitionEmail - " + partitionEmailToLog);
                for (int i = 0; i < partitionEmail.size(); i++) {
                    Partition partition = new Partition();
                    // The index restarts at 0 for each list, while total counts all three lists.
                    // With two emails and one given name, total is 3 and the indices are 0, 1 and
                    // then 0.
                    partition.setName(getPartitionName(this.objectType, i, total, partitionEmail.get(i)));
                    partition.setObjectType(this.objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("type", "email");
                    partition.setAttribute("value", partitionEmail.get(i));
                    partitions.add(partition);
                }
            }
            if (!Util.isEmpty(partitionGivenName)) {
                String partitionGivenNameToLog = partitionGivenName.toString();
                _logger.debug(() -> "partitionGivenName - " + partitionGivenNameToLog);
                for (int i = 0; i < partitionGivenName.size(); i++) {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(this.objectType, i, total, partitionGivenName.get(i)));
                    partition.setObjectType(this.objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("type", "givenName");
                    partition.setAttribute("value", partitionGivenName.get(i));
                    partitions.add(partition);
                }
            }
            if (!Util.isEmpty(partitionFamilyName)) {
                String partitionFamilyNameToLog = partitionFamilyName.toString();
                _logger.debug(() -> "partitionFamilyName - " + partitionFamilyNameToLog);
                for (int i = 0; i < partitionFamilyName.size(); i++) {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(this.objectType, i, total, partitionFamilyName.get(i)));
                    partition.setObjectType(this.objectType);

                    partition.setAttribute("type", "familyName");
                    partition.setAttribute("value", partitionFamilyName.get(i ));
                    partitions.add(partition);
                }
            }
        }

        // Every supported account type gets its own partition with value "*", so no account type
        // is left out of aggregation.
        for (String accountType : Util.safeIterable(accountTypes)) {
            // Skipping the plain user partition when attribute partitions exist keeps users from
            // being read both by value and in full.
            if ("user".equalsIgnoreCase(accountType) && userPartitionDefined) {
                continue;
            }
            Partition partition = new Partition();
            partition.setName(accountType);
            partition.setObjectType(this.objectType);
            partition.setAttribute("value", "*");
            partition.setAttribute("type", accountType);
            partitions.add(partition);
        }

        _logger.debug(() -> "total partitions - " + partitions.size());
        // Returns null rather than an empty list when no partition was built.
        return partitions.size() > 0 ? partitions : null;

    }

    /**
     * Object type must be set on the partition. A missing or empty one is logged and raises
     * ConnectorException before any stats are pushed.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException {
        setConnectorLogObjectForStats();

        final String partitionName = partition.getName();
        String objectType = partition.getObjectType();

        if (Util.isNullOrEmpty(objectType)) {
            _logger.error(() -> "No objectType found for partition:" + partitionName);
            throw new ConnectorException("No objectType found for partition:" + partitionName);
        }

        String type = (String) partition.getAttribute("type");
        String object = (String) partition.getAttribute("value");

        Filter filter = null;
        // A "user" partition gets no filter and so reads all users. Any other type is filtered on
        // type equals value, such as email equals the partition's address.
        if (!"user".equalsIgnoreCase(type)) {
            filter = new Filter();
            filter.add(type, null, object);
        }

        Map stats = new HashMap<>();
        // Stats are keyed by the partition type, so each partition reports its own type-to-value
        // pair.
        stats.put(type, object);
        statisticsCollector.pushPartitionStats(partitionName, -1, stats, objectType);
        // choose the iterator by the partition's type
        if(GSuiteConstants.ADDITIONAL_ACCOUNT_TYPES.contains(type)) {
            // An additional account type limits the GCP iterator to that single type.
            return new GCPAccountsIterator(this, filter, Arrays.asList(new String[]{type}));
        } else if(isGCPSupportEnabled()) {
            // With GCP support on, attribute partitions and the user partition still go through
            // the GCP iterator, restricted to users.
            return new GCPAccountsIterator(this, filter, Arrays.asList(new String[]{"user"}));
        } else {
            return iterateGoogleApp(filter);
        }

    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        // Accounts use the GCP iterator only when GCP support is on. Otherwise they fall through
        // to the Google Apps iterator.
        if("account".equals(objectType) && getConfig().getBoolean("enableGcpSupport")) {
            return new GCPAccountsIterator(this, filter, supportedAccountTypes());
        } else if("iamRole".equals(objectType)) {
            if(getConfig().getBoolean("enableGcpSupport")) {
                PagingIterator iterator = new PagingIterator(new IamRoleService(this));
                iterator.init(filter);
                return iterator;
            }
            // GCP-only object types give an empty iterator when GCP support is off, rather than an
            // error.
            return Collections.emptyIterator();
        } else if("iamResourcePermission".equals(objectType)) {
            if(getConfig().getBoolean("enableGcpSupport")) {
                return new PagingIterator(new IamResourcePermissonService(this)).init(filter);
            }
            return Collections.emptyIterator();
        } else if("folder".equals(objectType) || "project".equals(objectType)) {
            if (getConfig().getBoolean("enableGcpSupport")) {
                return new PagingIterator(new GcpResourceService(this)).init(filter);
            }
            return Collections.emptyIterator();
        } else {
            return iterateGoogleApp(filter);
        }
    }

}
