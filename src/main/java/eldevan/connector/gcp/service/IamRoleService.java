/*
 * Aggregates Google Cloud IAM roles and manages custom roles through the IAM REST API. A run
 * begins with iterate, which fills a stack of role sources (predefined roles, the organization,
 * then each project) and pages through the source it pops. IterateNextPage either fetches the next
 * page of that source or moves to the next source, sharing the inherited page token and the
 * _work/_currentWork state. get, create, update and delete act on single roles by full resource
 * name. queryGrantableRoles pages through roles grantable on a resource until the token runs out.
 */
package eldevan.connector.gcp.service;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.GrantableRoleRequestBody;
import eldevan.connector.gcp.model.v1.IamRole;
import eldevan.connector.gcp.model.v1.IamRoleRequest;
import eldevan.connector.gcp.model.v1.IamRoles;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

/**
 * Instance state (_work, _currentWork and the inherited page token) carries one aggregation across
 * iterate and repeated IterateNextPage calls, so one instance should drive one aggregation at a
 * time.
 */
public class IamRoleService extends AbstractGCPService {

    private static ConnectorLogger  _log;
    /**
     * Sentinel meaning no pageSize parameter is sent, which leaves the page size to the server.
     */
    private static int NO_CUSTOM_PAGE_SIZE;
    /**
     * Upper bound applied to the configured iamRolePageSize.
     */
    private static int MAX_PAGE_SIZE;
    /**
     * LIFO stack of role sources still to aggregate, each either "predefined" or a resource prefix
     * such as "projects/<id>" or "organizations/<id>".
     */
    private Stack<String> _work;
    /**
     * Source whose pages are being fetched now; getURLToQuery builds every listing URL from it.
     */
    private String _currentWork;

    static {
        NO_CUSTOM_PAGE_SIZE = -1;
        MAX_PAGE_SIZE = 1000;
        _log = ConnectorLogger.getLogger(IamRoleService.class);
    }

    public IamRoleService(GoogleAppsDirect connInstance) {
        super(connInstance);
        _work = new Stack<>();
        _currentWork = null;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(@SuppressWarnings("unused") Filter filter) {
        String organizationId = this.getConnInstance().getConfig().getString("organizationId");
        if (Util.isNullOrEmpty(organizationId)) {
            _log.error(
                    () -> "Organization ID is mandatory to aggregate IAM roles.");
            throw new ConnectorException("organizationId not found");
        }
        _log.info(
                () -> "Starting iteration of IAM Roles in organization: " + organizationId);
        // setWork must run before the pop, because the stack is empty until it is filled. With
        // predefined roles enabled, the first pop yields "predefined".
        setWork();
        _currentWork = _work.pop();
        return aggregationWorker();
    }

    /**
     * Fetches one page for _currentWork and stores the response's next page token for the
     * following call. Roles are keyed by name, so a name repeated within the page keeps only the
     * last one. An empty or fully filtered page yields an empty iterator, not null.
     */
    private Iterator<Map<String, Object>> aggregationWorker() {
        String url = getURLToQuery();
        GSuiteHttpRequest<?> getRoleRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, url);
        GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(getRoleRequest, IamRoles.class);
        if (response.isSuccess()) {
            IamRoles roles = (IamRoles) response.getResponse();
            _log.info(
                    () -> "Call to get list of roles succeeded, Number of roles in this page - "
                            + (roles != null ? Util.size(roles.getRoles()) : "0"));
            // The token must be saved before returning, because queryParam reads it when the next
            // page of this source is built.
            setNextPageToken(roles.getNextPageToken());
            Map<String, Map<String, Object>> objectsMap = new HashMap<>();
            List<IamRole> roleList = roles.getRoles();
            if (!Util.isEmpty(roleList)) {
                boolean garolesOnly = this.getConnInstance().getConfig().getBoolean("aggregateGARolesOnly");
                if (garolesOnly) {
                    // With aggregateGARolesOnly set, only roles whose stage equals "GA" ignoring
                    // case are kept. A page can therefore become empty even though later pages
                    // hold GA roles.
                    roleList = roleList.stream().filter(role -> role != null && "GA".equalsIgnoreCase(role.getStage())).collect(Collectors.toList());
                }
                roleList.forEach(role -> objectsMap.put(role.getName(), populateRoleMap(role)));
            }
            return Util.isEmpty(objectsMap) ? Collections.emptyIterator() : objectsMap.values().iterator();
        } else {
            throw new ConnectorException("IAM Role iteration failed. Error: " + GSuiteUtility.getErrorMessage(response));
        }
    }

    @Override
    public Iterator<Map<String, Object>> IterateNextPage() {
        Iterator<Map<String, Object>> ret = null;
        // Once the base class reports the current source as finished, the next source is started.
        // Otherwise the next page of the current source is fetched, and if that gives nothing the
        // walk falls through to the next source.
        if (isAggregationCompleted()) {
            ret = nextWorkIterator();
        } else {
            _log.info(() -> "IAM Role iteration - fetching next page");
            Iterator<Map<String, Object>> workIter = currentWorkIterator();
            ret = (Util.isEmpty(workIter)) ? (nextWorkIterator()) : workIter;
        }
        return ret;
    }

    /**
     * Pops sources until one yields roles or the stack is empty. If every remaining source is
     * empty, the last empty iterator is returned. When the stack is empty on entry, an empty
     * iterator marks the end of the whole aggregation.
     */
    private Iterator<Map<String, Object>> nextWorkIterator() {
        Iterator<Map<String, Object>> ret = null;
        if (!Util.isEmpty(_work)) {
            // Clears the token so the first request for the new source is not sent with a token
            // from the previous source.
            setNextPageToken(null);
            Iterator<Map<String, Object>> workIter = null;
            do {
                this._currentWork = _work.pop();
                _log.info(() -> "IAM Role picking next work - " + _currentWork);
                workIter = currentWorkIterator();
            } while (Util.isEmpty(workIter) && !Util.isEmpty(_work));
            ret = workIter;
        } else {
            _log.info(() -> "IAM Role iteration complete.");
            ret = Collections.emptyIterator();
        }
        return ret;
    }

    /**
     * Keeps requesting pages while a page comes back empty and the base class does not report
     * completion. This skips pages emptied by the GA filter instead of ending the source early.
     */
    private Iterator<Map<String, Object>> currentWorkIterator() {
        Iterator<Map<String, Object>> workIter = aggregationWorker();
        while (Util.isEmpty(workIter) && !isAggregationCompleted()) {
            workIter = aggregationWorker();
        }
        return workIter;
    }

    @Override
    public Map<String, Object> get(final String id) {
        if (Util.isNullOrEmpty(id)) {
            throw new InvalidRequestException("Role name is manadatory for this request.");
        }
        _log.info(() -> "Fetching requested IAM role - " + id);
        // fetchRole throws rather than returning a missing role, so populateRoleMap always gets a
        // response object here.
        Map<String, Object> role = populateRoleMap(fetchRole(id));
        // In BASIC view the permissions list is removed from the result. That matches what the
        // listing returns in that view.
        if ("BASIC".equalsIgnoreCase(getRoleView())) {
            role.remove("includedPermissions");
        }
        return role;
    }

    /**
     * id is a full resource name, e.g. "roles/viewer" or "projects/p1/roles/r1", appended after
     * trimming to the v1 base URL. A 404 becomes ObjectNotFoundException; any other failure
     * becomes ConnectorException.
     */
    IamRole fetchRole(String id) {
        String url = "https://iam.googleapis.com/v1/" + id.trim();
        GSuiteHttpRequest<?> getRoleRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, url);
        GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(getRoleRequest, IamRole.class);
        if (response.isSuccess()) {
            _log.info(() -> "Call to get role succeeded : " + id);
            IamRole role = (IamRole) response.getResponse();
            return role;
        } else if (404 == response.getResponseCode()) {
            _log.warn(() -> "No role found with name as  " + id);
            throw new ObjectNotFoundException(id + " not found!!");
        } else {
            throw new ConnectorException("IAM Role iteration failed. Error: " + GSuiteUtility.getErrorMessage(response));
        }
    }

    @Override
    public Result create(String id, List<Item> items) {
        // The "name" item is required because it is the only source of the parent path and roleId.
        // The id argument is used only for logging.
        if (Util.isEmpty(items) || items.stream().noneMatch(item -> item != null && "name".equals(item.getName()))) {
            throw new InvalidRequestException("'name' attribute is mandatory to provision custom role.");
        }
        _log.info(() -> "Processing create request for IAM role - " + id);
        String roleName = null;
        String roleId = null;
        IamRole roleToCreate = new IamRole();
        IamRoleRequest requestBody = new IamRoleRequest();
        for (Item item : Util.safeIterable(items)) {
            final String name = item.getName();
            Object value = item.getValue();
            switch (name) {
            case "name":
                roleName = Util.otos(value);
                // validateName guarantees at least one '/', so both lastIndexOf calls below return
                // a real index. Without it, the substring with end -1 would throw.
                validateName(roleName, false);
                roleId = roleName.trim();
                // Splits the full name at its last slash. For example,
                // "organizations/123/roles/myRole" gives roleId "myRole", and roleName becomes
                // "organizations/123/roles", the collection the POST targets.
                requestBody.setRoleId(roleId.substring(roleId.lastIndexOf('/') + 1));
                roleName = roleId.substring(0, roleId.lastIndexOf('/'));
                break;
            case "description":
                roleToCreate.setDescription(Util.otos(value));
                break;
            case "includedPermissions":
                roleToCreate.setIncludedPermissions(Util.otol(value));
                break;
            case "title":
                roleToCreate.setTitle(Util.otos(value));
                break;
            case "stage":
                roleToCreate.setStage(Util.otos(value));
                break;
            default:
                _log.debug(
                        () -> "Ignoring attribute from provisioning plan for create role- " + name);
                break;
            }
        }
        // Attributes not handled above are only logged, so an unknown attribute never fails the
        // create.
        requestBody.setRole(roleToCreate);
        String url = "https://iam.googleapis.com/v1/" + roleName;
        GSuiteHttpRequest<?> getRoleRequest =
                new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST, url, true, requestBody);
        GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(getRoleRequest, IamRole.class);
        Result result = new Result();
        // On success the created role from the response, filtered to schema attributes, is
        // returned. On failure the error goes into the Result instead of being thrown.
        if (response.isSuccess()) {
            IamRole role = (IamRole) response.getResponse();
            _log.info(() -> "Create request succeeded for IAM role " + roleToCreate.getName());
            result.setStatus(Result.Status.Committed);
            result.setObject(populateRoleMap(role));
        } else {
            ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Failed to create IAM Role: " + roleToCreate.getName() + " with error: "
                    + ex.getMessage());
            result.fail(ex);
        }
        return result;
    }

    @Override
    public Result delete(String id, Map<String, Object> options) {
        // Passing modify=true gives the predefined-role error text for names starting with
        // "roles".
        validateName(id, true);
        _log.info(() -> "Processing delete request for IAM role - " + id);
        String url = "https://iam.googleapis.com/v1/" + id.trim();
        // The response is parsed as IamRole, but only the success flag is used.
        GSuiteHttpRequest<?> getRoleRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.DELETE, url, true);
        GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(getRoleRequest, IamRole.class);
        Result result = new Result();
        if (response.isSuccess()) {
            _log.info(() -> "Delete request succeeded for IAM role " + id);
            result.setStatus(Result.Status.Committed);
        } else {
            ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Failed to delete IAM Role: " + id + " with error: " + ex.getMessage());
            result.fail(ex);
        }
        return result;
    }

    @Override
    public Result update(String id, List<Item> items) {
        // Builds a PATCH whose updateMask lists only the fields present in the plan. Fields left
        // out of the mask are not changed.
        validateName(id, true);
        _log.info(() -> "Processing modify request for IAM role - " + id);
        IamRole roleToUpdate = new IamRole();
        Result result = new Result();
        String updateMask = "";
        List<Item> permissionItems = new ArrayList<>();
        for (Item item : Util.safeIterable(items)) {
            final String name = item.getName();
            Object value = item.getValue();
            switch (name) {
            case "description":
                roleToUpdate.setDescription(Util.otos(value));
                // Each handled field appends "name," to the mask. For description and title the
                // mask becomes "description,title," and the trailing comma is cut before sending.
                updateMask = updateMask + "description" + ",";
                break;
            case "includedPermissions":
                // Permission items are collected first, because they are changes relative to the
                // role's current permissions and need that list fetched.
                permissionItems.add(item);
                break;
            case "title":
                roleToUpdate.setTitle(Util.otos(value));
                updateMask = updateMask + "title" + ",";
                break;
            case "stage":
                roleToUpdate.setStage(Util.otos(value));
                updateMask = updateMask + "stage" + ",";
                break;
            default:
                _log.debug(
                        () -> "Ignoring attribute from provisioning plan for modify role- " + name);
                break;
            }
        }
        if (!permissionItems.isEmpty()) {
            // NOTE: Connector need to handle permission add and remove
            IamRole role = fetchRole(id);
            List<String> permissions = role.getIncludedPermissions();
            // A role without permissions starts from an empty list so Add and Remove have
            // something to work on.
            permissions = GSuiteUtility.isNull(permissions) ? new ArrayList<>() : permissions;
            // Items are applied in plan order. For example, current [a,b] with Add [c] then Remove
            // [a] gives [b,c]. Add does not remove duplicates, Remove drops every equal entry, and
            // Set or any other operation replaces the whole list.
            for (Item item : permissionItems) {
                Item.Operation op = item.getOperation();
                List<String> value = Util.otol(item.getValue());
                // Items whose value converts to null are skipped, but includedPermissions is still
                // added to the mask whenever a permission item was present.
                if (GSuiteUtility.isNull(value)) {
                    continue;
                }
                switch (op) {
                case Set:
                    permissions.clear();
                    permissions.addAll(value);
                    break;
                case Add:
                    permissions.addAll(value);
                    break;
                case Remove:
                    permissions.removeAll(value);
                    break;
                default:
                    permissions.clear();
                    permissions.addAll(value);
                    break;
                }
            }
            updateMask = updateMask + "includedPermissions" + ",";
            roleToUpdate.setIncludedPermissions(permissions);
        }
        // An empty mask means nothing in the plan maps to a role field, so no request is sent and
        // the plan is marked committed.
        if (!Util.isNullOrEmpty(updateMask)) {
            updateMask = updateMask.substring(0, updateMask.length() - 1);
            String url = "https://iam.googleapis.com/v1/" + id.trim() + "?updateMask=" + updateMask;
            GSuiteHttpRequest<?> getRoleRequest =
                    new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.PATCH, url, true, roleToUpdate);
            GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(getRoleRequest, IamRole.class);
            if (response.isSuccess()) {
                _log.info(
                        () -> "Modify request succeeded for IAM role " + roleToUpdate.getName());
                result.setStatus(Result.Status.Committed);
            } else {
                ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
                _log.error(() -> "Failed to modify IAM Role: " + roleToUpdate.getName() + " with error:"
                        + ex.getMessage());
                result.fail(ex);
            }
        } else {
            _log.info(() -> "NO valid attribute to commit for update operation, marking plan commited.");
            result.setStatus(Result.Status.Committed);
        }
        return result;
    }

    /**
     * Reads iamRolePageSize and clamps it. "2500" gives 1000, "50" gives 50, and "0", a negative
     * value or a non-integer gives NO_CUSTOM_PAGE_SIZE.
     */
    private int pageSizeToUse() {
        int pageSize = NO_CUSTOM_PAGE_SIZE;
        String pageSizeConfigured =
                getConnInstance().getConfig().getString("iamRolePageSize");
        if (Util.isInt(pageSizeConfigured)) {
            int rolePageSize = Util.atoi(pageSizeConfigured);
            if (rolePageSize > MAX_PAGE_SIZE) {
                pageSize = MAX_PAGE_SIZE;
            } else if (rolePageSize <= 0) {
                pageSize = NO_CUSTOM_PAGE_SIZE;
            } else {
                pageSize = rolePageSize;
            }
        }
        return pageSize;
    }

    /**
     * Matches iamRoleView ignoring case. Only "BASIC" selects the basic view, and any other
     * non-empty value or an unset value gives "FULL".
     */
    private String getRoleView() {
        String view = "FULL";
        String viewConfigured =
                getConnInstance().getConfig().getString("iamRoleView");
        if (Util.isNotNullOrEmpty(viewConfigured)) {
            switch (viewConfigured.toUpperCase()) {
            case "BASIC":
                view = "BASIC";
                break;
            case "FULL":
            default:
                view = "FULL";
                break;
            }
        }
        return view;
    }

    /**
     * Fills the two %s slots with optional parameters. With view FULL, page size 50 and token "t1"
     * it returns "?view=FULL&pageSize=50&pageToken=t1". With no custom size and no token it
     * returns "?view=FULL".
     */
    private String queryParam() {
        final String param = "?view=" + getRoleView() + "%s%s";
        String pageSizeStr = "";
        String nextPage = "";
        int pageSize = pageSizeToUse();
        String nextToken = getNextPageToken();
        if (pageSize != NO_CUSTOM_PAGE_SIZE) {
            pageSizeStr = "&pageSize=" + pageSize;
        }
        if (Util.isNotNullOrEmpty(nextToken)) {
            nextPage = "&pageToken=" + nextToken;
        }
        return String.format(param, pageSizeStr, nextPage);
    }

    /**
     * Turns the role into a map through its JSON form and keeps only keys that are schema
     * attributes. The new HashMap lets retainAll here and the remove in get change a map this
     * method owns.
     */
    private Map<String, Object> populateRoleMap(IamRole role) {
        Map<String, Object> object = new HashMap<>(JsonUtil.toMap(role.toJson()));
        object.keySet().retainAll(getConnInstance().getSchema().getAttributeNames());
        return object;
    }

    /**
     * Pushes projects first and predefined last, so pops run predefined, then the organization,
     * then the projects in reverse of the order getProjectsInOrganization returned them. With
     * fetchCustomIamRolesOnly set, predefined roles are not aggregated.
     */
    private void setWork() {
        boolean onlyCustomRoles = getConnInstance().getConfig().getBoolean("fetchCustomIamRolesOnly");
        String organizationId = getConnInstance().getConfig().getString("organizationId");
        GcpResourceService gcpResourceService = new GcpResourceService(getConnInstance());
        List<String> projectIds = gcpResourceService.getProjectsInOrganization(organizationId, null);
        for (String project : projectIds) {
            _work.push("projects/" + project);
        }
        _work.push("organizations/" + organizationId);
        if (!onlyCustomRoles) {
            _work.push("predefined");
        }
    }

    private String getURLToQuery() {
        String url = "";
        // The "predefined" source lists roles at the top-level /v1/roles collection. Other sources
        // list under their own prefix, e.g. "projects/p1" gives ".../v1/projects/p1/roles" plus
        // the query string.
        if (_currentWork.equals("predefined")) {
            url = "https://iam.googleapis.com/v1/roles" + queryParam();
        } else {
            url = String.format("https://iam.googleapis.com/v1/%s/roles", _currentWork) + queryParam();
        }
        return url;
    }

    /**
     * Rejects an empty name, any name starting with "roles" (the predefined-role namespace), and
     * any name without a '/'. The modify flag only picks the error text.
     */
    private void validateName(String roleName, boolean modify) {
        if (Util.isNullOrEmpty(roleName)) {
            throw new InvalidRequestException("Role name mandatory to provision/deprovision a custom role.");
        }
        if (roleName.trim().startsWith("roles")) {
            if (modify) {
                throw new InvalidRequestException("This operation is only supported for custom roles. Predfined roles can not be modifed or deleted.");
            } else {
                throw new InvalidRequestException("Invalid custom role name. Supported formats are organizations/<ORGANIZATION_ID>/roles/<roleId> OR projects/<PROJECT_ID>/roles/<roleId>.");
            }
        }
        if (!roleName.trim().contains("/")) {
            throw new InvalidRequestException("Invalid custom role name. Supported formats are organizations/<ORGANIZATION_ID>/roles/<roleId> OR projects/<PROJECT_ID>/roles/<roleId>.");
        }
    }

    /**
     * Posts to queryGrantableRoles repeatedly, carrying the token inside the request body, and
     * gathers every page into one list. The loop stops when a response has no next page token. Any
     * failed page throws, and roles from earlier pages are discarded.
     */
    public List<IamRole> queryGrantableRoles(String fullResourceName) {
        String url = "https://iam.googleapis.com/v1/roles:queryGrantableRoles";
        List<IamRole> roles = new ArrayList<>();
        GrantableRoleRequestBody requestBody = new GrantableRoleRequestBody(fullResourceName
                , GrantableRoleRequestBody.View.valueOf(getRoleView())
                , pageSizeToUse());
        do {
            GSuiteHttpRequest<?> roleQuery = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST, url, requestBody);
            GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(roleQuery, IamRoles.class);
            if (response.isSuccess()) {
                IamRoles rolesResponse = ((IamRoles) response.getResponse());
                // The token is stored in the same body object, so the next loop iteration sends it
                // and the while condition checks it.
                requestBody.setNextPageToken(rolesResponse.getNextPageToken());
                roles.addAll(rolesResponse.getRoles());
            } else {
                _log.error(() -> "Failed to query grantable roles for " + fullResourceName
                        + " " + GSuiteUtility.getErrorMessage(response));
                throw new ConnectorException("Failed to query grantable roles for "
                        + fullResourceName
                        + " " + GSuiteUtility.getErrorMessage(response));
            }
        } while (Util.isNotNullOrEmpty(requestBody.getNextPageToken()));
        return roles;
    }
}
