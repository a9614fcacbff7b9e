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

/**
 * Connector for a Dropbox team. It builds every REST client against host plus "/{version}/team".
 * The constants below name routes, JSON keys and error tags, and their values must match what the
 * service sends and expects.
 */
public class DropBoxConnector extends AbstractConnector {

	/**
	 * Whether the user list should include removed users
	 */
	public static final String INCLUDE_REMOVED_ACCOUNT= "include_removed";
	
	/**
	 * Name of the return_members field, kept as the literal text the service expects.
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
	 * Configuration key of the API major version. getRestService turns its value into the first
	 * path segment, and uses 2 when the key is not set.
	 */
	public static final String DROPBOX_WSAPI_VERSION = "dpWsapiVersion";
	
	public static final String PROFILE = "profile";

	public static final String PERMISSION = "permissions";

	public static final String ROLE = "role";
	
	/**
	 * Same value as ATTR_MEMBERS. Changing one without the other makes the two names refer to
	 * different keys.
	 */
	public static final String MEMBERS = "members";
	
	/**
	 * Same value as ATTR_GROUPS and listed in modifiedAttName, so a change here also changes which
	 * attribute modifiedAttName covers.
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
	 * The literal "email" in MEMBER_DEFAULT_ATTRIBUTE repeats this value and must change with it.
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
	public static final String MEMBERS_NOT_IN_TEAM = "members_not_in_team ";
	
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
	 * In Dropbox API v2 JSON, a union value carries its variant name under the ".tag" key.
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
	public static final String DUPLICATE_MEMBER_PERSISTENT_ID= "duplicate_member_persistent_id ";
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
	 * Error tags that a member creation can return. Each entry must equal the service's tag
	 * exactly, since a list entry matches only its exact text.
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
	 * The connector starts with removed accounts excluded, and this constructor sets no other
	 * state.
	 */
	public DropBoxConnector() {
		// Assigned explicitly even though false is the field default, so the starting value is
		// visible here.
		_includeRemovedUsers = false;
	}

	/**
	 * This function will create and return an object of configured REST service.
	 * @return RestApi object having all configured attributes of REST service.
	 * @throws Exception
	 */
	private RestApi getRestService() throws Exception{
		// Each call builds a new RestApi from the current configuration, so configuration changes
		// take effect on the next call.
		RestApi restService = null;
		// The host and the token are read before the checks below. The checks then reject null or
		// empty values before any client exists.
		String url = getRequiredString(DROPBOX_URL);    
		String dbAccesstoken = getRequiredString(DROPBOX_APP_ACCESSTOKEN);


		//fetch from the configuration the major version number, default 2
		String dbApiVer = null; 

		// getInt can throw when the stored value is not an integer. The catch then keeps the raw
		// text instead of failing.
		try {
			// The value 2 is used only when the key is absent. An integer setting of 2 produces
			// the segment "2".
			dbApiVer = String.valueOf( getInt(DROPBOX_WSAPI_VERSION, 2));
		} catch (Exception ex){
			// Fallback for non-integer settings: the text is used as the version segment
			// unchanged. For example, a setting of "2" stored as text still yields "/2/team".
			dbApiVer = getString(DROPBOX_WSAPI_VERSION);
		}


		//create the URL
		String contextUrl = new StringBuilder("/").append(dbApiVer).append("/team").toString(); 

		// Skip if the URL is blank
		if (Util.isNullOrEmpty(url)) {
			// The guard skips building the Message when error logging is off. The exception below
			// is thrown either way.
			if(log.isErrorEnabled()){
				// Logged here and also carried in the exception, so the reason is visible whether
				// or not the caller logs it.
				log.error(new Message("err_msg_empty_dropbox_url").toString());
			}
			// Failing here stops an empty host from reaching new URI below.
			throw new Exception(new Message("err_msg_empty_dropbox_url").toString());
		}

		// Skip if the access token is blank
		if (Util.isNullOrEmpty(dbAccesstoken)) {
			// Same guard as for the host, applied to the access token.
			if(log.isErrorEnabled()){
				log.error(new Message("err_msg_empty_dropbox_access_token").toString());
			}
			// An empty token is rejected before it is passed to createDropBoxHeaders.
			throw new Exception(new Message("err_msg_empty_dropbox_access_token").toString());
		}

		// Only the host and the context path are logged, never the access token.
		if(log.isDebugEnabled()){
			// For a host H and version 2 this logs "Dropbox url :H/2/team".
			log.debug("Dropbox url :"+url+contextUrl);
		}

		// new URI throws URISyntaxException for a malformed host value, and that exception leaves
		// this method. The context path is passed separately from the host, so the host should not
		// already end in "/2/team".
		restService = new RestApi(new URI(url), null, null, null, contextUrl,
				createDropBoxHeaders(dbAccesstoken));

		// The returned client is not stored on the connector. Callers that need it again call this
		// method again.
		return restService;
	}

}
