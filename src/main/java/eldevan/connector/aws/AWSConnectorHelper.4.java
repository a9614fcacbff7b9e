package eldevan.connector.aws;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.Role;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.TraceConnector;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMRoleService;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSConnectorHelper {

	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);
	
	AmazonIdentityManagement iamClient;
	
	String groupServiceClassName;
	
	String iamRoleServiceClassName;
	
	IAMGroupService _groupServ;
	
	IAMRoleService iamRoleServ;
	
	List<String> attr;
	
	String marker;
	
	@TraceConnector
	private CreatePolicyRequest formCreatePolicyReq(List<Item> item) throws InvalidRequestException, Exception
	{
		CreatePolicyRequest request = new CreatePolicyRequest();
		String policyName = null;
		String description = null;
		String path = null;
		String policyDocument = null;
		for(Item obj : item)
		{
			if(obj.getName().equalsIgnoreCase("PolicyName"))
				policyName = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("Description"))
				description = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("Path"))
				path = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("PolicyJSON"))
				policyDocument = Util.otos(obj.getValue());
		}
		
		if(Util.isNotNullOrEmpty(policyName))
			request.setPolicyName(policyName);
		
		if(Util.isNotNullOrEmpty(description))
			request.setDescription(description);
		
		if(Util.isNotNullOrEmpty(path))
			request.setPath(path);
		
		if(Util.isNotNullOrEmpty(policyDocument)) {
			// Validation runs before the document is set, so an invalid document throws
			// InvalidRequestException and no request is returned.
			validatePolicyDocument(policyDocument);
			request.setPolicyDocument(policyDocument);
		}
		
		return request;
	}

	@TraceConnector
	private void validatePolicyDocument(String policyDocument) throws InvalidRequestException {
		// This only checks that the text parses as JSON, not that it is a valid policy.
		try {
			JsonUtil.parse(policyDocument);
		} catch(Exception e) {
			log.error("PolicyDocument contains invalid JSON: ", e);
			throw new InvalidRequestException("PolicyDocument contains invalid JSON.", e);
		}
	}
	
	@TraceConnector
	public void fillValuesInMap(Map<String,Object> map,String attrName,Object attrVal)
	{
		// A null map, an empty name or a null value is ignored silently, so optional attributes
		// never appear with null values. Dates are stored as strings produced by formatDate.
		if(map != null && Util.isNotNullOrEmpty(attrName) && attrVal != null) {
			if(attrVal instanceof Date)
				attrVal = formatDate((Date)attrVal);
			map.put(attrName, attrVal);
		}
	}
	
	@TraceConnector
	public Map<String,Map<String,Object>> getGroupDetailMap(List<Group> groups) throws Exception
	{
		if(groups == null)
			throw new Exception("No group present.");
		
		Map<String,Map<String,Object>> groupMap = null;
		Map<String,Object> inGroupDetail = null;
		
		groupMap = new HashMap<String,Map<String,Object>>();
		for(Group obj : groups)
		{
			// need to fill group detail in a map
			inGroupDetail = getGroupDetail(obj);
			
			String groupARN = obj.getArn();
			if(Util.isNotNullOrEmpty(groupARN) && !Util.isEmpty(inGroupDetail))
				groupMap.put(groupARN, inGroupDetail);
		}
		return groupMap;
	}
	
	@TraceConnector
	public Map<String,Object> getGroupDetail(Group obj) throws Exception
	{
		Map<String,Object> groupDetail = null;

		if(obj != null)
		{
			groupDetail = new HashMap<String,Object>();
			
			String groupARN = obj.getArn();
			String groupName = obj.getGroupName();

			fillValuesInMap(groupDetail,"ARN",groupARN);
			fillValuesInMap(groupDetail,"CreateDate",obj.getCreateDate());
			fillValuesInMap(groupDetail,"Path",obj.getPath());
			fillValuesInMap(groupDetail,"GroupId",obj.getGroupId());
			fillValuesInMap(groupDetail,"GroupName",groupName);

			if(attr != null && (attr.contains("AWSManagedPolicies") || attr.contains("CustomerManagedPolicies")))
			{
				Map<String,List<String>> policies = getAllGroupManagedPolicy(groupName);
				if(!Util.isEmpty(policies))
				{
					fillValuesInMap(groupDetail,"AWSManagedPolicies",policies.get("AWSManagedPolicies"));
					fillValuesInMap(groupDetail,"CustomerManagedPolicies",policies.get("CustomerManagedPolicies"));
				}
			}
			
			if(attr != null && attr.contains("InlinePolicies"))
			{
				List<String> policy =getAllGroupInlinePolicy(groupName,groupARN);
				fillValuesInMap(groupDetail,"InlinePolicies",policy);
			}
		}
		
		return groupDetail;
	}

	
	@TraceConnector
	public Map<String,Object> getIAMGroup(String identity) throws ObjectNotFoundException,ConnectorException,Exception
	{
		Map<String,Object> groupDetail = null;
		
		// The service must be initialized before use; a null result becomes
		// ObjectNotFoundException.
		this.initializeIAMGroupService();
		Group obj = _groupServ.getGroup(iamClient, identity);
		if(obj != null)
		{
			groupDetail = getGroupDetail(obj);
		}else if(obj == null){
			throw new ObjectNotFoundException("Group object not found.");
		}
				
		return groupDetail;
	}

	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;
	@TraceConnector
	public Map<String,Map<String,Object>> getAllGroups(int pageSize,String requestMarker) {
		// The operation type is recorded before any step that can throw.
		_currOpType= AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String,Map<String,Object>> groupMap = null;
		try {
			IAMGroupService groupServiceObject = (IAMGroupService)getServiceClass(this.groupServiceClassName);
			ListGroupsResult result = null;
			result = groupServiceObject.getGroupListResult(this.iamClient,null,requestMarker,pageSize);
			marker = result.getMarker();
			List<Group> groups = groupServiceObject.getGroupList(result);
			groupMap = this.getGroupDetailMap(groups);
		} catch(Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return groupMap;
	}
	
	@TraceConnector
	public Map<String,Map<String,Object>> getAllRoles(int pageSize,String requestMarker) {
		_currOpType= AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String,Map<String,Object>> roleMap = null;
		try {
			IAMRoleService roleServiceObject = (IAMRoleService)getServiceClass(this.iamRoleServiceClassName);
			ListRolesResult result = null;
			result = roleServiceObject.getRoleListResult(this.iamClient,null,requestMarker,pageSize);
			marker = result.getMarker();
			List<Role> roles = roleServiceObject.getRoleList(result);
			roleMap = this.getRoleDetailMap(roles);
		} catch(Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return roleMap;
	}

	@TraceConnector
	public Map<String,Map<String,Object>> getRoleDetailMap(List<Role> roles) throws Exception
	{
		if(roles == null)
			throw new Exception("No group present.");
		
		Map<String,Map<String,Object>> roleMap = null;
		Map<String,Object> inGroupDetail = null;
		
		roleMap = new HashMap<String,Map<String,Object>>();
		for(Role obj : roles)
		{
			// need to fill role detail in a map
			inGroupDetail = getRoleDetail(obj);
			
			String groupARN = obj.getArn();
			if(Util.isNotNullOrEmpty(groupARN) && !Util.isEmpty(inGroupDetail))
				roleMap.put(groupARN, inGroupDetail);
		}
		return roleMap;
	}
	
	@TraceConnector
	public Map<String,Object> getRoleDetail(Role obj) throws Exception
	{
		Map<String,Object> roleDetail = null;

		if(obj != null)
		{
			roleDetail = new HashMap<String,Object>();
			
			String roleARN = obj.getArn();
			String roleName = obj.getRoleName();

			fillValuesInMap(roleDetail,"ARN",roleARN);
			fillValuesInMap(roleDetail,"CreateDate",obj.getCreateDate());
			fillValuesInMap(roleDetail,"Path",obj.getPath());
			fillValuesInMap(roleDetail,"RoleId",obj.getRoleId());
			fillValuesInMap(roleDetail,"Description",obj.getDescription());
			fillValuesInMap(roleDetail,"MaxSessionDuration",Util.itoa(obj.getMaxSessionDuration()));
			fillValuesInMap(roleDetail,"RoleName",roleName);

			// The trust policy is decoded and parsed only when TrustPolicyJSON is requested, so
			// "*permissions*" is also absent unless that attribute is asked for.
			if(attr != null && attr.contains("TrustPolicyJSON"))
			{
				// the trust policy document is URL-encoded, decode it before use
				String policyDoc = obj.getAssumeRolePolicyDocument();
				if(policyDoc != null) {
					// The document is decoded before it is stored and before it is parsed, so both
					// use the same decoded text.
					policyDoc = URLDecoder.decode(policyDoc,"UTF-8");
					fillValuesInMap(roleDetail,"TrustPolicyJSON",policyDoc);
				}
				
				// need to generate direct permission
				if(Util.isNotNullOrEmpty(policyDoc))
				{
					// A parse failure is only logged, so the role is still returned, just without
					// "*permissions*".
					try {
						AWSPolicyPermissionParser parser = new AWSPolicyPermissionParser(policyDoc);
						fillValuesInMap(roleDetail,"*permissions*",parser.getAll());
					} catch(Exception e) {
						if(log.isErrorEnabled())
							log.error("Got exception while creating direct permission for Role::policy " + roleARN,e);
					}
				}
			}
			
			// One call fetches both managed-policy lists when either one is requested. A null list
			// is dropped by fillValuesInMap, so its key is simply missing.
			if(attr != null && (attr.contains("AWSManagedPolicies") || attr.contains("CustomerManagedPolicies")))
			{
				Map<String,List<String>> policies = getAllRoleManagedPolicy(roleName);
				if(!Util.isEmpty(policies))
				{
					fillValuesInMap(roleDetail,"AWSManagedPolicies",policies.get("AWSManagedPolicies"));
					fillValuesInMap(roleDetail,"CustomerManagedPolicies",policies.get("CustomerManagedPolicies"));
				}
			}
			
			if(attr != null && attr.contains("InlinePolicies"))
			{
				List<String> policy = getAllRoleInlinePolicy(roleName,roleARN);
				fillValuesInMap(roleDetail,"InlinePolicies",policy);
			}
		}
		
		return roleDetail;
	}
	
	
	@TraceConnector
	public Map<String,Object> getIAMRole(String identity) throws ObjectNotFoundException, ConnectorException, Exception {
		Map<String, Object> roleDetail = null;

		// The service must be initialized before use; a null result becomes
		// ObjectNotFoundException.
		this.initializeIAMRoleService();
		Role obj = iamRoleServ.getRole(this.iamClient, identity);
		if (obj != null) {
			roleDetail = getRoleDetail(obj);
		} else if (obj == null) {
			throw new ObjectNotFoundException("Role object not found.");
		}

		return roleDetail;
	}
	
	@TraceConnector
	public Map<String, List<String>> getAllRoleManagedPolicy(String roleName) throws Exception
	{
		this.initializeIAMRoleService();
		Map<String,List<String>> managedPoliciesMap = iamRoleServ.getRoleManagedPolicy(iamClient,roleName);
		return managedPoliciesMap;
	}
	
	@TraceConnector
	public List<String> getAllRoleInlinePolicy(String roleName,String roleARN) throws Exception
	{
		this.initializeIAMRoleService();
		List<String> permissionList = iamRoleServ.getRoleInlinePolicy(iamClient,roleName,roleARN);
		return permissionList;
	}
	
	
	@TraceConnector
	public void detachRoleManagedPolicy(String policyARN,String roleName) throws AmazonIdentityManagementException,Exception
	{
		this.initializeIAMRoleService();
		DetachRolePolicyRequest req = new DetachRolePolicyRequest();
		req.setRoleName(roleName);
		req.setPolicyArn(policyARN);
		iamRoleServ.removeRoleManagedPolicy(this.iamClient,req);
	}
	
	@TraceConnector
	public void attachManagedPolicyToRole(String policyARN,String roleName) throws Exception
	{
		this.initializeIAMRoleService();
		AttachRolePolicyRequest req = new AttachRolePolicyRequest();
		req.setPolicyArn(policyARN);
		req.setRoleName(roleName);
		iamRoleServ.addPolicyToRole(this.iamClient,req);
	}
}
