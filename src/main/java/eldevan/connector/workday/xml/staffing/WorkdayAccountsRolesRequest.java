/*
 * Builds a SOAP request that adds or removes organization roles for one worker, with every input
 * read from the config map given to the constructor. toXml goes through prepareRequest, which
 * makes the header from the "user" and "password" entries and puts it together with the body from
 * getRequestBody. The body is one role event aimed at the worker named by WORKER_ID and typed by
 * WORKER_TYPE. Each role id found in "Role_Items" becomes its own assignment entry, built by
 * prepareRoleAssignmentData from the helper builders. The item's operation decides whether the
 * worker goes on the add or the remove list.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.Item;
import eldevan.connector.workday.SOAPXMLRequestUtility;

@SuppressWarnings("unchecked")
public class WorkdayAccountsRolesRequest implements XmlRequest {
    /**
     * Only read, never changed. getRequestBody loops over its "Role_Items" entry, so that entry
     * must be a List of Item.
     */
    private Map<String,Object> configMap = null;
    
    /**
     * Passed to every LoggingUtil.debug call as the logging source.
     */
    private Class<WorkdayAccountsRolesRequest> CLASS = WorkdayAccountsRolesRequest.class;
    
    public WorkdayAccountsRolesRequest(Map<String,Object> config) {
        this.configMap = config;
    }
    
    @Override
    public String toXml() {
        return prepareRequest();
    }
    
    /**
     * Prepare the soap request
     * @return Soap request in String
     */
    private String prepareRequest() {
        String requestStr = new String();
        String username = (String) this.configMap.get("user");
        String password = (String) this.configMap.get("password");
        // The whole config map goes to the header builder along with the credentials. The body is
        // built on its own and joined with the header afterwards.
        String header = SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(username, password, this.configMap);
        String body = getRequestBody();
        requestStr = SOAPXMLRequestUtility.createXMLSOAPRequest(header, body);
        return requestStr;
    }
    /**
     * Prepare the soap body for provisioning role of a selective role of an organization to employee
     * @return Soap body in String
     */
    private String getRequestBody() {
        StringBuilder body = new StringBuilder();
       
        // Read once and reused as the type of the assignee ID, both for the event target and for
        // every add or remove reference.
        String workerType = (String) this.configMap.get("WORKER_TYPE");
        
        Assign_Roles_Request assign_Roles_Request = new Assign_Roles_Request();
        Assign_Roles_RequestType assign_Roles_RequestType = new Assign_Roles_RequestType();
        Business_Process_ParametersType business_Process_Parameters = new Business_Process_ParametersType();
        // Auto_Complete and Run_Now are both set to true on every request this class builds.
        business_Process_Parameters.setAuto_Complete(true);
        business_Process_Parameters.setRun_Now(true);
        
        assign_Roles_RequestType.setBusiness_Process_Parameters(business_Process_Parameters);
        
        Assign_Roles_Event_DataType assign_Roles_Event_Data = new Assign_Roles_Event_DataType();
        
        String assigneeId = (String) this.configMap.get("WORKER_ID");
        
        // The event target and each assignment's assignee come from the same WORKER_ID and
        // WORKER_TYPE.
        assign_Roles_Event_Data.setEvent_Target_Assignee_Reference(getRoleSelectorReference(assigneeId, workerType));
        
        // This is the default organization for every assignment. The optional item below is only
        // consulted for ORG_ROLE##ORG_NAME roles.
        String orgReferenceId = (String) this.configMap.get("Organization_Reference_ID");
        Item orgRefIdItem = null;
        if(this.configMap.containsKey("Organization_Reference_ID_Item")){
            orgRefIdItem = (Item) this.configMap.get("Organization_Reference_ID_Item");
        }
        List<Item> roleItems = (List<Item>) this.configMap.get("Role_Items");
        for (Item roleItem : roleItems) {
            
            Object value = roleItem.getValue();
            // A list value gives one assignment per element and a string gives one. Any other
            // value, null included, fails both checks and adds nothing.
            if(value instanceof List<?>){
                List<String> roleIds = (List<String>) value;
                LoggingUtil.debug(CLASS, "Role value found as List : {0} ", new Object[]{roleIds});
                for (String roleId : roleIds) {
                    
                    Assign_Roles_Role_Assignment_DataType assign_Roles_Role_Assignment_Data = prepareRoleAssignmentData(roleItem, orgRefIdItem, orgReferenceId, roleId, assigneeId, workerType);
                    
                    assign_Roles_Event_Data.addAssign_Roles_Role_Assignment_Data(assign_Roles_Role_Assignment_Data);
                }
            }
            else if (value instanceof String){
                LoggingUtil.debug(CLASS, "Role value found as String : {0} ", new Object[]{value});
                String roleId = (String) value;
            
                Assign_Roles_Role_Assignment_DataType assign_Roles_Role_Assignment_Data = prepareRoleAssignmentData(roleItem, orgRefIdItem, orgReferenceId, roleId, assigneeId, workerType);
            
                assign_Roles_Event_Data.addAssign_Roles_Role_Assignment_Data(assign_Roles_Role_Assignment_Data);
            }
        }
        
        assign_Roles_RequestType.setAssign_Roles_Event_Data(assign_Roles_Event_Data);
        assign_Roles_Request.setAssign_Roles_Request(assign_Roles_RequestType);
        
        // Carriage returns and line feeds are removed across the whole XML, including any inside
        // the values.
        body.append(assign_Roles_Request.toXml().replace("\n", "").replace("\r", ""));
        // Logs the full body together with the current time.
        LoggingUtil.debug(CLASS, "Assign Role request Date : {0} : body: {1}", new Object[]{new Date(), body});
        return body.toString();
    }
    
    /**
     * Each call builds a fresh reference holding one ID, so the event target and each assignment
     * entry get separate objects.
     */
    protected Rolee_SelectorObjectType getRoleSelectorReference(String assigneeId, String workerType) {
        Rolee_SelectorObjectType event_Target_Assignee_Reference = new Rolee_SelectorObjectType();
        Rolee_SelectorObjectIDType assigneeRefArr = new Rolee_SelectorObjectIDType();
        Rolee_SelectorReferenceEnumeration rolee_SelectorReferenceEnumeration = new Rolee_SelectorReferenceEnumeration();
        rolee_SelectorReferenceEnumeration.setRolee_SelectorReferenceEnumeration(workerType);
        
        assigneeRefArr.setString(assigneeId);
        assigneeRefArr.setType(rolee_SelectorReferenceEnumeration);
        event_Target_Assignee_Reference.addID(assigneeRefArr);
        return event_Target_Assignee_Reference;
    }
    
    protected Assignable_RoleObjectIDType getAssignableRoleReference(String roleId){
        Assignable_RoleObjectIDType assignable_Role_Reference = new Assignable_RoleObjectIDType();
        
        Assignable_RoleReferenceEnumeration assignable_RoleReferenceEnumeration = new Assignable_RoleReferenceEnumeration();
        // The role id is always typed as Organization_Role_ID.
        assignable_RoleReferenceEnumeration.setAssignable_RoleReferenceEnumeration("Organization_Role_ID");
        assignable_Role_Reference.setType(assignable_RoleReferenceEnumeration);
        assignable_Role_Reference.setString(roleId);
        
        return assignable_Role_Reference;
    }
    
    protected Role_AssignerObjectIDType getRoleAssignerReference(String orgId){
        Role_AssignerObjectIDType roleAssignerIdArr = new Role_AssignerObjectIDType();
        
        Role_AssignerReferenceEnumeration role_AssignerReferenceEnumeration = new Role_AssignerReferenceEnumeration();
        // The organization is always typed as Organization_Reference_ID.
        role_AssignerReferenceEnumeration.setRole_AssignerReferenceEnumeration("Organization_Reference_ID");
        roleAssignerIdArr.setType(role_AssignerReferenceEnumeration );
        
        roleAssignerIdArr.setString(orgId);
        return roleAssignerIdArr;
    }
    
    /**
     * roleId and orgReferenceId are local copies, so changing them here does not affect the caller
     * or the next role in the loop.
     */
    protected Assign_Roles_Role_Assignment_DataType prepareRoleAssignmentData(Item roleItem, Item orgRefIdItem, String orgReferenceId, String roleId, String assigneeId, String workerType){
        String roleName = roleItem.getName();
        // Values of this item carry the role and the organization as "role##org"
        if (roleName.equalsIgnoreCase("ORG_ROLE##ORG_NAME")) {
            LoggingUtil.debug(CLASS, "Found ORG_ROLE_ORG_NAME provisioning {0} ", new Object[]{roleId});
            // For example, "Manager##Sales" gives role "Manager" and organization "Sales". When
            // the organization part is missing, the configured organization is kept.
            String[] splitedRoleWithOrg = roleId.split("##");
            // Only the first two parts are used, so "A##B##C" gives role "A" and organization "B".
            if (!Util.isEmpty(splitedRoleWithOrg)) {
                roleId = splitedRoleWithOrg[0];
                if (splitedRoleWithOrg.length > 1) {
                    orgReferenceId = splitedRoleWithOrg[1];
                }
            }
            
            LoggingUtil.debug(CLASS,"Extracted role name {0} and org name {1} from ORG_ROLE_ORG_NAME", new Object[]{roleId, orgReferenceId});
            
            // A plan-provided organization item wins over both the configured id and the part
            // parsed from the value. For example, "Manager##Sales" with a plan item of "HR" gives
            // role "Manager" and organization "HR".
            if(orgRefIdItem != null){
                orgReferenceId = (String) orgRefIdItem.getValue();
                LoggingUtil.debug(CLASS, "Found organization reference Id provided in plan : {0} ", new Object[]{orgReferenceId});
            }
        }
        
        Assign_Roles_Role_Assignment_DataType assign_Roles_Role_Assignment_Data = new Assign_Roles_Role_Assignment_DataType();
        
        Role_AssignerObjectType role_Assigner_Reference = new Role_AssignerObjectType();
        // The organization picked above becomes the assigner, and the role id, possibly cut down
        // by the split, becomes the assignable role.
        role_Assigner_Reference.addID(getRoleAssignerReference(orgReferenceId));
        
        Assignable_RoleObjectType assignable_Role_Reference = new Assignable_RoleObjectType();
        assignable_Role_Reference.addID(getAssignableRoleReference(roleId));
        
        // Only the Remove operation puts the worker on the remove list. Every other operation adds
        // the worker.
        if(roleItem.getOperation().equals(Item.Operation.Remove)){
            assign_Roles_Role_Assignment_Data.addAssignees_to_Remove_Reference(getRoleSelectorReference(assigneeId, workerType));
        }
        else assign_Roles_Role_Assignment_Data.addAssignees_to_Add_Reference(getRoleSelectorReference(assigneeId, workerType));
        assign_Roles_Role_Assignment_Data.setAssignable_Role_Reference(assignable_Role_Reference);
        assign_Roles_Role_Assignment_Data.setRole_Assigner_Reference(role_Assigner_Reference);
        // Set to true on every entry, whichever list the worker is on.
        assign_Roles_Role_Assignment_Data.setUpdate_Later_Dated_Assignments(true);
        
        return assign_Roles_Role_Assignment_Data;
    }
}
