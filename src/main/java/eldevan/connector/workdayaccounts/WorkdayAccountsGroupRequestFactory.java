package eldevan.connector.workdayaccounts;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;

import eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
import eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType;
import eldevan.connector.workday.xml.humanResource.Get_Assign_UserBased_Security_Group_Request;
import eldevan.connector.workday.xml.humanResource.Response_FilterType;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectType;
import eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupReferenceEnumeration;

/**
 * The class that contains the methods to create the request xml to get the list of user based
 * security groups.
 *
 */
public class WorkdayAccountsGroupRequestFactory {

    /**
     * The logger
     */
    private static ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsGroupRequestFactory.class);
    
    /**
     * Only static factory methods are used, so instances are never created.
     */
    private WorkdayAccountsGroupRequestFactory() {
        
    }

    /**
     * Api to get the Get_Assign_UserBased_Security_Group_Request xml
     * 
     * @param pageNumber
     *            the pageNumber
     * @param pageSize
     *            the page size
     * @param id
     *            the security id
     * @return the request xml
     */
    public static String getGroupRequest(int pageNumber, int pageSize, String id) {
        
        return createSecurityGroupRequest(pageNumber, pageSize, id);
       
    }

    /**
     * Api to get the Get_Assign_UserBased_Security_Group_Request xml
     * 
     * @param pageNumber
     *            the pageNumber
     * @param pageSize
     *            the page size
     * @param id
     *            the security id
     * @return the request xml
     */
    private static String createSecurityGroupRequest(int pageNumber, int pageSize, String id) {

        // The message is supplied through a lambda, matching the other debug calls in this class.
        logger.debug(() -> {
            return "Creating User based  Security group request ";
        });
        
        // Create the  Get_Assign_UserBased_Security_Group_Request object
        Get_Assign_UserBased_Security_Group_Request securityGroupRequest = new Get_Assign_UserBased_Security_Group_Request();
        
        //Set the version
        securityGroupRequest.setLocalVersion("v32.1");

        //Add the security id
        if (id != null) {
            // With a null id no reference criteria are attached, so the request names no
            // particular security group.
            securityGroupRequest.setAssign_UserBased_Security_Groups_Request_ReferencesType(
                    getRequestForSecurityId(id));
        }

        // Add the response filter
        if (pageSize > 0) {
            // A page size of zero or less leaves out the whole response filter, so pageNumber is
            // ignored as well.
            securityGroupRequest.setResponse_FilterType(getResponseFilter(pageNumber, pageSize));
        }

        // Nothing changes the request between this log call and the return, so the logged XML
        // matches what is returned.
        logger.debug(() -> {

            return "User based Security group request: " + securityGroupRequest.toXML();

        });

        // The request is serialized again here rather than reusing the logged text.
        return securityGroupRequest.toXML();

    }

    
    /**
     * Api to create the Assign_UserBased_Security_Groups_Request_ReferencesType object for the
     * security Id
     * 
     * @param id
     *            the security Id
     * @return the Assign_UserBased_Security_Groups_Request_ReferencesType object
     * 
     */
    private static Assign_UserBased_Security_Groups_Request_ReferencesType getRequestForSecurityId(
            String id) {
        // Builds the nesting reference type, then criteria choice, then list, then object, then
        // ID, for a single group.
        Assign_UserBased_Security_Groups_Request_ReferencesType assign_UserBased_Security_Groups_Request_ReferencesType = new Assign_UserBased_Security_Groups_Request_ReferencesType();
        
        // Add the local Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 object
        Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 param = new Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0();
        // The list holds exactly one group reference, the one for the given id.
        List<UserBased_Security_GroupObjectType> localUserBased_Security_Group_Reference = new ArrayList<UserBased_Security_GroupObjectType>();
        UserBased_Security_GroupObjectType user_based_Security_GroupObjectIDType = new UserBased_Security_GroupObjectType();
        UserBased_Security_GroupObjectIDType idType = new UserBased_Security_GroupObjectIDType();
        idType.setString(id);
        UserBased_Security_GroupReferenceEnumeration based_Security_GroupReferenceEnumeration
                = new UserBased_Security_GroupReferenceEnumeration();
        // The id is always tagged as a Tenant_Security_Group_ID, so callers must pass that kind of
        // identifier.
        based_Security_GroupReferenceEnumeration
                .setUserBased_Security_GroupReferenceEnumeration("Tenant_Security_Group_ID");
        idType.setType(based_Security_GroupReferenceEnumeration);
        // The typed ID has to be set on idType before it is added here, so the reference carries
        // both value and type.
        user_based_Security_GroupObjectIDType.addID(idType);
        localUserBased_Security_Group_Reference.add(user_based_Security_GroupObjectIDType);
        param.setUserBased_Security_Group_Reference(localUserBased_Security_Group_Reference);
        assign_UserBased_Security_Groups_Request_ReferencesType
                .setLocalAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0(param);
        return assign_UserBased_Security_Groups_Request_ReferencesType;
    }
    
    /**
     * Api to create the Response_FilterType object for the input page nummber  and page size
     * 
     * @param pageNumber
     *            the pageNumber
     * @param pageSize
     *            the page size
     * @return the Response_FilterType object
     */
    private static Response_FilterType getResponseFilter(int pageNumber, int pageSize) {
        
        Response_FilterType responseFilter = new Response_FilterType();
        // Both values are passed through unchanged; the caller only builds this filter when
        // pageSize is positive.
        responseFilter.setPage(pageNumber); // Set the page numbers
        responseFilter.setCount(pageSize); // Set the page size
        return responseFilter;
    }

}
