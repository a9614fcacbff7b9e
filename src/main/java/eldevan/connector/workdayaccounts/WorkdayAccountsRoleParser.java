/*
 * Turns a raw Workday XML response into one map per worker, holding the worker ID and a list of
 * role##organization strings. prepareWorkerWithRoles reads the namespace declarations from the
 * whole response once, splits the response into worker fragments at the root path and passes each
 * fragment to extractWorkerWithRoles. A cut-out fragment loses the declarations made on its
 * ancestors, so insertNamespacesInTag adds every extracted prefix back onto the fragment's first
 * tag before any XPath runs on it. Role fragments get the same treatment and are then paired with
 * each organization ID found under them.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.VTDXmlUtil;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class prepares worker objects with their roles as role_id##organization_name pairs from the response
 */
public class WorkdayAccountsRoleParser {

    private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkdayAccountsRoleParser.class);

    /**
     * Private constructor
     */
    private WorkdayAccountsRoleParser() {
    }

    /**
     * Root path used when none is configured and when the configured one is "//".
     */
    private static final String DEFAULT_PLACEHOLDER = "/";

    /**
     * Method for preparing workers with roles as a list
     *
     * @param rawResponse       raw response from Workday
     * @param rootPath          root path to detect response children
     * @param attributeMappings Map<String,String> of account schema attributes
     * @return list of workers with their worker id and roles
     */
    public static List<Map<String, Object>> prepareWorkerWithRoles(String rawResponse, String rootPath, Map<String, String> attributeMappings) {
        List<Map<String, Object>> workersWithRoleDetails = new ArrayList<Map<String, Object>>();
        // This single map is reused for every fragment and XPath below, so any prefix the XPaths
        // use, such as ns1, must be declared in the full response.
        Map<String, String> namespacePrefixAndUrlMap = SdkUtils.extractNamespaces(rawResponse);
        if (Util.isEmpty(namespacePrefixAndUrlMap)) {
            LOGGER.debug(() -> "XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
        }
        // Any failure ends parsing and is reported to the caller.
        try {
            // A null response yields an empty list rather than an error.
            if (rawResponse != null) {
                if (Util.isEmpty(rootPath)) {
                    LOGGER.debug(() -> "Root path not configured. Setting to default.");
                    rootPath = DEFAULT_PLACEHOLDER;
                }
                // An empty root path and "//" both end up as "/".
                if (Util.isNotNullOrEmpty(rootPath) && rootPath.equals("//")) {
                    LOGGER.debug(() -> "Root path found '//'. Overriding to '/'.");
                    rootPath = DEFAULT_PLACEHOLDER;
                }
                List<String> accounts = VTDXmlUtil.extractNodes(rawResponse, rootPath,
                    namespacePrefixAndUrlMap);
                LOGGER.debug(() -> "Worker count : " + accounts.size());
                // Produces one map per extracted worker node, in the order extractNodes returns
                // them.
                for (String account : accounts) {
                    workersWithRoleDetails.add(extractWorkerWithRoles(account, attributeMappings,
                        namespacePrefixAndUrlMap));
                }
            }
        } catch (Exception e) {
            // A failure on any single worker discards the results gathered so far and reaches the
            // caller as an IllegalStateException.
            LOGGER.error(() -> "Exception while extracting role for Worker : ", e);
            throw new IllegalStateException("Exception while extracting role for Worker", e);
        }
        return workersWithRoleDetails;
    }

    /**
     * Only the mapping keys WORKER_ID and ORG_ROLE##ORG_NAME, matched case-insensitively, are
     * read, and their values are XPaths. Every other mapping is ignored. The worker ID is stored
     * under the key's own spelling, while roles always go under the fixed key ORG_ROLE##ORG_NAME.
     */
    private static Map<String, Object> extractWorkerWithRoles(String rawResponse, Map<String, String> attributeMappings, Map<String, String> namespacePrefixAndUrlMap) throws Exception {
        rawResponse = insertNamespacesInTag(rawResponse, namespacePrefixAndUrlMap);
        Map<String, Object> workerWithRoleDetails = new HashMap<String, Object>();
        String workerId = null;
        for (Map.Entry<String, String> schemaAttribute : attributeMappings.entrySet()) {
            if (schemaAttribute.getKey().equalsIgnoreCase("WORKER_ID")) {
                workerId = (String) VTDXmlUtil.evaluateXpath(rawResponse, namespacePrefixAndUrlMap, schemaAttribute.getValue());
                workerWithRoleDetails.put(schemaAttribute.getKey(), workerId);
            }
            if (schemaAttribute.getKey().equalsIgnoreCase("ORG_ROLE##ORG_NAME")) {
                List<String> organizationRoles = VTDXmlUtil.extractNodes(rawResponse, schemaAttribute.getValue(),
                    namespacePrefixAndUrlMap);
                final List<String> logParam = organizationRoles;
                LOGGER.debug(() -> "Total roles represent : " + logParam.size());

                List<String> list = new ArrayList<String>();
                for (String organizationRole : organizationRoles) {
                    // extractNodes returns each role node detached from the worker fragment's
                    // declarations, so the prefixes are added again here.
                    organizationRole = insertNamespacesInTag(organizationRole, namespacePrefixAndUrlMap);
                    list.addAll(prepareRoleWithOrganizationName(organizationRole, namespacePrefixAndUrlMap));
                }
                // Roles from all role nodes are flattened into one list.
                workerWithRoleDetails.put("ORG_ROLE##ORG_NAME", list);
            }
        }
        return workerWithRoleDetails;
    }

    /**
     * Both XPaths are fixed, use the ns1 prefix and are evaluated relative to the role fragment.
     * For example, role Manager with organization IDs [A, B] gives [Manager##A, Manager##B], and a
     * single string A gives [Manager##A]. Any other result type gives an empty list.
     */
    private static List<String> prepareRoleWithOrganizationName(String roleResponse, Map<String, String> namespacePrefixAndUrlMap) throws Exception {
        List<String> roles = new ArrayList<String>();

        String xpathForRoleName = "ns1:Organization_Role_Reference/ns1:ID[@ns1:type='Organization_Role_ID']";
        String xpathForOrganizationName = "ns1:Organization_Role_Data/ns1:Role_Assigner_Reference/ns1:ID[@ns1:type='Organization_Reference_ID']";

        Object roleName = VTDXmlUtil.evaluateXpath(roleResponse, namespacePrefixAndUrlMap, xpathForRoleName);
        Object orgName = VTDXmlUtil.evaluateXpath(roleResponse, namespacePrefixAndUrlMap, xpathForOrganizationName);

        if (orgName instanceof List) {
            List<String> orgNames = (List<String>) orgName;
            for (String name : orgNames) {
                String roleOrgName = roleName + "##" + name;
                roles.add(roleOrgName);
            }
        } else if (orgName instanceof String) {
            String roleOrgName = roleName + "##" + orgName;
            roles.add(roleOrgName);
        }
        return roles;
    }

    /**
     * Adds the namespace declarations to the first tag of the given XML fragment
     */
    private static String insertNamespacesInTag(String response, Map<String, String> namespacePrefixAndUrlMap) {
        if (Util.isNotNullOrEmpty(response)) {
            // The first ">" is taken as the end of the opening tag. For example, "<ns1:Worker>..."
            // with {ns1=urn:x} becomes "<ns1:Worker xmlns:ns1="urn:x">...".
            int firstClosingTagIndex = response.indexOf(">");
            if (firstClosingTagIndex != -1) {
                StringBuilder firstTag = new StringBuilder(response.substring(0, firstClosingTagIndex));
                // The rest keeps the ">" itself, so the declarations land just inside the opening
                // tag.
                String restResponse = response.substring(firstClosingTagIndex, response.length());
                for (Map.Entry<String, String> namespacePrefixAndUrl : namespacePrefixAndUrlMap.entrySet()) {
                    firstTag.append(new StringBuilder(" xmlns:").append(namespacePrefixAndUrl.getKey()).append("=\"")
                        .append(namespacePrefixAndUrl.getValue()).append("\"").toString());
                }
                StringBuilder modifiedResponse = new StringBuilder();
                modifiedResponse.append(firstTag);
                modifiedResponse.append(restResponse);
                return modifiedResponse.toString();
            }
        }
        // A null or empty fragment, or one without any ">", is returned unchanged.
        return response;
    }

}
