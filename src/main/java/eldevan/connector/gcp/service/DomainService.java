/*
 * Manages the customer's domains through the Admin Directory domains endpoint, turning each API
 * domain into a flat attribute map for provisioning. Listing, reads, creation and deletion each
 * send one request through the inherited retrying executor. Reads and listing throw on an API
 * failure, while create and delete report the failure in the returned Result. Resource permissions
 * are handed to IamPolicyService after a create succeeds, or on update. The ID they use, "domain:"
 * plus the domain name, is the same objectID that populateDomainMap writes.
 */
package eldevan.connector.gcp.service;

import com.google.gson.Gson;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.Domain;
import eldevan.connector.gcp.model.v1.DomainAlias;
import eldevan.connector.gcp.model.v1.Domains;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

/**
 * The HTTP executor and connector instance come from AbstractGCPService, and every URL is built
 * from getBaseURL.
 */
public class DomainService extends AbstractGCPService
{
    private static final ConnectorLogger _log = ConnectorLogger.getLogger(DomainService.class);

    public DomainService(GoogleAppsDirect connInstance)
    {
        super(connInstance);
    }

    /**
     * Iterate and return all the domains under the customer
     */
    @Override
    public Iterator<Map<String, Object>> iterate(final Filter filter)
    {
        _log.info(() -> "Starting iteration of domains");
        GSuiteHttpRequest<Domains> getDomainsRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, getBaseURL());
        // The whole domain list comes back in one response, which is why IterateNextPage has
        // nothing to return.
        GSuiteHttpResponse<Domains> response = gSuiteHttpExecutor.executeWithRetry(getDomainsRequest, Domains.class);

        if (response.isSuccess())
        {
            Domains domains = response.getResponse();
            // The null check here only guards the log message; the code below reads
            // domains.getDomains() directly.
            _log.info(() -> "Call to GSuite succeeded to get list of domains, Number of domains -" + (domains != null ? Util.size(domains.getDomains()) : "0"));
            Map<String, Map<String, Object>> objectsmap = new HashMap<>();

            if (domains.getDomains().size() > 0)
            {
                for (Domain domain : domains.getDomains())
                {
                    // Entries are keyed by domain name, so two domains with the same name collapse
                    // into one entry and the later one wins.
                    objectsmap.put(domain.getDomainName(), populateDomainMap(domain));
                }
            }

            // An empty result gives an empty iterator rather than null, so callers can loop
            // without a null check.
            return Util.isEmpty(objectsmap) ? Collections.emptyIterator() : objectsmap.values().iterator();
        }
        else
        {
            // A failed listing is thrown rather than returned as an empty iterator, so an API
            // error is never mistaken for "no domains".
            ConnectorException exception = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Domain iteration failed with error - " + exception.getMessage());
            throw exception;
        }
    }

    @Override
    public Iterator<Map<String, Object>> IterateNextPage()
    {
        // Paging is not implemented for domains
        return Collections.emptyIterator();
    }

    /**
     * Get details of a specific domain, based upon the domain name
     */
    @Override
    public Map<String, Object> get(String id)
    {
        _log.info(() -> "Processing get request for domain " + id);
        // The domain name is the path key, so an id of "example.com" requests
        // .../customer/my_customer/domains/example.com when no customerID is configured.
        String url = getBaseURL() + "/" + id;
        GSuiteHttpRequest<Domain> getDomainRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, url);
        GSuiteHttpResponse<Domain> response = gSuiteHttpExecutor.executeWithRetry(getDomainRequest, Domain.class);

        if (response.isSuccess())
        {
            _log.info(() -> "Get request succeeded for domain " + id);
            return populateDomainMap(response.getResponse());
        }
        else
        {
            // A 404 becomes ObjectNotFoundException so callers such as update can tell a missing
            // domain apart from other API errors, which become ConnectorException.
            if (404 == response.getResponseCode())
            {
                _log.warn(() -> "No domain found with name as  " + id);
                throw new ObjectNotFoundException(String.valueOf(id) + " not found!!");
            }

            ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Failed to get domain: " + id + " with error: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Create a domain with the specified domain name
     */
    @Override
    public Result create(String id, List<Item> items)
    {
        _log.info(() -> "Create domain request received for " + id);
        Domain domain = new Domain();
        boolean isResourcePermissionInPlan = false;

        for (Item item : Util.safeIterable(items))
        {
            switch (item.getName())
            {
                case "domainName":
                    // A null value leaves the name unset, and the request is then rejected by the
                    // mandatory-name check after the loop.
                    if (Objects.nonNull(item.getValue()))
                    {
                        domain.setDomainName(item.getValue().toString());
                    }
                    break;
                case "domainAlias":
                    if (Objects.nonNull(item.getValue()))
                    {
                        Gson gsonDomainAlias = new Gson();
                        List<DomainAlias> domainAliases = new ArrayList<>();
                        // Each value is parsed as one JSON alias object, and a new list replaces
                        // the previous one, so only the last domainAlias item in the plan is sent.
                        DomainAlias domainAlias = gsonDomainAlias.fromJson(item.getValue().toString(), DomainAlias.class);
                        domainAliases.add(domainAlias);
                        domain.setDomainAliases(domainAliases);
                    }
                    break;
                case "resourcePermissions":
                    // Permissions are only noted here and applied after the POST succeeds, because
                    // they target the created domain's name from the response.
                    isResourcePermissionInPlan = true;
                    break;
                case "objectType":
                    break;
                default:
                    // An unrecognised item is marked failed on the item itself but does not stop
                    // the create.
                    _log.debug(() -> "Failing attribute from provisioning plan for create Domain - " + item.getName());
                    Result res = new Result(Result.Status.Failed);
                    res.fail(String.format("Invalid item to %s", "Create"));
                    item.setResult(res);
                    break;
            }
        }

        // The name check runs after the loop because domainName may appear anywhere in the item
        // list.
        if (Util.isEmpty(domain.getDomainName()))
        {
            throw new InvalidRequestException("Mandatory attribute missing in domain create request : domainName");
        }

        GSuiteHttpRequest<Domain> createDomainRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST, getBaseURL(), true, domain);
        GSuiteHttpResponse<Domain> response = gSuiteHttpExecutor.executeWithRetry(createDomainRequest, Domain.class);
        Result result = new Result();

        if (response.isSuccess())
        {
            _log.info(() -> "Create request succeeded for domain " + domain.getDomainName());

            if (isResourcePermissionInPlan)
            {
                IamPolicyService iamPolicyService = new IamPolicyService(getConnInstance());
                // The target "domain:" plus the returned name matches the objectID format produced
                // by populateDomainMap.
                iamPolicyService.provisionResourcePermissions(items, "domain:" + response.getResponse().getDomainName());
            }

            result.setStatus(Result.Status.Committed);
            result.setObject(populateDomainMap(response.getResponse()));
        }
        else
        {
            ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Failed to create domain: " + domain.getDomainName() + " with error:" + ex.getMessage());
            // Unlike get and iterate, a failed create is recorded in the Result instead of being
            // thrown.
            result.fail(ex);
        }
        return result;
    }

    /**
     * Update is only supported to manage resource permissions for the domain
     */
    @Override
    public Result update(String id, List<Item> items) throws ConnectorException, ObjectNotFoundException, IllegalArgumentException, UnsupportedOperationException
    {
        Result result;

        // The match here ignores case, unlike the exact match in create, and the full item list,
        // other items included, is passed on to the IAM service.
        if (items.stream().anyMatch(item -> "resourcePermissions".equalsIgnoreCase(item.getName())))
        {
            // get throws ObjectNotFoundException for an unknown domain, so permissions are not
            // provisioned for a missing domain.
            Map<String, Object> domain = get(id);
            IamPolicyService iamPolicyService = new IamPolicyService(getConnInstance());
            // The objectID from the map already has the "domain:" prefix, for example
            // "domain:example.com".
            iamPolicyService.provisionResourcePermissions(items, (String) domain.get("objectID"));
            result = new Result(Result.Status.Committed);
        }
        else
        {
            result = new Result(Result.Status.Failed);
            result.fail(String.format("Invalid item to %s", "Update"));
        }
        return result;
    }

    /**
     * Delete the resource with given id
     */
    @Override
    public Result delete(String id, Map<String, Object> options)
    {
        _log.info(() -> "Delete domain request received for " + id);
        String url = getBaseURL() + "/" + id;
        GSuiteHttpRequest<Domain> deleteDomainRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.DELETE, url, true);
        GSuiteHttpResponse<Domain> response = gSuiteHttpExecutor.executeWithRetry(deleteDomainRequest, Domain.class);
        Result result = new Result();

        if (response.isSuccess())
        {
            _log.info(() -> "Delete request succeeded for domain " + id);
            result.setStatus(Result.Status.Committed);
        }
        else
        {
            // As in create, a failed delete is reported through the Result rather than thrown.
            ConnectorException ex = new ConnectorException(GSuiteUtility.getErrorMessage(response));
            _log.error(() -> "Failed to delete domain: " + id + " with error: " + ex.getMessage());
            result.fail(ex);
        }
        return result;
    }

    /**
     * build the base URL for domain service 
     */
    private String getBaseURL()
    {
        String customerID = getConnInstance().getConfig().getString("customerID");
        // With no customerID the "my_customer" alias is used; a configured customerID of "C01"
        // gives .../customer/C01/domains.
        return "https://www.googleapis.com/admin/directory/v1/customer/" + (Util.isEmpty(customerID) ? "my_customer" : customerID) + "/domains";
    }

    /**
     * Build the domain map that is used during provisioning operations
     */
    private Map<String, Object> populateDomainMap(Domain domain)
    {
        // The map is copied into a HashMap so that its key set can be trimmed below.
        Map<String, Object> map = new HashMap<>(JsonUtil.toMap(domain.toJson()));
        Set<String> keys = map.keySet();
        // retainAll on the key set removes map entries whose names are not schema attributes.
        keys.retainAll(getConnInstance().getSchema().getAttributeNames());
        // objectID and objectType are added after the trim, so they are present even when the
        // schema does not list them.
        map.put("objectID", "domain:" + domain.getDomainName());
        map.put("objectType", "domain");
        return map;
    }
}
