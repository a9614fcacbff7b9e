package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.UserList;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Partition;

public class IBMiConnector extends AbstractConnector {

    private static ConnectorLogger log;

    private Iterator<Map<String, Object>> it;

	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	private HashMap<String, Object> _partitionMap;



    AS400 _system;
	Enumeration _userEnum;
	UserList _userList;

    // Maps attribute names to the functions that read them
    private java.util.Map<String, String> defFunctionMap;

	private Map<String, Object> specialCommands;





/**
 * Keys are operation names and are case-sensitive, as in assign.Autl. Several operations share
 * CHGUSRPRF and differ only in the parameters sent with it.
 */
private Map<String, String> loadDefaultCommandName() {

        Map<String, String> commandNameMap = new HashMap<String, String>();

        commandNameMap.put("create", "CRTUSRPRF");
        commandNameMap.put("modify", "CHGUSRPRF");
        commandNameMap.put("delete", "DELUSRPRF");
        commandNameMap.put("change.password", "CHGUSRPRF");
        commandNameMap.put("enable", "CHGUSRPRF");
        commandNameMap.put("disable", "CHGUSRPRF");
        commandNameMap.put("unlock", "CHGUSRPRF");

        commandNameMap.put("revoke.permission", "RVKOBJAUT");
        commandNameMap.put("assign.Autl", "ADDAUTLE");
        commandNameMap.put("revoke.Autl", "RMVAUTLE");

        return commandNameMap;
    }




	private void loadDefaultFunctions() {

        // Unchecked cast: a configured value that is not a Map fails here with ClassCastException.
        // Keys are attribute names and values are reader method names.
        defFunctionMap = (Map) config.getAttribute("AttributeFunction");

        if (defFunctionMap == null) {
            log.debug(() -> "Attribute not found, so Loading default values for the function");

            //To initilize defFunctionMap
            defFunctionMap = new HashMap<String, String>();
            defFunctionMap.put("USRPRF", "getUserProfileName");
            defFunctionMap.put("STATUS", "getStatus");
            defFunctionMap.put("PWDEXP", "isPasswordSetExpire");
            defFunctionMap.put("USRCLS", "getUserClassName");
            defFunctionMap.put("ASTLVL", "getAssistanceLevel");
            defFunctionMap.put("CURLIB", "getCurrentLibraryName");
            defFunctionMap.put("INLPGM", "getInitialProgram");
            defFunctionMap.put("INLMNU", "getInitialMenu");
            defFunctionMap.put("LMTCPB", "getLimitCapabilities");
            defFunctionMap.put("TEXT", "getDescription");
            defFunctionMap.put("SPCAUT", "getSpecialAuthority");
            defFunctionMap.put("SPCENV", "getSpecialEnvironment");
            defFunctionMap.put("DSPSGNINF", "getDisplaySignOnInformation");
            defFunctionMap.put("PWDEXPITV", "getPasswordExpirationInterval");
            defFunctionMap.put("LCLPWDMGT", "isLocalPasswordManagement");
            defFunctionMap.put("LMTDEVSSN", "getLimitDeviceSessions");
            defFunctionMap.put("KBDBUF", "getKeyboardBuffering");
            defFunctionMap.put("MAXSTG", "getMaximumStorageAllowed");
            defFunctionMap.put("PTYLMT", "getHighestSchedulingPriority");
            defFunctionMap.put("JOBD", "getJobDescription");
            defFunctionMap.put("GRPPRF", "getGroupProfileName");
            defFunctionMap.put("OWNER", "getOwner");
            defFunctionMap.put("GRPAUT", "getGroupAuthority");
            defFunctionMap.put("GRPAUTTYP", "getGroupAuthorityType");
            defFunctionMap.put("SUPGRPPRF", "getSupplementalGroups");
            defFunctionMap.put("ACGCDE", "getAccountingCode");
            defFunctionMap.put("MSGQ", "getMessageQueue");
            defFunctionMap.put("DLVRY", "getMessageQueueDeliveryMethod");
            defFunctionMap.put("SEV", "getMessageQueueSeverity");
            defFunctionMap.put("PRTDEV", "getPrintDevice");
            defFunctionMap.put("OUTQ", "getOutputQueue");
            defFunctionMap.put("ATNPGM", "getAttentionKeyHandlingProgram");
            defFunctionMap.put("SRTSEQ", "getSortSequenceTable");
            defFunctionMap.put("LANGID", "getLanguageID");
            defFunctionMap.put("CNTRYID", "getCountryID");
            defFunctionMap.put("CCSID", "getCCSID");
            defFunctionMap.put("CHRIDCTL", "getCHRIDControl");
            defFunctionMap.put("SETJOBATTR", "getLocaleJobAttributes");
            defFunctionMap.put("LOCALE", "getLocalePathName");
            defFunctionMap.put("USROPT", "getUserOptions");
            defFunctionMap.put("UID", "getUserID");
            defFunctionMap.put("GID", "getGroupID");
            defFunctionMap.put("HOMEDIR", "getHomeDirectory");
            defFunctionMap.put("AUDLVL", "getUserActionAuditLevel");
            defFunctionMap.put("OBJAUD", "getObjectAuditingValue");

        } else {
            log.debug(() -> "Attribute found, so Loading values for the function from attribute");
        }

        // These entries are added whether the map came from configuration or from the defaults
        // below. An entry the configuration already has for the same key is kept, so configuration
        // can change these functions but cannot remove them.
        if (!defFunctionMap.containsKey("PWDLASTCHG")) {
            defFunctionMap.put("PWDLASTCHG", "getPasswordLastChangedDate");
        }

        if (!defFunctionMap.containsKey("PREVSIGNON")) {
            defFunctionMap.put("PREVSIGNON", "getPreviousSignedOnDate");
        }

        if (!defFunctionMap.containsKey("PWDEXPDATE")) {
            defFunctionMap.put("PWDEXPDATE", "getPasswordExpireDate");
        }

        if (!defFunctionMap.containsKey("INVSIGNON")) {
            defFunctionMap.put("INVSIGNON", "getSignedOnAttemptsNotValid");
        }

        if (!defFunctionMap.containsKey("USREXPACT")) {
            defFunctionMap.put("USREXPACT", "getUserExpirationAction");
        }

        if (!defFunctionMap.containsKey("USREXPDATE")) {
            defFunctionMap.put("USREXPDATE", "getUserExpirationDate");
        }

        if (!defFunctionMap.containsKey("USREXPITV")) {
            defFunctionMap.put("USREXPITV", "getUserExpirationInterval");
        }

    }



    

    
    private void loadDefaultSpecialCommands() {

    	// A configured specialCommands map is used as given. The default maps command CHGUSAUD to
    	// the attributes it handles, AUDLVL and OBJAUD. That list comes from Arrays.asList and is
    	// fixed-size.
    	specialCommands = (Map) config.getAttribute("specialCommands");
    	
        if (specialCommands == null) {
            
             specialCommands = new HashMap<String, Object>();
             List attrsList = Arrays.asList("AUDLVL", "OBJAUD");
             specialCommands.put("CHGUSAUD",attrsList);
        }
    	
    }
    
    
    
    /**
     * A new iterator over getObjectsMap() is built only while the matching "more" flag is set.
     * Otherwise the previous iterator is returned, which may be null or exhausted. Any other
     * objectType also returns the previous iterator.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

		if("account".equals(objectType)) {
			if(m_bMoreUsers) {

				log.debug(() -> "Call IterateNextPage() for User");

				this.it = getObjectsMap().values().iterator();

			}
		} else if ("group".equals(objectType)) {
			if(m_bMoreGroups) {

				log.debug(() -> "Call IterateNextPage() for Group");

				this.it = getObjectsMap().values().iterator();
			}
		}

		return this.it;

	}



    /**
    Initializes data to be used when fetching user or group info.
    */
    private void prepare() throws ConnectorException {

        String userInfo = this.getUserInfoParam();
        String groupInfo = this.getGroupInfoParam();
        String profileInfo = null;
        String configUserProfile = null;
        Partition partition = null;


        // When a partition map is present, configUserProfile is ignored. If the partition or its
        // partitionStatements attribute is missing, profileInfo stays null and is passed to
        // UserList unchanged.
        if(_partitionMap != null){

            partition = (Partition) _partitionMap.get("partition");

            if(partition != null) {
                profileInfo = (String) partition.getAttribute("partitionStatements");
            }
        }else {

            log.debug(() -> "No partitioning");
            profileInfo = "*ALL"; // Default
            configUserProfile = config.getString("userProfile");

            if ( configUserProfile != null) {
                // Only the exact string ALL becomes *ALL. Any other configured value is used as
                // the profile selection as is.
                if("ALL".compareTo(configUserProfile) == 0)
                    profileInfo = "*ALL";
                else
                    profileInfo = configUserProfile;
            }
        }

        // profileInfo is reassigned above, so the lambda needs this effectively final copy.
        final String effFinalProfileInfo = profileInfo;
        log.debug(() -> "Value of includeUserInfo is:  " + userInfo + ": Value of GroupInfo is:  " + groupInfo + ": Value of ProfileInfo is:  " + effFinalProfileInfo);

         // For an objectType other than account or group, _userList keeps whatever value it
         // already had.
         if("account".equals(objectType))
        this._userList = new UserList(this._system,userInfo,groupInfo,profileInfo);

        else if("group".equals(objectType))
        	this._userList = new UserList(this._system,"*GROUP",groupInfo);

        // Any failure from getUsers is logged and rethrown as ConnectorException, so callers see a
        // single exception type.
        try {
             this._userEnum = _userList.getUsers();
        } catch (Exception e) {
            log.error(() -> "Account aggregation prepare failed.", e);

            throw new ConnectorException(e);
        }

     }

    /**
    Translates the IncludeUserInfo config parameter to a constant.
    @return The user info value based on the IncludeUserInfo config parameter value.
    */
    private String getUserInfoParam() {

    String userInfo = "*USER";
    String userInfoParam = config.getString("includeUserInfo");

    // Only the exact values ALL, USER, GROUP and MEMBER are translated. Any other value, including
    // a different case, silently keeps the *USER default.
    if (userInfoParam != null) {
            if ("ALL".compareTo(userInfoParam) == 0)
                userInfo = "*ALL";
            else if ("USER".compareTo(userInfoParam) == 0)
                userInfo = "*USER";
            else if ("GROUP".compareTo(userInfoParam) == 0)
                userInfo = "*GROUP";
            else if ("MEMBER".compareTo(userInfoParam) == 0)
                userInfo = "*MEMBER";
    }

    return userInfo;
}

    /**
    Translates the GroupInfo config parameter to a constant.
    Represents what types of group IDs to return for each user.
    @return The group info value based on the GroupInfo config parameter value.
    */
    private String getGroupInfoParam() {

        String groupInfo = "*NONE";
        String groupInfoParam = config.getString("groupInfo");

        if (groupInfoParam != null) {
            if ("NONE".compareTo(groupInfoParam) == 0)
                groupInfo = "*NONE";
            else if ("NOGROUP".compareTo(groupInfoParam) == 0)
                groupInfo = "*NOGROUP";
            else
                groupInfo = groupInfoParam;
        }

    return groupInfo;
    }





}
