/*
 * Reads SuccessFactors roles through a REST service and turns each role record into a
 * ResourceObject of type "role". A single lookup fetches one role by ID and fails with
 * ObjectNotFoundException when nothing, or a record without a name, comes back. Aggregation first
 * asks the service for the role count, builds a paged endpoint from it, and returns an inner
 * iterator that fetches pages lazily in hasNext and converts entries in next. The endpoint and the
 * page and role counters are outer fields shared with that iterator, so iterateRoles must run
 * before iterating, and a later call replaces the endpoint but keeps the counters.
 */
package branobex.connector.successfactors;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.net.MalformedURLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * The SuccessFactors Connector role aggregator implementation
 */
public class SuccessFactorsRoleAggregator {

  private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsRoleAggregator.class);

  private Application application;
  private SuccessFactorsRestSDKService restSDKService;
  /**
   * Running total of roles fetched across all pages; it only grows and is reported when the
   * iterator closes.
   */
  private int roleCount;
  private EndpointConfig roleAggregationEndpoint;
  private int pageCounter;
  private int rolesPerPage;

  public SuccessFactorsRoleAggregator(Application app) throws ConnectorException {
    this.pageCounter = 0;
    this.rolesPerPage = 0;
    this.application = app;
    this.restSDKService = new SuccessFactorsRestSDKService(app.getAttributes());
  }

  public CloseableIterator<ResourceObject> iterateRoles(String objectType) throws ConnectorException {
    Schema schema = application.getSchema(objectType);
    // The service returns the count as a string, so a non-numeric value throws
    // NumberFormatException here.
    int totalRoles = Integer.parseInt(restSDKService.getRoleCount());
    // Kept in a field because the iterator reads its paging state to decide whether more pages
    // remain.
    roleAggregationEndpoint = restSDKService.createEndpointForRoleAggregation(totalRoles);
    return new SuccessFactorsRoleIterator(schema);
  }

  public ResourceObject getRole(String objectType, String roleId, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
    ResourceObject resourceObj = null;
    HashMap<String, Object> resourceObjMap = null;
    try {
      // Only the first entry of the returned list is used; the unchecked casts mean a non-map
      // entry fails with ClassCastException.
      List<Object> resources = (List) restSDKService.fetchRole(roleId);
      if (!Util.isEmpty(resources)) {
        resourceObjMap = (HashMap<String, Object>) resources.get(0);
        String roleName = (String)resourceObjMap.get("RoleName");
        // A record with no RoleName is reported as missing, the same as an empty result.
        if (Util.isNotNullOrEmpty(roleName)) {
          resourceObj = new ResourceObject(roleId, roleName, "role");
          restSDKService.buildRoleObject(resourceObj, resourceObjMap);
        } else {
          throw new ObjectNotFoundException("Role ID " + roleId + " not found.");
        }
      } else {
        throw new ObjectNotFoundException("Role ID " + roleId + " not found.");
      }
    } catch (MalformedURLException e) {
      log.error(() -> "MalformedURLException while fetching role " + roleId, e);
      throw new ConnectorException(e);
    } catch (ConnectorException e) {
      log.error(() -> "ConnectorException while fetching role " + roleId, e);
      throw e;
    }
    return resourceObj;
  }

  private class SuccessFactorsRoleIterator extends AbstractObjectIterator<ResourceObject> {
    private Iterator<Resource> iterator = null;

    public SuccessFactorsRoleIterator(Schema schema) {
      super(schema);
    }

    @Override
    public void close() {
      // Closing only logs the running total; it releases nothing.
      log.info(() -> "End of role aggregation with total number of roles aggregated : " + SuccessFactorsRoleAggregator.this.roleCount);
    }

    @Override
    public ResourceObject next() {
      HashMap<String, Object> roleMap = null;
      // next depends on a prior hasNext call to load a page; with no page loaded it throws
      // NoSuchElementException below.
      if (!Util.isEmpty(iterator)) {
        roleMap = (HashMap<String, Object>) iterator.next();
      }

      ResourceObject obj = null;
      if (!Util.isEmpty(roleMap)) {
        final String roleId = (String) roleMap.get("RoleID");
        final String roleName = (String) roleMap.get("RoleName");
        // Entries lacking an ID or a name end iteration with an exception instead of being
        // skipped.
        if (Util.isNotNullOrEmpty(roleId) && Util.isNotNullOrEmpty(roleName)) {
          obj = new ResourceObject(roleId, roleName, "role");
          restSDKService.buildRoleObject(obj, roleMap);
        } else {
          throw new NoSuchElementException("Object not found");
        }
      } else {
        throw new NoSuchElementException("Object not found");
      }
      return obj;
    }

    @Override
    public boolean hasNext() {
      // Fetch the next page once the current one is used up and paging has not terminated
      if (iterator == null || (!iterator.hasNext() && !roleAggregationEndpoint.getPagingProcessor().isTerminate())) {
        try {
          Instant start = Instant.now();
          final List<Resource> roles = (List<Resource>) (List) restSDKService.fetchRoles(roleAggregationEndpoint);
          // An empty page leaves the old exhausted iterator in place, so hasNext returns false.
          // Pages of 100 and 40 roles give pageCounter 2 and roleCount 140.
          if (!Util.isEmpty(roles)) {
            rolesPerPage = roles.size();
            pageCounter = pageCounter + 1;
            roleCount += rolesPerPage;
            iterator = roles.iterator();
            log.debug(() -> "Time taken to fetch " + rolesPerPage + " roles on page " + pageCounter + " is : " + SuccessFactorsStatisticMeter.getTimeDiff(start) / 1000 + " seconds");
          }
        } catch (Exception e) {
          log.error(() -> "Exception in hasNext while initializing iterator ", e);
          // Rethrown unchecked because hasNext cannot declare checked exceptions.
          throw new RuntimeException(e);
        }
      }
      // The iterator is still null when the first fetch returned no roles, which ends iteration at
      // once.
      if (!Util.isEmpty(iterator)) {
        return iterator.hasNext();
      } else {
        return false;
      }
    }
  }

}
