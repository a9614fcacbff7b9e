/*
 * Maps the public connector operations create, read, update, delete, enable, disable, iterate and
 * testConnection onto Dropbox team HTTP routes for two object types chosen by getObjectType:
 * "account" for team members and "group" for team groups. Each operation builds a RestApi through
 * getRestService, turns nested Maps into request bodies with prepareJsonRequest, posts them, and
 * closes the client through release in a finally block. Responses are flattened into attribute
 * maps by the convert and parse helpers, which keep only schema attributes and reduce tagged
 * values such as role or access type to their ".tag" string. Errors become message keys by
 * matching HTTP status codes and Dropbox error tags inside exception messages, and shouldRetry
 * decides between a Retry and a Failed Result. The parsers read the inherited schema field, which
 * read and delete assign from the config for the current object type.
 */
package eldevan.connector;
import connector.common.Util;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import eldevan.AbstractConnector;
import eldevan.rest.RestApi;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import connector.common.JsonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Result;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.UpdateResponse;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import eldevan.ObjectNotFoundException;
import org.apache.commons.collections.ListUtils;
import eldevan.Filter;
import java.net.SocketException;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;


/**
 * Apart from the constants, the only state of its own is _includeRemovedUsers; everything else
 * comes from the inherited config and schema and from getObjectType, which every operation checks
 * against "account" to choose between the member routes and the group routes.
 */
public class DropBoxConnector extends AbstractConnector {

	/**
	 * Whether the user list should include removed users
	 */
	public static final String INCLUDE_REMOVED_ACCOUNT= "include_removed";
	
	/**
	 * Request key that the group member add and remove bodies send as false; those bodies are
	 * built with the literal key.
	 */
	public static final String RETURN_MEMBERS="return_members";
	
	//log object
	private static Log log = LogFactory.getLog(DropBoxConnector.class);
	
	/**
	 * Dropbox URL
	 */
	public static final String DROPBOX_URL = "host";
	
	/**
	 * Dropbox memberpagesize 
	 */
	public static final String PAGESIZE="memberpagesize";
	
	/**
	 * Default page size.
	 */
	public static final int DEFAULT_PAGE_SIZE = 1000;
	
	/**
	 * Page size parameter.
	 */
	public static final String LIMIT="limit";
	
	/**
	 * Pagination cursor parameter.
	 */
	public static final String CURSOR="cursor";
	
	/**
	 * Prefix of Dropbox error message keys.
	 */
	public static final String ERROR_MSG_PREFIX = "err_msg_dropbox_";
	
	/**
	 * Config key for the API major version. getRestService reads it with getInt and default 2, so
	 * a missing value gives the context path "/2/team".
	 */
	public static final String DROPBOX_WSAPI_VERSION = "dpWsapiVersion";
	
	/**
	 * JSON key of the nested object that holds a member's own fields inside each member entry of a
	 * Dropbox response.
	 */
	public static final String PROFILE = "profile";

	public static final String PERMISSION = "permissions";

	/**
	 * Role attribute name. It is listed in modifiedAttName, so getMembersAttributes never copies
	 * it from the profile; setMemberRoles fills it from the member entry's role object, and update
	 * sends it to set_admin_permissions.
	 */
	public static final String ROLE = "role";
	
	/**
	 * Key of the member array in list and info responses, and the attribute that holds a group's
	 * plain members as emails.
	 */
	public static final String MEMBERS = "members";
	
	/**
	 * Attribute that holds a member's group ids. It is listed in modifiedAttName and handled by
	 * setGroupsListForMemberResourceObject, and update applies it through the group member routes
	 * rather than set_profile.
	 */
	public static final String GROUPS = "groups";
		
	/**
	 * The "member access token" created by an Dropbox administrator.
	 */
	public static final String DROPBOX_APP_ACCESSTOKEN = "accesstoken";
	
	/**
	 * The "/team" prefixed with /{dpWsapiVersion} creates the Dropbox URL
	 */
	public static final String DROPBOX_CONTEXT_URL = "/team";
	
	/**
	 * Route to get a list of the members in a team.
	 */
	public static final String DROPBOX_MEMBER_LIST= "/members/list";
	
	/**
	 * Once a cursor has been retrieved from members/list, use members/list/continue 
	 * to paginate through all users. The cursor must come from a previous call to 
	 * members/list or members/list/continue.
	 */
	public static final String DROPBOX_MEMBER_LIST_CONTINUE= "/members/list/continue";
		
	/**
	 * Route to add members to a team.
	 */
	public static final String DROPBOX_MEMBER_ADD=  "/members/add";
	
	/**
	 * Route to remove a member.
	 */
	public static final String DROPBOX_DELETE_MEMBER=  "/members/remove";
	
	/**
	 * Route to get a list of all group in a team.
	 */
	public static final String DROPBOX_GROUP_LIST= "/groups/list";
	
	/**
	 * Once a cursor has been retrieved from groups/list, use groups/list/continue to 
	 * paginate through all group. The cursor must come from a previous call to groups/list 
	 * or groups/list/continue.
	 * 
	 */
	public static final String DROPBOX_GROUP_LIST_CONTINUE= "/groups/list/continue";

	/**
	 * Route to create a group in a team.
	 */
	public static final String DROPBOX_GROUP_CREATE= "/groups/create";
	
	/**
	 * Route to delete a group in a team.
	 */
	public static final String DROPBOX_GROUP_DELETE= "/groups/delete";
	
	/**
	 * Route to set the access type of a group member, access type can be "member" or "owner".
	 * 
	 */
	public static final String DROPBOX_GROUP_SET_PERMISSION= "/groups/members/set_access_type";
	
	/**
	 * Route to set the admin permissions of a member.
	 */
	public static final String DROPBOX_MEMBER_SET_PERMISSION= "/members/set_admin_permissions";
	
	/**
	 * Route to retrieve information about members.
	 */
	public static final String DROPBOX_MEMBER_GET_INFO= "/members/get_info";
	
	/**
	 * Route to retrieve information about groups.
	 */
	public static final String DROPBOX_GROUPS_GET_INFO= "/groups/get_info";
	
	/**
	 * Route to set the profile of a member.
	 */
	public static final String DROPBOX_SET_PROFILE= "/members/set_profile";
	
	/**
	 * Route to add members to a group.
	 */
	public static final String DROPBOX_ADD_MEMBERS_TO_GROUP = "/groups/members/add";
	
	/**
	 * Route to remove members from a group.
	 */
	public static final String DROPBOX_REMOVE_MEMBERS_FROM_GROUP = "/groups/members/remove";
	
	/**
	 * JSON key of the new given name.
	 */
	public static final String DROPBOX_SET_PROFILE_GIVEN_NAME="new_given_name";
	
	/**
	 * JSON key of the given name.
	 */
	public static final String DROPBOX_GIVEN_NAME="given_name";
	
	/**
	 * JSON key of the surname.
	 */
	public static final String DROPBOX_SURNAME="surname";

	/**
	 * JSON key of the external ID.
	 */
	public static final String DROPBOX_EXTERNAL_ID="external_id";
	
	/**
	 * JSON key of a member permission.
	 */
	public static final String DROPBOX_MEMBER_PERMISSION= "permission";
	
	/**
	 * to set given permission for Dropbox user.
	 */
	public static final String DROPBOX_IS_NEW_ADMIN="new_is_admin";
	
	/**
	 * to set given permission for Dropbox user.
	 */
	public static final String DROPBOX_MEMBER_ONLY_ROLE="member_only";
	
	/**
	 * User type label for team admins.
	 */
	public static final String USER_TYPE_TEAM_ADMIN="Team Admin";
	
	/**
	 * User type label for members.
	 */
	public static final String USER_TYPE_MEMBER="Member";
	
	/**
	 * True when not all records could be fetched in one call. 
	 */
	public static final String HAS_MORE = "has_more";
	
	/**
	 * memberID JSON string to perform modified operation. 
	 */
	public static final String TEAM_MEMBER_ID= "team_member_id";

	/**
	 * Access type that the member can do for a given group.  
	 */
	public static final String ACCESS_TYPE = "access_type";

	/**
	 * An owner can make changes in group. 
	 */
	public static final String ACCESS_TYPE_OWNER = "owner";

	/**
	 * Member access type of a group. 
	 */
	public static final String ACCESS_TYPE_MEMBER = "member";

	/**
	 * String constant to parser JSON Object from RESTAPI.
	 */
	public static final String JSON_OBJECT="jsonObject";

	/**
	 * Attributes whose modification is handled in this connector. 
	 */
	public static final List<String> modifiedAttName  = Arrays.asList(GROUPS,ROLE);

	/**
	 * This is a synthetic attribute used for group ownership.
	 */
	public static final String ATTR_GROUPS_OWNERS = "group owners";
	
	/**
	 * Picker attribute for group owners. 
	 */
	public static final String ATTR_GROUPS_OWNERS_PICKER = "group_owners_picker";
	
	/**
	 * For group members is used to display picker
	 */
	public static final String ATTR_GROUPS_MEMBERS_PICKER = "group_members_picker";
	/**
	 * member is used to create json string and parse JSON string
	 */
	public static final String ATTR_MEMBERS = "members";
	
	/**
	 * Group members and owners are recorded by this field and resolved back to team_member_id
	 * through members/get_info before any group change.
	 */
	public static final String ATTR_EMAIL = "email";
	
	/**
	 * group id is used to create json string 
	 */
	public static final String ATTR_GROUP_ID= "group_id";
	
	/**
	 * group attribute for group 
	 */
	public static final String ATTR_GROUPS= "groups";
	
	/**
	 * Member Attribute is used for status
	 */
	public static final String ATTR_STATUS = "status";
	
	/**
	 * Member Attribute is used for external_id
	 */
	public static final String ATTR_EXTERNAL_ID = "external_id";
	
	/**
	 * Member Attribute is used for access_type
	 */
	public static final String ATTR_ACCESS_TYPE = "access_type";
	
	/**
	 * transfer_dest_id value sent to the Dropbox team.
	 */
	public static final String TRANSFER_FILE_TO_DEST_MEMBERID = "transfer_dest_id"; 
		
	/**
	 * transfer_admin_id value sent to the Dropbox team.
	 */
	public static final String TRANSFER_ERR_TO_DEST_MEMBERID = "transfer_admin_id"; 
	
	/**
	 * transfer_dest_email_id attribute.
	 */
	public static final String TRANSFER_FILE_TO_DEST_EMAILID = "transfer_dest_email_id"; 
		
	/**
	 * transfer_admin_email_id attribute.
	 */
	public static final String TRANSFER_ERR_TO_DEST_EMAILID = "transfer_admin_email_id"; 
	
	/**
	 * With delete account JSON string if :wipe_data has value set to true.
	 */
	public static final String WIPE_DEVICE_DATA = "wipe_data"; 
	
	/**
	 * keep_account flag of the delete account JSON string. 
	 */
	public static final String KEEP_ACCOUNT = "keep_account";
	
	/**
	 * 409 error code.
	 */
	public static final String ERR_CODE_409="409";
	
	/**
	 * dropbox error message if user is in not in Team. 
	 */
	public static final String USER_NOT_ON_TEAM="user_not_on_team";
	
	/**
	 * dropbox error message if some groups are not in Team. 
	 */
	public static final String SOME_GROUPS_ARE_NOT_ON_THE_TEAM="Some groups are not on the team";
	
	/**
	 * active member status
	 */
	public static final String ATTR_STATUS_ACTIVE="active";
	
	/**
	 * invited member status
	 */
	public static final String ATTR_STATUS_INVITED="invited";
	
	/**
	 * dropbox suspended user.
	 */
	public static final String DROPBOX_SUSPEND_MEMBER = "/members/suspend";
	
	/**
	 * dropbox unsuspend user.
	 */
	public static final String DROPBOX_UNSUSPEND_MEMBER = "/members/unsuspend";
	
	/**
	 * dropbox cannot suspend an inactive user.
	 */
	public static final String SUSPEND_INACTIVE_USER = "suspend_inactive_user";
	
	/**
	 * dropbox cannot unsuspend a member that is not suspended.
	 */
	public static final String UNSUSPEND_NON_SUSPENDED_MEMBER="unsuspend_non_suspended_member";
	
	/**
	 * Given user is not found.
	 */
	public static final String USER_NOT_FOUND = "user_not_found";

	/**
	 * User is not in the team.
	 */
	public static final String USER_NOT_IN_TEAM = "user_not_in_team";

	/**
	 * External ID and new external ID are unsafe.
	 */
	public static final String EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE = "external_id_and_new_external_id_unsafe";

	/**
	 * No new data was specified.
	 */
	public static final String NO_NEW_DATA_SPECIFIED = "no_new_data_specified";

	/**
	 * Email is already allocated to other user.
	 */
	public static final String EMAIL_RESERVED_FOR_OTHER_USER = "email_reserved_for_other_user";

	/**
	 * Another User in account is holding given external ID.
	 */
	public static final String EXTERNAL_ID_USED_BY_OTHER_USER = "external_id_used_by_other_user";

	/**
	 * Setting the profile is not allowed.
	 */
	public static final String SET_PROFILE_DISALLOWED = "set_profile_disallowed";

	/**
	 * Parameter in input is empty
	 */
	public static final String PARAM_CANNOT_BE_EMPTY = "param_cannot_be_empty";

	/**
	 * Persistent ID is disabled.
	 */
	public static final String PERSISTENT_ID_DISABLED = "persistent_id_disabled";

	/**
	 * Persistent ID is already allocated to another user.
	 */
	public static final String PERSISTENT_ID_USED_BY_OTHER_USE = "persistent_id_used_by_other_use";

	/**
	 * Permissions cannot be set. 
	 */
	public static final String CANNOT_SET_PERMISSIONS = "cannot_set_permissions";

	/**
	 * Team license limit reached.
	 */
	public static final String TEAM_LICENSE_LIMIT = "team_license_limit";

	/**
	 * this means the role of this admin cannot be modified.
	 */
	public static final String LAST_ADMIN = "last_admin";

	/**
	 * Specified group was not found.
	 */
	public static final String GROUP_NOT_FOUND = "group_not_found";

	/**
	 * System managed group is not allowed.
	 */
	public static final String SYSTEM_MANAGED_GROUP_DISALLOWED = "system_managed_group_disallowed";

	/**
	 * The same user was given more than once.
	 */
	public static final String DUPLICATE_USER = "duplicate_user";

	/**
	 * Group is not in the team.
	 */
	public static final String GROUP_NOT_IN_TEAM = "group_not_in_team";

	/**
	 * User must be active to be an owner.
	 */
	public static final String USER_MUST_BE_ACTIVE_TO_BE_OWNER = "user_must_be_active_to_be_owner";

	/**
	 * User cannot be manager of company managed group.
	 */
	public static final String USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP = "user_cannot_be_manager_of_company_managed_group";

	/**
	 * Users were not found.
	 */
	public static final String USERS_NOT_FOUND = "users_not_found";
	
	/**
	 * Members are not in the team.
	 */
	public static final String MEMBERS_NOT_IN_TEAM = "members_not_in_team";
	
	/**
	 * Member is not in the given group.
	 */
	public static final String MEMBER_NOT_IN_GROUP = "member_not_in_group";

	/**
	 * Transfer destination user not found.
	 */
	public static final String TRANSFER_DEST_USER_NOT_FOUND = "transfer_dest_user_not_found";

	/**
	 * Transfer Destination User should be in Team.
	 */
	public static final String TRANSFER_DEST_USER_NOT_IN_TEAM = "transfer_dest_user_not_in_team";

	/**
	 * Transfer admin user not found.
	 */
	public static final String TRANSFER_ADMIN_NOT_FOUND = "transfer_admin_user_not_found";

	/**
	 * Transfer admin should be in team.
	 */
	public static final String TRANSFER_ADMIN_NOT_IN_TEAM = "transfer_admin_user_not_in_team";

	/**
	 * User being deleted is the last admin so it cannot be deleted.
	 */
	public static final String REMOVE_LAST_ADMIN = "remove_last_admin";

	/**
	 * Removed user and transfer destination should differ.
	 */
	public static final String REMOVED_AND_TRANSFER_DEST_SHOULD_DIFFER = "removed_and_transfer_dest_should_differ";

	/**
	 * Removed user and transfer admin should differ.
	 */
	public static final String REMOVED_AND_TRANSFER_ADMIN_SHOULD_DIFFER = "removed_and_transfer_admin_should_differ";

	/**
	 * The transfer_admin_id has not been specified.
	 */
	public static final String UNSPECIFIED_TRANSFER_ADMIN_ID = "unspecified_transfer_admin_id";

	/**
	 * The user specified as new admin is currently not an admin.
	 */
	public static final String TRANSFER_ADMIN_IS_NOT_ADMIN = "transfer_admin_is_not_admin";

	/**
	 * Account cannot be kept and transferred.
	 */
	public static final String CANNOT_KEEP_ACCOUNT_AND_TRANSFER = "cannot_keep_account_and_transfer";

	/**
	 * Account cannot be kept and its data deleted.
	 */
	public static final String CANNOT_KEEP_ACCOUNT_AND_DELETE_DATA = "cannot_keep_account_and_delete_data";

	/**
	 * Email address too long to be disabled.
	 */
	public static final String EMAIL_ADDRESS_TOO_LONG_TO_BE_DISABLED = "email_address_too_long_to_be_disabled";

	/**
	 * List of messages returned by Dropbox when setting member permissions fails.
	 * 
	 */
	public static final List<String> MEMBER_SET_PERMISSION_ERROR_MESSAGES = Arrays.asList(USER_NOT_FOUND,
			LAST_ADMIN,USER_NOT_IN_TEAM,CANNOT_SET_PERMISSIONS,TEAM_LICENSE_LIMIT);
	
	/**
	 * List of messages returned by Dropbox when adding group members fails.
	 * 
	 */
	public static final List<String> GROUP_MEMBERS_ADD_ERROR_MESSAGES = Arrays.asList(GROUP_NOT_FOUND,
			SYSTEM_MANAGED_GROUP_DISALLOWED,DUPLICATE_USER,GROUP_NOT_IN_TEAM,MEMBERS_NOT_IN_TEAM,
			USERS_NOT_FOUND,USER_MUST_BE_ACTIVE_TO_BE_OWNER,
			USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP);
	
	/**
	 * List of messages returned by Dropbox when setting a member profile fails.
	 * 
	 */
	public static final List<String> MEMBER_SET_PROFILE_ERROR_MESSAGES = Arrays.asList(USER_NOT_FOUND,
			USER_NOT_IN_TEAM,EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE,NO_NEW_DATA_SPECIFIED
			,EMAIL_RESERVED_FOR_OTHER_USER,EXTERNAL_ID_USED_BY_OTHER_USER,SET_PROFILE_DISALLOWED
			,PARAM_CANNOT_BE_EMPTY,PERSISTENT_ID_DISABLED,PERSISTENT_ID_USED_BY_OTHER_USE);
	
	/**
	 * List of messages returned by Dropbox when removing group members fails.
	 * 
	 */
	public static final List<String> GROUP_MEMBERS_REMOVE_ERROR_MESSAGES = Arrays.asList(GROUP_NOT_FOUND,
			SYSTEM_MANAGED_GROUP_DISALLOWED,MEMBER_NOT_IN_GROUP,GROUP_NOT_IN_TEAM,MEMBERS_NOT_IN_TEAM,
			USERS_NOT_FOUND);
	
	/**
	 * ArrayList to add all attributes of members. 
	 */
	public static final List<String> MEMBER_DEFAULT_ATTRIBUTE = Arrays.asList("given_name","surname","status"
			,"team_member_id","email","external_id","access_type");
	
	/**
	 * Union discriminator key of the Dropbox JSON. In requests it names which variant follows, as
	 * in {".tag":"team_member_id","team_member_id":"id1"}. In responses it carries enum-like
	 * values such as role, status or access type, which the parsers store as plain strings.
	 */
	public static final String TAG_ATTRIBUTE=".tag";
	
	/**
	 * new_members parameter. 
	 */
	public static final String NEW_MEMBERS = "new_members";

	/**
	 * force_Async parameter.
	 */
	public static final String FORCE_ASYNC = "force_async";

	/**
	 * Member only role.
	 */
	public static final String MEMBER_ONLY = "member_only";

	/**
	 * Support admin role.
	 */
	public static final String SUPPORT_ADMIN = "support_admin";

	/**
	 * User management admin role.
	 */
	public static final String USER_MANAGEMENT_ADMIN = "user_management_admin";

	/**
	 * Team admin role.
	 */
	public static final String TEAM_ADMIN = "team_admin";

	/**
	 * user group in JSON.
	 */
	public static final String GROUP= "group";

	/**
	 * user Member in JSON.
	 */
	public static final String MEMBER= "member";
	
	/**
	 * user User in JSON.
	 */
	public static final String USER= "user";
	
	/**
	 * String User s in JSON.
	 */
	public static final String USERS= "users";

	/**
	 * Complete status in JSON.
	 */
	public static final String COMPLETE = "complete";

	/**
	 * Group IDs in JSON.
	 */
	public static final String GROUP_IDS = "group_ids";

	/**
	 * flag to check whether including removed account from search.
	 */
	private boolean _includeRemovedUsers;

	/**
	 * Duplicate external member ID.
	 */
	public static final String DUPLICATE_EXTERNAL_MEMBER_ID= "duplicate_external_member_id";

	/**
	 * Duplicate member persistent ID.
	 */
	public static final String DUPLICATE_MEMBER_PERSISTENT_ID= "duplicate_member_persistent_id";
	/**
	 * User creation failed.
	 */
	public static final String USER_CREATION_FAILED= "user_creation_failed";

	/**
	 * User is already on the team.
	 */
	public static final String USER_ALREADY_ON_TEAM= "user_already_on_team";

	/**
	 * User_already pair
	 */
	public static final String USER_ALREADY_PAIRED= "user_already_paired";

	/**
	 * User on another team.
	 */
	public static final String USER_ON_ANOTHER_TEAM= "user_on_another_team";
	
	/**
	 * User migration failed.
	 */
	public static final String USER_MIGRATION_FAILED= "user_migration_failed";
	

	/**
	 * Free team member limit reached.
	 */
	public static final String FREE_TEAM_MEMBER_LIMIT_REACHED= "free_team_member_limit_reached";

	/**
	 * Tags that handleCreateErrIfAny looks for by substring in the ".tag" of the first "complete"
	 * entry of a members/add response. Any hit is reported with the single member-add 409 message,
	 * whatever tag matched.
	 */
	public static final List<String> CREATE_OPR_ERR_LST = Arrays.asList(USER_ALREADY_ON_TEAM,
			USER_CREATION_FAILED,
			DUPLICATE_MEMBER_PERSISTENT_ID,
			DUPLICATE_EXTERNAL_MEMBER_ID,
			USER_MIGRATION_FAILED,
			FREE_TEAM_MEMBER_LIMIT_REACHED,
			TEAM_LICENSE_LIMIT,
			USER_ON_ANOTHER_TEAM,
			USER_ALREADY_PAIRED);

	/**
	 * Removed users stay excluded until CreateUpdateRequestForAccountAggregation reads
	 * include_removed from the config on each page request.
	 */
	public DropBoxConnector() {
		_includeRemovedUsers = false;
	}

	/**
	 * This function will create and return an object of configured REST service.
	 * @return RestApi object having all configured attributes of REST service.
	 * @throws Exception
	 */
	private RestApi getRestService() throws Exception{
		// Builds a new client on every call. Callers own the returned instance and must pass it to
		// release; update, read, create and delete each build their own.
		RestApi restService = null;
		String url = getRequiredString(DROPBOX_URL);    
		String dbAccesstoken = getRequiredString(DROPBOX_APP_ACCESSTOKEN);


		//fetch from the configuration the major version number, default 2
		String dbApiVer = null; 

		try {
			// If getInt throws, the catch uses the raw configured string instead, so the value
			// still ends up as the path segment after "/".
			dbApiVer = String.valueOf( getInt(DROPBOX_WSAPI_VERSION, 2));
		} catch (Exception ex){
			dbApiVer = getString(DROPBOX_WSAPI_VERSION);
		}


		//create the URL
		String contextUrl = new StringBuilder("/").append(dbApiVer).append("/team").toString(); 

		// Skip if the URL is blank
		if (Util.isNullOrEmpty(url)) {
			// Both emptiness checks run before the URI is built, so a blank host or token fails
			// with a message key rather than a URI or HTTP error.
			if(log.isErrorEnabled()){
				log.error(new Message("err_msg_empty_dropbox_url").toString());
			}
			throw new Exception(new Message("err_msg_empty_dropbox_url").toString());
		}

		// Skip if the access token is blank
		if (Util.isNullOrEmpty(dbAccesstoken)) {
			if(log.isErrorEnabled()){
				log.error(new Message("err_msg_empty_dropbox_access_token").toString());
			}
			throw new Exception(new Message("err_msg_empty_dropbox_access_token").toString());
		}

		if(log.isDebugEnabled()){
			log.debug("Dropbox url :"+url+contextUrl);
		}

		// The host URI and the context path are passed separately, so requests name only the
		// route, such as "/members/list". The headers built from the token travel with every
		// request on this client.
		restService = new RestApi(new URI(url), null, null, null, contextUrl,
				createDropBoxHeaders(dbAccesstoken));

		return restService;
	}
    
    /**
     * Probes read access by listing one member, then write access by setting that member's given
     * name through set_profile, and finally checks that memberpagesize is between 1 and 1000.
     * isPartialTestConSuc records that the read probe returned a member, so later failures are
     * reported as a partial success. Every failure ends as a ConnectorException carrying a
     * message, never as a return value.
     */
    public void testConnection() throws ConnectorException {
        RestApi restApi = null; 
        boolean isPartialTestConSuc = false;
        try{
            restApi = getRestService();
            Map reqMap = new HashMap<String,Object>();
            // A limit of 1 keeps the read probe to a single member.
            reqMap.put("limit", 1);
            Object jsonObj =  prepareJsonRequest(reqMap);
            UpdateRequest updateRequest = new UpdateRequest("/members/list", jsonObj);
            UpdateResponse updateResponse = restApi.update(updateRequest,"");
            // A null body skips both probes, so only the page size check remains.
            Map jsonResponse = (Map)updateResponse.getObjectNoRoot();
            
            Map attributeMap = new HashMap<String,Object>();
            if(jsonResponse!=null){
	            Object membersObj = jsonResponse.get("members");
	            List ListofMembers = convertJsonMemberObjectToMap(membersObj);
	            
	            if(ListofMembers!=null && ListofMembers.size()>0){
	            	attributeMap = (Map)ListofMembers.get(0);
	            }
	            // An empty team or an empty first entry leaves the write probe unrun and the flag
	            // false, so the test passes on read access alone.
	            if(!Util.isEmpty(attributeMap)){
	            	isPartialTestConSuc = true;
	                String gname = (String)attributeMap.get("given_name");
	                String member_id = (String)attributeMap.get("team_member_id");
	                
	                reqMap.clear();
	                // prepareJsonRequest drops null values, so without this the new_given_name key
	                // would be missing from the body.
	                if(gname==null) gname =""; 
	                // write the first member's given name back unchanged to check write access
	                Map userMap = new HashMap<String,String>();
	                userMap.put(".tag", "team_member_id");
	                userMap.put("team_member_id", member_id);
	                reqMap.put("user",userMap);    
	                reqMap.put("new_given_name", gname);
	                
	                jsonObj =  prepareJsonRequest(reqMap);
	                updateRequest = new UpdateRequest("/members/set_profile", jsonObj);
	                updateResponse = restApi.update(updateRequest,"");
	            }
            }
            // The page size is checked only after both probes succeed. For example "0" or "1001"
            // throws the pagesize key, while "abc" throws NumberFormatException, which the catch
            // maps to the same key at 836.
            String str = config.getString("memberpagesize");
            if(Util.isNotNullOrEmpty(str)){
                int pageSize = Integer.parseInt(str);
                if(pageSize<1 || pageSize>1000){
                	throw new ConnectorException("con_form_dropbox_err_pagesize_value");
                }
            }
        }catch (Exception e) {	
            // Status codes are matched as substrings of the message in this order and the first
            // match wins. The 400 key here is specific to the connection test, unlike the one in
            // handleCommonException.
            String errorMsg = e.getMessage();
            Message msg = null;    
            
            String errorStr = null;
            
            if(Util.isNotNullOrEmpty(errorMsg)){
                if (errorMsg.contains("400")) {
                    msg = new Message("err_msg_dropbox_test_connection_400");
                }else if(errorMsg.contains("401")){
                    msg = new Message("err_msg_dropbox_401");
                }else if(errorMsg.contains("403")){
                	// A 403 after the read probe succeeded means listing worked but set_profile
                	// was refused, so it gets its own key.
                	if(isPartialTestConSuc){
                		msg = new Message("err_msg_dropbox_testsuccess_403");
                	}else{
                		msg = new Message("err_msg_dropbox_403");
                	}
                }else if(errorMsg.contains("409")){
                    msg = new Message("err_msg_dropbox_409");
                }else if(errorMsg.toLowerCase().contains("connectexception")){
                    msg = new Message("err_msg_dropbox_server_unreachable");
                }else{
                	msg = new Message(handleCommonException(errorMsg));
                }          
            }
            // NumberFormatException overrides whatever key the message matched above.
            if(e instanceof NumberFormatException){
                msg = new Message("con_form_dropbox_err_pagesize_value");
            }
            // When the read probe succeeded, the partial-success text is put before the specific
            // message, as in "<partial success> <403 text>". If the message was empty and no key
            // was chosen, errorStr stays null.
            if(isPartialTestConSuc && msg!=null){
            	 errorStr = new Message("err_msg_dropbox_partial_success").toString()+ " " + msg.toString();
            }else if (msg!=null){
            	errorStr = msg.toString();
            }
            if(log.isErrorEnabled())
            	log.error(errorStr,e);
            throw new ConnectorException(errorStr);
        } finally {	
            // Runs on success and failure alike. An IOException from close becomes a
            // ConnectorException and replaces any exception already on its way out of the try.
            release(restApi);
        }
    } 

    /**
     * Builds the user selector {".tag":"team_member_id","team_member_id":id} used by set_profile,
     * set_admin_permissions and the group member routes.
     */
    private Map<String, String> getUserToCreateReq(String nativeIdentifier) {
        Map userMap = new HashMap<String,String>();
        userMap.put(".tag", "team_member_id");
        userMap.put("team_member_id", nativeIdentifier);
        return userMap;
    }
    
    /**
     * Tag-only object {".tag": roleName}, used by create for the account role, for example
     * {".tag":"team_admin"}.
     */
    private Map<String, String> getRoleToCreateReq(String roleName) {
        Map roleMap = new HashMap<String,String>();
        roleMap.put(".tag", roleName);
        return roleMap;
    }
    
    /**
     * Group selector {".tag":"group_id","group_id":id} for the group member routes and
     * set_access_type.
     */
    private Map<String, String> getGroupToCreateReq(String group_id) {
        Map groupMap = new HashMap<String,String>();
        groupMap.put(".tag", "group_id");
        groupMap.put("group_id", group_id);
        return groupMap;
    }
    
    /**
     * Tag-only access type, for example {".tag":"member"}, used in the group member add body.
     */
    private Map<String, String> getAccessTypToCreateReq(String accesTyp) {
        Map accesTypMap = new HashMap<String,String>();
        accesTypMap.put(".tag", accesTyp);
        return accesTypMap;
    }

    /**
     * For ids ["id1","id2"] builds
     * {"members":[{".tag":"team_member_id","team_member_id":"id1"},{".tag":"team_member_id","team_member_id":"id2"}]}
     * and copies it through prepareJsonRequest. An empty list gives "members":[].
     */
    private Object generateGetMemberInfoRequest(List<String> ids){
        Map getMemberInfoRequest = new HashMap<String,Object>();
        List memberLst = new ArrayList();
        getMemberInfoRequest.put("members", memberLst);
        Map memberMap = null;
        for(String memberid : ids){
            memberMap = new HashMap<String,String>();
            memberMap.put(".tag", "team_member_id");
            memberMap.put("team_member_id", memberid);
            memberLst.add(memberMap);
        }
        return prepareJsonRequest(getMemberInfoRequest);
    }
    
    /**
     * Returns JSON text rather than a Map because read and fetchGroupInfoResponse pass it as the
     * string body argument of RestApi.update. For ["g1"] the text holds ".tag":"group_ids" and
     * "group_ids":["g1"].
     */
    private String generateGetGroupInfoRequest(List<String> groupIdList){
        Map groupMap = new HashMap<String,Object>();
        groupMap.put(".tag", "group_ids");
        groupMap.put("group_ids", groupIdList);
        return  JsonUtil.toJson(groupMap);
    }
    
    /**
     * Body for groups/members/add: {"group":<group selector>,"members":[{"user":<user
     * selector>,"access_type":{".tag":"member"}}],"return_members":false}. Each call adds one
     * member to one group; update calls it once per group id.
     */
    private Object generateAddMemToGrpReq(String nativeIdentifier, String groupid) {
        Map groupMemAddReq = new HashMap<String, Object>();
        List memberLst = new ArrayList();
        groupMemAddReq.put("group", getGroupToCreateReq(groupid));
        groupMemAddReq.put("members", memberLst);
        groupMemAddReq.put("return_members", false);
        
        // the user is added as a plain group member
        Map userMap = new HashMap<String, Object>();
        userMap.put("user", getUserToCreateReq(nativeIdentifier));
        userMap.put("access_type", getAccessTypToCreateReq("member"));  
        memberLst.add(userMap);
        return prepareJsonRequest(groupMemAddReq);
    }
    
    /**
     * Wraps ids into tagged selectors under attributeName. A List gives an array, for example
     * ["e1"] with "members" and "email" gives {"members":[{".tag":"email","email":"e1"}]}. A
     * String gives one object, for example "id1" with "user" and "team_member_id" gives
     * {"user":{".tag":"team_member_id","team_member_id":"id1"}}. Any other type, null included,
     * gives an empty map. List elements must be Strings or the loop throws ClassCastException.
     */
    private Map<String, Object> generateRequestMap(Object ids,String attributeName,String childAttributeName){
        Map reqeustMap = new HashMap<String, Object>();
        if(ids instanceof List){
            List memberLst = new ArrayList();
            List memberIds = (List)ids;
            Map memberMap = null;
            for(String memberid : (List<String>)memberIds){
                memberMap = new HashMap<String,String>();
                memberMap.put(".tag", childAttributeName);
                memberMap.put(childAttributeName, memberid);
                memberLst.add(memberMap);
            }
            reqeustMap.put(attributeName, memberLst);
        }else if(ids instanceof String){
            String memberId = (String)ids;
            Map memberMap = new HashMap<String,String>();
            memberMap.put(".tag", childAttributeName);
            memberMap.put(childAttributeName, memberId);
            reqeustMap.put(attributeName, memberMap);
        }
        return reqeustMap;
    }
    
    
    /**
     * Body for groups/members/remove: the group selector plus a "users" array of plain user
     * selectors. Unlike the add body it carries no access type.
     */
    private Object generateRemoveMemToGrpReq(String nativeIdentifier, String groupid) {
        Map groupMemAremoveReq = new HashMap<String, Object>();
        groupMemAremoveReq.put("group", getGroupToCreateReq(groupid));
        List userList = new ArrayList();
        userList.add(getUserToCreateReq(nativeIdentifier));
        groupMemAremoveReq.put("users", userList);
        groupMemAremoveReq.put("return_members", false);
        return prepareJsonRequest(groupMemAremoveReq);
    }
    
    /**
     * Builds a single-member add request. Plain names get a member_ prefix, so "email" becomes
     * "member_email". Role becomes a tagged object only for accounts. Groups is left out here and
     * applied later as an entitlement. Empty strings and values other than String or Boolean are
     * dropped. For a group, the attributes alone are the request.
     */
    private Object generateCreateAccountRequest(List<Item> items ) throws ConnectorException{
        Map attrMap = new HashMap<String,Object> ();
        Map reqMap = new HashMap<String,Object> ();
        List accntLst = new ArrayList();
        try{
        String name =null;
        Object value = null;
        for(Item item : items){
            name = item.getName();
            value = item.getValue();
            
            // Items with a null or empty name are skipped. The prefix is applied before the role
            // and groups checks, and those two names are not prefixed, so the checks still match.
            if(Util.isNotNullOrEmpty(name)){
                if(name.equals("email") || name.equals("given_name") || name.equals("surname") || name.equals("external_id")){
                    name = "member_"+name;
                }
                if(value instanceof String && Util.isNotNullOrEmpty(value.toString())){
                	// For a group object a role value is kept as a plain string attribute rather
                	// than a tagged object.
                	if(name.equals("role") && "account".equals(getObjectType())){
                        attrMap.put("role", getRoleToCreateReq(value.toString()));
                    }else{
                    	if(!(name.equals("groups"))){
                    		attrMap.put(name,value.toString());
                    	}
                    }
                }else if (value instanceof Boolean){
                    attrMap.put(name,((Boolean)value).booleanValue());
                }
            }
        }
        
        // Reached when every item was dropped, for example all values empty. The
        // ConnectorException is caught below and wrapped in another ConnectorException.
        if(Util.isEmpty(attrMap)){ 
        	throw new ConnectorException(new Message("err_msg_dropbox_mandatory_flds_add_user").toString());        	
        }
        
        accntLst.add(attrMap);
        reqMap.put("new_members", accntLst);
        // force_async false requests a synchronous add, so the response carries a "complete" list
        // that create reads the new member from.
        reqMap.put("force_async", false);
        // A group is created from its own attributes: groups/create takes no new_members list.
        return prepareJsonRequest("account".equals(getObjectType()) ? reqMap : attrMap);
        }catch (Exception e) {
        	throw new ConnectorException(e);
        }
    }
    
    /**
     * Picks the items create must apply after the object exists: role or groups items whose value
     * is a String or a List with non-empty text, and only for accounts. An empty List passes,
     * because its text is "[]". For a group object the list is always empty, so create sends no
     * follow-up update.
     */
    private List<Item> getEntitlementItems(List<Item> items)throws ConnectorException {
    	List<Item> entitlementItems = new ArrayList<Item>();
        try{
        String name = null;
        Object value = null;
        for(Item item : items){
            name = item.getName();
            value = item.getValue();             
            
            if(Util.isNotNullOrEmpty(name) && (name.equals("role") || name.equals("groups") ) && (value instanceof String || value instanceof List)  && Util.isNotNullOrEmpty(value.toString())&& "account".equals(getObjectType())){                        
        		entitlementItems.add(item);                        
            }
        }
    
        }catch (Exception e) {
        	throw new ConnectorException(e);
        }
        return entitlementItems;
    }
    
    /**
     * Sends members/add or groups/create with the body from generateCreateAccountRequest, parses
     * the new object, then applies role and groups through update and reads the object back so the
     * result shows them. Every failure, including a rejected create, is returned as a Result
     * rather than thrown, with Retry for retryable exceptions and Failed plus a message otherwise.
     */
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        Result result = new Result(Result.Status.Committed);
        RestApi restApi = null; 
        try{
            Object createReq = generateCreateAccountRequest(items);
            log.debug("Create dropbox account request : "+createReq );
            restApi = getRestService();
            CreateRequest createRequest = new CreateRequest( "account".equals(getObjectType())?"/members/add":"/groups/create",createReq);
            CreateResponse createRes = restApi.create(createRequest,"");
            Map respJson = (Map)createRes.getObjectFromRoot();
            log.debug("Create dropbox account response : "+ respJson );

            Map objectMap = null;
            // For accounts the new member sits in the "complete" list. Its ".tag" is checked
            // against the create error tags before the entry is taken as the member.
            if("account".equals(getObjectType()) && respJson!=null && ((List) respJson.get("complete")).size()>0){ 
            
                handleCreateErrIfAny(respJson);
                
                objectMap = (Map)((List) respJson.get("complete")).get(0);
                // Flattens the member's profile and role into one map, filtered by the account
                // schema.
                objectMap = convertProfileObjectToMap(objectMap);
            }else{
                objectMap =  parseGroupJsonObject(respJson);
            }

            // The follow-up update and read are keyed by the parsed team_member_id. update records
            // per-item failures on the items themselves, and the map from read replaces the create
            // response as the result object.
            List  entitlementItems = getEntitlementItems(items);
        	if(!(Util.isEmpty(entitlementItems)) && !(Util.isEmpty(objectMap)))
        	{
                update((String)objectMap.get("team_member_id"), entitlementItems);                	
                objectMap = read((String)objectMap.get("team_member_id"));
        	}
            
            if(!Util.isEmpty(objectMap))
                result.setObject(objectMap);
            
        }catch (Exception e) {   
        	log.error(e);
            // Checked before any message mapping, so a retryable failure returns a fresh Retry
            // result with no error text.
            if(shouldRetry(e)){
                return new Result(Result.Status.Retry);
            }
            
            String errorMsg = e.getMessage();   
            String errorStr = null;    
            
            if(Util.isNotNullOrEmpty(errorMsg)){
                // A 409 is reported with a message that depends on the object type; everything
                // else goes through handleCommonException.
                if(errorMsg.contains("409") && "account".equals(getObjectType()) ){
                    errorStr = new Message("err_msg_dropbox_member_add_exception_409").toString();
                }else if(errorMsg.contains("409") && "group".equals(getObjectType()) ){
                	errorStr = new Message("err_msg_dropbox_creating_group_already_exist_409").toString();
                }else{
                	errorStr = handleCommonException(errorMsg);
                }
            }else{
                errorStr = e.toString();
            }
            
            result.setStatus(Result.Status.Failed);
            result.add(errorStr);   
        }finally {	
            release(restApi);
        }
        return result;
    }

    /**
     * Reads the ".tag" of the first "complete" entry and matches it by substring against
     * CREATE_OPR_ERR_LST. For example a tag "user_already_on_team" matches the first element; the
     * matching tag is logged and the member-add 409 message is thrown.
     */
    private void handleCreateErrIfAny(Map<String, Object> respJson) throws ConnectorException 
    {
        String respMessage = ((Map)((List) respJson.get("complete")).get(0)).get(".tag").toString();
        if(respMessage!=null){
            for(String errorresp : CREATE_OPR_ERR_LST){
                if(respMessage.contains(errorresp)){
                	log.error(errorresp);
                    throw new ConnectorException(new Message("err_msg_dropbox_member_add_exception_409").toString());
                }
            }
        }        
    }

	/**
	 * Flattens one group object, such as a groups/create response. "members" is split into owners
	 * and plain members by setMemberAndOwnerToGroupResourceObject; other keys are kept only if the
	 * schema lists them, and their values are stored via toString, so a nested map is stored as
	 * its string form rather than its ".tag".
	 */
	private Map<String, Object> parseGroupJsonObject(
			Map<String, Object> groupobject) {
        Map _result;
        List _attributes;
        Set _objmap;
        Iterator _iterator;
        java.util.Map.Entry _entity;
        String _attrKey;
        String _attrValue;
        Map result = new HashMap();
        _attributes = getSchemaAttributeList();
        _objmap = groupobject.entrySet();
        _iterator = _objmap.iterator();
        // do with a break on !hasNext at its head runs as a plain while loop over the entries.
        do
        {
            if(!_iterator.hasNext())
                break;
            _entity = (java.util.Map.Entry)_iterator.next();
            _attrKey = (String)_entity.getKey();
            if(Util.isNotNullOrEmpty(_attrKey) && _attrKey.equals("members"))
            {
                setMemberAndOwnerToGroupResourceObject(_entity, result);
            } else
            if(Util.isNotNullOrEmpty(_attrKey) && _attributes.contains(_attrKey))
            {
                _attrValue = _entity.getValue().toString();
                result.put(_attrKey, _attrValue);
            }
        } while(true);
        _result = result;
        return _result;

	}


	/**
	 * Caches the table that maps each Item.Operation ordinal to the case number used by the
	 * switches in update.
	 */
	private static int[] $SWITCH_TABLE$eldevan$Item$Operation;

	/**
	 * The case numbers of the operation switches in update: 1 = Set, 2 = Add, 3 = Remove.
	 */
	private static int[] $SWITCH_TABLE$eldevan$Item$Operation() {
		if ($SWITCH_TABLE$eldevan$Item$Operation != null)
			return $SWITCH_TABLE$eldevan$Item$Operation;
		// Sized to all enum constants. Any constant not set below keeps 0 and falls to the default
		// branches. The table is built on first use and then reused.
		int[] table = new int[Item.Operation.values().length];
		table[Item.Operation.Set.ordinal()] = 1;
		table[Item.Operation.Add.ordinal()] = 2;
		table[Item.Operation.Remove.ordinal()] = 3;
		return $SWITCH_TABLE$eldevan$Item$Operation = table;
	}

	/**
	 * Reads the object first as an existence check, then handles each item on its own. For
	 * accounts, Set and Add of role go to set_admin_permissions, of groups to groups/members/add
	 * once per group, and of any other name to set_profile; Remove handles groups and role. For
	 * groups, only Set of the owner and member attributes is collected, then applied after the
	 * loop by updateGroupMembers and updateGroupOwners. Item errors go onto the item, an exception
	 * escaping the loop marks the whole result Failed, and the object is read again at the end for
	 * the result.
	 */
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {

		
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		Map attrMap = null;
		Set grpMemberSet = new HashSet();
		Set grpOwnerSet = new HashSet();
		boolean isMembers = false;
		boolean isOwners = false;
		try {
			// A blank identifier returns null instead of a Result.
			if (Util.isNullOrEmpty(nativeIdentifier)) {
				if (log.isDebugEnabled())
					log.debug((new StringBuilder(String
							.valueOf(getObjectType())))
							.append("Native Identity is null or empty")
							.toString());
				return null;
			}
			// An exception from read, including ObjectNotFoundException, is caught here and either
			// turned into a Retry result or rethrown as ConnectorException with its message.
			attrMap = read(nativeIdentifier);
		} catch (Exception e) {
			if (shouldRetry(e))
				return new Result(Result.Status.Retry);
			else
				throw new ConnectorException(e.getMessage());
		}
		if (Util.isEmpty(attrMap))
            throw new ObjectNotFoundException(nativeIdentifier);
		try {
			restApi = getRestService();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occurred while fetching rest client. ");
			}
			throw new ConnectorException(e);
		}
		try {
            log.debug(new StringBuilder("Object type:").append(getObjectType()).toString());

			// Counts role Set and Add items across the whole list, so only the first may go
			// through.
			int roleCounter = 0;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				Item item = (Item) iterator.next();
				try {
					Map map = new HashMap();
					String name = item.getName();
					Object value = item.getValue();
					Item.Operation ops = item.getOperation();
					log.debug((new StringBuilder("trying to update item: "))
							.append(name).append(" with value: ")
							.append(value).append(" op:").append(ops)
							.toString());

					// set_profile takes new_ fields, for example "surname" becomes "new_surname".
					// The rename happens before the switch, so the later role and groups checks
					// still see their own names.
					if (name.equals("email")
							|| name.equals("given_name")
							|| name.equals("surname")
							|| name.equals("external_id")) {
						name = new StringBuilder("new_").append(name)
								.toString();
					}

					// map ends up with at most this one entry. Empty strings and values that are
					// not String, Boolean or List add nothing.
					if (Util.isNotNullOrEmpty(name)) {
						if (value instanceof String
								&& Util.isNotNullOrEmpty(value.toString()))
							map.put(name, value.toString());
						else if (value instanceof Boolean)
							map.put(name, ((Boolean) value).booleanValue());
						else if (value instanceof java.util.List)
							map.put(name, (List) value);

					}
					log.debug((new StringBuilder("trying to update item: "))
							.append(name).append(" with value: ")
							.append(value).append(" op:").append(ops)
							.toString());

					// Stays an empty list unless the value is a List; it is only used for the role
					// size check.
					List listValue = new ArrayList<Object>();
					if(value instanceof List)
						listValue = (List)value;
					if ("account".equals(this.getObjectType())) {
						// The ordinal is looked up in the table, so case 1 is Set, 2 is Add and 3
						// is Remove.
						switch ($SWITCH_TABLE$eldevan$Item$Operation()[ops.ordinal()]) {
						case 1:
						case 2:
							if (name.equals("role")) {
								// True from the second role item on. For example two role items
								// make the second fail, and a single item with
								// ["team_admin","support_admin"] fails through the size check.
								// Either way no request is sent for that item.
								boolean isOnlyRole = ++roleCounter > 1;
								if(isOnlyRole || listValue.size() > 1) {
									log.error("Only one role can be assigned to the user");
									Result localRoleResult = new Result(Result.Status.Failed);
					                localRoleResult.add((new Message("err_msg_dropbox_only_one_role_can_be_assigned_to_the_user", new Object[0])).toString());
					                item.setResult(localRoleResult);
									continue;
								}
								
								// A one-element list is unwrapped so that toString gives
								// "team_admin" rather than "[team_admin]".
								if(listValue.size() == 1) 
									value = listValue.get(0);
								
								Map requestInputMap = new HashMap();
                                requestInputMap.put("user",getUserToCreateReq(nativeIdentifier));
                                // Sends new_role as a plain string, for example "team_admin",
                                // unlike create, which wraps the role in a tagged object.
                                requestInputMap.put((new StringBuilder("new_")).append(name).toString(), value.toString());
                                Object jsonObj = prepareJsonRequest(requestInputMap);
                                updateRequest = new UpdateRequest("/members/set_admin_permissions", jsonObj);
                                
                                try {
                                    restApi.update(updateRequest,"");
                                }  catch(Exception e) {
                                    log.error(e);
                                    // Known set_admin_permissions tags become per-item failures.
                                    // Anything else is rethrown to the item-level catch, which
                                    // maps 409 and can mark the item Retry.
                                    String errorMessage = handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
                                    if(errorMessage != null) {
                                        Result pr = new Result(Result.Status.Failed);
                                        pr.add(errorMessage);
                                        item.setResult(pr);
                                    } else {
                                        throw e;
                                    }
                                }
                                // Skips the set_profile branch below.
                                continue;
							} else if (name.equals("groups")) {
								List grouplst = new ArrayList();
								String groupidstr = null;
								// Accepts a list of group ids or a single id string. A null value
								// leaves the list empty and sends nothing.
								if (value != null)
									if (value instanceof List)
										grouplst = getAsStringList(value);
									else {
										groupidstr = value.toString();
										grouplst.add(groupidstr);
									}
								for (Iterator groupIterator = grouplst.iterator(); groupIterator
										.hasNext();) {
									String groupid_loc = (String) groupIterator
											.next();
									// One request per group. A failure records a result on the
									// item and the loop goes on with the remaining groups, so each
									// failing group calls item.setResult again.
									try {
										log
												.debug((new StringBuilder(
														"adding members to groupid:"))
														.append(groupid_loc)
														.toString());

										updateRequest = new UpdateRequest(
												"/groups/members/add",
												generateAddMemToGrpReq(
														nativeIdentifier,
														groupid_loc));
										restApi.update(	updateRequest,"");

									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr = handleUpdateException(
												excp,
												GROUP_MEMBERS_ADD_ERROR_MESSAGES);
										// When no known group-add tag matched, a 409 maps to the
										// group update message and anything else goes through
										// handleCommonException.
										if (errorStr == null) {
											String errorMsg = excp.getMessage();
	
											if (Util.isNotNullOrEmpty(errorMsg)) {
												if (errorMsg.contains("409")) {
													errorStr = (new Message(
															"err_msg_dropbox_updating_group_409",
															new Object[0]))
															.toString();
														}	else
															errorStr = handleCommonException(errorMsg);
											} else {
												errorStr = excp.toString();
											}
										}
										itemResult.add(errorStr);
										item.setResult(itemResult);
									}
								}
								continue;
							}

							// Every other attribute name, including ones set_profile does not
							// know, is sent there with the user selector added to the same map. A
							// value dropped at 1205 leaves only the selector in the body.
							if (Util.isNotNullOrEmpty(name)) {
                                map.put("user",getUserToCreateReq(nativeIdentifier));
                                Object jsonObj = prepareJsonRequest(map);
                                updateRequest = new UpdateRequest("/members/set_profile", jsonObj);
                                try {
                                	restApi.update(updateRequest,"");
                                }  catch(Exception e) {
                                    log.error(e);
                                    String errorMessage = handleUpdateException(e, MEMBER_SET_PROFILE_ERROR_MESSAGES);
                                    if(errorMessage != null) 
                                    {
                                        Result pr = new Result(Result.Status.Failed);
                                        pr.add(errorMessage);
                                        item.setResult(pr);
                                    } else {
                                        throw e;
                                    }
                                }
							}
							break;

						// Remove handles groups and role only; removing any other attribute does
						// nothing.
						case 3:
							if (name.equals("groups")) {
								List grouplst = new ArrayList();
								String groupidstr = null;
								// Same value handling as in the add branch.
								if (value != null)
									if (value instanceof List)
										grouplst = getAsStringList(value);
									else {
										groupidstr = value.toString();
										grouplst.add(groupidstr);
									}
								for (Iterator groupIterator = grouplst.iterator(); groupIterator
										.hasNext();) {
									String groupid_loc = (String) groupIterator
											.next();
									try {
										log
												.debug((new StringBuilder(
														"removing members from groupid:"))
														.append(groupid_loc)
														.toString());
										updateRequest = new UpdateRequest(
												"/groups/members/remove",
												generateRemoveMemToGrpReq(
														nativeIdentifier,
														groupid_loc));
										restApi.update(updateRequest,"");

									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr = handleUpdateException(
												excp,
												GROUP_MEMBERS_REMOVE_ERROR_MESSAGES);
										// For an unmatched 409, handleSpecificException reads the
										// account again. If the group is no longer in its groups,
										// delMemflag stays true and no failure is recorded, since
										// the removal already holds. Otherwise the message of the
										// exception it throws becomes the item error.
										if (errorStr == null) {
                                            boolean delMemflag = false;
											String errorMsg = excp.getMessage();
											if (Util.isNotNullOrEmpty(errorMsg)) {
												if (errorMsg.contains("409")) {
                                                    try
                                                    {
                                                        handleSpecificException(nativeIdentifier, groupid_loc);
                                                        delMemflag = true;
                                                    } catch(Exception exce) {
                                                        log.error(exce);
                                                        errorStr = exce.getMessage();
                                                    }
													
												}	else
													errorStr = handleCommonException(errorMsg);
											} else {
												errorStr = excp.toString();
											}
                                            if(!delMemflag) {
                                                itemResult.add(errorStr);
                                                item.setResult(itemResult);
                                            }
                                        }
										else
										{
											itemResult.add(errorStr);
											item.setResult(itemResult);
										}
									}
								}
								continue;
							}


							// Removing a role resets the member to member_only, whatever role
							// value the item names.
							if (name.equals("role")) {
								// member_only is the lowest role, so removing it records a failure
								// key on the item.
								if ("member_only".equals(value)) {
									Result itemResult = new Result(Result.Status.Failed);
									itemResult.add("err_msg_dropbox_minimum_permission_cannot_be_removed");
									item.setResult(itemResult);
								}
								Map requestInputMap = new HashMap();
                                requestInputMap.put("user",getUserToCreateReq(nativeIdentifier));
                                requestInputMap.put((new StringBuilder("new_")).append(name).toString(),"member_only");
                                Object jsonObj = prepareJsonRequest(requestInputMap); 
                                updateRequest = new UpdateRequest("/members/set_admin_permissions", jsonObj);
                                try {
                                	restApi.update(updateRequest,"");

                                }catch(Exception e) {
                                    log.error(e);
                                    Result itemResult = new Result(Result.Status.Failed);
                                    String errorMessage = handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
                                    if(errorMessage != null) {
                                        itemResult.add(errorMessage);
                                    } else {
                                      // Unlike the add path, an unmatched error is not rethrown;
                                      // its raw message becomes the item error.
                                      itemResult.add(e.getMessage());
                                    }
                                    item.setResult(itemResult);
                                }
							}
							break;
						default:
							break;
						}
					} else {
						// Group objects only act on Set; Add, Remove and all other attribute names
						// are ignored.
						switch ($SWITCH_TABLE$eldevan$Item$Operation()[ops.ordinal()]) {
						case 1:
							// The owner attribute and its picker feed the same set, but isOwners
							// is set only by "group owners" itself. With only picker input,
							// updateGroupOwners adds the owners and removes none.
							if (name.equals("group owners")
									|| name.equals("group_owners_picker")) {
								// Values come from map, so blank strings were already dropped at
								// 1205.
								Object valList = map.get(name);
								if (valList instanceof List)
									grpOwnerSet.addAll((List) valList);
								else if (valList != null)
									grpOwnerSet.add((String) valList);
								if (name.equals("group owners"))
									isOwners = true;
							} else if (name.equals("members")
									|| name.equals("group_members_picker")) {

								Object valList = map.get(name);
								if (valList instanceof List)
									grpMemberSet.addAll((List) valList);
								else if (valList != null)
									grpMemberSet.add((String) valList);
								// As with owners, only the "members" attribute turns on removal of
								// members missing from the input.
								if (name.equals("members"))
									isMembers = true;
							}
							break;

						default:
							break;
						}
					}
					// Reached after every switch path that did not already continue.
					continue;
				} catch (Exception excp) {
					Result itemResult = new Result(Result.Status.Failed);
					String errorMsg = excp.getMessage();
					String errorStr = null;
					if (Util.isNotNullOrEmpty(errorMsg)) {
                        if(errorMsg.contains("409") && "account".equals(getObjectType())) {
                            errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
                            
                        } else if(errorMsg.contains("409") && "group".equals(getObjectType())) {
                            errorStr = (new Message("err_msg_dropbox_updating_group_409", new Object[0])).toString();
                            
						} else {
							errorStr = handleCommonException(errorMsg);
						}
					} else {
						errorStr = excp.toString();
					}
					log.error(errorStr, excp);
					if (shouldRetry(excp))
						itemResult.setStatus(Result.Status.Retry);
					else
						itemResult.setStatus(Result.Status.Failed);
					itemResult.add(errorStr);
					item.setResult(itemResult);
				}
			}

			// Members are applied before owners because updateGroupOwners reads the group again
			// and requires each owner to already be a member. For accounts both sets are empty and
			// both flags false, so no group requests are sent, though updateGroupOwners still
			// reads the object.
			updateGroupMembers(grpMemberSet, attrMap, restApi,
					nativeIdentifier, isMembers);
			updateGroupOwners(grpOwnerSet, restApi, nativeIdentifier, isOwners);
		} 
		catch (Exception excp) {
            // Failures from the group diff, such as an owner who is not a member, land here and
            // fail the whole result rather than one item.
            String errorMsg = excp.getMessage();
            String errorStr = null;
            if(Util.isNotNullOrEmpty(errorMsg))
            {
                if(errorMsg.contains("409") && "account".equals(getObjectType())) {
                    errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
                }
                else if(errorMsg.contains("409") && "group".equals(getObjectType())) {
                    errorStr = (new Message("err_msg_dropbox_updating_group_409", new Object[0])).toString();
                } else {
                    
                    errorStr = handleCommonException(errorMsg);
                }
            } else {
                errorStr = excp.toString();
            }
            log.error(errorStr, excp);
            result.setStatus(Result.Status.Failed);
            result.add(errorStr);
		} finally {
			release(restApi);
		}

		// Runs after the client is released; read builds its own client. An exception from this
		// read escapes the method, even when the result is already Failed.
		Map attributeMap = read(nativeIdentifier);
		if (!Util.isEmpty(attributeMap))
			result.setObject(attributeMap);
		return result;
	}

	/**
	 * Decides whether a remove-409 is harmless. If the account's "groups" still contains the
	 * group, it throws the member-409 message; otherwise it only logs.
	 */
	private void handleSpecificException(String id, Object groupId) {
		List grouplst = new ArrayList();
        String errorStr = null;
        // read builds its own client and throws ObjectNotFoundException if the account is gone.
        Map requestMap = read(id);
        // A missing "groups" attribute gives null and counts as the group not being listed, so the
        // 409 is only logged.
        grouplst = (List)requestMap.get("groups");
        if(!Util.isEmpty(grouplst) && grouplst.contains(groupId)) {
            errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
            throw new ConnectorException(errorStr);
        } else {
            if (log.isDebugEnabled())
                log.debug(errorStr = (new Message("err_msg_dropbox_updating_member_remove_group_409", new Object[0])).toString());
        }

	}

	/**
	 * Works out which members to add and remove. With isMembers, remove = existing minus input and
	 * add = input minus existing; for example existing [a,b] and input [b,c] add c and remove a.
	 * Without isMembers every input email is added and none removed, and a missing existing list
	 * means everything is added. Values are emails, resolved to ids by addremoveGroupMembers.
	 */
	private void updateGroupMembers(Set<String> inputMemberSet,
			Map<String, Object> attrMap, RestApi restApi,
			String nativeIdentifier, boolean isMembers)
			throws ConnectorException, IOException {
		List inputMemberList = new ArrayList(inputMemberSet);
		List existingMemberList = (List) attrMap.get("members");
		List removeMemberList = null;
		List addMemberList = null;
		if (isMembers) {
			if (existingMemberList != null) {
				removeMemberList = ListUtils.subtract(existingMemberList,
						inputMemberList);
				addMemberList = ListUtils.subtract(inputMemberList,
						existingMemberList);
			} else {
				addMemberList = inputMemberList;
				removeMemberList = new ArrayList();
			}
		} else {
			addMemberList = inputMemberList;
		}
		// Adds run before removes. Each call makes its own get_info and group request, and the
		// first exception stops the rest.
		for (Iterator iterator = addMemberList.iterator(); iterator.hasNext();) {
			String member_email = (String) iterator.next();
			addremoveGroupMembers(member_email, restApi, nativeIdentifier, true);
		}

		if (!Util.isEmpty(removeMemberList)) {
			String member_email;
			// The call sits in the loop's update clause, so each pass first takes the next email
			// in the body and then sends the remove request.
			for (Iterator removeMemberIterator = removeMemberList.iterator(); removeMemberIterator
					.hasNext(); addremoveGroupMembers(member_email, restApi,
					nativeIdentifier, false))
				member_email = (String) removeMemberIterator.next();

		}
	}

	/**
	 * Reads the group again, so owners are compared against state that includes the member changes
	 * just made. The fresh member list (owners included) is passed along with each owner change.
	 */
	private void updateGroupOwners(Set<String> inputOwnerSet, RestApi restApi,
			String nativeIdentifier, boolean isOwners)
			throws ConnectorException, IOException {
		// A missing "group owners" key, which the parser leaves out for a group without owners,
		// counts as no existing owners.
		Map attrMap = read(nativeIdentifier);
		List inputMemberList = new ArrayList(inputOwnerSet);
		List existingOwnerList = (List) attrMap.get("group owners");
		// The owners are members of the group too; the read lists them apart from "members".
		List existingMemberList = ListUtils.union(attrMap.get("members") == null ? new ArrayList() : (List) attrMap.get("members"),
				existingOwnerList == null ? new ArrayList() : existingOwnerList);
		List removeOwnerList = null;
		List addOwnerList = null;
		// Same diff as for members: for example existing owners [a] and input [b] make b an owner
		// and set a back to member access. Without isOwners, owners are only added.
		if (isOwners) {
			if (existingOwnerList != null) {
				removeOwnerList = ListUtils.subtract(existingOwnerList,
						inputMemberList);
				addOwnerList = ListUtils.subtract(inputMemberList,
						existingOwnerList);
			} else {
				addOwnerList = inputMemberList;
				removeOwnerList = new ArrayList();
			}
		} else {
			addOwnerList = inputMemberList;
		}
		for (Iterator iterator = addOwnerList.iterator(); iterator.hasNext();) {
			String member_email = (String) iterator.next();
			addremoveGroupOwners(member_email, existingMemberList, restApi,
					nativeIdentifier, true);
		}

		if (!Util.isEmpty(removeOwnerList)) {
			String member_email;
			for (Iterator removeOwnerIterator = removeOwnerList.iterator(); removeOwnerIterator
					.hasNext(); addremoveGroupOwners(member_email,
					existingMemberList, restApi, nativeIdentifier, false))
				member_email = (String) removeOwnerIterator.next();

		}
	}
	
	private void addremoveGroupOwners(String member_email, List<String> existingMemberList, RestApi restApi, 
			String nativeIdentifier, boolean isOpAddOwner) throws IOException {
		
		// Owner changes only switch the access type of an existing membership, so an email that is
		// not already a member or owner fails before any request.
		if(existingMemberList == null || !existingMemberList.contains(member_email)) {
			if(isOpAddOwner)
				throw new ConnectorException(new Message("err_msg_dropbox_add_group_owner_member_not_exist").toString());
			else
				throw new ConnectorException(new Message("err_msg_dropbox_remove_group_owner_member_not_exist").toString());
		}
		String id=null;
		if(Util.isNotNullOrEmpty(member_email)) {
			// An email that get_info does not resolve gives an empty id and no request is sent.
			id = getMemberIdByEmail(member_email, restApi);
			if(Util.isNotNullOrEmpty(id)) {
				if(isOpAddOwner)
					setGroupMemberPermission(nativeIdentifier, id, "owner", restApi);
				else
					setGroupMemberPermission(nativeIdentifier, id, "member", restApi);
			}
		}
			
	}
	
	/**
	 * Resolves the email to a team_member_id, then sends the add or remove as hand-built JSON
	 * text, for example
	 * {"group":{".tag":"group_id","group_id":"g1"},"members":[{"user":{".tag":"team_member_id","team_member_id":"id1"},"access_type":"member"}]}.
	 * Here access_type is a plain string, unlike the tagged object from generateAddMemToGrpReq. An
	 * unresolved email sends nothing.
	 */
	private void addremoveGroupMembers(String member_email, RestApi restApi, 
			String nativeIdentifier, boolean isOperationAdd) throws IOException {
		UpdateRequest updateRequest = null;
		
		// Get User Id
		String id = getMemberIdByEmail(member_email, restApi);
		if(Util.isNotNullOrEmpty(id)) {
			// Construct JSon body
			StringBuffer body = new StringBuffer();
			body.append("{\"group\":{\".tag\":\"group_id\",\"group_id\":\"" + nativeIdentifier + "\"},");
			if(isOperationAdd) {
				body.append("\"members\":[{\"user\":{\".tag\":\"team_member_id\",\"team_member_id\":\"" + id + "\"},");
				body.append("\"access_type\":\"member\"}]}");
				
				updateRequest = new UpdateRequest("/groups/members/add",null);
				restApi.update(updateRequest, body.toString(),"");
			} else {
				body.append("\"users\":[{\".tag\":\"team_member_id\",\"team_member_id\":\"" + id + "\"}]}");				
				updateRequest = new UpdateRequest("/groups/members/remove",null);
				restApi.update(updateRequest, body.toString(),"");
			}
		}
	}
	
	/**
	 * Sets group access for member.
	 * @param group_id
	 * @param memberId
	 * @param permission
	 * @param restApi
	 * @throws ConnectorException
	 * @throws IOException 
	 */
	private void setGroupMemberPermission(String group_id, String memberId, String permission, RestApi restApi) throws ConnectorException, IOException {
		UpdateResponse updateResponse = null;
		UpdateRequest updateRequest = null;
		Map objectNoRoot;
		Map<String, Object> reqMap = new HashMap<String, Object>();
		try {
			// Construct JSon body
			reqMap = new HashMap<String, Object>();
			// group_id is the native identifier of the group being updated; access_type is the
			// plain string "owner" or "member".
			reqMap.put("group", getGroupToCreateReq(group_id));
			reqMap.put("access_type", permission);
			reqMap.put("user", getUserToCreateReq(memberId));
			Object jsonObj = prepareJsonRequest(reqMap);
			
			updateRequest = new UpdateRequest("/groups/members/set_access_type",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			objectNoRoot = (Map) updateResponse.getObjectNoRoot();	
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception occurred while Setting Group Permission. ");
			// Every failure, from building the body or from the HTTP call, is wrapped in
			// ConnectorException.
			throw new ConnectorException(e);
		}	
	}
	
	/**
	 * Returns member id using email.
	 * @param memberEmail
	 * @param restApi
	 * @return
	 * @throws ConnectorException
	 */
	private String getMemberIdByEmail(String memberEmail, RestApi restApi) throws ConnectorException {
		
		String id = null;
		List<Map<String, Object>> membersList = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Object jsonObj;
		Map<String,Object> reqMap;
		try {
			List<Object> memberEmails = new ArrayList<Object>();
			memberEmails.add(memberEmail);
			// For the email "e1" the body is {"members":[{".tag":"email","email":"e1"}]}.
			reqMap = generateRequestMap(memberEmails, "members", "email");
			log.debug("Requesting member information for below emails : " + reqMap);
			jsonObj = this.prepareJsonRequest(reqMap);
			log.debug("Request jsonObject for getMembersInfo using email : " + jsonObj);
			updateRequest = new UpdateRequest("/members/get_info",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			Map<String,Object> jsonResponse = (Map<String,Object>)updateResponse.getObjectNoRoot();
			// The response array is read from the "jsonObject" key of the map that getObjectNoRoot
			// returns.
			Object response = jsonResponse.get("jsonObject");
			// An entry tagged id_not_found aborts before parsing, so an unknown email fails
			// instead of yielding an empty id.
			checkForGetUserViaEmailErrors(response);
			// Parsing goes through the member schema filter. While a group is updated that filter
			// is MEMBER_DEFAULT_ATTRIBUTE, which includes team_member_id.
			membersList = convertJsonMemberObjectToMap(response);
			if(!Util.isEmpty(membersList)) {
				Map<String, Object> innerJsonObject = membersList.get(0);
				id = (String)innerJsonObject.get("team_member_id");
			}
		}
		catch (Exception e) {
			log.error("Exception occurred while fetching memberid by using email ",e);
			String errorStr = null;
			String errorMsg = e.getMessage();
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// Known lookup errors get their own keys; the ConnectorException keeps the
				// original exception as its cause.
				if (errorMsg.contains("user_not_found")) {
					errorStr = new Message("err_msg_dropbox_user_not_found").toString();
				} else if (errorMsg.contains("user_not_in_team")) {
					errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
				} else {
					errorStr = handleCommonException(errorMsg);
				}
			}
			
			throw new ConnectorException(errorStr, e);
		} 
		
		return id;
	}

	/**
	 * This method returns memberId.
	 * @param memberEmail
	 * @param restApi
	 * @return memberId
	 * @throws ConnectorException
	 */
	private String makeRequestUsingEmail(String memberEmail, RestApi restApi) throws ConnectorException{
		
		// Sends the same get_info-by-email request as getMemberIdByEmail but reads the id directly
		// from the profile object, without the schema filter. delete uses it to turn transfer
		// emails into member ids.
		String memberID = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Map<String, Object> reqMap;
		Object jsonObj;
		
		try {
			List<Object> memberEmails = new ArrayList<Object>();
			memberEmails.add(memberEmail);
			reqMap = generateRequestMap(memberEmails, "members", "email");
			log.debug("Requesting member information for below emails : " + reqMap);
			jsonObj = this.prepareJsonRequest(reqMap);
			log.debug("Request jsonObject for getMembersInfo using email : " + jsonObj);
			updateRequest = new UpdateRequest("/members/get_info",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			Map<String,Object> jsonResponse = (Map<String,Object>)updateResponse.getObjectNoRoot();
			Object response = jsonResponse.get("jsonObject");
			memberID = fetchMemberIDFromResponse(response);
		}
		catch (Exception e) {
			log.error("Exception occurred while fetching memberid by using email ",e);
			String errorStr = null;
			String errorMsg = e.getMessage();
			if (Util.isNotNullOrEmpty(errorMsg)) {
				if (errorMsg.contains("user_not_found")) {
					errorStr = new Message("err_msg_dropbox_user_not_found").toString();
				} else if (errorMsg.contains("user_not_in_team")) {
					errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
				} else {
					errorStr = handleCommonException(errorMsg);
				}
			}
			
			throw new ConnectorException(errorStr, e);
		} 
		
		return memberID;
	}

	/**
	 * This method fetch memberID from response
	 * @param response
	 * @return memberId
	 */
	private String fetchMemberIDFromResponse(Object response) {
		
		Map<String,Object> responseJson = null;
		Map<String, Object> innerJsonObject;
		Map<String, Object> jsonProfile;
		String memberID =null;
		// Only the first entry of a list response is used; anything that is not a list leaves
		// responseJson null and ends in the exception below.
		if(response != null && response instanceof java.util.List) {
			List<Map<String, Object>> jsonResponseArray = (List<Map<String, Object>>)response;
			responseJson = jsonResponseArray.get(0);
		}
		// Scans every entry, not just the first, for an id_not_found tag before the id is read.
		checkForGetUserViaEmailErrors(response);
		if (responseJson == null) {
			throw new ConnectorException("jsonResponse returned from Dropbox is null");
		}	
		if (responseJson != null) {
			innerJsonObject = responseJson;
			if (innerJsonObject != null && innerJsonObject.get("profile") != null) {
				jsonProfile = (Map<String, Object>)innerJsonObject.get("profile");
				// A profile without team_member_id returns null, and delete then leaves the
				// matching transfer field out.
				if (jsonProfile != null && jsonProfile.get("team_member_id") != null) {
					memberID = jsonProfile.get("team_member_id").toString();
				}
			}
		}
		
		return memberID;
	}	
	
	/**
	 * For accounts, posts members/remove with a user selector and the optional wipe, keep and
	 * transfer fields; for groups, posts groups/delete with group_id as a plain string. Errors are
	 * returned as a Result rather than thrown: Retry when shouldRetry accepts the exception,
	 * otherwise Failed with a mapped message.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		try {
			if(Util.isNullOrEmpty(nativeIdentifier)){
				if (log.isDebugEnabled()) {
					log.debug(this.getObjectType() + "Native Identity is null or empty");
				}
				return null;
			}
			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			if("account".equals(getObjectType())) {
				Map<String,Object> userMap = generateRequestMap(nativeIdentifier, "user", "team_member_id");
				if(log.isDebugEnabled())
					log.debug("User map before delete : " + userMap);
				reqMap.putAll(userMap);
				
				schema = this.config.getSchema("account");
				boolean isDeleteData=true;
				boolean isKeepAccount=false;
				// All optional fields depend on a non-empty options map. With no options only the
				// user selector is sent, and wipe_data and keep_account are left out of the body.
				if(!Util.isEmpty(options)) {
					String valueDestMemberId = (String)options.get("transfer_dest_email_id");
					String valueDestAdminId = (String)options.get("transfer_admin_email_id");
					Object delDataObj = options.get("wipe_data");
					// Defaults are wipe_data true and keep_account false. A value that is not a
					// Boolean throws ClassCastException, which the catch reports as a failure.
					if(delDataObj != null)
						isDeleteData = (Boolean)delDataObj;
					reqMap.put("wipe_data", isDeleteData);
					
					// Keep Account
					Object keepAccount = options.get("keep_account");
					if(keepAccount != null)
						isKeepAccount = (Boolean)keepAccount;
					reqMap.put("keep_account", isKeepAccount);
					
					if(Util.isNotNullOrEmpty(valueDestMemberId)) {
						// Each transfer email is resolved with its own get_info call; a failed
						// lookup aborts the whole delete through the catch below.
						String destMemberId = makeRequestUsingEmail(valueDestMemberId, restApi);
						if(log.isDebugEnabled()) { 
							log.debug("Destination member id for email : " + valueDestMemberId + " is : " + destMemberId);
						}
						if(Util.isNotNullOrEmpty(destMemberId)) {
							// For example "id2" gives
							// {"transfer_dest_id":{".tag":"team_member_id","team_member_id":"id2"}},
							// merged into the body next to "user".
							Map<String, Object> destMemberMap = generateRequestMap(destMemberId, "transfer_dest_id", "team_member_id");
							if(log.isDebugEnabled())
								log.debug("Destination member map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
					
					if(Util.isNotNullOrEmpty(valueDestAdminId)) {
						String destAdminId = makeRequestUsingEmail(valueDestAdminId, restApi);
						if(log.isDebugEnabled()) { 
							log.debug("Destination admin id for email : " + valueDestAdminId + " is : " + destAdminId);
						}
						if(Util.isNotNullOrEmpty(destAdminId)) {
							Map<String, Object> destMemberMap = generateRequestMap(destAdminId, "transfer_admin_id", "team_member_id");
							if(log.isDebugEnabled())
								log.debug("Destination admin map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
				}
				
				Object jsonObj = this.prepareJsonRequest(reqMap);
				if(log.isDebugEnabled()) { 
					log.debug("JsonObject before deletion of member : " + nativeIdentifier);
				}
				updateRequest = new UpdateRequest("/members/remove",jsonObj);
			} else {
				reqMap.put("group_id", nativeIdentifier);
				Object jsonObj = this.prepareJsonRequest(reqMap);
				updateRequest = new UpdateRequest("/groups/delete",jsonObj);
			}
			restApi.update(updateRequest, "");
			
		} catch (Exception excp) {			
			String errorMsg = excp.getMessage();
			String errorStr = null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// A 409 on a group maps to the "group does not exist" key; all account errors go
				// through handleDeleteUserExceptions.
				if (errorMsg.contains("409") && "group".equals(getObjectType())) {
					errorStr = new Message("err_msg_dropbox_deleting_group_not_exist_409").toString();
				} else {
					errorStr = handleDeleteUserExceptions(errorMsg);
				}		
			}	
			else
				errorStr = excp.toString();
			
			if (log.isErrorEnabled()) {
				log.error(errorStr, excp);
			}
			
			if (shouldRetry(excp)) {				
				result = new Result(Result.Status.Retry);
			}else{
				// If there is any other exception, don't retry
				result.setStatus(Result.Status.Failed);
				result.add(errorStr);
			}
		} finally {
			release(restApi);
		}

		return result;
	}
	
	/**
	 * Throws on the first list entry whose ".tag" contains "id_not_found". Responses that are not
	 * lists pass without a check.
	 */
	private void checkForGetUserViaEmailErrors(Object response) {
		// Get Error Message and throw exception only if there is an error. 
		if(response != null && response instanceof java.util.List) {
			List<Map<String, Object>> jsonErrorResp = (List<Map<String, Object>>)response;
			for (Map<String, Object> res : jsonErrorResp) {
				Object tmpOjb = res;
				if (tmpOjb instanceof Map) {
					Map<String, Object> errorJson = (Map<String, Object>)tmpOjb;
					if (errorJson.containsKey(".tag")) {
						String chkErrorResp = ((String) errorJson.get(".tag")).toString();
						if (Util.isNotNullOrEmpty(chkErrorResp) &&
								chkErrorResp.contains("id_not_found")) {
							if (log.isErrorEnabled()) {
								log.error(response);
							}
							throw new ConnectorException(new Message("err_msg_dropbox_id_not_found").toString());
						}
					}
				}
			}
		}
	}

	
	/**
	 * Checks run in order and the first match wins; for accounts the 409 check comes first.
	 * Unmatched messages fall back to handleCommonException.
	 */
	private String handleDeleteUserExceptions(String errorMsg) {
		String errorStr = null ;
		if (errorMsg.contains("409") && "account".equals(getObjectType())) {
			errorStr = new Message("err_msg_dropbox_deleting_member_409").toString();
		} else if (errorMsg.contains("user_not_found")) {
			errorStr = new Message("err_msg_dropbox_user_not_found").toString();
		} else if (errorMsg.contains("user_not_on_team")) {
			errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
		} else if (errorMsg.contains("remove_last_admin")) {
			errorStr = new Message("err_msg_dropbox_remove_last_admin").toString();
		} else if (errorMsg.contains("removed_and_transfer_dest_should_differ")) {
			errorStr = new Message("err_msg_dropbox_removed_and_transfer_dest_should_differ").toString();
		} else if (errorMsg.contains("removed_and_transfer_admin_should_differ")) {
			errorStr = new Message("err_msg_dropbox_removed_and_transfer_admin_should_differ").toString();
		} else if (errorMsg.contains("transfer_admin_user_not_found")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_found").toString();
		} else if (errorMsg.contains("transfer_dest_user_not_found")) {
			errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_found").toString();
		} else if (errorMsg.contains("transfer_admin_user_not_in_team")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_in_team").toString();
		} else if (errorMsg.contains("transfer_dest_user_not_in_team")) {
			errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_in_team").toString();
		} else if (errorMsg.contains("unspecified_transfer_admin_id")) {
			errorStr = new Message("err_msg_dropbox_unspecified_transfer_admin_id").toString();
		} else if (errorMsg.contains("transfer_admin_is_not_admin")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_is_not_admin").toString();
		} else if (errorMsg.contains("cannot_keep_account_and_transfer")) {
			errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_transfer").toString();
		} else if (errorMsg.contains("cannot_keep_account_and_delete_data")) {
			errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_delete_data").toString();
		} else if (errorMsg.contains("email_address_too_long_to_be_disabled")) {
			errorStr = new Message("err_msg_dropbox_email_address_too_long_to_be_disabled").toString();
		} else {
			errorStr = handleCommonException(errorMsg);
		}
		return errorStr;
	}
	
	/**
	 * Method for reading the accounts. This method reads the JSON object got
	 * from calling the READ API of DropBox and converts that into Map of Object
	 * for further process.
	 */

	@Override
	public Map<String, Object> read(String id) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		// For accounts, posts members/get_info for the one id and keeps the first parsed member;
		// for groups, posts groups/get_info and keeps the first parsed group. "Not on team" errors
		// become ObjectNotFoundException, other failures ConnectorException, and an empty result
		// also throws ObjectNotFoundException, so the method returns a non-empty map or null only
		// for a blank id.
		RestApi _restapi = null;
		Map<String, Object> attributeMap = null;
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
		
		if (log.isDebugEnabled()) {
			log.debug("Trying to read " + getObjectType() + " id - " + id);
        }
		
		try {
			if (Util.isNullOrEmpty(id)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			} else {
				_restapi = getRestService();
				
				if ("account".equals(getObjectType())) {
					// Assigns the shared schema field that getSchemaAttributeList and the parsers
					// below read, so later calls on this connector see the same schema.
					this.schema = this.config.getSchema("account");
					//Get the specific account for the given id 
					List<String> idLst = new ArrayList<String>();
					idLst.add(id);
					Object jsonInputMembersRequest = generateGetMemberInfoRequest(idLst);
					
					UpdateRequest updateRequest = new UpdateRequest(
							"/members/get_info", jsonInputMembersRequest);
					UpdateResponse updateResponse = _restapi.update(updateRequest, "");
					Map<String, Object> jsonResponse = (Map<String, Object>) updateResponse.getObjectNoRoot();
					List<Map<String, Object>> ListofMembers = convertJsonMemberObjectToMap(jsonResponse.get("jsonObject"));
					if(ListofMembers != null  && ListofMembers.size() > 0) {
						attributeMap = ListofMembers.get(0);
					}
					// To map up to schema attribute set the disabled attr true for suspended user.
					if ((attributeMap.containsKey("status")) && (!attributeMap.get("status").equals("active"))) {
						attributeMap.put("*disabled*", true);
					}
				} else {
					
					this.schema = this.config.getSchema("group");
					List<String> groupIds = new ArrayList<String>();
					groupIds.add(id);
					
					String grpJsonRequest = generateGetGroupInfoRequest(groupIds);
					
					log.debug("Json request to fetch group info : " + grpJsonRequest);
					
					// The body goes as text in the second update argument, so the request object
					// carries none.
					UpdateRequest dropboxRequest = new UpdateRequest("/groups/get_info", null);
					
					UpdateResponse response = _restapi.update(dropboxRequest,
							grpJsonRequest, "");
					
					Map<String, Object> jsongroupObject = (Map<String, Object>) response.getObjectNoRoot();
					
					if (jsongroupObject != null) {
						returnList = convertJsonGroupArrayToResourceObjectList(jsongroupObject);
					}
					// Only the first group of the response is returned.
					attributeMap = returnList.get(0);
				}
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr = null;
			
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// Membership errors are read as "object does not exist", so update and create
				// callers see ObjectNotFoundException rather than a generic failure.
				if (errorMsg.contains("user_not_on_team") || errorMsg.contains("Some groups are not on the team")) {
					
					if ("account".equals(getObjectType())) {
						errorStr  = new Message("err_msg_dropbox_user_not_on_team").toString();
					} else {
						errorStr = new Message("err_msg_dropbox_some_groups_are_not_on_the_team").toString();
					}
					
					throw new ObjectNotFoundException(errorStr, e);
				}
				
				errorStr = handleCommonException(errorMsg);
			} else {
				errorStr = e.toString();
			}
						
			throw new ConnectorException(errorStr);
		}
		
		if (Util.isEmpty(attributeMap)) {
			throw new ObjectNotFoundException(id);
		}
		
		return attributeMap;
	}
	
	/**
	 * Copies a list recursively, keeping Strings, Integers, Booleans, maps and lists. Anything
	 * else, null included, is dropped with a warning, so ["a", null, 3L] becomes ["a"]. Only
	 * jsonArray is returned.
	 */
	private List<Object> prepareJsonRequest(List<Object> objLst) {
		Map<String, Object> myJson = new HashMap<String, Object>();
		List<Object> jsonArray = new ArrayList<Object>();

		for (Object value : objLst) {
			if (value != null && (value instanceof String || value instanceof Integer || value instanceof Boolean)) {
				jsonArray.add(value);
			}else if (value != null && value instanceof Map<?,?>) {
				jsonArray.add(prepareJsonRequest((Map<String, Object>) value));
			} else if (value != null && value instanceof List<?>) {
				jsonArray.add(prepareJsonRequest((List<Object>) value));
			} else {
				log.warn("Cannot convert data type of " + value + " to JsonObject");
			}
		}
		myJson.put("new_members", jsonArray);
		return jsonArray;
	}
		
	/**
	 * Copies a map recursively with the same type rules as the list form; null or empty keys and
	 * unsupported or null values are left out. For example {"limit":1,"cursor":null} becomes
	 * {"limit":1}. Callers get new maps and lists at every level.
	 */
	private Map<String, Object> prepareJsonRequest(Map<String, Object> attrMap) {
		Map<String, Object> dropBoxJsonObject = new HashMap<String, Object>();
		Iterator<String> keys = attrMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = attrMap.get(key);
			if (!Util.isNullOrEmpty(key)) {

				if (value != null && value instanceof String) {
					log.info("Key:"+key+"Value"+value);
					String strValue = (String) value;
					dropBoxJsonObject.put(key, strValue);
				} else if (value != null && value instanceof Integer) {
					int i = (Integer) value;
					dropBoxJsonObject.put(key, i);
				} else if (value != null && value instanceof Boolean) {
					boolean boolVal = (Boolean) value;
					dropBoxJsonObject.put(key, boolVal);
				}else if (value != null && value instanceof Map<?, ?>) {					
					dropBoxJsonObject.put(key, prepareJsonRequest((Map<String, Object>) value));
				} else if (value != null && value instanceof List<?>) {					
					dropBoxJsonObject.put(key, prepareJsonRequest((List<Object>) value));
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Cannot convert data type of " + key + " to JsonObject");
					}
				}
			}
		}

		return dropBoxJsonObject;
	}
	
	/**
	 * Returns an iterator over the accounts or groups, fetched page by page.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		// One client is built here and handed to the PageIterator, which uses it for its page
		// requests and releases it.
		RestApi restApi = null;
		try {
			restApi = getRestService();
		} catch (Exception e1) {
				throw new ConnectorException(e1.getMessage());
		}
			
		return new PageIterator(filter, restApi);
	}

	/**
	 * For accounts, parses the "members" array of a list response. For groups the list response
	 * gives group summaries; their ids are collected and one groups/get_info call fetches full
	 * details for the whole page. A page without a "groups" list returns null.
	 */
	private List<Map<String, Object>> getResourceObjectList(
			Map<String, Object> response) throws ConnectorException {

		List<Map<String, Object>> returnResourceObjectList = null;

		if ("account".equals(getObjectType())) {
			if (response != null) {
				Object memberObject = response.get("members");
				returnResourceObjectList = convertJsonMemberObjectToMap(memberObject);
				log.debug("Dropbox members  : " + returnResourceObjectList);
			}
		} else {
			Object groupObject = response.get("groups");

			// Collect the group ids, then fetch the full group info for all of them in one call
			Map<String, Object> jsonGroupInfoObject = null;
			if (groupObject != null && groupObject instanceof List) {
				List<String> groupIdList = new ArrayList<String>();
				String groupId = "";

				List<Object> jsonGroupArray = (List<Object>) groupObject;

				for (Object jsonGroupElement : jsonGroupArray) {

					Map<String, Object> innerJsonGroupObject = (Map<String, Object>) jsonGroupElement;

					Set<Map.Entry<String, Object>> innerMap = innerJsonGroupObject.entrySet();

					for (Map.Entry<String, Object> jsonEntry : innerMap) {
						String innerkey = jsonEntry.getKey();

						if (Util.isNotNullOrEmpty(innerkey)
								&& innerkey.equals("group_id")) {
							groupId = jsonEntry.getValue().toString();
						}
					}
					// Every group entry adds one id to the list, in response order.
					groupIdList.add(groupId);
				}

				if (log.isDebugEnabled()) {
					log.debug("groupIdList : " + groupIdList);
				}

				if (groupIdList != null && !groupIdList.isEmpty()) {
					jsonGroupInfoObject = fetchGroupInfoResponse(groupIdList);
				}
				if (jsonGroupInfoObject != null) {
					returnResourceObjectList = convertJsonGroupArrayToResourceObjectList(jsonGroupInfoObject);
				}
			}
		}
		return returnResourceObjectList;
	}

	/**
	 * Builds and releases its own client, separate from the one the PageIterator holds. Any
	 * failure is logged and rethrown as ConnectorException with a mapped message.
	 */
	public Map<String, Object> fetchGroupInfoResponse(List<String> groupIdList)
			throws ConnectorException {

		Map<String, Object> jsonGroupInfoResponse = null;
		RestApi _restapi = null;

		try {
			_restapi = getRestService();
			String grpJsonRequest = generateGetGroupInfoRequest(groupIdList);
			log.debug("Json request to fetch group info : " + grpJsonRequest);

			UpdateRequest dropboxRequest = new UpdateRequest(
					"/groups/get_info", null);
			UpdateResponse updateResponse = _restapi.update(dropboxRequest,
					grpJsonRequest, "");
			jsonGroupInfoResponse = (Map<String, Object>) updateResponse
					.getObjectNoRoot();
			log.debug("response from groups/get_info "
					+ jsonGroupInfoResponse);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr = null;
			Message msg = null;

			if (Util.isNotNullOrEmpty(errorMsg)) {
				msg = new Message(handleCommonException(errorMsg));
				errorStr = msg.toString();
			} else {
				errorStr = e.toString();
			}
			log.error(errorStr, e);
			throw new ConnectorException(errorStr);
		} finally {
			release(_restapi);

		}
		return jsonGroupInfoResponse;
	}
	
	/**
	 * Expects a response map whose entry value is the group array; the loop keeps the value of the
	 * last entry. For each group, "members" is split into owners and members, and other schema
	 * attributes are copied, with a nested object reduced to its ".tag", so {".tag":"x"} becomes
	 * "x".
	 */
	private List<Map<String, Object>> convertJsonGroupArrayToResourceObjectList(
			Object attVal) throws ConnectorException {

		List<Map<String, Object>> returnResourceobjectList = new ArrayList<Map<String, Object>>();
		Map<String, Object> attributeMap = null;

		Map<String, Object> jsonGroupObject = (Map<String, Object>) attVal;
		List<Object> jsonGroupArray = null;
		Set<Map.Entry<String, Object>> entry = jsonGroupObject.entrySet();
		List<String> _attributes = getSchemaAttributeList();

		for (Map.Entry<String, Object> groupentry : entry) {
			jsonGroupArray = (List<Object>) groupentry.getValue();
		}

		for (Object jsonGroupElement : jsonGroupArray) {

			attributeMap = new HashMap<String, Object>();
			Map<String, Object> groupobject = (Map<String, Object>) jsonGroupElement;

			Set<Map.Entry<String, Object>> objmap = groupobject.entrySet();

			Object attrValue = null;

			for (Map.Entry<String, Object> innerEntry : objmap) {
				String attrKey = innerEntry.getKey();

				if (Util.isNotNullOrEmpty(attrKey)
						&& attrKey.equals("members")) {
					setMemberAndOwnerToGroupResourceObject(innerEntry,
							attributeMap);
				} else if (Util.isNotNullOrEmpty(attrKey)
						&& _attributes.contains(attrKey)) {
					if (innerEntry.getValue() instanceof Map<?, ?>) {
						Map<String, Object> innerObject = (Map<String, Object>) innerEntry
								.getValue();
						if (innerObject.containsKey(".tag")) {
							attrValue = ((String) innerObject.get(".tag"))
									.toString();
						}
					} else {
						attrValue = innerEntry.getValue();
					}
					attributeMap.put(attrKey, attrValue);
				}

			}
			// One map per group, in response order, even when no attribute matched.
			returnResourceobjectList.add(attributeMap);
		}
		return returnResourceobjectList;
	}

	/**
	 * Splits group members into owners and plain members by their access_type. A member is
	 * classified after all its entries are read, so entry order does not matter. Members are
	 * recorded by email.
	 */
	private void setMemberAndOwnerToGroupResourceObject(
			Map.Entry<String, Object> innerEntry,
			Map<String, Object> attributeMap) throws ConnectorException {
		List<String> membersList = new ArrayList<String>();
		List<String> ownerList = new ArrayList<String>();
		Map<String, Object> members = null;
		String accesstype = null;
		
		List<Object> memberJsonList = (List<Object>) innerEntry.getValue();
		
		for (Object memberObject : memberJsonList) {
			accesstype = null;
			members = null;
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, Object>> Membermap = ((Map<String, Object>) memberObject).entrySet();
			
			for (Map.Entry<String, Object> member : Membermap) {

				String memberkey = member.getKey();
				
				// access_type may arrive as a tagged object or a plain string; both give the same
				// value, for example "owner".
				if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals("access_type")) {
					if (member.getValue() instanceof Map<?, ?>) {
						Map<String, Object> innerObject = (Map<String, Object>) member.getValue();
						if (innerObject.containsKey(".tag")) {
							accesstype = ((String) innerObject.get(".tag")).toString();
						}
					} else {
						accesstype =((String) member.getValue()).toString();
					}
					
				} else if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals("profile")) {
					Object profobj = member.getValue();			
					// Profile fields are filtered by getMembersSchemaAttribute. When the object
					// type is group that is MEMBER_DEFAULT_ATTRIBUTE, so email is always kept.
					members = convertMemberInfoToMap(profobj);
					log.debug("Group member : " + members);
				}
			}
			// Entries without a parsed profile are skipped. Any access type other than "owner",
			// including a missing one, counts as a plain member.
			if(!Util.isEmpty(members)){
				if (Util.isNotNullOrEmpty(accesstype) && accesstype.equals("owner")) {
					ownerList.add((String) members.get("email"));
				}else{
					membersList.add((String) members.get("email"));
				}
			}
		}
		
		// Empty lists leave the key out entirely, so a group without owners has no "group owners"
		// attribute, which updateGroupOwners reads as null.
		if (ownerList != null && !ownerList.isEmpty()) {
			logInfo("group owners", ownerList);
			attributeMap.put("group owners", ownerList);
		}
		
		if (membersList != null && !membersList.isEmpty()) {
			logInfo("members", membersList);
			attributeMap.put("members", membersList);
		}
		
	}

	/**
	 * Accepts either an array of member entries or a single entry object. null gives an empty
	 * list, and list elements must be maps or the cast throws.
	 */
	private List<Map<String, Object>> convertJsonMemberObjectToMap(Object membersJsonObject) throws ConnectorException {
		List<Map<String, Object>> returnResourceObjectList = new ArrayList<Map<String, Object>>();
		Map<String, Object> attributeMap = null;
		
		if(membersJsonObject != null){
			if(membersJsonObject instanceof List<?>){
				
				Map<String, Object> memberObject;
				List<Object> jsonMemberObjectarray = (List<Object>) membersJsonObject;
				
				for (int i = 0; i < jsonMemberObjectarray.size(); i++) {
					memberObject = (Map<String, Object>) jsonMemberObjectarray.get(i);
					attributeMap = convertProfileObjectToMap(memberObject);
					returnResourceObjectList.add(attributeMap);
				}
			}else{
				attributeMap = convertProfileObjectToMap((Map<String, Object>) membersJsonObject);
				returnResourceObjectList.add(attributeMap);
			}
		}
		return returnResourceObjectList;
	}

	/**
	 * Merges the flattened profile with the role tag. A profile or role given as a list is
	 * ignored, and a missing profile leaves the map holding at most the role.
	 */
	private Map<String, Object> convertProfileObjectToMap(Map<String, Object> jsonMemberObject)
			throws ConnectorException {
		
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		
		Object profileObj = jsonMemberObject.get("profile");
		Object rolesObject = jsonMemberObject.get("role");

		if (profileObj != null && jsonMemberObject.get("profile") != null && 
				!(profileObj instanceof List<?>)) {
			attributeMap = convertMemberInfoToMap(profileObj);
		}
		
		if (rolesObject != null && jsonMemberObject.get("role") != null && !(rolesObject instanceof List<?>)) {
			setMemberRoles(rolesObject, attributeMap);
		}

		return attributeMap;
	}

	/**
	 * Non-map input gives an empty map.
	 */
	private Map<String, Object> convertMemberInfoToMap(Object memberObj)
			throws ConnectorException {
		
		Map<String, Object> attributeMap = new HashMap<String, Object>();

		List<String> _attributes = getMembersSchemaAttribute();
		if (memberObj instanceof Map<?, ?>) {
			getMembersAttributes((Map<String, Object>) memberObj, _attributes, attributeMap);
		}
		return attributeMap;
	}
	
	/**
	 * Recursive method to read attributes of member resource object.
	 * 
	 * @param memberObj
	 * @param attributes
	 * @param attributeMap
	 */
	private void getMembersAttributes(Map<String, Object> memberObj, List<String> attributes,
			Map<String, Object> attributeMap) {
		// Keys that are in the attribute list and not in modifiedAttName are copied: a tagged
		// object as its ".tag", for example {"status":{".tag":"active"}} gives "status" "active";
		// an untagged object by recursion; any other value via toString. Listed "groups" becomes a
		// list of strings. Other keys holding objects are searched as well, so an unlisted key "x"
		// holding {"given_name":"A"} still yields given_name "A" at the top level, and a later key
		// with the same name replaces an earlier one.
		if (memberObj != null) {
			String attrValue = null;
			// Iterate through the member object to read all attributes
			for (Map.Entry<String, Object> innerEntry : memberObj.entrySet()) {
				String innerKey = innerEntry.getKey();
				if (Util.isNotNullOrEmpty(innerKey) && !modifiedAttName.contains(innerKey)
						&& attributes.contains(innerKey)) {
					if (innerEntry.getValue() != null) {
						// If attribute value is Map then read its value
						// before add it to the attribute map
						if (innerEntry.getValue() instanceof Map) {
							Map<String, Object> innerObject = (Map<String, Object>) innerEntry.getValue();
							if (innerObject.containsKey(".tag")) {
								attrValue = innerObject.get(".tag").toString();
								logInfo(innerKey, attrValue);
								attributeMap.put(innerKey, attrValue);
							} else {
								// Narrow the object received as member parameter to further read its attributes.
								getMembersAttributes(innerObject, attributes, attributeMap);
							}
						} else {
							// If attribute value is not a Map then read
							// its value and add it to the attribute map
							attrValue = innerEntry.getValue().toString();
							logInfo(innerKey, attrValue);
							attributeMap.put(innerKey, attrValue);
						}
					}
				} else if (Util.isNotNullOrEmpty(innerKey) && (innerKey.equals("groups"))
						&& (attributes.contains(innerKey))) {
					setGroupsListForMemberResourceObject(innerEntry, attributeMap);
				} else {
					if (innerEntry.getValue() != null && innerEntry.getValue() instanceof Map) {
						// Read the value of the attribute whose value is Map
						// as the iteration will not succeed for the same
						getMembersAttributes((Map<String, Object>) innerEntry.getValue(), attributes, attributeMap);
					}
				}
			}
		}
	}

	/**
	 * @return Attribute names to be included in the response.
	 */
	private List<String> getMembersSchemaAttribute() {
		// Group member profiles use MEMBER_DEFAULT_ATTRIBUTE because while a group is parsed the
		// schema is the group schema, which would not list member fields such as email or
		// team_member_id.
		List<String> _attributes;

		if (getObjectType().equals("account")) {
			_attributes = getSchemaAttributeList();
		} else {
			_attributes = MEMBER_DEFAULT_ATTRIBUTE;
		}

		return _attributes;
	}

	/**
	 *  Iterate over the object which holds groups attribute value.
	 *  Read the group attribute value and set it to the attribute map.
	 * @param innerEntry Map entry, holds group attribute name and values
	 * @param attributeMap Map used to hold the group attribute and values
	 * @throws ConnectorException
	 */
	private void setGroupsListForMemberResourceObject(Map.Entry<String, Object> innerEntry,
			Map<String, Object> attributeMap) throws ConnectorException {
		// Each group id is stored as its string form; a null array leaves the attribute unset.
		String innerKey = innerEntry.getKey();
		List<String> groupsList;
		List<Object> jsonGroupsArray;
		jsonGroupsArray = (List<Object>) innerEntry.getValue();
		if (jsonGroupsArray != null) {
			Iterator<Object> groupsIterator = jsonGroupsArray.iterator();
			groupsList = new ArrayList<String>();
			while (groupsIterator.hasNext()) {
				groupsList.add(groupsIterator.next().toString());
			}
			logInfo(innerKey, groupsList);
			attributeMap.put(innerKey, groupsList);
		}
	}

	/**
	 * @param rolesObject
	 * @param attributeMap
	 */
	private void setMemberRoles(Object rolesObject, Map<String, Object> attributeMap) {
		// Stores the role's ".tag" under "role" only when the attribute list includes it; for
		// example {".tag":"team_admin"} gives "team_admin". A role that is not a map is ignored.
		Map<String, Object> innerJsonPermissionObj;
		String attrValue = null;
		List<String> _attributes = getMembersSchemaAttribute();

		if (rolesObject instanceof Map) {
			innerJsonPermissionObj = (Map<String, Object>) rolesObject;
			if (innerJsonPermissionObj != null) {
				for (Map.Entry<String, Object> innerEntry : innerJsonPermissionObj.entrySet()) {
					String innerKey = innerEntry.getKey();
					if (Util.isNotNullOrEmpty(innerKey)) {
						if ((innerKey.equals(".tag")) && (_attributes.contains("role"))) {
							attrValue = innerEntry.getValue().toString();
							logInfo("role", attrValue);
							attributeMap.put("role", attrValue);
						}
					}
				}
			}
		}
	}

	/**
	 * This method prepares list_members parameter map to include in the list_members request.
	 * 
	 * @param cursor
	 * @param limit
	 * @return list_members parameter Map
	 * @throws ConnectorException
	 */
	private Map<String, Object> CreateUpdateRequestForAccountAggregation(String cursor, int limit)
            throws ConnectorException {
		// First page: limit plus include_removed. Continuation: the cursor only. The flag is read
		// from the config again on every page and stored in _includeRemovedUsers; a missing value
		// means false.
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();

		_includeRemovedUsers = (config.getAttribute("include_removed") != null) ? config
				.getBoolean("include_removed") : false;
		log.debug("LIMIT : " + limit + " CURSOR : " + cursor);
		log.debug("Include removed users : " + _includeRemovedUsers);
		if (Util.isNotNullOrEmpty(cursor)) {
			jsonParameterMap.put("cursor", cursor);
		} else {
			jsonParameterMap.put("limit", limit);
			jsonParameterMap.put("include_removed", _includeRemovedUsers);
		}
		return prepareJsonRequest(jsonParameterMap);
	}

	/**
	 * This method prepares list_groups parameter map to include in the list_groups request.
	 * 
	 * @param cursor
	 * @param limit
	 * @return list_groups parameter Map
	 * @throws ConnectorException
	 */
	private Object CreateUpdateRequestForGroupAggregation(String cursor, int limit) throws ConnectorException {
		// Same split as for accounts: the first page sends limit, later pages only the cursor.
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();
		log.debug("LIMIT : " + limit + " CURSOR : " + cursor);
		if (Util.isNotNullOrEmpty(cursor)) {
			jsonParameterMap.put("cursor", cursor);
		} else {
			jsonParameterMap.put("limit", limit);
		}
		return prepareJsonRequest(jsonParameterMap);
	}

	/**
	 * Method to process common connection exceptions 
	 * 
	 * @param errorMsg
	 * @return formated error message
	 */
	private String handleCommonException(String errorMsg) {
		// Checks run in order and the first match wins. A message with no known code is itself
		// used as a Message key, and null is returned unchanged. The range text is what a page
		// size outside 1 to 1000 produces, so an invalid memberpagesize gets the same key as in
		// testConnection.
		if (errorMsg != null) {
			if (errorMsg.contains("400")) {
				errorMsg = new Message("err_msg_dropbox_400").toString();
			} else if (errorMsg.contains("401")) {
				errorMsg = new Message("err_msg_dropbox_401").toString();
			} else if (errorMsg.contains("403")) {
				errorMsg = new Message("err_msg_dropbox_403").toString();
			} else if (errorMsg.toLowerCase().contains("connectexception")
					|| errorMsg.toLowerCase().contains("unknownhostexception")
					|| errorMsg.toLowerCase().contains("clientprotocolexception")
					|| errorMsg.toLowerCase().contains("sslexception")) {
				errorMsg = new Message("err_msg_dropbox_server_unreachable").toString();
			} else if (errorMsg.contains("is not within range [1, 1000]")) {
				errorMsg = new Message("con_form_dropbox_err_pagesize_value").toString();
			} else {
				errorMsg = new Message(errorMsg).toString();
			}
		}
		return errorMsg;
	}

	/**
	 *  This method processes the exceptions occurred during update flow and create the appropriate
	 *  error message which will be returned to the calling system
	 * @param excp Exception occurred during flow execution
	 * @param errorMessages List of error messages to be formatted to match error message property keys
	 * @return The formatted error message
	 */
	private String handleUpdateException(Exception excp, List<String> errorMessages) {
		// Returns the key for the first listed tag found in the message, for example "last_admin"
		// gives "err_msg_dropbox_last_admin". It returns null when nothing matches or the message
		// is empty, so callers can rethrow or map the error themselves.
		String errorMsg = excp.getMessage(), errorStr = null;
		if (Util.isNotNullOrEmpty(errorMsg)) {
			for (String errorResponse : errorMessages) {
				if (errorMsg.contains(errorResponse)) {
					errorStr = new Message("err_msg_dropbox_" + errorResponse).toString();
					break;
				}
			}
		}
		return errorStr;
	}

	/**
	 * This method reads all attribute names from the schema, to be included in the response.
	 * @return List of schema attributes
	 */
	private List<String> getSchemaAttributeList() {
		// Reads the shared schema field, so the result depends on which object type read or delete
		// last assigned. A new list is built on every call.
		List<String> _attributes = new ArrayList<String>();
		for (int i = 0; i < schema.getAttributes().size(); i++) {
			_attributes.add(schema.getAttributes().get(i).getName());
		}
		return _attributes;
	}

	/**
	 * Logger method.
	 * 
	 * @param attName
	 * @param val
	 */
	private void logInfo(String attName, Object val) {
		if (log.isDebugEnabled()) {
			log.debug("Adding attribute " + attName + " with value " + val + " to resource map ");
		}
	}

	/**
	 * @param dbAccessToken Access token to create headers.
	 * @return List of headers 
	 * @throws Exception
	 */
	private List<Header> createDropBoxHeaders(String dbAccessToken) throws Exception {
		// Every request on the client sends a JSON content type and the access token as a Bearer
		// credential.
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("Authorization", "Bearer " + dbAccessToken));
		return headers;
	}

	/**
	 * @param restApi Release the RestApi instance.
	 */
	private void release(RestApi restApi) {
		// release declares no checked exception, so ConnectorException must be unchecked. Thrown
		// from a finally block, it replaces any exception or return value of the try.
		if (restApi != null) {
			try {
				restApi.close();
			} catch (IOException e) {
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * @param e Exception thrown by the services.
	 * @return true in case, the request can be retried.
	 */
	boolean shouldRetry(Exception e) {
		// Looks only at the direct cause, or at the exception itself when there is no cause. For
		// example a ConnectorException wrapping a SocketException, including its subclass
		// ConnectException, is retried; one wrapped two levels deep is not.
		boolean result = true;
		Throwable t = Optional.ofNullable(e.getCause()).orElse(e);
		if (!(t instanceof SocketException) && !(t instanceof TimeoutException) && !(t instanceof SSLPeerUnverifiedException)){
			result = false;
		}
		return result;
	}

	@Override
	public Result enable(String identity, Map<String, Object> options) {
		
		// Posts members/unsuspend with a user selector. Every failure is returned as a Failed
		// result with a mapped message; there is no Retry path here.
		Result result = new Result(Result.Status.Committed);

		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		try {
			if (Util.isNullOrEmpty(identity)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			}
			log.info("Enabling User : " + identity);

			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			Map<String, Object> userMap = generateRequestMap(identity, "user", "team_member_id");
			log.debug("User map before enable : " + userMap);
			reqMap.putAll(userMap);

			Object jsonObj = prepareJsonRequest(reqMap);
			log.debug("JsonObject before enable of member : " + identity);
			updateRequest = new UpdateRequest("/members/unsuspend", jsonObj);
			restApi.update(updateRequest, "");
		} catch (Exception excp) {
			log.error("Exception occured while enable : " + excp);
			String errorStr = null;
			errorStr = handleEnableDisableExceptions(excp.getMessage());
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
		} finally {
			release(restApi);
		}
		return result;
	}

	@Override
	public Result disable(String identity, Map<String, Object> options) {
		// Posts members/suspend. wipe_data is sent only when options is non-empty, and then
		// defaults to true.
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		boolean isDeleteData = true;

		try {
			if (Util.isNullOrEmpty(identity)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			}
			log.info("Disabling User : " + identity);

			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			Map<String, Object> userMap = generateRequestMap(identity, "user", "team_member_id");
			log.debug("User map before disable : " + userMap);
			reqMap.putAll(userMap);

			if (!Util.isEmpty(options)) {
				Object delDataObj = options.get("wipe_data");
				if (delDataObj != null) {
					isDeleteData = (Boolean) delDataObj;
				}
				log.debug("wipe_data flag is : " + isDeleteData);
				reqMap.put("wipe_data", isDeleteData);
			}

			Object jsonObj = prepareJsonRequest(reqMap);
			log.debug("JsonObject before enable of member : " + identity);
			updateRequest = new UpdateRequest("/members/suspend", jsonObj);
			restApi.update(updateRequest, "");

		} catch (Exception excp) {
			log.error("Exception occured while disable : " + excp);
			String errorStr = null;
			errorStr = handleEnableDisableExceptions(excp.getMessage());
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
		} finally {
			release(restApi);
		}

		return result;
	}

	/**
	 * This method reads error message and returns relevant message.
	 * 
	 * @param errorMsg
	 * @return formatted error message
	 */
	private String handleEnableDisableExceptions(String errorMsg) {
		// Known suspend and unsuspend tags get their own keys; a null message goes to
		// handleCommonException, which returns null.
		String errorStr = null;
		if (errorMsg == null) {
			errorStr = handleCommonException(errorMsg);
		} else if (errorMsg.contains("user_not_found")) {
			errorStr = new Message("err_msg_dropbox_user_not_found").toString();
		} else if (errorMsg.contains("suspend_inactive_user")) {
			errorStr = new Message("err_msg_dropbox_suspend_inactive_user").toString();
		} else if (errorMsg.contains("unsuspend_non_suspended_member")) {
			errorStr = new Message("err_msg_dropbox_unsuspend_non_suspended_member").toString();
		} else {
			errorStr = handleCommonException(errorMsg);
		}
		return errorStr;
	}

	/**
	 * Iterator implementation for iterating on accounts or groups
	 * 
	 */

	private class PageIterator implements Iterator<Map<String, Object>> {
		/**
		 * Iterator over the current page, replaced on each fetch and set to null by hasNext once
		 * the page is used up.
		 */
		private Iterator<Map<String, Object>> dropboxIterator;
		/**
		 * The client from iterate, used for page requests until it is released.
		 */
		private RestApi _restapi;
		private int pageSize;
		/**
		 * Empty on the first request, which picks the list route; after that it holds the cursor
		 * of the last response and picks the continue route.
		 */
		private String cursorId = "";
		/**
		 * Starts true so the first hasNext fetches a page; the last response's has_more false
		 * stops further fetches.
		 */
		private boolean has_more = true;
		private Map<String, Object> dropboxObject;
		
		

		/**
		 * Creates a PageIterator object
		 *
		 * @param filter      specifies filter to be used to retrieve objects
		 * @param restApi     The RestApi object to perform HTTP requests.
		 * @throws ConnectorException if error occurs
		 */

		public PageIterator(Filter filter, RestApi restApi) throws ConnectorException {
			this._restapi = restApi;
			// The value is not range-checked here; a size outside 1 to 1000 fails on the first
			// request, and handleCommonException maps the range error text to the page size key.
			pageSize = getInt("memberpagesize", 1000);	// Getting memberpagesize from configuration object and passing 1000 as default.
		}


		/**
		 * Fetches the next page while has_more is true and returns its iterator. Once has_more is
		 * false the account branch releases the client and returns the current dropboxIterator,
		 * which hasNext has set to null, ending the iteration.
		 */
		public Iterator<Map<String, Object>> getIterator() throws ConnectorException {
			if ("account".equals(getObjectType())) {
				if (has_more) {
					try {
						Object jsonObjForUpdateRequest = CreateUpdateRequestForAccountAggregation(cursorId, pageSize);
						log.debug("Json request : "+jsonObjForUpdateRequest);
						String refUrl = "/members/list";
						if(Util.isNotNullOrEmpty(cursorId)){
							refUrl = "/members/list/continue";
						}
						log.debug("requesting dropbox members from url "+refUrl);
						UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
						UpdateResponse updateResponse = _restapi.update(updateRequest, "");
						Map<String, Object> jsonResponse= (Map<String, Object>)updateResponse.getObjectNoRoot();
						// Each response's cursor replaces the previous one, so pages are requested
						// strictly in order.
						Object cursorvalue = jsonResponse.get("cursor");
						if (cursorvalue != null) {
							cursorId = cursorvalue.toString();
						}
						Object has_more_value = jsonResponse.get("has_more");
						if (has_more_value != null) {
							// The page that reports has_more false is still returned; only later
							// fetches stop.
							has_more = (Boolean)has_more_value; 
						}
						List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
						if (returnList != null) {
							dropboxIterator = returnList.iterator();
						}
						log.debug("dropbox iterator list : " + returnList);
					} catch (Exception e) {
						String errorMsg = e.getMessage();
						String errorStr = null;
						Message msg = null;
						if(Util.isNotNullOrEmpty(errorMsg)){
							if(errorMsg.contains("409")){
								msg = new Message("err_msg_dropbox_member_list_exception_409");
							} else {
								msg = new Message(handleCommonException(errorMsg));
							}
						errorStr = msg.toString();
						}else{
							errorStr = e.toString();
						}
						log.error(errorStr, e);
						release(_restapi);
						// The client is released before the exception, so the iteration cannot go
						// on after a failed page.
						throw new ConnectorException(new Message("err_msg_dropbox_iterate_account_failed").toString() + errorStr);
					} 
				} else {
					release(_restapi);
				}
			} else if ("group".equals(getObjectType())) {
				if (has_more) {
					if (has_more) {
						// The request is built just like the account one, with the groups routes.
						Object jsonObjForUpdateRequest = CreateUpdateRequestForGroupAggregation(cursorId, pageSize);
						log.debug("Json request : "+jsonObjForUpdateRequest);
						String refUrl = "/groups/list";
						if(Util.isNotNullOrEmpty(cursorId)){
							refUrl = "/groups/list/continue";
						}
						log.debug("requesting dropbox groups from url "+refUrl);
						UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
						try {
							UpdateResponse updateResponse = _restapi.update(updateRequest, "");
							Map<String, Object> jsonResponse= (Map<String, Object>)updateResponse.getObjectNoRoot();
							Object cursorvalue = jsonResponse.get("cursor");
							if (cursorvalue != null) {
								cursorId = cursorvalue.toString();
							}
							Object has_more_value = jsonResponse.get("has_more");
							if (has_more_value != null) {
								has_more = (Boolean)has_more_value; 
							}
							List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
							if (returnList != null) {
								dropboxIterator = returnList.iterator();
							}
						} catch (Exception e) {
							String errorMsg = e.getMessage();
							String errorStr = null;
							Message msg = null;
							if(Util.isNotNullOrEmpty(errorMsg)){
								msg = new Message(handleCommonException(errorMsg));
								errorStr = msg.toString();
							}else{
								errorStr = e.toString();
							}
							log.error(errorStr, e);
							throw new ConnectorException(errorStr);
						} finally {
							release(_restapi);
						}
					} else {
						release(_restapi);
					}
				} 
			} 
			return dropboxIterator;
		}


		@Override
		public boolean hasNext() {
			// Dropping an exhausted page iterator lets hasNext return false once no further page
			// is fetched, since getIterator then returns null. The next page is fetched only when
			// the current one is used up.
			if (dropboxIterator != null && !dropboxIterator.hasNext()) {
				dropboxIterator = null;
			}
			Iterator<Map<String, Object>> it = dropboxIterator != null ? dropboxIterator : getIterator();
			if (it != null && it.hasNext()) {
				return true;
			}
			return false;
		}

		@Override
		public Map<String, Object> next() {
			// Relies on a prior hasNext call, because only getIterator fills dropboxIterator.
			dropboxObject = dropboxIterator.next();
			log.debug("Resource object : "+dropboxObject);
			// Same rule as read: any status other than "active" marks the object disabled.
			if(dropboxObject.containsKey("status")){
				if(!dropboxObject.get("status").equals("active")){
					dropboxObject.put("*disabled*", true);
				}
			}
			// Removing the returned entry from the page list means the page does not keep
			// references to objects already handed out.
			if (dropboxObject != null) remove();
			return dropboxObject;
		}

		@Override
		public void remove() {
			// Removes from the current page list, so it must follow a next call on that page.
			dropboxIterator.remove();
		}
	}

}
