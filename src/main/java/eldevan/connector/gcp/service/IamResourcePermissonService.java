/*
 * Exposes each pairing of a cloud resource with a role that can be granted on it as one connector
 * object, whose objectID is "<resourceName>:<roleName>". iterate checks the schema and
 * organizationId, loads the organization's resources into the shared resources cursor and returns
 * the first page. Each later IterateNextPage call takes the next resource and yields one map per
 * non-deleted grantable role. get splits an id, fetches the role and requires exactly one matching
 * resource. populateObjectMap reads the schema field, so iterate or get must set it first; create
 * and delete always throw.
 */
package eldevan.connector.gcp.service;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.IamRole;
import eldevan.connector.gcp.model.v1.SearchResult;
import eldevan.connector.gsuite.common.GSuiteConstants;

public class IamResourcePermissonService
  extends AbstractGCPService
{
  private static final ConnectorLogger _log = ConnectorLogger.getLogger(IamResourcePermissonService.class);
  private IamRoleService roleService;
  /**
   * Set by iterate and advanced by one resource per page, so IterateNextPage depends on an earlier
   * iterate call.
   */
  private Iterator<SearchResult> resources;
  /**
   * Written by iterate and get, and read by populateObjectMap for the attribute list.
   */
  Schema schema;
  
  public IamResourcePermissonService(GoogleAppsDirect connInstance)
  {
    super(connInstance);
    roleService = new IamRoleService(connInstance);
  }
  
  @Override
  public Iterator<Map<String, Object>> iterate(Filter filter)
  {
    schema = getConnInstance().getSchema();
    if (schema == null) {
      throw new ConnectorException("Schema not defined for objectType " + getConnInstance().getObjectType());
    }
    String organizationId = getConnInstance().getConfig().getString("organizationId");
    if (Util.isNullOrEmpty(organizationId))
    {
      _log.error(() -> "Organization Id is required to retrieve resources. Found: " + organizationId);
      throw new ConnectorException("organizationId not found");
    }
    _log.debug(() -> "Retrieving resources in organization: " + organizationId);
    GcpResourceService resourceService = new GcpResourceService(getConnInstance());
    // Passing null for both asset types and query returns every resource under the organization
    // scope.
    resources = resourceService
      .getResourcesInScope("organizations/" + organizationId, null, null)
      .iterator();
    // The first page is built right away, so it already uses up the first resource.
    return preparePermissionsforResource();
  }
  
  @Override
  public Iterator<Map<String, Object>> IterateNextPage()
  {
    return preparePermissionsforResource();
  }
  
  @Override
  public Map<String, Object> get(String id)
  {
    // id has the form "<resourceName>:<roleName>"
    String resourceName = id.substring(0, id.indexOf(':'));
    // The id is split at the first colon, so it must contain one; "projects/p1:roles/viewer" gives
    // resource "projects/p1" and role "roles/viewer".
    String roleName = id.substring(id.indexOf(':') + 1);
    schema = getConnInstance().getSchema();
    if (schema == null) {
      throw new ConnectorException("Schema not defined for objectType " + getConnInstance().getObjectType());
    }
    _log.info(() -> "Fetching resource permission " + id);
    // The role is fetched before the resource search, but its deleted flag is checked only after
    // the resource is found, so a missing resource is reported first.
    IamRole role = roleService.fetchRole(roleName);
    // The first enum constant whose matches accepts the name wins, so the order of the constants
    // decides ties.
    GSuiteConstants.GCPResources resourceType = Arrays.asList(GSuiteConstants.GCPResources.values()).stream().filter((type) -> type.matches(resourceName)).findFirst().orElse(null);
    if (resourceType == null) {
      throw new ConnectorException("Unknown resource type!!!");
    }
    String query = null;
    String resourceScope = resourceName;
    if (GSuiteConstants.GCPResources.serviceAccounts.equals(resourceType))
    {
      // A service account is searched within its parent path, so "projects/p1/serviceAccounts/sa"
      // is searched in "projects/p1". The query is built by putting the resource name in place of
      // "ServiceAccount" in the asset type string.
      resourceScope = resourceName.substring(0, resourceName.indexOf("/serviceAccounts"));
      query = "name=//" + resourceType.getAssetType().replace("ServiceAccount", resourceName);
    }
    else if (GSuiteConstants.GCPResources.folders.equals(resourceType))
    {
      query = "name=//" + resourceType.getAssetType().replace("Folder", resourceName);
    }
    // For types other than service accounts and folders, no query is set and the resource name
    // itself is the scope; the search is always limited to the one asset type.
    List<SearchResult> resources = new GcpResourceService(getConnInstance()).getResourcesInScope(resourceScope, Arrays.asList(new String[] { resourceType.getAssetType() }), query);
    // Anything other than exactly one match, whether none or several, is reported as not found.
    if (Util.isEmpty(resources) || resources.size() != 1)
    {
      _log.error(() -> resourceName + " not found.");
      throw new ObjectNotFoundException(resourceName + " not found.");
    }
    if (role.isDeleted())
    {
      _log.error(() -> roleName + " is deleted.");
      throw new ObjectNotFoundException(roleName + " is deleted.");
    }
    return populateObjectMap(resources.get(0), role);
  }
  
  @Override
  public Result create(String id, List<Item> items)
  {
    throw new UnsupportedOperationException("create not supported");
  }
  
  @Override
  public Result delete(String id, Map<String, Object> options)
  {
    throw new UnsupportedOperationException("delete not supported");
  }
  
  // Builds the permissions of the next resource only; each page covers one resource.
  private Iterator<Map<String, Object>> preparePermissionsforResource()
  {
    if (!Util.isEmpty(resources))
    {
      // Keyed by objectID, so a role name that repeats for the same resource keeps only its last
      // map.
      Map<String, Map<String, Object>> objectsMap = new HashMap();
      SearchResult resource = resources.next();
      _log.debug(() -> "Fetching grantable roles for resource " + resource.getName());
      List<IamRole> roles = roleService.queryGrantableRoles(resource.getName());
      for (IamRole role : Util.safeIterable(roles))
      {
        if (role.isDeleted())
        {
          _log.info(() -> "Skipping " + role + " for " + resource.getName() + " as it is deleted on managed system.");
        }
        else
        {
          Map<String, Object> resourcePermission = populateObjectMap(resource, role);
          objectsMap.put((String)resourcePermission.get("objectID"), resourcePermission);
        }
      }
      // A resource whose roles are all deleted or none gives an empty page, not a skip to the next
      // resource.
      return Util.isEmpty(objectsMap) ? 
        Collections.emptyIterator() : 
        objectsMap.values().iterator();
    }
    return Collections.emptyIterator();
  }
  
  Map<String, Object> populateObjectMap(SearchResult resource, IamRole role)
  {
    Map<String, Object> resourcePermission = new HashMap();
    // strip the leading "//<service>.com/" prefix of the full resource name
    String resourceName = resource.getName().replaceAll("^[//].+\\w.com/", "");
    resourcePermission.put("objectID", resourceName + ":" + role.getName());
    // Only schema attributes are filled in, matched without regard to case, while objectID is set
    // in every case.
    for (String attrName : Util.safeIterable(schema.getAttributeNames())) {
      switch (attrName
        .toLowerCase())
      {
      case "rolename": 
        resourcePermission.put(attrName, role.getName());
        break;
      case "displayname": 
        // Title "Viewer", resource "p1" and asset type
        // "cloudresourcemanager.googleapis.com/Project" give "Viewer (on) p1 [Project]".
        resourcePermission.put(attrName, role.getTitle() + " (on) " + resource.getDisplayName() + " [" + resource.getAssetType().substring(resource.getAssetType().indexOf('/') + 1) + "]");
        break;
      case "description": 
        resourcePermission.put(attrName, role.getDescription());
        break;
      case "includedpermissions": 
        resourcePermission.put(attrName, role.getIncludedPermissions());
        break;
      case "stage": 
        resourcePermission.put(attrName, role.getStage());
        break;
      case "resourcetype": 
        resourcePermission.put(attrName, resource.getAssetType());
        break;
      case "resourcename": 
        // Unlike objectID, this keeps the full name with its prefix.
        resourcePermission.put(attrName, resource.getName());
      }
    }
    _log.debug(() -> "Resource object for permission " + resourcePermission.get("objectID") + " is " + resourcePermission);
    
    return resourcePermission;
  }
}
