package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;

/**
 * A {@link eldevan.Connector} that manages the following
 * resources or objects in Google Apps Direct
 *
 *  <ul>
 *   <li>Users</li>
 *   <li>Groups</li>
 *  </ul>
 *
 */
public class GoogleAppsDirect extends AbstractConnector {

    private static ConnectorLogger _logger;

    private boolean _grpAgg;
    private String _domainName;
    boolean _loadMembershipOnly;
    private Map _jsonObject;


    /**
     * Check whether the domain of an email address is the configured domain
     * @param email Email address of user
     * @return true if the email's domain equals the configured domain, else false
     */
    private Boolean checkDomain(String email){
        Boolean result = false;
        if(Util.isNotNullOrEmpty(email)){
            // Takes everything after the first '@'; with no '@', indexOf gives -1 and the whole
            // string is compared. The match ignores case, and a null or empty email yields false.
            String domainName = email.substring(email.indexOf('@') + 1, email.length());
            if(_domainName.equalsIgnoreCase(domainName)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Utility method to get members of GoogleApps Direct Group
     * @param groupEmail Email address of group
     * @param groupMap Map containing details of group fetched from Google Apps Direct
     * @param id ID of group
     * @throws IOException Thrown if any write or read to Group fails
     *
     */
    @SuppressWarnings("unchecked")
    void getMembers(String groupEmail,Map<String, Object> groupMap, String id) throws IOException {
        StringBuffer apiUrl = null;
        List<Map<String, String>> listObj = null;
        // Starts empty so the first request carries no pageToken. The loop ends once a page has no
        // nextPageToken.
        String pageToken = new String();
        List<String> managers = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        List<String> members = new ArrayList<>();
        Map<String,Object> resultObj = null;
        do{
            apiUrl = new StringBuffer("");
            apiUrl.append("https://www.googleapis.com/admin/directory/v1/groups/");
            // The group id, when given, takes precedence over the email in the URL.
            if(Util.isNotNullOrEmpty(id)) {
                apiUrl.append(id);
            }else{
                apiUrl.append(checkSpecialCharacter(groupEmail));
            }
            apiUrl.append("/members");
            if (Util.isNotNullOrEmpty(pageToken)) {
                apiUrl.append("?pageToken=" + pageToken);
            }
            // Either flag routes the read through the multithreaded call, which returns its own
            // map. Otherwise the page is read back from the shared _jsonObject.
            if(_loadMembershipOnly || _grpAgg){
                resultObj = processReadRequestMultithreaded(apiUrl.toString(),false);
            }else {
                if(GSuiteUtility.isNotNull(_jsonObject)){
                    // Clearing first keeps keys from the previous page, notably nextPageToken,
                    // from surviving into this one. A stale token would make the loop repeat
                    // forever.
                    _jsonObject.clear();
                }
                processReadRequest(apiUrl.toString(), false);
                resultObj = _jsonObject;
            }
            pageToken = (String) resultObj.get("nextPageToken");
            listObj = (List<Map<String, String>>) resultObj.get("members");
            if (listObj != null){
                for (Map<String, String> map : listObj) {
                    boolean isPrimaryDomain = true;
                    // With no configured domain, every member is kept. Otherwise only members
                    // whose email domain matches are kept.
                    if(Util.isNullOrEmpty(_domainName)) {
                        members.add((String) map.get("id"));
                    }else{
                        isPrimaryDomain = checkDomain((String) map.get("email"));
                        if(isPrimaryDomain) {
                            members.add((String) map.get("id"));
                        }
                    }
                    // Owners and managers are collected by email and regardless of domain. Members
                    // are collected by id.
                    String role = (String)map.get("role");
                    if(role.equals("MANAGER")){
                        managers.add((String)map.get("email"));
                    }
                    if(role.equals("OWNER")){
                        owners.add((String)map.get("email"));
                    }
                }
            }
        }while(Util.isNotNullOrEmpty(pageToken));
        // Keys are added only for non-empty lists, so a group with no owners has no OWNERS entry
        // rather than an empty one.
        if(!Util.isEmpty(members)){
            groupMap.put("MEMBERS",members);
        }
        if(!Util.isEmpty(owners)){
            groupMap.put("OWNERS",owners);
        }
        if(!Util.isEmpty(managers)) {
            groupMap.put("MANAGERS",managers);
        }
    }

    /**
     *Utility method to add or remove delegates on GoogleApps direct account
     * @param delegatorEmail Email address of delegator
     * @param delegates list of delegate email addresses
     * @param operation Either Add (1) or Remove (2) operation is performed on delegates
     */
    private void addRemoveDelegatesWithServiceAccount(String delegatorEmail, List delegates, int operation) {
        StringBuffer apiUrl = null;
        StringBuffer body = new StringBuffer();
        String methodType = "";
        for(int i=0;i<delegates.size();i++) {
            apiUrl = new StringBuffer("");
            apiUrl.append("https://www.googleapis.com/gmail/v1/users/");
            apiUrl.append(delegatorEmail);
            apiUrl.append("/settings/delegates/");
            String delegate = (String)delegates.get(i);
            // Operation 1 posts a JSON body naming the delegate. Operation 2 sends a DELETE to the
            // delegate's URL with no body.
            switch (operation) {
                case 1:
                    _logger.debug(() -> {
                        return "Add User Delegates for email - " + delegatorEmail;
                    });
                    body = delegatesInJSONFormat(delegate);
                    methodType = "POST";
                    break;
                case 2:
                    _logger.debug(() -> {
                        return "Remove User Delegates for email - " + delegatorEmail;
                    });
                    apiUrl.append(delegates.get(i));
                    body = null;
                    methodType = "DELETE";
                    break;
            }
            processUpdateRequestUserDelegate(apiUrl.toString(), methodType,body,delegatorEmail);
        }
    }

    private void addRemoveDelegatesWithClientCredentials(String delegatorEmail, List delegates, int operation) {
        StringBuffer apiUrl = null;
        StringBuffer body = new StringBuffer();
        String methodType = "";
        for(int i=0;i<delegates.size();i++) {
            apiUrl = new StringBuffer("");
            String[] emailParts = delegatorEmail.split("@");
            apiUrl.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
            if(Util.isNotNullOrEmpty(_domainName)) {
                apiUrl.append(_domainName);
            }else{
                if(emailParts != null && emailParts.length > 1) {
                    apiUrl.append(emailParts[1]);
                }
            }
            apiUrl.append("/" + emailParts[0]);
            apiUrl.append("/delegation");
            switch (operation) {
                case 1:
                    _logger.debug(() -> {
                        return "Add User Delegates for email - " + delegatorEmail;
                    });
                    // escape the delegate address for use inside an XML attribute value
                    String address = String.valueOf(delegates.get(i)).replace("&", "&amp;")
                            .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                    body = new StringBuffer();
                    body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    body.append("<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:apps=\"http://schemas.google.com/apps/2006\">");
                    body.append("<apps:property name=\"address\" value=\"" + address + "\" />");
                    body.append("</atom:entry>");
                    methodType = "POST";
                    break;
                case 2:
                    _logger.debug(() -> {
                        return "Remove User Delegates for email - " + delegatorEmail;
                    });
                    apiUrl.append("/" + delegates.get(i));
                    body = null;
                    methodType = "DELETE";
                    break;
            }
            processUpdateRequest(apiUrl.toString(), true,methodType,body,false);
        }
    }


    void addRemoveUserDelegates(String delegateEmail,List delegates, int delegatesOp) {
        String grantType = getConfig().getString("grantType");
        _logger.debug(() -> {
            return "Grant Type for access token = "+grantType;
        });
        // A missing grantType defaults to CLIENT_CREDENTIALS. A value that names no GrantType
        // constant makes valueOf throw IllegalArgumentException before the switch.
        GSuiteConstants.GrantType type = Util.isNotNullOrEmpty(grantType) ? GSuiteConstants.GrantType.valueOf(grantType) : GSuiteConstants.GrantType.CLIENT_CREDENTIALS;
        switch (type) {
            case SERVICE_ACCOUNT :
                addRemoveDelegatesWithServiceAccount(delegateEmail, delegates, delegatesOp);
                break;
            case CLIENT_CREDENTIALS :
                addRemoveDelegatesWithClientCredentials(delegateEmail, delegates, delegatesOp);
                break;
            default:
                _logger.error(() -> {
                    return "Unable to addRemoveDelgates - Invalid Grant Type. Provided value: "+grantType;
                });
                throw new ConnectorException("Unsupported Grant Type for access token generation","google_apps_direct_error_suggestion_test_connection_failed",null);
        }
    }

    public String getVerificationStatus(String delgateEmailString){
        String verificationStatus = "";
        // Statuses are tried in array order, each in lower case and then upper case, and the first
        // hit wins. Mixed case such as "(Accepted)" matches nothing and yields "".
        for(String status:new String[]{"(accepted)","(expired)","(pending)","(rejected)","(verificationStatusUnspecified)"} ){
            if(delgateEmailString.contains(status)){
                verificationStatus = status;
                break;
            }else{
                if(delgateEmailString.contains(status.toUpperCase())){
                    verificationStatus = status.toUpperCase();
                    break;
                }
            }
        }
        String verificationStatusToLog = verificationStatus;
        _logger.debug(() -> {
            return " Returning verificationStatus : " + verificationStatusToLog;
        });
        return verificationStatus;
    }

    public List<String> parseDelgateEmails(List<String> delgates){
        List<String> delgateList = new ArrayList<>();

        // A null or empty input gives an empty list. Otherwise order is preserved, one parsed
        // entry per input.
        if(!Util.isEmpty(delgates)) {
            for (String delgate : delgates) {
                delgateList.add(parseDelegateEmail(delgate));
            }
        }
        return delgateList;
    }

    public String parseDelegateEmail(String delegateEmailString){

        String verificationStatus = getVerificationStatus(delegateEmailString);
        // Strings without a recognised status are returned unchanged.
        if(Util.isNotNullOrEmpty(verificationStatus)){
            delegateEmailString = delegateEmailString.substring(0,delegateEmailString.indexOf(verificationStatus)).trim();
        }

        return delegateEmailString;
    }

    public StringBuffer delegatesInJSONFormat(String delgateEmailString){

        Map<String,String> emailMap = new HashMap<>();
        String delegateEmail = parseDelegateEmail(delgateEmailString);
        emailMap.put("delegateEmail",delegateEmail);
        String delgateJson = JsonUtil.toJson(emailMap);
        _logger.debug(() -> {
            return " delegates JSON : " + delegateEmail;
        });

        return new StringBuffer(delgateJson);
    }

}
