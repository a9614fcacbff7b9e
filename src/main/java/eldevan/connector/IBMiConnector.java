/*
 * Manages user and group profiles on an IBM i server through the JT400 toolbox: it lists them,
 * reads them, creates, changes, enables, disables and deletes them, and grants or revokes
 * authorization-list entries. Aggregation goes through iterate, which wraps getObjectsMap in a
 * PagingIterator; getObjectsMap turns one profile per call into an attribute map with buildMap,
 * which calls User getters by reflection. Writes turn Item lists into CL command text
 * (checkForListAttribute fills finalItems, then buildCommand) and run it with CommandCall in
 * executeCommand. _system, _userEnum, finalItems and the date maps are instance state shared
 * between calls, so call order matters.
 */
package eldevan.connector;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.UserList;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import eldevan.AbstractConnector;
import eldevan.Item;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import java.util.Arrays;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Partition;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserObjectsOwnedList;
import com.ibm.as400.access.UserObjectsOwnedListEntry;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import eldevan.Permission;
import eldevan.Schema;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSPermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import eldevan.Connector;
import connector.common.Util;
import eldevan.ObjectNotFoundException;
import java.util.StringTokenizer;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.SecureAS400;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.Result;
import java.beans.PropertyVetoException;


/**
 * Connector Class to retrieve From IBMi(AS400) Server using JT400  Java Tool Box.
 * <p>
 * <b>Attributes:</b><br/>
 * <ul>
 * 	  <li><code>host</code> - The name of the system
 * 	  <li><code>user</code> - A name that is used to connect the AS400 server user profile.
 * 	  <li><code>password</code> - The AS400 server password corresponding to the user name.
 * 	  <li><code>useSSL</code> - To enable SSL connections between EldeVan and the Host platform.
 *    <li><code>includeUserInfo</code> -	Set this if want group and profile information 
 *    for each user. 
 *    <li><code>proxyServer</code> - The host name or IP address of the proxy server. 
 *    <li><code>groupInfo</code> - When set, groups with login id information will be retrieved.
 *    <li><code>directPermissionObjectType</code> - List of objecttypes for which to return direct permissions. 
 *    <li><code>userProfile</code> - To load the user data profile. 
 *    <li><code>partitionMode</code> - To get partitioned user or group data. 
 *    <li><code>partitionStatements</code> - To get the statements to be used for partitioned user or group data. 
 * </ul>
 * </p>
 */
public class IBMiConnector extends AbstractConnector {
    
    /**
     * Item list that createFinalItems replaces and removeFromItems extends; create and update pass
     * this list, not the caller's items, to buildCommand, so checkForListAttribute has to rebuild
     * it before every write that reads it.
     */
    private List<Item> finalItems;
    /**
     * Iterator over the current page of profile maps; IterateNextPage replaces it, and
     * PagingIterator reads it and removes through it, so entries are dropped from the backing
     * collection as they are handed out.
     */
    private Iterator<Map<String, Object>> it;

    /**
     * Configuration attribute names. The methods below read config by the same literal text rather
     * than through these constants, so renaming a constant alone does not change which key is
     * read.
     */
    public static final String CONFIG_PROXY = "proxyServer";
    public static final String CONFIG_HOST = "host";
    public static final String CONFIG_USER = "user";
    public static final String CONFIG_PASSWORD = "password";
    public static final String CONFIG_USE_SSL = "useSSL";
    public static final String CONFIG_INCLUDE_USER_INFO = "includeUserInfo";
    public static final String CONFIG_GROUP_INFO = "groupInfo";
    public static final String CONFIG_PROFILE_INFO = "userProfile";
    public static final String CONFIG_DIRECT_PERMISSION_OBJECT_TYPE = "directPermissionObjectType";
    /**
     * Native keyword names for profile attributes; buildMap turns the true or false text of PWDEXP
     * and LCLPWDMGT into *YES or *NO, and setPassword and disable append PWDEXP and STATUS to
     * their commands.
     */
    protected static final String ATTR_PASSWORD = "PASSWORD";
    protected static final String ATTR_PWDEXP = "PWDEXP";
    protected static final String ATTR_STATUS = "STATUS";
	/**
	 * Config keys: specialAttr lists attributes that buildCommand leaves out of the main command,
	 * and specialCommands maps extra command names to the attributes they carry.
	 */
	protected static final String ATTR_SPL_ATTR = "specialAttr";
	protected static final String ATTR_SPL_CMDS = "specialCommands";
	protected static final String ATTR_LOCAL_PSW_MGT = "LCLPWDMGT";
	/**
	 * Right names stored on direct permissions, paired in order with the authority keywords below
	 * by buildRevokeCommand: ADD with *ADD, DELETE with *DLT, EXECUTE with *EXECUTE, READ with
	 * *READ, UPDATE with *UPD.
	 */
	protected static final String PERMISSION_ADD = "ADD";
	protected static final String PERMISSION_DELETE = "DELETE";
	protected static final String PERMISSION_EXECUTE = "EXECUTE";
	protected static final String PERMISSION_READ = "READ";
	protected static final String PERMISSION_UPDATE = "UPDATE";
	protected static final String AUTHORITY_ADD = "*ADD";
	protected static final String AUTHORITY_DELETE = "*DLT";
	protected static final String AUTHORITY_EXECUTE = "*EXECUTE";
	protected static final String AUTHORITY_READ = "*READ";
	protected static final String AUTHORITY_UPDATE = "*UPD";
	/**
	 * Pieces of the authorization-list entry text /LIB.LIB/LIST.AUTL / AUTHORITY; buildAutlCommand
	 * and removeAutlInSetOperation cut the list name out between .LIB/ and .AUTL /.
	 */
	protected static final String AUTL = "AUTL";
	protected static final String AUTL_SLASH = ".AUTL /";
	protected static final String LIB = ".LIB/";
	/**
	 * Keyword names that buildAutlCommand and removeAutlInSetOperation write into ADDAUTLE and
	 * RMVAUTLE commands, as USER(name) and AUT(authority).
	 */
	protected static final String USER = "USER";
	protected static final String AUT = "AUT";
	/**
	 * Operation names that buildAutlCommand compares with op.toString() to choose between adding,
	 * removing and replacing an authorization-list entry.
	 */
	protected static final String ADD = "Add";
	protected static final String REMOVE = "Remove";
	protected static final String SET = "Set";
	/**
	 * Text pieces used around keyword values in built commands, as in USRPRF(NAME).
	 */
	protected static final String OPENING_BRACKET = "(";
	protected static final String CLOSING_BRACKET = ")";
	protected static final String DOT = ".";
	
	/**
	 * Starts true and becomes false after the first removeAutlInSetOperation call that does not
	 * fail, so a profile's old authorization lists are revoked at most once per connector
	 * instance, even when several Set values are provisioned.
	 */
	private boolean setAutl;
	
	/**
	 * Connection settings, copied from config by getConnection and authenticate on every connect;
	 * getConnectionWithNormalUser puts the requester's user and password here instead.
	 */
	private String host;
	private String password;
	private Boolean useSSL;
	private String proxyServer;
	
	/**
	 * Set by iterate(Partition) to hold the partition under the key partition; while it is not
	 * null, prepare takes the profile selection from the partition's partitionStatements attribute
	 * instead of the userProfile setting.
	 */
	private HashMap<String, Object> _partitionMap;
	private static final String OP_PARTITION = "partition";
	
	/**
	 * Keys for partitioned aggregation; partitionStatements is read from config as a list of
	 * statements, and from each Partition as the one statement that partition lists.
	 */
	public static final String CONFIG_PARTITION_MODE = "partitionMode";
	private static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
	private static final String SINGLE_QUOTE = "'";
	/**
	 * Config keys that narrow the authorization-list scan in buildAUTLMap; each defaults to *ALL
	 * when unset.
	 */
	private static final String OBJECTLIB = "objectLibrary";
	private static final String OBJECTNAME = "objectName";		
	/**
	 * Separator between a list path and its authority in authorization-list entries; the same text
	 * appears as a literal in buildAUTLMap, readAuthorizationList and buildAutlCommand.
	 */
	private static final String SLASH = " / ";
	/**
	 * Object type of authorization lists, matched in readAuthorizationList and passed to
	 * ObjectList in buildAUTLMap; *ALL, *YES and *NO are native parameter values.
	 */
	protected static final String ATTR_AUTL = "*AUTL";
	protected static final String ALL = "*ALL";
	protected static final String YES = "*YES";
	protected static final String NO = "*NO";
	
	/**
	 * String forms buildMap compares against: a true boolean turns into *YES, and a USREXPITV of 0
	 * turns into *NONE.
	 */
	protected static final String TRUE = "true";
	protected static final String NONE = "0";
	
	
	/**
	 * Schema attribute names filled from ObjectList data by buildAttributeMap rather than through
	 * User getters.
	 */
	protected static final String LAST_USE_DATE = "LSTUSEDATE";
	protected static final String CHANGE_DATE = "CHGDATE";
	
	/**
	 * Creating-user attribute, and the *USRPRF object type and QSYS library used when profiles are
	 * listed as objects.
	 */
	protected static final String CTR_BY_USER = "CTRBYUSER";
	protected static final String USRPRF = "*USRPRF";
	protected static final String QSYS = "QSYS";
	/**
	 * Config key for the library listed in buildAttributeMap; QSYS is used when it is unset or
	 * blank.
	 */
	protected static final String USER_LIB = "userProfileLibrary";
	/**
	 * Sentinel text compared with the last-used value in buildAttributeMap; a value whose text
	 * equals it counts as no date and is not stored.
	 */
	private static final String EMPTY_DATE = "Thu Aug 23 12:03:06 IST 1928";
	/**
	 * Config key for the SimpleDateFormat pattern applied to last-used dates; buildAttributeMap
	 * uses E MMM dd yyyy when it is unset or blank.
	 */
	private static final String DATE_FORMAT = "dateFormatterPattern";
	/**
	 * Schema attribute that buildMap fills from an ObjectDescription of the profile object in
	 * QSYS, one server call per profile.
	 */
	private static final String UPCREATION_DATETIME = "UPCRTD";
	/**
	 * Enumeration of User objects from _userList. getObjectsMap treats null as not started and
	 * builds it once per aggregation, while read and getOldAccountAttributeValue replace it for a
	 * single-profile lookup.
	 */
	Enumeration _userEnum ;
	/**
	 * UserList behind _userEnum; prepare builds it for aggregation, read and
	 * getOldAccountAttributeValue for one profile.
	 */
	UserList _userList;
	/**
	 * Users loaded from the AS400 server, keyed by name.
	 */
	private Map<String, Map<String, Object>> account;
	
	/**
	 * Groups loaded from the AS400 server, keyed by group name.
	 */
	private Map<String,  Map<String, Object>> group;
	
	/**
	 * Schema attribute name to User getter name, filled by loadDefaultFunctions and looked up by
	 * getMethod for every attribute buildMap does not handle itself.
	 */
	private Map<String, String> defFunctionMap;
	/**
	 * Operation key to default CL command name, rebuilt from loadDefaultCommandName on every
	 * getCommand call.
	 */
	private Map<String, String> defaultCommandmap;
	/**
	 * Extra command name to the list of attribute names that command carries;
	 * executeSpecialCommand builds and runs at most one command per entry.
	 */
	private Map<String, Object> specialCommands;
	/**
	 * Profile name to formatted last-used date, changed date and creating user, filled by
	 * buildAttributeMap and read by buildMap; each map stays null until a first value is stored.
	 */
	private Map<String, Object> lastUsedDate;
	private Map<String, Object> changeDate;
	private Map<String, Object> createdByUser;
	private static int[] $SWITCH_TABLE$eldevan$Item$Operation;
	/**
	 * Aspect instance that receives the trace calls of the static initializer and the constructor;
	 * the static block creates it for this class name.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	/**
	 * Static join point descriptors passed to the tracing aspect; ajc$preClinit fills all of them,
	 * and the static block and the constructor pass ajc$tjp_0 and ajc$tjp_1.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_20;
	private static JoinPoint.StaticPart ajc$tjp_21;
	private static JoinPoint.StaticPart ajc$tjp_22;
	private static JoinPoint.StaticPart ajc$tjp_23;
	private static JoinPoint.StaticPart ajc$tjp_24;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;
	private static JoinPoint.StaticPart ajc$tjp_28;
	private static JoinPoint.StaticPart ajc$tjp_29;
	private static JoinPoint.StaticPart ajc$tjp_30;
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_33;
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_63;
	private static JoinPoint.StaticPart ajc$tjp_64;
	private static JoinPoint.StaticPart ajc$tjp_65;
	private static JoinPoint.StaticPart ajc$tjp_66;
	private static JoinPoint.StaticPart ajc$tjp_67;
	private static JoinPoint.StaticPart ajc$tjp_68;
	private static JoinPoint.StaticPart ajc$tjp_69;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;
	private static JoinPoint.StaticPart ajc$tjp_76;
	private static JoinPoint.StaticPart ajc$tjp_77;
	private static JoinPoint.StaticPart ajc$tjp_78;
	private static JoinPoint.StaticPart ajc$tjp_79;
	private static JoinPoint.StaticPart ajc$tjp_80;
	private static JoinPoint.StaticPart ajc$tjp_81;
	private static JoinPoint.StaticPart ajc$tjp_82;
	private static JoinPoint.StaticPart ajc$tjp_83;
	private static JoinPoint.StaticPart ajc$tjp_84;
	private static JoinPoint.StaticPart ajc$tjp_85;
	private static JoinPoint.StaticPart ajc$tjp_86;
	private static JoinPoint.StaticPart ajc$tjp_87;
	private static JoinPoint.StaticPart ajc$tjp_88;
	private static JoinPoint.StaticPart ajc$tjp_89;
	private static JoinPoint.StaticPart ajc$tjp_90;
	private static JoinPoint.StaticPart ajc$tjp_91;
	private static JoinPoint.StaticPart ajc$tjp_92;
	private static JoinPoint.StaticPart ajc$tjp_93;
	private static JoinPoint.StaticPart ajc$tjp_94;
	private static JoinPoint.StaticPart ajc$tjp_95;
	private static JoinPoint.StaticPart ajc$tjp_96;
	private static JoinPoint.StaticPart ajc$tjp_97;
	private static JoinPoint.StaticPart ajc$tjp_98;
	private static JoinPoint.StaticPart ajc$tjp_99;
	private static JoinPoint.StaticPart ajc$tjp_100;
	private static JoinPoint.StaticPart ajc$tjp_101;
	private static JoinPoint.StaticPart ajc$tjp_102;
	private static JoinPoint.StaticPart ajc$tjp_103;
	private static JoinPoint.StaticPart ajc$tjp_104;
	private static JoinPoint.StaticPart ajc$tjp_105;
	private static JoinPoint.StaticPart ajc$tjp_106;
	private static JoinPoint.StaticPart ajc$tjp_107;
	private static JoinPoint.StaticPart ajc$tjp_108;
	private static JoinPoint.StaticPart ajc$tjp_109;
	private static JoinPoint.StaticPart ajc$tjp_110;
	private static JoinPoint.StaticPart ajc$tjp_111;
	private static JoinPoint.StaticPart ajc$tjp_112;
	private static JoinPoint.StaticPart ajc$tjp_113;
	private static JoinPoint.StaticPart ajc$tjp_114;
	private static JoinPoint.StaticPart ajc$tjp_115;
	private static JoinPoint.StaticPart ajc$tjp_116;
	private static JoinPoint.StaticPart ajc$tjp_117;
	private static JoinPoint.StaticPart ajc$tjp_118;
	private static JoinPoint.StaticPart ajc$tjp_119;
	private static JoinPoint.StaticPart ajc$tjp_120;
	private static JoinPoint.StaticPart ajc$tjp_121;
	private static JoinPoint.StaticPart ajc$tjp_122;
	private static JoinPoint.StaticPart ajc$tjp_123;
	private static JoinPoint.StaticPart ajc$tjp_124;
	private static JoinPoint.StaticPart ajc$tjp_125;
	private static JoinPoint.StaticPart ajc$tjp_126;
	private static JoinPoint.StaticPart ajc$tjp_127;
	private static JoinPoint.StaticPart ajc$tjp_128;
	private static JoinPoint.StaticPart ajc$tjp_129;
	private static JoinPoint.StaticPart ajc$tjp_130;
	private static JoinPoint.StaticPart ajc$tjp_131;
	private static JoinPoint.StaticPart ajc$tjp_132;
	private static JoinPoint.StaticPart ajc$tjp_133;
	private static JoinPoint.StaticPart ajc$tjp_134;
	private static JoinPoint.StaticPart ajc$tjp_135;
	private static JoinPoint.StaticPart ajc$tjp_136;
	private static JoinPoint.StaticPart ajc$tjp_137;
	private static JoinPoint.StaticPart ajc$tjp_138;
	private static JoinPoint.StaticPart ajc$tjp_139;
	private static JoinPoint.StaticPart ajc$tjp_140;
	private static JoinPoint.StaticPart ajc$tjp_141;
	private static JoinPoint.StaticPart ajc$tjp_142;
	private static JoinPoint.StaticPart ajc$tjp_143;
	private static JoinPoint.StaticPart ajc$tjp_144;
	private static JoinPoint.StaticPart ajc$tjp_145;
	private static JoinPoint.StaticPart ajc$tjp_146;
	private static JoinPoint.StaticPart ajc$tjp_147;
	private static JoinPoint.StaticPart ajc$tjp_148;
	private static JoinPoint.StaticPart ajc$tjp_149;
	private static JoinPoint.StaticPart ajc$tjp_150;
	private static JoinPoint.StaticPart ajc$tjp_151;
	private static JoinPoint.StaticPart ajc$tjp_152;
	private static JoinPoint.StaticPart ajc$tjp_153;
	private static JoinPoint.StaticPart ajc$tjp_154;
	private static JoinPoint.StaticPart ajc$tjp_155;
	private static JoinPoint.StaticPart ajc$tjp_156;
	private static JoinPoint.StaticPart ajc$tjp_157;
	private static JoinPoint.StaticPart ajc$tjp_158;
	private static JoinPoint.StaticPart ajc$tjp_159;
	private static JoinPoint.StaticPart ajc$tjp_160;
	private static JoinPoint.StaticPart ajc$tjp_161;
	private static JoinPoint.StaticPart ajc$tjp_162;
	private static JoinPoint.StaticPart ajc$tjp_163;
	private static JoinPoint.StaticPart ajc$tjp_164;
	private static JoinPoint.StaticPart ajc$tjp_165;
	private static JoinPoint.StaticPart ajc$tjp_166;
	private static JoinPoint.StaticPart ajc$tjp_167;
	private static JoinPoint.StaticPart ajc$tjp_168;
	private static JoinPoint.StaticPart ajc$tjp_169;
	private static JoinPoint.StaticPart ajc$tjp_170;
	private static JoinPoint.StaticPart ajc$tjp_171;
	private static JoinPoint.StaticPart ajc$tjp_172;
	private static JoinPoint.StaticPart ajc$tjp_173;
	private static JoinPoint.StaticPart ajc$tjp_174;
	private static JoinPoint.StaticPart ajc$tjp_175;
	private static JoinPoint.StaticPart ajc$tjp_176;
	private static JoinPoint.StaticPart ajc$tjp_177;
	private static JoinPoint.StaticPart ajc$tjp_178;
	private static JoinPoint.StaticPart ajc$tjp_179;
	private static JoinPoint.StaticPart ajc$tjp_180;
	private static JoinPoint.StaticPart ajc$tjp_181;
	private static JoinPoint.StaticPart ajc$tjp_182;
	private static JoinPoint.StaticPart ajc$tjp_183;
	private static JoinPoint.StaticPart ajc$tjp_184;
	private static JoinPoint.StaticPart ajc$tjp_185;
	private static JoinPoint.StaticPart ajc$tjp_186;
	private static JoinPoint.StaticPart ajc$tjp_187;
	private static JoinPoint.StaticPart ajc$tjp_188;
	private static JoinPoint.StaticPart ajc$tjp_189;
	private static JoinPoint.StaticPart ajc$tjp_190;
	private static JoinPoint.StaticPart ajc$tjp_191;
	private static JoinPoint.StaticPart ajc$tjp_192;
	
	static {
		// Must come first, because the logger setup below hands ajc$tjp_0 to the aspect and that
		// field is only set by ajc$preClinit.
		ajc$preClinit(); 
		// The aspect instance must exist before localAspectOf is called here and in every
		// constructor run, since localAspectOf just returns this field.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.IBMiConnector");
		// The tracing aspect is told about the logger setup whether or not it succeeds
		try {
			// Assigns the static log field; its own initializer further down runs after this
			// block, in declaration order, and assigns it again.
			log = ConnectorLogger.getLogger(IBMiConnector.class);
		} catch (Throwable e) {
			// An ExceptionInInitializerError is rethrown at once, before initLogger; any other
			// failure still reaches initLogger before it propagates.
			if (e instanceof ExceptionInInitializerError)
				throw (ExceptionInInitializerError) e;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw e;
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}
	
	/**
	 * Default Constructor
	 */
	public IBMiConnector() {
		
		// Join point for this constructor run, passed to the aspect on entry, on normal exit and
		// on a throw.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			// Resets per-instance state; a null _userEnum makes the first getObjectsMap call
			// connect and prepare the listing.
			finalItems = null;
			it = null;
			
			// True lets the first Set of an authorization list revoke the lists the profile
			// already has.
			setAutl = true;
			_partitionMap = null;
			
			// Empty result maps; buildMap clears and refills them for every profile it builds.
			account = new HashMap<String, Map<String, Object>>();
			group  = new HashMap<String, Map<String, Object>>();
			
			lastUsedDate = null;
			changeDate = null;
			createdByUser = null;
			
			// Both flags start true so that the first IterateNextPage call reaches getObjectsMap,
			// which resets them on every call and sets them again only after building a profile.
			m_bMoreUsers = true;
			m_bMoreGroups = true;
			
			_userEnum = null ;
			_system = null;
			_userList = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		}
		catch (Throwable e)
		{
			// Reports the failure to the aspect and rethrows the same Throwable unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
		
	}





/**
 * Fallback map from operation key to CL command name; getCommand uses it only when config holds no
 * attribute under the same key. Several keys share CHGUSRPRF and differ only in the keywords their
 * callers append, for example disable adds STATUS(*DISABLED) and setPassword adds PASSWORD and
 * PWDEXP.
 */
private Map<String, String> loadDefaultCommandName() {

        Map<String, String> commandNameMap = new HashMap<String, String>();

        commandNameMap.put("create", "CRTUSRPRF");
        commandNameMap.put("modify", "CHGUSRPRF");
        commandNameMap.put("delete", "DLTUSRPRF");
        commandNameMap.put("change.password", "CHGUSRPRF");
        commandNameMap.put("enable", "CHGUSRPRF");
        commandNameMap.put("disable", "CHGUSRPRF");
        commandNameMap.put("unlock", "CHGUSRPRF");

        // Keys for permission and list changes: update uses revoke.permission for removed direct
        // permissions, and buildAutlCommand and removeAutlInSetOperation use assign.Autl and
        // revoke.Autl.
        commandNameMap.put("revoke.permission", "RVKOBJAUT");
        commandNameMap.put("assign.Autl", "ADDAUTLE");
        commandNameMap.put("revoke.Autl", "RMVAUTLE");

        return commandNameMap;
    }




	/**
	 * Sets defFunctionMap from the AttributeFunction config map, or from the built-in table when
	 * that attribute is absent. Either way the seven date, sign-on and expiration keys at the end
	 * are added when missing, so a configured map may override them but cannot leave them out.
	 */
	private void loadDefaultFunctions() {

        // A configured map replaces the built-in table entirely; any schema attribute it does not
        // name, apart from the seven added below, gets no getter and is skipped by CallGetter.
        defFunctionMap = (Map) config.getAttribute("AttributeFunction");

        if (defFunctionMap == null) {
            log.debug(() -> "Attribute not found, so Loading default values for the function");

            //To initilize defFunctionMap
            defFunctionMap = new HashMap<String, String>();
            // Each value must name a no-argument method declared directly on
            // com.ibm.as400.access.User, because getMethod uses getDeclaredMethod, which does not
            // search superclasses; a name it cannot find leaves that attribute out of the map.
            defFunctionMap.put("USRPRF", "getUserProfileName");
            defFunctionMap.put("STATUS", "getStatus");
            // The PWDEXP and LCLPWDMGT getters give booleans, which buildMap rewrites from true or
            // false text to *YES or *NO.
            defFunctionMap.put("PWDEXP", "isPasswordSetExpire");
            defFunctionMap.put("USRCLS", "getUserClassName");
            defFunctionMap.put("ASTLVL", "getAssistanceLevel");
            defFunctionMap.put("CURLIB", "getCurrentLibraryName");
            defFunctionMap.put("INLPGM", "getInitialProgram");
            defFunctionMap.put("INLMNU", "getInitialMenu");
            defFunctionMap.put("LMTCPB", "getLimitCapabilities");
            defFunctionMap.put("TEXT", "getDescription");
            // Getters such as getSpecialAuthority and getSupplementalGroups return arrays, which
            // buildMap stores as lists of the same elements.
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
            // UID and GID come back as numbers and are stored as their text.
            defFunctionMap.put("UID", "getUserID");
            defFunctionMap.put("GID", "getGroupID");
            defFunctionMap.put("HOMEDIR", "getHomeDirectory");
            defFunctionMap.put("AUDLVL", "getUserActionAuditLevel");
            defFunctionMap.put("OBJAUD", "getObjectAuditingValue");

        } else {
            log.debug(() -> "Attribute found, so Loading values for the function from attribute");
        }

        // Added even when a configured map is present, so each of these seven attributes has a
        // getter unless the configuration names a different one.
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



    

    
    /**
     * Sets specialCommands from the specialCommands config map, or, when that is absent, to one
     * entry that sends AUDLVL and OBJAUD through CHGUSAUD. getCommand calls this each time, which
     * is what fills the map before create and update call executeSpecialCommand.
     */
    private void loadDefaultSpecialCommands() {

    	specialCommands = (Map) config.getAttribute("specialCommands");
    	
        if (specialCommands == null) {
            
             specialCommands = new HashMap<String, Object>();
             // Values are lists of attribute names; buildSpecialCommand copies the request items
             // with these names into the command, in this list order.
             List attrsList = Arrays.asList("AUDLVL", "OBJAUD");
             specialCommands.put("CHGUSAUD",attrsList);
        }
    	
    }
    
    
    
    /**
     * Loads the next page for the current objectType by calling getObjectsMap, which builds at
     * most one profile, and returns an iterator over the resulting map. When the more-flag for
     * that type is false, or objectType is neither account nor group, the existing iterator comes
     * back unchanged, already exhausted, and PagingIterator then reports no more elements.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

		if("account".equals(objectType)) {
			if(m_bMoreUsers) {

				log.debug(() -> "Call IterateNextPage() for User");

				// values() is a view of the account or group map, so PagingIterator.remove deletes
				// the entry from that map.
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

        // Builds _userList and _userEnum for aggregation. The profile selection is the partition's
        // statement when iterate(Partition) set _partitionMap, otherwise the userProfile setting,
        // defaulting to *ALL.
        String userInfo = this.getUserInfoParam();
        String groupInfo = this.getGroupInfoParam();
        String profileInfo = null;
        String configUserProfile = null;
        Partition partition = null;


        // With a partition map that holds no partition or no statement, profileInfo stays null and
        // is passed to UserList as it is.
        if(_partitionMap != null){

            partition = (Partition) _partitionMap.get("partition");

            if(partition != null) {
                profileInfo = (String) partition.getAttribute("partitionStatements");
            }
        }else {

            log.debug(() -> "No partitioning");
            profileInfo = "*ALL"; // Default
            configUserProfile = config.getString("userProfile");

            // A configured userProfile of ALL becomes *ALL; any other text, for example QPGMR, is
            // passed unchanged as the profile selection. The comparison is case-sensitive, so all
            // is passed as written.
            if ( configUserProfile != null) {
                if("ALL".compareTo(configUserProfile) == 0)
                    profileInfo = "*ALL";
                else
                    profileInfo = configUserProfile;
            }
        }

        final String effFinalProfileInfo = profileInfo;
        log.debug(() -> "Value of includeUserInfo is:  " + userInfo + ": Value of GroupInfo is:  " + groupInfo + ": Value of ProfileInfo is:  " + effFinalProfileInfo);

         // Accounts are listed with the includeUserInfo and groupInfo selections; groups always
         // use *GROUP and the three-argument UserList, so profileInfo and partition statements do
         // not narrow a group listing.
         if("account".equals(objectType))
        this._userList = new UserList(this._system,userInfo,groupInfo,profileInfo);

        else if("group".equals(objectType))
        	this._userList = new UserList(this._system,"*GROUP",groupInfo);

        // getUsers contacts the server; a failure here is wrapped in ConnectorException and ends
        // aggregation before any profile is built.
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

    // Maps includeUserInfo values ALL, USER, GROUP and MEMBER to *ALL, *USER, *GROUP and *MEMBER.
    // A missing or unrecognised value, such as lowercase all, gives *USER, because compareTo is
    // case-sensitive.
    String userInfo = "*USER";
    String userInfoParam = config.getString("includeUserInfo");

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

        // Maps groupInfo NONE and NOGROUP to *NONE and *NOGROUP; any other text, such as a group
        // profile name, is passed through unchanged, and a missing setting gives *NONE.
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

  
  /**
   * Finds the getter named in defFunctionMap for attributeName on User by reflection. Any failure,
   * including an attribute with no entry, is logged as a warning and returns null instead of
   * throwing, so one unknown attribute does not stop a profile from being built.
   */
  private Method getMethod(User user, String attributeName ) {
    Method retval = null;
    try{
      // An empty parameter array limits the lookup to methods that take no arguments.
      Class[] params = {};
      Class c = User.class;
      String methodName = defFunctionMap.get(attributeName);
      log.debug(()->"Looking for method named ["+methodName+"]");
      retval = c.getDeclaredMethod(methodName, params);
      
    } catch (Exception e) {
      log.warn(()->"Problem resolving method for attribute ["+attributeName+"]", e);
    }
    
    return retval;
  }
  
  /**
   * Calls the resolved getter on the given User and returns its raw result, or null when no method
   * was found. A failure inside the call itself, such as a server error raised by the getter, is
   * rethrown as ConnectorException and ends the profile being built.
   */
  private Object CallGetter(User user, String attributeName)throws ConnectorException {
    Object val = null;
    try {
      Method m = this.getMethod(user, attributeName);
      
      if (m != null) {
        Object paramsObj[] = {};
        
        val = m.invoke(user, paramsObj);
      } else {
        log.debug(()->"Method for ["+attributeName+"] not found. Skipping ...");
      }
    } catch (Exception e) {
      log.error(()-> "getMethod failed. ", e);
      throw new ConnectorException(e);
    }
    return val;
  }

  /**
   * Turns one User into an attribute map keyed by schema attribute names, stores it as the only
   * entry of account or group, and returns it. Values come from the date maps filled by
   * buildAttributeMap, an ObjectDescription for UPCRTD, the authorization-list map for AUTL, and
   * reflective getters for all other attributes. With permissions enabled it also lists the
   * profile's objects and records one Permission for each granted data right.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> buildMap(User user, Boolean isUser, Map<String, List<String>> authorizationListDetails) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException  {
    Object val = null;
    List<Schema.Attribute> mappedAttrs;
    String value="";
    Map<String, Object> attMap = new HashMap<>();
    attMap.clear();
    Iterator<Schema.Attribute> mappedAttrsIter;
    
    // Clearing first keeps only the profile being built in the map, so each getObjectsMap call
    // produces a page of at most one entry.
    if (isUser) {
      account.clear();
      // Attribute names come from the account or group schema in config, but the identity key
      // comes from the schema field, which getObjectsMap and read set to the same object type
      // before calling here.
      Schema objSchema = config.getSchema("account");  
      mappedAttrs = objSchema.getAttributes();
      mappedAttrsIter = mappedAttrs.iterator();
      // The identity attribute always holds the profile name, whatever else the schema maps.
      attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
    } else {
      group.clear();
      Schema objSchema = config.getSchema("group");
      mappedAttrs = objSchema.getAttributes();
      mappedAttrsIter = mappedAttrs.iterator();
      attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
    }
    // Loop through each attribute on the schema and
    // attempt to pull data from attribute on the "user"
    while(mappedAttrsIter.hasNext()){
      final Schema.Attribute mappedAttr = mappedAttrsIter.next();
      val = null;
      // These attributes are looked up in maps or fetched separately and then skip the value
      // handling below through continue; a profile with no entry simply lacks the attribute.
      if(mappedAttr.getName().equals("LSTUSEDATE")){
        if(lastUsedDate!=null && lastUsedDate.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), lastUsedDate.get(user.getName()));
        }
        continue;
      }else if(mappedAttr.getName().equals("CHGDATE")) {
        if(changeDate!=null && changeDate.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), changeDate.get(user.getName()));
        }
        continue;
      } else if(mappedAttr.getName().equals("CTRBYUSER")) {
        if(createdByUser!=null && createdByUser.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), createdByUser.get(user.getName()));
        }
        continue;
      }else if(mappedAttr.getName().equals("UPCRTD")) {
        // UPCRTD costs one extra server call per profile: a description of the USRPRF object with
        // the profile's name in QSYS, whose value under attribute ID 304, when present, is stored
        // as its text.
        ObjectDescription od = new ObjectDescription(_system, "QSYS", user.getUserProfileName(), "USRPRF");
        if(od!=null && od.exists()) {
          if(od.getValue(304) != null) {
            attMap.put(mappedAttr.getName(), od.getValue(304).toString());
        }
      }
      continue;
      } else if(mappedAttr.getName().equals("AUTL")) {
        if(authorizationListDetails!=null && authorizationListDetails.containsKey(user.getName())) {
          attMap.put(mappedAttr.getName(), authorizationListDetails.get(user.getName()));
        }
      } else { 
          val = CallGetter(user, mappedAttr.getName());
      }
      // Only non-null getter results are stored; a null result leaves the attribute absent rather
      // than empty.
      if (val != null) {
        // Handle arrays here
        if (val.getClass().isArray()) {
          log.debug(()->"Attribute [" + mappedAttr.getName()+"] is an array."); 
          ArrayList<Object> objects = new ArrayList<Object>();
          Object[] vals = (Object[]) val; 
          if (vals != null) {
           for(Object v : vals){
              objects.add(v);
            }
          }
          if (objects.size() > 0) { 
            // Add the values as a list
            attMap.put(mappedAttr.getName(), objects);
          }
        } else { // If it's not one of the above parse the value as a string
          // Scalars are stored as text. Worked example: a PWDEXP getter returning true gives true,
          // stored as *YES, while false gives *NO; a USREXPITV of 0 becomes *NONE, and 30 stays
          // 30.
          value = val.toString();
          String attrName = mappedAttr.getName();
          
          if(attrName.equalsIgnoreCase("PWDEXP") ||attrName.equalsIgnoreCase("LCLPWDMGT") ) {
            if(value.equalsIgnoreCase("true")) {
              value = "*YES";
            } else {
              value = "*NO";
            } 
          }
          if(attrName.equalsIgnoreCase("USREXPITV") ) {
            if(value.equalsIgnoreCase("0")) {
              value = "*NONE";
            }
          }
          attMap.put(attrName, value);
        }
      }
      // Flag disabled profiles
      if (mappedAttr.getName().equals("STATUS") && value.contains("DISABLED")) {
        attMap.put("*disabled*", true);
      }
    } // while(mappedAttrsIter.hasNext())
    
    // The permission switch is read from the schema field rather than from the local objSchema, so
    // it follows the schema the caller set last.
    boolean includePermission = schema.getIncludePermissions();
    
    final boolean includePermissionFinal = includePermission;
    log.debug(()->"Include permission setting: "+includePermissionFinal);
    if(includePermission) {
      // Lists objects for this profile, with the selection relation set to 1, and turns each
      // object's data rights into separate Permission entries under *permissions*; with
      // permissions off the key is absent.
      UserObjectsOwnedList userObjects = new UserObjectsOwnedList(_system, user.getUserProfileName());
      userObjects.setSelectionObjectRelation(1);
      UserObjectsOwnedListEntry[] resources = userObjects.getObjectList();
      List<Permission> directPermList = new ArrayList<Permission>();
      for(int i=0;i<resources.length;i++) {
        log.debug(()->"Direct permission.....");
        final int a = i;
        log.debug(()->"Resources are: "+resources[a]);
        
        // Target text is LIBRARY/OBJECT[TYPE]; for example library MYLIB, object PAYROLL of type
        // *FILE gives MYLIB/PAYROLL[*FILE]. buildRevokeCommand later splits names of this shape at
        // the brackets.
        String resource = resources[i].getLibraryName()+"/"+resources[i].getObjectName()+"["+resources[i].getObjectType()+"]";
        String right = "";
        final String currentObjectType = resources[i].getObjectType();            
        @SuppressWarnings("rawtypes")
        Object objectTypes = config.getAttribute("directPermissionObjectType");
        List<String> objectType = (List<String>)objectTypes;
        log.debug(()-> "\n current object type is "+currentObjectType);
        if(objectType==null || objectType.contains(currentObjectType)) {
          // One Permission per granted right, in the order ADD, DELETE, EXECUTE, READ, UPDATE, so
          // an object with read and execute rights yields two entries, EXECUTE then READ.
          if(resources[i].getDataAdd()) {            
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "ADD";
            permission.setRights(right);
            directPermList.add(permission);                       
          } 
          if (resources[i].getDataDelete()) {
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "DELETE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataExecute()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "EXECUTE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataRead()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "READ";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
          if (resources[i].getDataUpdate()) { 
            Permission permission = new Permission();
            permission.setTarget(resource);
            right = "UPDATE";
            permission.setRights(right);
            directPermList.add(permission);                       
          }
        } else {
          log.debug(()->"\n\n Skipping direct permission  "+resource);
        }
        
      } // for loop end here
      // The list is stored even when empty, so with permissions on every profile map carries the
      // *permissions* key.
      attMap.put("*permissions*", directPermList);
    }
    
    // Add the attributes to the account or group Map
    Map<String, Object> retval;
    // The returned map is the same object stored in account or group, so a change made by the
    // caller shows in both.
    if (isUser) {
      account.put(user.getUserProfileName(),attMap);
      retval = attMap;
    } else {
      group.put(user.getUserProfileName(),attMap);
      retval = attMap;
    }
    
    return retval;
  }
            
        /**
         * Fills lastUsedDate, changeDate and createdByUser for the profiles matching objectName,
         * for only the columns the schema list names. One ObjectList of *USRPRF objects in the
         * userProfileLibrary library, QSYS by default, is read with just the needed attribute IDs,
         * and each profile with a non-empty value gets an entry under its name. Failures are
         * logged and swallowed, so buildMap finds no entry for the affected profiles.
         */
        private void buildAttributeMap(final String objectName, final List<String> schemaList)
        throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
        IOException, ObjectDoesNotExistException {

            ObjectList ol = null;
            //check if required attributes lastUsedDate ,changeDate,createdByUser are present in the schema list
            final boolean islastUsedDatePresent = schemaList.contains("LSTUSEDATE");
            final boolean isChangeDatePresent = schemaList.contains("CHGDATE");
            final boolean isCreatedByUserPresent = schemaList.contains("CTRBYUSER");

        try {
            if (islastUsedDatePresent || isChangeDatePresent || isCreatedByUserPresent) {
                String userProfileLibrary = config.getString("userProfileLibrary");
                if (isNullOrEmpty(userProfileLibrary)) {
                    userProfileLibrary = "QSYS";
                }
                ol = new ObjectList(_system, userProfileLibrary, objectName, "*USRPRF");

                // Add object attributes we want to retrieve.
                if (islastUsedDatePresent) {
                    // Each present column adds its attribute ID to the retrieval set, and the same
                    // ID is read back below, so the pairs 601, 305 and 405 must stay matched
                    // between the two places.
                    ol.addObjectAttributeToRetrieve(601);
                }
                if (isChangeDatePresent) {
                    ol.addObjectAttributeToRetrieve(305);
                }
                if (isCreatedByUserPresent) {
                    ol.addObjectAttributeToRetrieve(405);
                }

                // Iterate over all of the objects in this list.
                final Enumeration objectEnum = ol.getObjects();

                // The enumeration is also checked for null, in which case no profile gets a date.
                while (objectEnum != null && objectEnum.hasMoreElements()) {

                    final ObjectDescription od = (ObjectDescription) objectEnum.nextElement();
                    final String userProfileName = od.getName();
                    // Objects with a blank name are skipped, since their name would be the map
                    // key.
                    if (!isNullOrEmpty(userProfileName)) {
                        
                        if (islastUsedDatePresent) {
                            final Object lastUsedDateValue = od.getValue(601);
                            // A last-used value is stored only when it is non-empty and its text
                            // differs from the sentinel held in EMPTY_DATE; it is then cast to
                            // Date, so this attribute must come back as a Date.
                            if(lastUsedDateValue != null && !isNullOrEmpty(lastUsedDateValue.toString()) && !lastUsedDateValue.toString().equals("Thu Aug 23 12:03:06 IST 1928")){
                                final Date date = (Date) lastUsedDateValue;
                                // dateFormatterPattern chooses the output text, defaulting to E
                                // MMM dd yyyy; a new SimpleDateFormat with the default locale is
                                // built for every profile.
                                String lastDateFormat = config.getString("dateFormatterPattern");
                                if (isNullOrEmpty(lastDateFormat)) {
                                    lastDateFormat = "E MMM dd yyyy";
                                }
                                final SimpleDateFormat format = new SimpleDateFormat(lastDateFormat);
                                final String dateLastUsed = format.format(date);
                                log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                        .append(" Last Used Date  ").append(dateLastUsed).toString());
                                if (this.lastUsedDate == null) {
                                    this.lastUsedDate = new HashMap<>();
                                }
                                this.lastUsedDate.put(userProfileName, dateLastUsed);
                            }
                        }
                        if (isChangeDatePresent) {
                            // The changed date and the creating user are kept in the text form
                            // getValueAsString returns, without any date formatting.
                            final String changeDateValue = od.getValueAsString(305);
                            if (!isNullOrEmpty(changeDateValue)) {
                            log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                    .append(" Change Date  ").append(changeDateValue).toString());
                                if (this.changeDate == null) {
                                    this.changeDate = new HashMap<>();
                                }
                                this.changeDate.put(userProfileName, changeDateValue);
                            }
                        }
                        
                        if (isCreatedByUserPresent) {
                            final String createdByUserValue = od.getValueAsString(405);
                            if (!isNullOrEmpty(createdByUserValue)) {
                            log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                    .append(" Created By User  ").append(createdByUserValue).toString());
                                if (this.createdByUser == null) {
                                    this.createdByUser = new HashMap<>();
                                }
                                this.createdByUser.put(userProfileName, createdByUserValue);
                            }
                        }

                    }
                }
            }
        } catch (final Exception e) {
            log.error(() -> "Exception in buildAttributeMap  ", e);
        } finally {
            // Once created the list is closed in every case, which also closes it on the server.
            if (ol != null) {
            	ol.clearObjectAttributesToRetrieve();
                ol.close();
            }
        }
    }
        
        /**
         * Retrieves the AUTHORIZATION LIST details for the profiles w.r.t authorizationList entries .
         *
         * @return Map<String, List<String>>
         */
        private Map<String, List<String>> buildAUTLMap() {
            // Builds authorizationListDetails, mapping a profile name to entries of the form LIST
            // / AUTHORITY, by listing every *AUTL object in the objectLibrary and objectName
            // selection, *ALL by default, and reading each list's authorized users. A list whose
            // Permission cannot be loaded is skipped; any other failure ends the scan, keeping
            // what was collected. It returns null when the listing fails before the map is
            // created.
            ObjectList authorizationListobject = null;
            try {
                String objectLibrary = config.getString("objectLibrary");
                if (objectLibrary == null) {
                    objectLibrary = "*ALL";
                }

                String objectName = config.getString("objectName");
                if (objectName == null) {
                    objectName = "*ALL";
                }
                // Counter only numbers the debug log lines, starting at 1.
                int autlCount = 1;
                authorizationListobject = new ObjectList(_system, objectLibrary, objectName, "*AUTL");
                if (authorizationListobject != null) {
                    this.authorizationListDetails = new HashMap<String, List<String>>();
                    for (final Enumeration authorizationListEnum = authorizationListobject.getObjects(); authorizationListEnum.hasMoreElements(); ) {
                        String authority = null;
                        String authorizationListEntry = null;
                        com.ibm.as400.access.Permission myPermission = null;
                        final Object autlEntryObj = authorizationListEnum.nextElement();
                        if (autlEntryObj != null) {
                            // The entry text comes from toString of each listed object and serves
                            // both as the Permission path and as the left part of every stored
                            // value.
                            authorizationListEntry = autlEntryObj.toString();
                        }
                        final int entryNumber = autlCount;
                        final String effFinalAuthorizationListEntry = authorizationListEntry;
                        log.debug(() -> new StringBuilder(String.valueOf(entryNumber)).append(") authorizationListEntry : ")
                        .append(effFinalAuthorizationListEntry).toString());
                        autlCount++;

                        try {
                            myPermission = new com.ibm.as400.access.Permission(_system, authorizationListEntry);
                        } catch (final Exception permObjEx) {
                            log.error(() -> "Exception in permission object ", permObjEx);
                        }

                        if (myPermission != null) {
                            // Get each user for which permissions were explicitly set.
                            final Enumeration authorizedUsersEnum = myPermission.getAuthorizedUsers();
                            while (authorizedUsersEnum.hasMoreElements()) {
                                String usersInAuthorizationlist = null;
                                final Object userInAutlObj = authorizedUsersEnum.nextElement();
                                if (userInAutlObj != null) {
                                    // User names are trimmed before they become map keys, because
                                    // buildMap looks them up by profile name.
                                    usersInAuthorizationlist = userInAutlObj.toString().trim();
                                }
                                final QSYSPermission qsysPermission = (QSYSPermission) myPermission.getUserPermission(usersInAuthorizationlist);
                                if (qsysPermission != null) {
                                    // The object authority is trimmed; for example user QPGMR
                                    // holding *USE on list entry X ends up with the value X / *USE
                                    // in QPGMR's list.
                                    authority = qsysPermission.getObjectAuthority();
                                    if (authority != null) {
                                        authority = authority.trim();
                                    }
                                }
                                List<String> autl;
                                // Values accumulate across lists, so a profile named on two lists
                                // gets two strings, in listing order.
                                if (this.authorizationListDetails.containsKey(usersInAuthorizationlist)) {
                                    autl = this.authorizationListDetails.get(usersInAuthorizationlist);
                                } else {
                                    autl = new ArrayList<String>();
                                }
                                autl.add(new StringBuilder(String.valueOf(authorizationListEntry)).append(" / ").append(authority).toString());
                                this.authorizationListDetails.put(usersInAuthorizationlist, autl);
                                final String effFinalUsersInAuthorizationlist = usersInAuthorizationlist;
                                final List<String> autlLbl = autl;
                                log.debug(() -> new StringBuilder(String.valueOf(effFinalUsersInAuthorizationlist)).append("::")
                                        .append(Arrays.toString(autlLbl.toArray())).toString());
                            }           
                        }
                    }
                }
            } catch (final NoSuchElementException nsee) {
                log.error(() -> "Iterate complete no more element exists", nsee);
            } catch (final Exception autlEx) {
                log.error(() -> " exception while getting authorization list ", autlEx);
            } finally {
                // A failure while closing is only logged, so the map gathered so far is still
                // returned.
                if (authorizationListobject != null) {
                    try {
                        authorizationListobject.close();
                    } catch (final Exception closeEx) {
                        log.error(() -> " exception while closing authorization list ", closeEx);
                    }
                }
            }
            return this.authorizationListDetails;
        }

    /**
     * Set true by getObjectsMap after it builds a profile and false when the enumeration runs out;
     * IterateNextPage asks for another page only while the flag for the current type is true.
     */
    private boolean m_bMoreUsers = false;
    private boolean m_bMoreGroups = false;
    /**
     * Connection user name; getConnection sets it from config and getConnectionWithNormalUser from
     * the requester.
     */
    private String user = null;
    /**
     * Built once per aggregation by buildAdditionalAttrMap and passed to buildMap for every
     * profile; set back to null when the listing ends or the connection closes, so the next
     * aggregation rebuilds it.
     */
    Map<String, List<String>> authorizationListDetails = null;
     
    /**
     * Drives aggregation one profile per call. The first call, while _userEnum is null, connects,
     * builds the listing, loads getter names and prefetches date and authorization-list data; each
     * call then turns the next profile with a non-blank name into the single entry of account or
     * group and returns that map. When the enumeration has nothing left, the connection is closed
     * and the more-flag stays false, which stops IterateNextPage.
     */
    private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
        
        // Flags are cleared up front, so a call that builds no profile reports that no more data
        // exists.
        m_bMoreUsers = m_bMoreGroups = false;
                
        if ("account".equals(objectType)) {
            try {
                if (_userEnum == null) {  //Set only once for first Single call, rest calls refresh from there only
                    getConnection();
                    prepare();
                    loadDefaultFunctions();
                    
                    // schema is set after prepare and before buildMap reads its identity attribute
                    // and permission switch.
                    schema = config.getSchema("account");
                    buildAdditionalAttrMap(schema);
                    
                    log.debug(() -> "Account aggregation started");
                }
                
                // One profile is read per call; empty profile names are skipped
                while (true) {
                    // A blank profile name is skipped by looping again while the connection is
                    // alive; with a dead connection it counts as a lost link and aborts
                    // aggregation.
                    if (_userEnum != null && _userEnum.hasMoreElements()) {
                        User u = (User) _userEnum.nextElement();
                        String uName = u.getUserProfileName();
                        
                        if (uName == null || uName.trim().isEmpty()) {
                            if (_system.isConnectionAlive() == true) {
                                log.warn(() -> "Null or empty User Profile skipped.");
                                continue;
                            }
                            throw new ConnectorException("Failed to connect to IBMi Machine.");
                        }
                        buildMap(u, true, authorizationListDetails);
                        m_bMoreUsers = true;
                    }

                    // Checked right after building, so the call that returns the last profile also
                    // closes the connection; that profile is still delivered, because the cleared
                    // flag only affects the next IterateNextPage.
                    if ((_userEnum != null && !_userEnum.hasMoreElements()) || _userEnum == null) {
                        //To avoid any reference is left
                        m_bMoreUsers = false;
                        closeConnection();
                        authorizationListDetails = null;
                        
                        log.debug(()-> "AULT map cleared");
                        
                        log.debug(()-> "Account aggregation ended");
                    }
                    // The loop ends after one pass unless a blank name triggered continue.
                    break;
                }
            } catch (Exception e) {
                log.error(() -> "Account aggregation failed. ", e);
                throw new ConnectorException(e.getMessage());
            }
            
            return account;
        } else if ("group".equals(objectType)) {
            // Same flow as for accounts, with the group schema and the *GROUP listing built by
            // prepare.
            try {
                if (_userEnum == null) {
                    getConnection();
                    prepare();
                    loadDefaultFunctions();
                    
                    schema = config.getSchema("group");
                    buildAdditionalAttrMap(schema);
                    
                    log.debug(() -> "Group aggregation started");
                }
                
                // One profile is read per call; empty profile names are skipped
                while (true) {
                    if (_userEnum != null && _userEnum.hasMoreElements()) {
                        User u = (User) _userEnum.nextElement();
                        String uName = u.getUserProfileName();
                        
                        if (uName == null || uName.trim().isEmpty()) {
                            if (_system.isConnectionAlive() == true) {
                                log.warn(() -> "Null or empty Group Profile skipped.");
                                continue;
                            }
                            throw new ConnectorException("Failed to connect to IBMi Machine.");
                        }
                        buildMap(u, false, authorizationListDetails);
                        m_bMoreGroups = true;
                    }

                    if ((_userEnum != null && !_userEnum.hasMoreElements()) || _userEnum == null) {
                        log.debug(() -> "Group aggregation ended");
                        
                        //To avoid any reference is left
                        m_bMoreGroups = false;
                        closeConnection();
                        authorizationListDetails = null;
                    }
                    
                    log.debug(() -> "AULT map cleared");
                    break;
                }
            } catch (Exception e) {
                log.error(() -> "Group aggregation failed. ", e);
                throw new ConnectorException(e.getMessage());
            }
            
            return group;
        }
        
        // Any other objectType returns the account map without contacting the server.
        return account;
    }
    
    /**
     * Prefetches what buildMap reads from maps instead of getters: the authorization-list map when
     * the schema has AUTL and no map exists yet, and the date and creator maps for all profiles
     * through buildAttributeMap with *ALL. Errors are logged and swallowed, so aggregation
     * continues without these attributes.
     */
    private void buildAdditionalAttrMap(Schema schema) {
        try {
            boolean needsAuthorizationListAttributes = false;

            if (schema != null) {
                List<String> schemaList = schema.getAttributeNames();
                
                if (schemaList != null) {
                    needsAuthorizationListAttributes = schemaList.contains("AUTL");

                    // An existing map is reused, so the full list scan runs only when the map was
                    // cleared by the end of a listing or a closed connection.
                    if ((needsAuthorizationListAttributes == true) && (authorizationListDetails == null)) {
                        authorizationListDetails = buildAUTLMap();
                        
                        log.debug(() -> "AULT map created");
                    }

                    buildAttributeMap("*ALL", schemaList);
                }
            }
        } catch (Exception e) {
            log.error(() -> "Exception in buildAdditionalAttrMap " + e);
        }
    }
    
    /**
     * Advertises every Connector.Feature for every object type.
     */
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        return Arrays.asList(Connector.Feature.values());
    }
    
    /**
     * Adds group to the types the base class reports; the list it returns must accept add for this
     * to work.
     */
    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> objectTypes = super.getSupportedObjectTypes();
        objectTypes.add("group");
        
        return objectTypes;
    }
    
    /**
     * Only ends the server session; cached maps and listing state stay on the instance.
     */
    @Override
    public void close() {
        closeConnection();
    }

	/**
	 * Reads one account or group by its uppercased name and returns the map buildMap produces,
	 * with AUTL replaced by readAuthorizationList entries when the schema has AUTL. A name the
	 * server does not list raises ObjectNotFoundException; other failures become
	 * ConnectorException. The connection closes in finally, and _userList, _userEnum and schema
	 * stay pointing at this lookup.
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, IllegalArgumentException {
		Map obj = null;
		List autl = null;

		try {
			if (Util.isNullOrEmpty(nativeIdentifier))
				throw new ConnectorException("For read, nativeIdentifier is mandatory");
			// The name is uppercased before it becomes the UserList selection and the
			// authorization-list lookup, so qpgmr reads QPGMR.
			nativeIdentifier = nativeIdentifier.toUpperCase();
			String userInfo = getUserInfoParam();
			String groupInfo = getGroupInfoParam();

			if ("account".equals(objectType)) {
				String effFinalNativeIdentifier = nativeIdentifier;
				log.debug(() -> "Calling refresh for account:  " + effFinalNativeIdentifier);
				getConnection();
				loadDefaultFunctions();
				// The fourth UserList argument narrows the listing to the requested profile.
				this._userList = new UserList(this._system, userInfo, groupInfo, nativeIdentifier);

				this._userEnum = this._userList.getUsers();
				// An empty listing means no such profile; this check runs before any attribute
				// data is fetched.
				if ((this._userEnum == null) || (!this._userEnum.hasMoreElements())) {
					log.debug(() -> "User not found:" + effFinalNativeIdentifier);
					throw new ObjectNotFoundException();
				}

				// Fetching AUTL details
				this.schema = this.config.getSchema("account");

				if (schema != null) {
					List schemaList = this.schema.getAttributeNames();

					if (schemaList != null) {
						// For a single read, AUTL comes from readAuthorizationList, and the put
						// after buildMap replaces whatever buildMap stored under AUTL.
						if (schemaList.contains("AUTL")) {
							autl = readAuthorizationList(nativeIdentifier);
						}
						// Date and creator maps are filled for this profile only, by passing its
						// name as the object selection.
						buildAttributeMap(nativeIdentifier, schemaList);
					}
				}

				// If the listing held more than one profile, obj ends up as the map of the last
				// one.
				while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
					User user = ((User) this._userEnum.nextElement());
					obj = buildMap(user, true, authorizationListDetails);
				}
				// Adding AUTL details to the output map
				if (autl != null && !autl.isEmpty()) {
					obj.put("AUTL", autl);
				}
			} else {
				getConnection();
				loadDefaultFunctions();

				this._userList = new UserList(this._system, "*GROUP", groupInfo, nativeIdentifier);
				this._userEnum = this._userList.getUsers();

				String effFinalNativeIdentifier = nativeIdentifier;
				if ((this._userEnum == null) || (!this._userEnum.hasMoreElements())) {
					log.debug(() -> "Group not found:" + effFinalNativeIdentifier);
					throw new ObjectNotFoundException();
				}

				// Fetching AUTL details
				this.schema = this.config.getSchema("group");

				if (schema != null) {
					List schemaList = this.schema.getAttributeNames();

					if (schemaList != null) {
						if (schemaList.contains("AUTL")) {
							autl = readAuthorizationList(nativeIdentifier);
						}
						buildAttributeMap(nativeIdentifier, schemaList);
					}
				}
				while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
					User user = ((User) this._userEnum.nextElement());
					obj = buildMap(user, false, authorizationListDetails);
				}
				// adding AUTL details to the output map
				if (autl != null && !autl.isEmpty()) {

					obj.put("AUTL", autl);
				}
			}

		} catch (ObjectDoesNotExistException e) {
			log.error(() -> "read failed. ", e);
			throw new ObjectNotFoundException(e.getMessage());
		} catch (ObjectNotFoundException e) {
			log.error(() -> "read failed. ", e);
			throw e;
		} catch (Exception e) {
			log.error(() -> "read failed. ", e);
			throw new ConnectorException(e);
		} finally {
			closeConnection();
		}
		return obj;
	}

	/**
	 * Lists objects related to the profile through UserObjectsOwnedList, keeps the *AUTL ones and
	 * returns one string per list of the form /LIB.LIB/NAME.AUTL / AUTHORITY, the shape
	 * buildAutlCommand parses. The enable.AUTL setting can switch it off, giving an empty list,
	 * and any failure is logged, returning what was gathered.
	 */
	private List<String> readAuthorizationList(String nativeIdentifier) {
		List<String> autl = new ArrayList<String>();

		boolean enableAUTL = true;
		if (this.config.getAttribute("enable.AUTL") != null) {
			// enable.AUTL is read only when the attribute exists, so the default is enabled.
			enableAUTL = this.config.getBoolean("enable.AUTL");
		}

		if (enableAUTL) {
			try {
				UserObjectsOwnedList list = new UserObjectsOwnedList(this._system, nativeIdentifier, 0, 2);

				UserObjectsOwnedListEntry[] entries = list.getObjectList();

				for (int i = 0; i < entries.length; i++) {
					if (entries[i].getObjectType().equalsIgnoreCase("*AUTL")) {
						String autlName = entries[i].getObjectName();
						String libName = entries[i].getLibraryName();

						// Worked example: library QGPL and list APPAUTL give
						// /QGPL.LIB/APPAUTL.AUTL, because the trimmed separator is a lone slash.
						String authPath = String.valueOf(" / ".trim()) + libName + ".LIB/" + autlName + "." + "AUTL";

						try {
							com.ibm.as400.access.Permission myPermission = new com.ibm.as400.access.Permission(this._system,
									authPath);
							QSYSPermission qsysPermission = (QSYSPermission) myPermission.getUserPermission(nativeIdentifier);

							String authority = qsysPermission.getObjectAuthority();

							// Appends a space, a slash, a space and the authority, so the entry
							// reads like /QGPL.LIB/APPAUTL.AUTL / *USE.
							authPath = String.valueOf(authPath) + " " + " / ".trim() + " " + authority;

							autl.add(authPath);
						} catch (Exception e) {
							String effFinalAuthPath = authPath;
							log.warn(() -> "User " + nativeIdentifier + " is the owner of authorization list "
									+ effFinalAuthPath + " ", e);
						}
					}
				}
				log.debug(() -> "AUTL list  :: " + Arrays.toString(autl.toArray()));
			} catch (Exception e) {
				log.error(() -> "Exception in readAuthorizationList ", e);
			}
		}

		return autl;
	}

	/**
	 * Fetches the current server value of one attribute for one profile, used to merge or subtract
	 * multi-valued attributes during updates. It opens its own connection, lists the profile with
	 * UserList, calls the same reflective getter as buildMap and returns the value as text; it
	 * returns null when the profile or the getter is not found and closes the connection in
	 * finally.
	 */
	public String getOldAccountAttributeValue(String userName, String key, Boolean account)
	{
		Object val = null;
		String value = null;
		log.debug(() -> "Calling  getOldAccountAttributeValue " + userName);
		try {
			getConnection();
			loadDefaultFunctions();

			// Groups are looked up with "*GROUP", as read() does.
			String userInfo = account ? getUserInfoParam() : "*GROUP";
			String groupInfo = getGroupInfoParam();
			this._userList = new UserList(this._system, userInfo, groupInfo, userName);
			this._userEnum = this._userList.getUsers();
			while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
				User user = ((User) this._userEnum.nextElement());
				val = CallGetter(user, key);
				if (val != null) {

					// Arrays become space-separated text so they can be compared token by token
					// with request values in removeFromItems; for example QPGMR and QSECOFR become
					// QPGMR QSECOFR.
					if (val.getClass().isArray()) {
						log.debug(() -> "Attribute [" + key + "] is an array. value is :");
						Object[] vals = (Object[]) val;

						// Convert array to list and remove square brackets
						List<Object> objects = new ArrayList<>();

						if (vals != null) {
							for (Object v : vals) {
								objects.add(v);
							}
						}
						value = Arrays.toString(objects.toArray())// Convert array to list and remove square brackets
								.replaceAll("\\[|\\]", "")// replace starting square bracket and ending square bracket with ""
								.replaceAll(", ", " ");// replace comma with space
						String effFinalValue = value;
						log.debug(() -> "After conversion value is :" + effFinalValue);
					} else {
						value = val.toString();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, a failed connection included, becomes ConnectorException and aborts the
			// update that asked for the value.
			log.error(() -> "get old account value failed. ", e);
			throw new ConnectorException(e);
		} finally {
			closeConnection();
		}

		return value;
	}
    private static ConnectorLogger log = ConnectorLogger.getLogger(IBMiConnector.class);

     /**
     * This method determines whether an attribute is Multi-valued or not.
     *
     * The attributes are retrieved from the OC schema configuration.
     *
     * @param key
     *            The attribute name, e.g. USER see IBM user profiles.
     * @param account
     *            A Boolean denoting whether the account or the group schema
     *            is used to determine multi-values.
     * @return True if attribute is multi-value, false otherwise.
     * @throws ConnectorException
     *             when an error occurs
     */
    public boolean isMultiAttribute(final String key, final Boolean account) {

            // Reports whether the account or group schema marks key as multi-valued. key.matches
            // uses the schema attribute name as a regular expression, so a plain name matches only
            // itself. A missing schema or any other failure becomes ConnectorException.
            try {

                Schema objSchema = null;

                if (account) {
                    objSchema = config.getSchema("account");
                } else {
                    objSchema = config.getSchema("group");
                }

                List mappedAttrs = objSchema.getAttributes();

                for (Iterator mappedAttrsIter = mappedAttrs.iterator(); mappedAttrsIter
                        .hasNext();) {

                    Schema.Attribute mappedAttr = (Schema.Attribute) mappedAttrsIter
                                    .next();

                    if ((key.matches(mappedAttr.getName()))
                                    && (mappedAttr.isMulti())) {
                            log.debug(() -> "Attribute:" + (key) + "is MultiAttribute");
                            return true;
                    }
                }
            } catch (Exception e) {
                log.error(() -> "Error while checking multi attribute. ", e);
                throw new ConnectorException("Error while checking multi attribute. " + e.getMessage());
            }
            // Also false when the schema has no attribute matching key.
            return false;
    }

    /**
     * This method searches specified item in given list of items
     *
     * @param items
     *            List of Item to be searched
     * @param searchKey
     *            key to be searched in items
     * @return item index, -1 if not found
     *
     */
    public int searchItem(final List<Item> items, final String searchKey) {

        // Linear scan returning the position of the first item whose name equals searchKey
        // exactly, case included; for names A, B, A and key A it returns 0, and for key C it
        // returns -1.
        int index = 0;

        for (Item item : items) {
            String key = item.getName();
            if (key.equals(searchKey)) {
                return index;
            } else {
                ++index;
            }
        }
        return -1;
    }

    /**
     * This method builds the final list of items, merging the values of
     * multi-valued attributes
     *
     * @param nativeIdentifier
     *            Name of the user to be processed
     * @param items
     *            List of Item to be processed
     * @param create
     *            True if action is create, false if action is update
     * @param account
     *            A Boolean denoting whether the account or the group schema
     * @throws ConnectorException
     *             when an error occurs
     */

    public void createFinalItems(final String nativeIdentifier,
                    final List<Item> items, final Boolean create, final Boolean account) {

            // Rebuilds finalItems from the request items, skipping AUTL, which
            // provisionAuthorizationList handles. Set items are copied; Add items of multi-valued
            // attributes are folded into one item per name by appending with a space; on update,
            // each multi-valued item gets the server's current value in front unless the request
            // sets that attribute. Remove items are left to removeFromItems.
            int index = -1;
            this.finalItems = new ArrayList<Item>();
            try {
                    for (Item item : items) {
                            String key = item.getName();

                            if (key.equals("AUTL")) {
                                    continue;
                            }

                            Object valueO = item.getValue();

                            if (valueO != null) {
                                    // Values are turned into text in the request item itself, so a
                                    // list such as [QPGMR, QSECOFR] becomes QPGMR QSECOFR before
                                    // merging, and the caller's item changes too.
                                    item.setValue(convertValue(valueO));
                            }

                            Item.Operation op = item.getOperation();

                            // Operations other than Set and Add fall out of the switch and are not
                            // copied here.
                            switch (op) {

                            case Set:
                                    finalItems.add(item);
                                    continue;

                            case Add:
                                    if (isMultiAttribute(key, account)) {
                                            // The first Add stores the item; later Adds with the
                                            // same name extend the stored item. Worked example:
                                            // Add SUPGRPPRF A then Add SUPGRPPRF B leaves one item
                                            // valued A B.
                                            if (finalItems.isEmpty()) {
                                                    finalItems.add(item);
                                                    continue;
                                            }
                                            index = searchItem(finalItems, key);
                                            if (index != -1) {
                                                    Item foundItem = finalItems
                                                                    .get(index);
                                                    foundItem.setValue(foundItem.getValue()
                                                                    + " " + convertValue(valueO));
                                            } else {
                                                    finalItems.add(item);
                                            }
                                    } else {
                                            finalItems.add(item);
                                    }
                                    continue;

                            }

                    }

                    log.debug(() -> "Now iterating all items to update old values");
                    // Only an update reads old values; a create has nothing on the server to merge
                    // with.
                    if (!create) {
                            for (Item item : this.finalItems) {
                                    /**
                                     * Prepend the existing values to multi-valued attributes,
                                     * unless the request sets the attribute.
                                     */
                                    String key = item.getName();

                                    if (key.equals("AUTL")) {
                                            continue;
                                    }

                                    Object valueO = item.getValue();

                                    // The first request item with this name decides: when it is a
                                    // Set, the item is sent as given.
                                    int pos = this.searchItem(items, key);
                                    if (pos != -1) {
                                            Item foundItem = items.get(pos);
                                            Item.Operation op = foundItem.getOperation();
                                            switch (op) {
                                            case Set:
                                                    continue;
                                            default :
                                                break;
                                            }
                                    }
                                    if (isMultiAttribute(key, account)) {
                                            String value = "";
                                            value = convertValue(valueO);
                                            String oldvalue = "";
                                            // One server round trip per multi-valued item; for
                                            // example an old value QPGMR plus the added QSECOFR
                                            // gives QPGMR QSECOFR. With a null old value the added
                                            // value is sent alone.
                                            oldvalue = getOldAccountAttributeValue(
                                                            nativeIdentifier, key, account);
                                            if (oldvalue != null) {
                                                    item.setValue(oldvalue + " " + value);
                                            }
                                    }

                            }
                    }
            } catch (NoSuchElementException e) {
    log.debug(()->"iterated multi value attribute completely");

            }
            catch (Exception e) {
                log.error(()->"createFinalItems failed. ",e);
                throw new ConnectorException("createFinalItems failed. " + e.getMessage());
            }

    }

    /**
     * Turns an item value into command text: an ArrayList is printed, stripped of brackets and
     * joined with single spaces, so [A, B] gives A B; any other non-null value is its trimmed
     * toString, and null gives empty text. Only ArrayList is flattened; other List types go
     * through toString as written.
     */
    public String convertValue(final Object valueO) {

            String value = "";
            if (valueO != null && valueO instanceof ArrayList) {
                    ArrayList vO = (ArrayList) valueO;
                    value = Arrays.toString(vO.toArray());
                    value = value.replaceAll("\\[|\\]", "");
                    value = value.replaceAll(", ", " ");
            } else if (valueO != null) {
                    value = valueO.toString().trim();
            }

            return value;
    }

    /**
     * This method removes selected items from an user group value
     *
     * @param nativeIdentifier
     *            Name of the user to be processed
     * @param items
     *            List of Item to be processed
     * @param create
     *            True if action is create, false if action is update
     * @param account
     *            A Boolean denoting whether the account or the group schema is
     *            used to determine multi-values.
     * @throws ConnectorException
     *             when an error occurs
     */
    public void removeFromItems(final String nativeIdentifier,
                    final List<Item> items, final Boolean create, final Boolean account) {

            // Applies Remove items and must follow createFinalItems, since it searches and extends
            // finalItems. For a multi-valued attribute already in finalItems, the removal tokens
            // are subtracted from that item's value; otherwise they are subtracted from the
            // server's current value, or from empty text on create, and the remaining text joins
            // finalItems as a new item. Other Remove items pass through, except GRPPRF, which is
            // sent empty.
            int index = -1;
            String value = "";
            String oldvalue = "";
            String retVal = "";

            try {

                    for (Item item : items) {

                            String key = item.getName();

                            if (key.equals("AUTL")) {
                                    continue;
                            }

                            Object valueO = item.getValue();

                            Item.Operation op = item.getOperation();

                            switch (op) {

                            case Remove:

                                    if (isMultiAttribute(key, account)) {
                                            value = "";
                                            retVal = "";
                                            // value holds the removal tokens as text; each token
                                            // of the current value is kept only if it is not one
                                            // of them.
                                            value = this.convertValue(valueO);
                                            index = searchItem(this.finalItems, key);
                                            if (index != -1) {

                                                Item foundItem = this.finalItems.get(index);
                                                // StringTokenizer throws NoSuchElementException when
                                                // it runs out of tokens; the loop relies on that to
                                                // finish, which is why the catch stores the result.
                                                StringTokenizer st = new StringTokenizer(
                                                                convertValue(foundItem.getValue()), " ");
                                                String val;
                                                Boolean first = true;

                                                try {
                                                   // An empty current value throws at once and sets the
                                                   // item to empty text.
                                                   val = st.nextToken();
                                                   while(val != null) {

                                                      // A token is dropped if it equals one of the
                                                      // space-separated removal values. For example,
                                                      // removing "QSECOFR" from "QPGMR
                                                      // QSECOFR" leaves "QPGMR".
                                                      if(!Arrays.asList(value.split(" ")).contains(val)) {
                                                        if (!first) {
                                                                retVal += " ";
                                                        }
                                                        retVal += val.trim();
                                                        first = false;
                                                      }
                                                      val = st.nextToken();
                                                   }
                                                } catch (NoSuchElementException e) {
                                                        String effFinalRetVal = retVal;
                                                        log.debug(() -> "Final value:" + effFinalRetVal);
                                                        foundItem.setValue(retVal );
                                                        continue;
                                                }
                                                foundItem.setValue(retVal);
                                            }
                                            else {
                                                // On create there is no stored value, so the
                                                // subtraction starts from empty text.
                                                if (create) {
                                                        oldvalue = "";
                                                } else {
                                                        oldvalue = getOldAccountAttributeValue(
                                                                        nativeIdentifier, key, account);
                                                }
                                                // Removing exactly the whole current value, for
                                                // example QPGMR from QPGMR, sends empty text without
                                                // tokenising.
                                                if(oldvalue.equals(value)) {
                                                    item.setValue("");
                                                    finalItems.add(item);
                                                    continue;
                                                }
                                                // Worked example: old value QPGMR QSECOFR minus
                                                // QSECOFR leaves QPGMR, stored on the Remove item
                                                // itself, which then joins finalItems.
                                                StringTokenizer st = new StringTokenizer(
                                                                oldvalue, " ");
                                                String val;
                                                Boolean first = true;

                                                try {
                                                   val = st.nextToken();
                                                   while(val != null) {

                                                      if(!Arrays.asList(value.split(" ")).contains(val)) {
                                                        if (!first) {
                                                                retVal += " ";
                                                        }
                                                        retVal += val.trim();
                                                        first = false;
                                                      }
                                                      val = st.nextToken();
                                                   }
                                                } catch (NoSuchElementException e) {
                                                        String effFinalRetVal = retVal;
                                                        log.debug(() -> "Final value:" + effFinalRetVal);
                                                        item.setValue(retVal );
                                                        finalItems.add(item);
                                                        continue;
                                                }

                                                item.setValue(retVal);
                                                finalItems.add(item);
                                                continue;
                                            }

                                    }
                                    else {


                                        /** remove the group profile from the user by sending an empty value
                                         **/
                                        if(key.equals("GRPPRF") ) {
                                            item.setValue("");
                                            finalItems.add(item);
                                            continue;
                                        }

                                        // Other single-valued Remove items go into finalItems
                                        // unchanged, so buildCommand sends their request value.
                                        finalItems.add(item);
                                    }
                                    continue;
                            }

                    }

            } catch (Exception e) {
                    // Any failure is rethrown as ConnectorException carrying only the message.
                    log.error(() -> "removeFromItems() failed. ", e);
                    throw new ConnectorException("removeFromItems() failed. " + e.getMessage() );
            }
    }
    /**
     * This method checks items list for attribute name and performs a conversion
     * either create or update
     *
     * @param userName
     *            Name of the IBM user
     * @param items
     *            Item which is added to the list
     * @param apiCreate
     *            if an account is new or not
     * @param account
     *            A Boolean denoting whether the account or the group schema
     * @throws ConnectorException
     *             when an error occurs
     */
    public void checkForListAttribute(final String userName, final List<Item> items,
                    final Boolean apiCreate, final Boolean account) throws ConnectorException {
            // Order matters: createFinalItems replaces finalItems, which removeFromItems then
            // searches and extends. With a null items list neither runs, and finalItems keeps
            // whatever the previous call left.
            try {
                    if (items != null) {
                            createFinalItems(userName, items, apiCreate, account);
                            removeFromItems(userName, items, apiCreate, account);

                    }
            } catch (Exception e) {
                    log.error(() -> "checkForListAttribute failed. ", e);
                    throw new ConnectorException("checkForListAttribute failed. " + e.getMessage());
            }

    }																	// contains the list of command objects

    /**
     * Returns the CL command name for an operation key: the config attribute of that name if
     * present, else the built-in default, or null when neither exists. Every call also rebuilds
     * defaultCommandmap and reloads specialCommands, which is what fills specialCommands before
     * executeSpecialCommand runs.
     */
    public String getCommand(String api) throws ConnectorException
    {
		String commandText = null;
		defaultCommandmap = loadDefaultCommandName() ;
		loadDefaultSpecialCommands();
		String tmpKey = api ;
		
		// Reading config by the operation key lets a site replace a command per operation, for
		// example an attribute named create replacing CRTUSRPRF.
		Object commandobj =  config.getString(api) ;
		try 
		{
		 if(commandobj !=null)
		 	commandText = (String) commandobj ;			// get command from application object	
		 else
		 {
			log.debug(() -> "Command Name entry not found in application object. Loading default value.");
			commandText = defaultCommandmap.get(api) ;
		 }
		 
		}
		catch (Exception e)
		{
				log.error(() -> "getCommand failed. ",e);
				throw new ConnectorException(e.getMessage()) ;
		}
		String attrRetCommandName = commandText;
		log.debug(() -> "Command Name returned, api :" + tmpKey + "Command:" + attrRetCommandName);
		
		return commandText;
	}

    boolean isSpecialAttribute(String key, String command) 
	{
		// Reports whether key appears anywhere in the specialAttr text, by substring match; with
		// specialAttr AUDLVL OBJAUD the key AUD also matches. buildCommand leaves any matching
		// attribute out of the main command.
		String splAttr = null;
				
		splAttr = config.getString("specialAttr");
		if(splAttr == null) return false;
		
		if (splAttr.indexOf(key) != -1 )
			return true;
		
		return false;
	}
	
	/**
	 * Builds COMMAND USRPRF(name) followed by KEYWORD(value) for each attribute in cmdAttr that
	 * has an item in the request, in cmdAttr order. Worked example: CHGUSAUD with an AUDLVL item
	 * valued *CMD for USER1 gives CHGUSAUD USRPRF(USER1) AUDLVL(*CMD). Values go through
	 * checkParameterValue, so unbalanced parentheses or quotes throw before anything runs.
	 */
	public String buildSpecialCommand(String nativeIdentifier, List<Item> items, List<String> cmdAttr, String command) throws ConnectorException {

		// Builds a separate command from the special attributes present in the request;
		// returns null when none of them is present.
		String attrName = "";
		String attrVal = "";
		String resultcommand = "";
		Boolean attrChecked = false;
		// The profile name is checked for balanced parentheses and quotes before it goes inside
		// USRPRF(...).
		checkParameterValue(nativeIdentifier);
		
		if (items != null) {

			resultcommand = command;
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			
			for(String curAttr: cmdAttr){
				log.debug(() -> "Current special attr is:" + curAttr);
				// Only the first request item with each attribute name is used.
				int nIndex = searchItem(items, curAttr);
				if(nIndex != -1){
					Item attr = items.get(nIndex);
					if(attr != null){
						attrName = attr.getName();
						// The value is cast to String; createFinalItems has already turned list
						// values into text in these same item objects.
						attrVal = checkParameterValue((String) attr.getValue());
						final String attrValfinal = attrVal;
						log.debug(() -> "Request attr value is" + attrValfinal );
						attrChecked = true;
						resultcommand = resultcommand + " " + attrName + "(" + attrVal + ")";
					}
					
				}
				
			}
			
		}
		else {
			// build commnad with only USRPRF
			resultcommand = command;
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";

		}
		
		if(!attrChecked){
			log.debug(() -> "No Special Attribute in command");
			resultcommand = null;
		}
		else{
			final String resultcommandfinal = resultcommand;
			log.debug(() -> "Final Special Command is" + resultcommandfinal );
		}
			
		return resultcommand;
	}	

	/**
	 * Form for everything but create: returns null when no attribute was added, so callers skip
	 * running an empty modify.
	 */
	public String buildCommand(String nativeIdentifier, List<Item> items ,String strCommand) throws ConnectorException {
		
		return buildCommand(nativeIdentifier, items, strCommand, false);
	}
	
	/**
	 * Appends USRPRF(name) and then KEYWORD(value) for each non-permission item, skipping USRPRF
	 * items and attributes named in specialAttr. *password* is sent as PASSWORD and, like TEXT,
	 * wrapped in single quotes with inner quotes doubled; other values must pass
	 * checkParameterValue; null or empty values become *NONE. With a null item list only
	 * USRPRF(name) is added, which delete, enable, disable and setPassword extend.
	 */
	public String buildCommand(String nativeIdentifier, List<Item> items ,String strCommand, boolean isCreate) throws ConnectorException {
		
		String attrName = "";
		String attrVal = "";
		String resultcommand = "";
		boolean attrChecked = false;
		checkParameterValue(nativeIdentifier);
		
		resultcommand = strCommand;
		
		if (items != null) {
			// build commnad with user profile
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			
			for(Item attr: items){
				if (!isPermission(attr)) {
					attrName = attr.getName();
					// Worked example: the password it's becomes PASSWORD('it''s'), which CL reads
					// as one quoted value.
					if (attrName.equals("*password*")) {
						attrName = "PASSWORD";
						attrVal = (String) attr.getValue();
						if(attrVal != null && !attrVal.isEmpty()) {
							attrVal = "'" + attrVal.replace("'", "''") + "'";
						}
					} else if (attrName.equalsIgnoreCase("TEXT")) {
						attrVal = (String) attr.getValue();
						if(attrVal != null && !attrVal.isEmpty()) {
							attrVal = "'" + attrVal.replace("'", "''") + "'";
						}
					} else {
						// Unquoted values must have balanced parentheses and quotes, so a value
						// such as A) B( is rejected instead of closing the keyword early.
						attrVal = checkParameterValue((String) attr.getValue());
					}
					
					// A missing or empty value becomes *NONE; for example an empty Set of INLMNU
					// yields INLMNU(*NONE).
					if(attrVal == null){
						attrVal = "*NONE";
					}
					else if(attrVal.isEmpty()){
						attrVal = "*NONE";
					}
					// USRPRF items are dropped because USRPRF(name) already leads the command.
					if(attrName.compareTo("USRPRF") != 0 
									&& isSpecialAttribute(attrName, resultcommand) == false){
						
							resultcommand = resultcommand + " " + attrName + "(" + attrVal + ")";
							attrChecked = true;
					}
				}
			}
	
		}
		else {
			// build commnad with only USRPRF
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			attrChecked = true;

		}
		
		// a create command is kept even when no attribute was added
		if (attrChecked == false && !isCreate) {
			log.debug(() -> "Nothing to execute command");
			resultcommand = null;
		}
		else{
			// mask the password before logging the command
			String tempCommand = resultcommand;
			// Only the logged copy is masked; the returned command keeps the real password. Worked
			// example: PASSWORD('ab') is logged as PASSWORD(****), one asterisk per character,
			// quotes included.
			if(tempCommand.contains("PASSWORD")) {
				int indexBr;
				int indexStart = tempCommand.indexOf("PASSWORD");
				int len = tempCommand.length();
				String tempStart = tempCommand.substring(0, indexStart);
				String passwd, tempEnd = tempCommand.substring(indexStart, len);
				len = tempEnd.length();
				indexBr = tempEnd.indexOf("(");
				// The scan starts just after the opening parenthesis, so quoted text such as 'a)b'
				// does not end the value early.
				int indexEnd = findValueEnd(tempEnd, indexBr + 1);
				passwd = tempEnd.substring(indexBr+1, indexEnd);
				tempEnd = tempEnd.substring(indexEnd+1, len);
				
				len = passwd.length();
				StringBuilder  sb = new StringBuilder(len);
				
				for (int j = 0; j < len; j++) {
					sb.append("*");
				}
				
				passwd = sb.toString();
				tempCommand = tempStart + "PASSWORD(" + passwd + ")" + tempEnd;
			}
			final String tempCommandfinal = tempCommand;
			log.debug(() -> "Final Command is: " + tempCommandfinal );
		}
			
		return resultcommand;

	}

	/**
	 * Rejects a value that would not stay inside one KEYWORD(...) pair; null passes through so
	 * buildCommand can turn it into *NONE. Worked example: for AB(C), the text AB(C)) ends at
	 * index 5, its length, and passes; for AB), the text AB)) ends at 2 and is rejected.
	 */
	private static String checkParameterValue(String value) throws ConnectorException {
		// A value is whole where its parentheses and quotes are closed, so a closing parenthesis
		// put after it ends it.
		if (value != null && findValueEnd(value + ")", 0) != value.length()) {
			throw new ConnectorException("Invalid parameter value");
		}
		return value;
	}

	/**
	 * Trims and accepts only text with no whitespace, parentheses or single quotes, because the
	 * result goes unquoted inside KEYWORD(...); for example APPAUTL passes and MY LIST is
	 * rejected. Empty text passes.
	 */
	private static String checkNameValue(String value) throws ConnectorException {
		String trimmed = value.trim();
		if (!trimmed.matches("[^\\s()']*")) {
			throw new ConnectorException("Invalid parameter value");
		}
		return trimmed;
	}

	/**
	 * Scans from the given index for the parenthesis that closes the current value: a quote
	 * toggles a quoted state in which nothing counts, an open parenthesis raises depth, and a
	 * close at depth 0 returns its index; -1 means none. A doubled quote toggles twice and leaves
	 * the state as it was. Example: in x'a)'(b)) from 0 the result is 8.
	 */
	private static int findValueEnd(String text, int from) {
		int depth = 0;
		boolean quoted = false;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted) {
				if (c == '(') {
					depth++;
				} else if (c == ')' && depth-- == 0) {
					return i;
				}
			}
		}
		return -1;
	}

    /**
     * Function to execute command
     *
     * @param strCommand a string with native command to execute
     * @throws ConnectorException raised when native command fails
     */
    public void executeCommand(String strCommand) throws ConnectorException {
        // Opens a fresh connection for each command, runs it with CommandCall and closes the
        // connection afterwards; a null command is only logged. A failed run throws with the
        // command, password masked, followed by the text of each server message on its own line; a
        // successful run only logs the messages.
        String errorMessage;
        try {
            if (strCommand != null) {
                getConnection();
                CommandCall command = new CommandCall(_system); // create command call object for CL
                if (command.run(strCommand) != true) {
                    // Mask the password before the command goes into the error message
                    if(strCommand.contains("PASSWORD")){
                        // Only the first PASSWORD keyword is masked. The value between the first
                        // "(" and the closing ")" after it, outside quotes, is replaced by the same number of
                        // asterisks, so "CHGUSRPRF USRPRF(A) PASSWORD(abc) TEXT(X)" becomes
                        // "CHGUSRPRF USRPRF(A) PASSWORD(***) TEXT(X)".
                        int indexStart = strCommand.indexOf("PASSWORD");
                        int len = strCommand.length();
                        String firstPart = strCommand.substring(0, indexStart);
                        String secondPart = strCommand.substring(indexStart,len);
                        len = secondPart.length();
                        final int indexBr = secondPart.indexOf("(");
                        final int indexEnd = findValueEnd(secondPart, indexBr + 1);
                        String passwd = secondPart.substring(indexBr+1, indexEnd);
                        secondPart = secondPart.substring(indexEnd+1, len);
                        len = passwd.length();
                        StringBuilder sb = new StringBuilder(len);
                        for(int i = 0; i < len; i++){
                            sb.append("*");
                        }
                        passwd = sb.toString();
                        strCommand = firstPart+"PASSWORD("+passwd+")"+secondPart;
                    }
                    // line.separator puts each server message on its own line in the thrown text.
                    errorMessage = "Failed to execute Command:" + strCommand + System.getProperty("line.separator");
                    AS400Message[] messagelist = command.getMessageList();
                    for (int i = 0; i < messagelist.length; ++i) {
                        errorMessage += messagelist[i].getText() + System.getProperty("line.separator");

                        final int index = i;
                        log.debug(() -> messagelist[index].getText());
                    }
                    final String effFinalErrorMessage = errorMessage;
                    log.error(() -> "Command execution failed" + effFinalErrorMessage);
                    throw new ConnectorException(errorMessage);
                } else {

                    // Show the messages returned from the command.
                    AS400Message[] messagelist = command.getMessageList();
                    for (int i = 0; i < messagelist.length; ++i) {
                        final int index = i;
                        // Show each message.
                        log.debug(() -> messagelist[index].getText());
                        log.debug(() -> "Command execution successful");
                    }
                }
                closeConnection();
            } else {
                log.debug(() -> "No Command to execute");
            }
        } catch (Exception e) {
            // Reached by the failed-run exception as well, so the connection is closed and the
            // message is rewrapped with Exception raised: in front.
            log.error(() -> "Execute command failed. ", e);
            closeConnection();
            throw new ConnectorException("Exception raised:" + e.getMessage());
        }
    }

    /**
     * This methods is to delete an account in IBM i and in IBM i, accounts are
     * User Profiles
     *
     * @param nativeIdentifier  user identifier, user profile in this case
     * @param options  a map holding various options for user and not in active
     * use.
     *
     * @return the result of this operation
     *
     * @throws ConnectorException  one or more fields are invalid or CL
     * returned error
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException {
        // Runs the delete command with only USRPRF(name); objectType only chooses the wording of
        // the error, so accounts and groups are deleted the same way. Example: deleting qpgmr runs
        // DLTUSRPRF USRPRF(QPGMR) unless config names another command under delete.
        Result result = new Result(Result.Status.Committed);
        try {
            // First Convert all to Upper
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("delete");
            command = buildCommand(nativeIdentifier, null, command);
            executeCommand(command);
            log.debug(() -> "Account deleted successfully");

        } catch (ConnectorException connEx) {
            log.error(() -> "Delete Account failed. ", connEx);
            throw connEx;
        } catch (Exception e) {
            if ("account".equals(objectType)) {
                final String effFinalNativeIdentifier = nativeIdentifier;
                log.error(() -> "Delete failed for user: " + effFinalNativeIdentifier + ". ", e);
                throw new ConnectorException("Delete failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                final String effFinalNativeIdentifier = nativeIdentifier;
                log.error(() -> "Delete failed for group: " + effFinalNativeIdentifier + ". ", e);
                throw new ConnectorException("Delete failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }
        }
        return result;
    }

    /**
     *
     *
     * This function will authenticate the user to IBM i system
     *
     * The sign-on is validated against the host from the configuration,
     * using SSL and a proxy server when configured. An I/O failure is raised
     * as {@code ConnectorException}, any other failure as
     * {@code AuthenticationFailedException}. After a successful sign-on the
     * user is read, and {@code ObjectNotFoundException} is raised if it does
     * not exist.
     *
     *
     * @param user
     *            user ID that is used to connect to IBM i system
     * @param password
     *            user password for the given user id
     * @return is a authenticated object that has authenticated user info
     */
    public Map<String, Object> authenticate(String user, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        // Signs on as the given user, not the configured service user, and leaves _system
        // connected as that user; read then reconnects with the configured credentials and closes
        // the connection when it finishes.
        try {
            /*
             * construct a connection from the given host, user and password
             */
            host = config.getString("host");
            proxyServer = config.getString("proxyServer");
            useSSL = config.getBoolean("useSSL");
            if (host == null || user == null || password == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Host/User/Password is null");
            }
            if (useSSL) {
                if (proxyServer != null) {
                    _system = new SecureAS400(host, user, password, proxyServer);
                } else {
                    _system = new SecureAS400(host, user, password);
                }
            } else {
                if (proxyServer != null) {
                    _system = new AS400(host, user, password, proxyServer);
                } else {
                    _system = new AS400(host, user, password);
                }
            }
            if (_system == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Unable to get system object.");
            }
            if (_system.isGuiAvailable()) {
                disableGui();
            }
            // validateSignon checks the credentials with the server, and the kind of exception it
            // throws decides the outcome below.
            _system.validateSignon();
        } catch (IOException e) {
            log.error(() -> "TestConnection failed. ", e);
            throw new ConnectorException("Connect Failed " + e.getMessage());
        } catch (Exception e) {
            closeConnection();
            _system = null; // set to null
            throw new AuthenticationFailedException();
        }
        Map<String, Object> obj = null;
        // read already raises ObjectNotFoundException for a missing profile; this check covers a
        // read that finds nothing to return.
        if (user != null) {
            obj = read(user);
            if (obj == null) {
                throw new ObjectNotFoundException(user);
            }
        }
        return obj;
    }
    
    /**
     * Function to execute special command identified if any
     *
     * @param nativeIdentifier  user object name
     * @param items  a list of native objects with attributes and values in it
     * @return true once all special commands have been handled
     */
    boolean executeSpecialCommand(String nativeIdentifier, List<Item> items) {
        // Runs one extra command for each specialCommands entry with at least one of its
        // attributes in items, for example CHGUSAUD for AUDLVL or OBJAUD; entries with no matching
        // item run nothing. A failing command throws out of the loop, so later entries do not run;
        // otherwise the result is true.
        String command = "";
        String splCommand = null;
        List<String> cmdAttr = null;
        Iterator<Map.Entry<String, Object>> entries = specialCommands.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            command = entry.getKey();
            // Each map value must be a List of attribute names; the cast is unchecked.
            cmdAttr = (List) entry.getValue();
            // Now build the command
            splCommand = buildSpecialCommand(nativeIdentifier, items, cmdAttr, command);
            if (splCommand != null) {
                executeCommand(splCommand);
            }
        }
        return true;
    }

    /**
     * Function to convert items to upper
     *
     * For all elements of type String or List, convert the passed data
     * to uppercase unless the name is AUTL, *password* or PASSWORD
     * @param items list of items to convert to all uppercase
     * @return the same list with changes done to items if needed
     */
    List<Item> convertItemsUppercase(List<Item> items) {
        // Uppercases String and List values in place, so the caller's items change and the same
        // list is returned. AUTL, *password* and PASSWORD keep their case; other value types, such
        // as Boolean, stay as they are. Example: TEXT Sales team becomes SALES TEAM.
        List<Item> itemsOut = items;
        if (items != null) {
            Iterator<Item> iterItems = items.iterator();
            while (iterItems.hasNext()) {
                Item item = iterItems.next();
                String key = item.getName();
                // Ignore attribute
                if (key.equals("AUTL") || key.equals("*password*") || key.equals("PASSWORD")) {
                    continue;
                }
                // convert value to upper
                Object valueO = item.getValue();
                if (valueO != null) {
                    if (valueO instanceof String) {
                        item.setValue(valueO.toString().toUpperCase());
                    } else if (valueO instanceof List) {
                        // set needs a list that allows replacing elements and holds Strings; a
                        // fixed-size list works, since set does not change its size.
                        List<String> tempList = (List) valueO;
                        for (int i = 0; i < tempList.size(); i++) {
                            tempList.set(i, tempList.get(i).toUpperCase());
                        }
                        item.setValue(tempList);
                    }
                }
            }
        }
        return itemsOut;
    }

    @Override
    public Result create(String nativeIdentifier, final List<Item> items) throws  ConnectorException {
        // Creates the profile with one command built from finalItems, runs special commands and
        // authorization-list assignments from the uppercased request, and returns the profile as
        // read back. The create flag keeps USRPRF(name) even with no other attributes, so a bare
        // create still runs CRTUSRPRF USRPRF(NAME).
        Result result = new Result(Result.Status.Committed);

        String command;

        try {

            // The name is uppercased once and reused by every command and by the final read.
            final String finalNativeIdentifier = nativeIdentifier.toUpperCase();
            nativeIdentifier = finalNativeIdentifier;

           List<Item> upperCaseItems = convertItemsUppercase(items);

            if ("account".equals(this.objectType)) {
                log.debug(()->("Calling createAccount() for : " + finalNativeIdentifier));
                // create=true skips merging with server values, and account=true chooses the
                // account schema for multi-value checks.
                checkForListAttribute(nativeIdentifier, upperCaseItems, true, true);
                command = getCommand("create");
                // The command is built from the finalItems field, not from upperCaseItems;
                // checkForListAttribute runs first on every path that reads that field.
                command = buildCommand(nativeIdentifier, finalItems, command, true);

                if (command != null) {
                    executeCommand(command);
                }
                // Runs after the main command, so the profile the special commands change already
                // exists.
                executeSpecialCommand(nativeIdentifier, upperCaseItems);
                log.debug(() ->("Create Account successful"));

                try {
                    // Authorization lists are applied last and from upperCaseItems, because
                    // finalItems never contains AUTL.
                    provisionAuthorizationList(nativeIdentifier, upperCaseItems);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            } else if ("group".equals(this.objectType)) {
                // Same sequence as for accounts, with the group schema for multi-value checks.
                log.debug(()->("Calling createGroup() for : " + finalNativeIdentifier));
                checkForListAttribute(nativeIdentifier, upperCaseItems, true, false);
                command = getCommand("create");
                command = buildCommand(nativeIdentifier, finalItems, command, true);
                if (command != null) {
                    executeCommand(command);
                }
                executeSpecialCommand(nativeIdentifier, upperCaseItems);
                log.debug(()->("Create Group successful"));
                try {
                    provisionAuthorizationList(nativeIdentifier, upperCaseItems);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            }


        } catch (ConnectorException connEx) {
            throw connEx;
        } catch (Exception e) {
            if ("account".equals(this.objectType)) {
                String finalNativeIdentifier= nativeIdentifier;
                log.error(() ->("Create failed for user: " + finalNativeIdentifier + ". "), e);
                throw new ConnectorException("Create failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                String finalNativeIdentifier= nativeIdentifier;
                log.error(() ->("Create failed for group: " + finalNativeIdentifier + ". "), e);
                throw new ConnectorException("Create failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }
        }

        // The read is outside the try, so a read failure surfaces with read's own exceptions after
        // the profile was already created.
        result.setObject(read(nativeIdentifier));
        return result;
    }
 
    @Override
    public Result update(String nativeIdentifier, final List<Item> items) throws ConnectorException, ObjectNotFoundException {

        // Applies a change: checkForListAttribute merges list attributes with server values, each
        // removed direct permission gets its own revoke command, and every other item leads to one
        // modify command built from all of finalItems; special commands and authorization-list
        // changes follow. Unlike create, the Result carries no object.
        Result result = new Result(Result.Status.Committed);
        List<Item> upperCaseItems;
        String command;

        try {

            final String finalNativeIdentifier = nativeIdentifier.toUpperCase();

            nativeIdentifier = finalNativeIdentifier;

            upperCaseItems = convertItemsUppercase(items);

            if ("account".equals(this.objectType)) {
                log.debug(() ->("update account for : " + finalNativeIdentifier));                
                checkForListAttribute(nativeIdentifier, upperCaseItems, false, true);
                boolean update = false;

                // Example: removing permission MYLIB/PAYROLL[*FILE] with value READ runs RVKOBJAUT
                // OBJ(MYLIB/PAYROLL) OBJTYPE(*FILE) USER(NAME) AUT(*READ).
                for (Item item : finalItems) {
                    if ((Item.Operation.Remove == item.getOperation()) && isPermission(item)) {

                        command = getCommand("revoke.permission");
                        command = buildRevokeCommand(nativeIdentifier, item, command);

                        if (command != null) {
                            executeCommand(command);
                        }
                    } else {
                        // Any other item sets update, even one buildCommand will skip; when
                        // nothing is left to send, buildCommand returns null and no empty modify
                        // runs.
                        update = true;
                    }
                }

                if(update){
                    command = getCommand("modify");
                    // buildCommand skips permission items, so the revoked permissions do not
                    // reappear in the modify command.
                    command = buildCommand(nativeIdentifier, finalItems, command);
                    if (command != null) {
                        executeCommand(command);
                    }

                    // Special commands read finalItems here, whose values are already text.
                    executeSpecialCommand(nativeIdentifier, finalItems);
                    log.debug(() ->("Modify successful"));
                }

                try {
                    // Authorization-list changes come from upperCaseItems because finalItems never
                    // contains AUTL.
                    provisionAuthorizationList(nativeIdentifier, upperCaseItems);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            } else if ("group".equals(this.objectType)) {
                log.debug(() ->("update group() for : " + finalNativeIdentifier));
                // Same sequence as for accounts, with the group schema for multi-value checks.
                checkForListAttribute(nativeIdentifier, upperCaseItems, false, false);
                boolean update = false;

                for (Item item : this.finalItems) {
                    if ((Item.Operation.Remove == item.getOperation()) && isPermission(item)) {

                        command = getCommand("revoke.permission");
                        command = buildRevokeCommand(nativeIdentifier, item, command);

                        if (command != null) {
                            executeCommand(command);
                        }
                    } else {
                        update = true;
                    }
                }

                if(update){
                    command = getCommand("modify");
                    command = buildCommand(nativeIdentifier, this.finalItems, command);
                    if (command != null) {
                        executeCommand(command);
                    }

                    executeSpecialCommand(nativeIdentifier, this.finalItems);
                    log.debug(() ->("Update successful"));
                }

                try {
                    provisionAuthorizationList(nativeIdentifier, upperCaseItems);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            }

        } catch (ConnectorException connEx) {
            throw connEx;
        } catch (Exception e) {
            if ("account".equals(this.objectType)) {
                String finalNativeIdentifier = nativeIdentifier;
                log.error(() ->("Update failed for user: " + finalNativeIdentifier + ". "), e);
                throw new ConnectorException("Update failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                String finalNativeIdentifier = nativeIdentifier;
                log.error(() ->("Update failed for group: " + finalNativeIdentifier + ". "), e);
                throw new ConnectorException("Update failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }

        }

        return result;
    }

    /**
     * Provisioning for authorization list attribute
     * 
     * @param nativeIdentifier nativeIdentifier
     * @param items items
     */

    private void provisionAuthorizationList(String nativeIdentifier, List<Item> items) {
        // Hands each AUTL item with a non-null value to updateAuthorizationList in request order;
        // the name match ignores case.
        for (Item item : items) {
            String autl = item.getName();
            Object autlValue = item.getValue();
            Item.Operation op = item.getOperation();
            if (null != autlValue && autl.equalsIgnoreCase("AUTL"))  {

                updateAuthorizationList(nativeIdentifier, autl, autlValue, op);

            } 
        }
    }
    
    /**
     *  This method updates the AUTL value
     *
     * @param nativeIdentifier nativeIdentifier
     * @param autl authorization list
     * @param autlValue value of authorizations
     * @param op operation
     */

    private void updateAuthorizationList(String nativeIdentifier, String autl, Object autlValue, Item.Operation op) {

        // Runs one authorization-list command per value: non-blank text is one entry, a List is
        // handled element by element, and any other value is ignored. The operation name, such as
        // Add, picks the command in buildAutlCommand.
        String operation = op.toString();

        if (autlValue instanceof String && !isNullOrEmpty(autlValue.toString())) {
            buildAutlCommand(nativeIdentifier, autlValue.toString(), autl, operation);
        } else if (autlValue instanceof List) {
            List<String> autlAuthorities = (List<String>) autlValue;
            for(final String autlListValue: autlAuthorities) {
                buildAutlCommand(nativeIdentifier, autlListValue, autl, operation);
            }
        }
       
    }
    
    /**
     * Parses an entry of the form /LIB.LIB/LIST.AUTL / AUTHORITY and runs the matching command;
     * val is the item name, AUTL, used as the keyword. Worked example: /QGPL.LIB/APPAUTL.AUTL /
     * *USE added for USER1 gives ADDAUTLE USER(USER1) AUTL(APPAUTL) AUT(*USE).
     */
    private void buildAutlCommand(String name, String autl, String val, String operation) {
        //build autl command
        String userProfile = autl.substring(autl.indexOf(".LIB/") + 5, autl.indexOf(".AUTL /"));
        // Text without .LIB/, .AUTL / or the spaced slash makes substring throw, which ends the
        // operation.
        String authority = autl.substring(autl.indexOf(" / ") + 3, autl.length());
        
        // USER DEFINED is refused with a message showing the would-be ADDAUTLE command, before the
        // name checks run.
        if (authority.equalsIgnoreCase("USER DEFINED")) {
            String sb = "Failed to execute Command: ADDAUTLE USER(" + name + ") " + " " + " AUTL(" + userProfile + ") " + " " +
                    " AUT(USER DEFINED)" + " USER DEFINED is not a valid parameter ";
            throw new ConnectorException(sb);
        }
        // Both parts go unquoted into the command, so neither may contain spaces, parentheses or
        // quotes.
        userProfile = checkNameValue(userProfile);
        authority = checkNameValue(authority);

        String command = null;

        if (operation.equals("Add")) {
            
            String keyName = "assign.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")" + " " + "AUT" + "(" + authority + ")";
            executeCommand(command);
            
        } else if (operation.equals("Remove")) {
            
            // Removal drops the profile's entry from the list, so the authority part is checked
            // but not sent.
            String keyName = "revoke.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")";
            executeCommand(command);
            
        } else if (operation.equals("Set")) {
            
            // on update, remove old authority list first
            removeAutlInSetOperation(name, val);

            // The revoke step does its work only on the first Set this instance handles; later Set
            // values just add, so a request with several Set entries ends with all of them
            // assigned.
            String keyName = "assign.Autl";
            command = getCommand(keyName);
            command += " " + "USER" + "(" + name + ")" + " " + val + "(" + userProfile + ")" + " " + "AUT" + "(" + authority + ")";
            executeCommand(command);
        }

    }

    /**
     * Removes assigned autl on set operation
     */
    private void removeAutlInSetOperation(String nativeIdentifier, String val) {
        // Revokes every list readAuthorizationList finds for the profile, once per connector
        // instance, before a Set assigns new ones; val is the keyword, AUTL. A failure while
        // revoking throws ConnectorException and leaves setAutl true, so the next Set tries again.
        try {
            if (setAutl) {
                try {
                    // Opens a session for readAuthorizationList; executeCommand opens and closes
                    // its own session for each revoke.
                    getConnection();

                    List<String> autuList = readAuthorizationList(nativeIdentifier);
                    for (String strAutl : autuList) {
                        // Example: /QGPL.LIB/APPAUTL.AUTL / *USE yields the list name APPAUTL and
                        // the command RMVAUTLE USER(NAME) AUTL(APPAUTL).
                        String userProfile = strAutl.substring(strAutl.indexOf(".LIB/") + 5, strAutl.indexOf(".AUTL /"));
                        String keyName = "revoke.Autl";
                        String command = getCommand(keyName);
                        command += " " + "USER" + "(" + nativeIdentifier + ")" + " " + val + "(" + userProfile + ")";
                        executeCommand(command);
                    }
                    
                } catch (Exception ex) {
                    final String finalName = nativeIdentifier;
                    log.error(() -> "Authorizaton list  from user " + finalName + " not removed. " + ex.getMessage());
                    throw new ConnectorException("Authorizaton list from user " + nativeIdentifier + " not removed. " + ex.getMessage());
                }
            }
            setAutl = false;
        } catch (ConnectorException ce) {
            throw ce;
        } catch (Exception e) {
            log.debug(() -> "Exception in removeAutlInSetOperation " + e.getMessage());
        }
    }
    
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        // Runs the disable command, CHGUSRPRF by default, with USRPRF(name) STATUS(*DISABLED); for
        // example qpgmr gives CHGUSRPRF USRPRF(QPGMR) STATUS(*DISABLED).
        Result result = new Result(Result.Status.Committed);
        try {
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("disable");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "STATUS" + "(*DISABLED)";
            String finalCommand = command;
            log.debug(() -> "Command- Disable Account: " + finalCommand);
            executeCommand(command);
            log.debug(() -> "Disable successful");
        } catch (ConnectorException e) {
            log.error(() -> "Disable Account failed. ", e);
            throw e;
        } catch (Exception ex) {
            final String finalName = nativeIdentifier;
            log.error(() -> ("Disable failed for account: " + finalName + ". "), ex);
            throw new ConnectorException("Disable failed for account: " + nativeIdentifier + ". " + ex.getMessage());
        }
        return result;
    }

    @Override
    public Result setPassword(String nativeIdentifier, String password, String requesterPassword, Date expirationDate, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        // Builds the change.password command with the quoted new password and PWDEXP(*YES) when
        // options has preExpire true, else PWDEXP(*NO), and runs it as the service user. When
        // requesterPassword is given, the command is not run: the profile signs on with that
        // current password and changes its own password through the toolbox instead.
        Result result = null;
        String command = null;
        // apostrophes are doubled so the password stays inside the quoted CL value
        String quotedPassword = password == null ? null : password.replace("'", "''");

        try {
            result = new Result(Result.Status.Committed);
            nativeIdentifier = nativeIdentifier.toUpperCase();

            command = getCommand("change.password");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "PASSWORD" + "(" + "'" + quotedPassword + "'" + ")";

            // preExpire is unboxed through a cast to boolean, so it must be a Boolean.
            if (options != null && options.get("preExpire") != null && (boolean) options.get("preExpire")) {
                command += " " + "PWDEXP" + "(*YES)";
                log.debug(() -> "Password set in reset mode");
            } else {
                command += " " + "PWDEXP" + "(*NO)";
            }

            if (requesterPassword == null) {
                executeCommand(command);
            } else {
                executeSelfChangePasswordCommand(nativeIdentifier, password, requesterPassword);
            }
            
            log.debug(() -> "Change Password successful");
        } catch (ConnectorException e) {
            // The failure message is recorded on the Result before the exception propagates.
            String strMsg = "Set password failed. " + e.getMessage();
            result.fail(strMsg);
            result.add("Aborting task operation");
            log.error(() -> "Set password failed. ", e);
            throw e;
        } catch (Exception e) {
            String strMsg = "Set password failed for account: " + nativeIdentifier + e.getMessage();
            result.fail(strMsg);
            result.add("Aborting task operation");
            log.error(() -> strMsg, e);
            throw new ConnectorException(strMsg);
        }
        // the password is masked before the command is logged
        final String finalCommandName = command == null ? null
                : command.replace(" PASSWORD('" + quotedPassword + "')", " PASSWORD(*****)");
        // The logged form always shows five asterisks, whatever the password length, since the
        // whole quoted value is replaced.
        log.debug(() -> "Command Name being returned -" + finalCommandName);
        
        return result;
    }

    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        // Same as disable with the enable key and STATUS(*ENABLED); ConnectorException passes
        // through without being logged here.
        Result result = new Result(Result.Status.Committed);
        try {
            nativeIdentifier = nativeIdentifier.toUpperCase();
            String command = getCommand("enable");
            command = buildCommand(nativeIdentifier, null, command);
            command += " " + "STATUS" + "(*ENABLED)";
            String finalCommand = command;
            log.debug(() -> "Command- Enable Account: " + finalCommand);
            executeCommand(command);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception ex) {
            final String finalName = nativeIdentifier;
            log.error(() -> ("Enable failed for account: " + finalName + ". "), ex);
            throw new ConnectorException("Enable failed for account: " + nativeIdentifier + ". " + ex.getMessage());
        }
        return result;
    }
    /**
     * Iterator handed to callers of iterate: it serves entries from the shared it field and, when
     * that runs out, asks IterateNextPage for the next one-profile page, so hasNext can trigger a
     * server read. next removes each returned entry from its backing collection, so pages do not
     * keep delivered profiles.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {
        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> iterator) {
            itc = it;
        }

        public boolean hasNext() {
            // Only an exhausted page causes a reload, so calling hasNext twice in a row does not
            // skip a profile.
            if (!it.hasNext()) {
                it = IterateNextPage(null);
                return it.hasNext();
            } else {
                return it.hasNext();
            }

        }

        public Map<String, Object> next() {
            obj = it.next();
            if (obj != null) {
                // Removing through it deletes the entry from the account or group map, or from the
                // copied list that iterate made for the first page.
                remove();
            }
            return obj;
        }
        public void remove() {it.remove();}
      
    }
    
    public void testConnection() throws ConnectorException {     
        // Checks the settings and sign-on through getConnection and disconnects in every case;
        // each failure is reported as ConnectorException with TestConnection failed for host: in
        // front.
        try {
        	getConnection(); 
        } catch (ConnectorException e) {
        	log.error(() -> "TestConnection failed. ", e);
            throw new ConnectorException("TestConnection failed for host: "+ e.getMessage()); 
        } catch (Exception e) {
        	log.error(() -> "TestConnection failed for host: ", e);
            throw new ConnectorException("TestConnection failed for host: "+ e.getMessage());
        } finally {
        	closeConnection();
        }
    }
    
    /**
     * Validates the settings and signs on with the configured service user, replacing _system on
     * every call, so executeCommand gets a fresh session each time. Partition statements are
     * checked here too, so a bad statement stops every operation that connects. I/O problems
     * become Connect Failed messages; any other failure disconnects, sets _system to null and is
     * rethrown with the same message.
     */
    private void getConnection() throws ConnectorException {
        try {
        	host = (String)config.getString("host");
        	user = (String)config.getString("user");
        	password = (String)config.getString("password");
        	proxyServer = (String)config.getString("proxyServer");
        	useSSL = (Boolean)config.getBoolean("useSSL");
        	if (host == null || user == null || password == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Host/User/Password is null");
            }
            // the checks for partition statements
        	Object partitionObject = config.getAttribute("partitionStatements");
        	// First pass: a statement may not start with a digit or repeat an earlier one; for
        	// example A*, B* passes, while A*, A* or 9ABC fails.
        	List partitionList = (List) partitionObject;
        	int i = 0;
        	List tempList = new ArrayList();
        	if (partitionList != null) {
        		for (String tempStmt : (List<String>) partitionList) {
        			char c =tempStmt.charAt(0);        			
        			if (Character.isDigit(c)) {
        				throw new ConnectorException("Statement: "+tempStmt+" Statement starts with number!");
        			}        			
        			if(i == 0){
        				tempList.add(tempStmt);
        				i++;
        			}else {
        				i++;
        				if(tempList.contains(tempStmt)){
        					throw new ConnectorException("Duplicate values in partition!");
        				}else{
        					tempList.add(tempStmt);
        				 }
        			}        			
        			
        		}
        	}
        	// Second pass on trimmed text: without a star only letters, digits and underscore are
        	// allowed; with one, the first star must be the last character and no space may
        	// appear. Examples: QPGM_1 and QPGM* pass, Q*X and Q-1 fail.
        	List tempPartitionList = (List)partitionObject;
        	if (tempPartitionList!= null) {
	        	for (String tempStmt : (List<String>) tempPartitionList) {
	        		tempStmt = tempStmt.trim();
	        		String effFinalTempStmt = tempStmt;
	        		int index = tempStmt.indexOf("*");
	        		int len = tempStmt.length();
	        		if (index == -1) {
	        			for (int j = 0 ; j < tempStmt.length(); j++) {
	        				char c = tempStmt.charAt(j);
	        				if(!(Character.isDigit(c)  || Character.isLetter(c) || c == '_')) { 
	        				log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        				throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        				}
	        			}
	        		} 
	        		if(index != -1 && len != (index+1)) {
	        			log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        			throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        		} else if (tempStmt.indexOf(" ") != -1) {
	        			log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        			throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        		}
	        	}
        	}
            // SecureAS400 gives an SSL session; the four-argument forms go through proxyServer
            // when it is set.
            if (useSSL) {
                if (proxyServer != null) {
                  _system = new SecureAS400(host, user, password, proxyServer);
                } else {
                  _system = new SecureAS400(host, user, password);
                }
              } else {
                if (proxyServer != null) {
          
                  _system = new AS400(host, user, password, proxyServer);
                } else {
                  _system= new AS400(host, user, password);
                }
              } 
              if (_system == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Unable to get system object.");
              } 
          
              // Prompting is turned off so a sign-on problem raises an exception instead of
              // waiting for user input.
              if (_system.isGuiAvailable()) {
                disableGui();
              }
              // Checks the user and password against the server; failures reach the catches below.
              _system.validateSignon();
            } catch (IOException e) {
            	log.error(() -> "TestConnection failed. ", e);
                throw new ConnectorException("Connect Failed "+e.getMessage()); 
            } catch (Exception e) {
              closeConnection();
              _system = null;
          
              throw new ConnectorException(e.getMessage());
            } 
      }
    
    	/**
    	 * Turns off GUI prompting on _system; a veto from a registered listener is logged and
    	 * rethrown, and callers treat it as a failed connection.
    	 */
    	private void disableGui() throws PropertyVetoException {
            try {
               _system.setGuiAvailable(false);
            }
            catch (PropertyVetoException e) {
              log.debug(() -> "Unable to disable gui interaction because a registered  listener has rejected." + e.getMessage());
              throw e;		
            }
       }
    
    	/**
    	 * Disconnects every service of _system when it exists and drops the cached
    	 * authorization-list map, so the next aggregation rebuilds it; _system stays assigned, and
    	 * the date maps are kept.
    	 */
    	void closeConnection() {		
    		if (_system !=null){
    			_system.disconnectAllServices();
    			if(authorizationListDetails != null){
    				authorizationListDetails = null;
    			}
    				log.debug(() -> "Closing all connections");
    	      }
    	}
	/**
	 * Aggregates one partition: stores it so prepare uses its statement as the profile selection,
	 * loads the first page through getObjectsMap and returns a PagingIterator over a copy of that
	 * page. A partition without a statement is rejected. The objectType taken from the partition
	 * is only a local value; getObjectsMap lists by the connector's objectType field.
	 */
	public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException, UnsupportedOperationException {
		log.debug(() -> "iterate Partition (partition) method called.....");
		String objectType = partition.getObjectType();
		
		try {
				if (objectType == null) {
					objectType = "account";
				}
				_partitionMap = new HashMap();
				_partitionMap.put("partition", partition);
				if (_partitionMap!=null) {
					log.debug(() -> "Partition is enabled for IBMiConnector");
					partition = (Partition)_partitionMap.get("partition");
					if (partition != null) {
						String partitionStmt = (String)partition.getAttribute("partitionStatements");
						log.debug(() -> "Partition statement created is:  "+partitionStmt);
						if (partitionStmt != null) {
				      // Copying the values into a new list detaches the first page from the
				      // account or group map; later pages come from IterateNextPage as views of
				      // the map.
				      it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();
				      return new PagingIterator(it);
				}				
						throw new ConnectorException("\n\n Error while creating partition \n\n");
			}			
		  }
	    } catch (Exception e) {
	        log.error(() -> "Error occurred is:", e);
	        throw new ConnectorException(e.getMessage());
	     }
		return it;
		
	 }
	
	/**
	 * @see eldevan.AbstractConnector#iterate(eldevan.Filter)
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
		// Starts aggregation with the first page copied into a list and wraps it in
		// PagingIterator, which loads later pages on demand.
		return new PagingIterator(it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator());
	  }
    /**
     * Current toolbox session; getConnection, authenticate and getConnectionWithNormalUser replace
     * it, and every server call in between uses it.
     */
    AS400 _system = null;

    /**
     * Create Partitions, one for each configured partition statement.
     *
     * @param suggestedPartitionCount - <i>not used</i>, replaced by the number of partition statements
     * @param filter - <i>not used</i>
     * @param ops - <i>not used</i>
     * @return
     *     <i>List </i>of <i>Partition</i> objects representing the
     *     created partitions, or <tt>null</tt> if none were created.
     * @throws ConnectorException - In case of any error.
     * @see Partition
     * @see Map
     */
    public List<Partition> getIteratorPartitions( int suggestedPartitionCount,
                                                  Filter filter, Map<String, Object> ops)
                                                  throws ConnectorException, NullPointerException
    {
    	// Creates one Partition per partitionStatements entry, each named from the object type and
    	// the trimmed statement and carrying that statement for prepare; the suggested count is
    	// replaced by the number of statements and stored as each partition's size. It sets the
    	// connector's objectType to account. A missing list throws; an empty list returns null.
    	log.debug(()->"IBMiConnector :: getIteratorPartitions() : START");
        List <Partition> partitions = null;
        try {
            objectType = "account";
        	Object o = config.getAttribute("partitionStatements");
            List <String> partitionStatements = (List <String>) o;
            if ( partitionStatements == null) {
            	log.error(()->"Error - Partition statement cannot be null");
                throw new ConnectorException("Please specify partition statement");
            }
            suggestedPartitionCount = partitionStatements.size();
            final int partitionCount = suggestedPartitionCount;
        	log.debug(()->"Partition statement count is:  " + partitionCount);
        	log.debug(()->"Partition statement is: " + partitionStatements.toString());
            partitions = new ArrayList<Partition>();

            if (o instanceof List){
               for ( String stmt : partitionStatements) {
                   Partition p = new Partition();
                   p.setSize(suggestedPartitionCount);
                   // Example: statement QPGM* gives the name accountpartitions statement   QPGM*,
                   // keeping the three spaces of the literal.
                   String name = getPartitionName( objectType, stmt.trim());
                   p.setName(name);
                   p.setAttribute("partitionStatements", stmt.trim());
                   p.setObjectType(objectType);
                   partitions.add(p);
               };
               final List<Partition> createdPartitions = partitions;
               log.debug(()->"created Partition Count:  " + createdPartitions.size());
           }
        } catch ( Exception e ) {
	    	log.error(()->"Exception raised while creating partition:",e);
	    	throw new ConnectorException("Exception raised while creating partition" + e.getMessage());
        }

        log.debug(()->"IBMiConnector :: getIteratorPartitions() : END");
        return (partitions.isEmpty() ? null : partitions);
    }


    private String getPartitionName(String type, String statement) {
        // name of partition starts with the connector's object type, "account" if unset.
        String partitionType = objectType;
        if (objectType == null)
            partitionType = "account";

        String name = partitionType + "partitions statement   " +  statement;
        return name;
    }

    /**
     * Utility method to build the revoke command for authority like ADD, DELETE, EXECUTE, READ, UPDATE.
     * @param nativeIdentifier - User or Group<tt>nativeIdentifier</tt>.
     * @param permission - Permission item, named "object[objecttype]"
     * @param customCommand - system command the parameters are appended to
     * @return revoke custom command
     */
   String buildRevokeCommand(String nativeIdentifier, Item permission, String customCommand){
       // Builds COMMAND OBJ(object) OBJTYPE(type) USER(name) AUT(keyword) for one direct
       // permission: the item name OBJ[TYPE] gives object and type, and the value, such as READ,
       // picks the authority keyword. Object and type must contain no spaces, parentheses or
       // quotes, because they go into the command unquoted.
       String command = "";
       String subCommand = "";
       // Splitting on either bracket turns MYLIB/PAYROLL[*FILE] into MYLIB/PAYROLL and *FILE.
       String tokens[] = permission.getName().split("[\\[\\]]");
       String objectname = checkNameValue(tokens[0]);
       String objecttype = checkNameValue(tokens[1]);
       String action = (String)permission.getValue();
       String newAction = action.trim();
       if (newAction.equals("ADD"))
           subCommand = "*ADD";
       else if (newAction.equals("DELETE"))
           subCommand = "*DLT";
       else if (newAction.equals("EXECUTE"))
           subCommand = "*EXECUTE";
       else if (newAction.equals("READ"))
           subCommand = "*READ";
       else if (newAction.equals("UPDATE"))
           subCommand = "*UPD";

       command = customCommand + " OBJ(" + objectname + ") OBJTYPE(" + objecttype +
	    ") USER(" + nativeIdentifier + ") AUT(" + subCommand + ")";
       final String revokeCommand = command;
       log.debug(()->"Revoke command: " + revokeCommand);
       return command;
   }

   /**
    * An item counts as a permission when its scope is *permissions*, case ignored; buildCommand
    * skips such items, and update revokes the removed ones.
    */
   private boolean isPermission(Item item) {
       return (item != null) && (item.getScope() != null)
	   && (item.getScope().equalsIgnoreCase("*permissions*"));
   }

   public void executeSelfChangePasswordCommand(String currentUser, String newPassword, String currentPassword)
	   throws ConnectorException {
       // Signs on as the profile itself with its current password, changes the password through
       // the toolbox and disconnects; any failure, a wrong current password included, is rethrown
       // as ConnectorException with Exception raised: in front.
       try {
           getConnectionWithNormalUser(currentUser, currentPassword);
           _system.changePassword(currentPassword, newPassword);
           log.debug(()->"Password changed successfully for normal user");
           closeConnection();
         } catch (Exception e) {
             log.error(()->"Execute command failed. ",e);
             closeConnection();
             throw new ConnectorException("Exception raised:" + e.getMessage());
         }
   }

   private void getConnectionWithNormalUser (String currentUser, String currentPassword)
   throws ConnectorException{

       // Same sign-on sequence as getConnection but with the requester's name and password, which
       // also overwrite the user and password fields, and without the partition checks; every
       // failure disconnects, sets _system to null and is wrapped as ConnectorException.
       try {
           host =config.getString("host");
           user = currentUser;
           password = currentPassword;
           proxyServer = config.getString("proxyServer");
           useSSL = config.getBoolean("useSSL");
           if( (host == null) || (user == null) || (password == null ) ) {
           	log.error(()->"Host/User/Password is null");
               throw new ConnectorException( "Host/User/Password is null" );
           }
           if (useSSL)
               if (proxyServer != null)
                   _system = new SecureAS400(host,user,password,proxyServer);
               else
                   _system = new SecureAS400(host,user,password);
           else
               if (proxyServer != null)
                   _system = new AS400(host,user,password,proxyServer);
               else
                   _system = new AS400(host,user,password);
           if(_system == null){
           	log.error(()->"Host/User/Password is null");
               throw new ConnectorException("Unable to get system system object." );
           }
           if (_system.isGuiAvailable()) {
               disableGui();
           }
           _system.validateSignon();
           }catch (Exception e){
                closeConnection();
                _system = null;
                throw new ConnectorException(e);
           }
   }

   public static boolean isNullOrEmpty(String str) {
       // True for null, empty or whitespace-only text; for example two spaces count as empty,
       // while a letter surrounded by spaces does not.
       if (str == null || str.trim().equals("")) {
           return true;
       }
       return false;
   }

    /**
     * Returns the aspect instance created in the static block; until that block has created it,
     * the result is null.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Creates the static join point descriptors for the tracing aspect, one per traced
     * initializer, constructor, method and lambda, each with its kind and signature; it has to run
     * before the static block uses ajc$tjp_0.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("IBMiConnector.java", IBMiConnector.class);
        // Class initialization descriptor, passed to initLogger by the static block.
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.IBMiConnector"), 59);
        // Constructor descriptor, used by the constructor's entry, exit and throw traces.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.IBMiConnector", "", "", ""), 164);
        // Method signatures give name, declaring type, parameter types, parameter names, declared
        // exceptions and return type as text, with an empty string where there are none.
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "loadDefaultFunctions", "eldevan.connector.IBMiConnector", "", "", "",
                "void"), 178);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "loadDefaultCommandName", "eldevan.connector.IBMiConnector", "", "",
                "", "java.util.Map"), 258);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "loadDefaultSpecialCommands", "eldevan.connector.IBMiConnector", "",
                "", "", "void"), 274);
        // Parameter types are given by fully qualified name. Here "eldevan.Filter" pairs
        // with the single name "filter".
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "IterateNextPage", "eldevan.connector.IBMiConnector",
                "eldevan.Filter", "filter", "", "java.util.Iterator"), 284);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepare", "eldevan.connector.IBMiConnector", "", "",
                "eldevan.ConnectorException", "void"), 394);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getUserInfoParam", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.String"), 449);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getGroupInfoParam", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.String"), 469);
        // Several parameters are joined with colons, types and names in the same order, so
        // user:attributeName pairs with User and String.
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getMethod", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.String", "user:attributeName", "", "java.lang.reflect.Method"),
                487);
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "CallGetter", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.String", "user:attributeName", "eldevan.ConnectorException",
                "java.lang.Object"), 506);
        // Declared exceptions use the same colon-joined form, here six toolbox, interruption and
        // I/O exceptions.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildMap", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.Boolean:java.util.Map", "user:isUser:authorizationListDetails",
                "com.ibm.as400.access.AS400Exception:com.ibm.as400.access.AS400SecurityException:com.ibm.as400.access.ErrorCompletingRequestException:java.lang.InterruptedException:java.io.IOException:com.ibm.as400.access.ObjectDoesNotExistException",
                "java.util.Map"), 538);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildAttributeMap", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "objectName:schemaList",
                "com.ibm.as400.access.AS400Exception:com.ibm.as400.access.AS400SecurityException:com.ibm.as400.access.ErrorCompletingRequestException:java.lang.InterruptedException:java.io.IOException:com.ibm.as400.access.ObjectDoesNotExistException",
                "void"), 731);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildAUTLMap", "eldevan.connector.IBMiConnector", "", "", "",
                "java.util.Map"), 818);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getObjectsMap", "eldevan.connector.IBMiConnector", "", "",
                "eldevan.ConnectorException", "java.util.Map"), 898);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildAdditionalAttrMap", "eldevan.connector.IBMiConnector",
                "eldevan.Schema", "schema", "", "void"), 994);
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedFeatures", "eldevan.connector.IBMiConnector",
                "java.lang.String", "objectType", "", "java.util.List"), 1016);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedObjectTypes", "eldevan.connector.IBMiConnector", "", "",
                "", "java.util.List"), 1022);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "close", "eldevan.connector.IBMiConnector", "", "", "", "void"), 1038);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "read", "eldevan.connector.IBMiConnector", "java.lang.String",
                "nativeIdentifier", "eldevan.ConnectorException:java.lang.IllegalArgumentException",
                "java.util.Map"), 1051);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "readAuthorizationList", "eldevan.connector.IBMiConnector",
                "java.lang.String", "nativeIdentifier", "", "java.util.List"), 1145);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getOldAccountAttributeValue", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.Boolean", "userName:key:account", "", "java.lang.String"),
                1188);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "isMultiAttribute", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.Boolean", "key:account", "", "boolean"), 1236);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "searchItem", "eldevan.connector.IBMiConnector",
                "java.util.List:java.lang.String", "items:searchKey", "", "int"), 1272);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createFinalItems", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean",
                "nativeIdentifier:items:create:account", "", "void"), 1292);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "convertValue", "eldevan.connector.IBMiConnector", "java.lang.Object",
                "valueO", "", "java.lang.String"), 1382);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "removeFromItems", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean",
                "nativeIdentifier:items:create:account", "", "void"), 1403);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "checkForListAttribute", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean",
                "userName:items:apiCreate:account", "eldevan.ConnectorException", "void"), 1518);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getCommand", "eldevan.connector.IBMiConnector", "java.lang.String",
                "api", "eldevan.ConnectorException", "java.lang.String"), 1542);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "isSpecialAttribute", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "key:command", "", "boolean"), 1568);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildSpecialCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.util.List:java.lang.String",
                "nativeIdentifier:items:cmdAttr:command", "eldevan.ConnectorException", "java.lang.String"), 1584);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.String", "nativeIdentifier:items:strCommand",
                "eldevan.ConnectorException", "java.lang.String"), 1622);
        // The two buildCommand overloads get separate descriptors, told apart by their parameter
        // lists.
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.String:boolean",
                "nativeIdentifier:items:strCommand:isCreate", "eldevan.ConnectorException", "java.lang.String"),
                1634);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "executeCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String", "strCommand", "eldevan.ConnectorException", "void"), 1717);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "delete", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException",
                "eldevan.Result"), 1785);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "authenticate", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "user:password",
                "eldevan.ConnectorException:eldevan.ObjectNotFoundException:eldevan.AuthenticationFailedException:eldevan.ExpiredPasswordException",
                "java.util.Map"), 1811);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "executeSpecialCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items", "", "boolean"), 1870);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "convertItemsUppercase", "eldevan.connector.IBMiConnector",
                "java.util.List", "items", "", "java.util.List"), 1884);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "create", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException",
                "eldevan.Result"), 1924);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items",
                "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 1992);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "provisionAuthorizationList", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items", "", "void"), 2091);
        // A nested type is written with the binary "$" form, as in "eldevan.Item$Operation",
        // not with a dot.
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateAuthorizationList", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.Object:eldevan.Item$Operation",
                "nativeIdentifier:autl:autlValue:op", "", "void"), 2110);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildAutlCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.String:java.lang.String",
                "nativeIdentifier:autlValue:autl:operation", "", "void"), 2131);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "removeAutlInSetOperation", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "nativeIdentifier:autl", "", "void"), 2174);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "disable", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.Map", "nativeIdentifier:options",
                "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2207);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setPassword", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map",
                "nativeIdentifier:newPassword:currentPassword:expiration:options",
                "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2233);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "enable", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.Map", "nativeIdentifier:options",
                "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2286);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConnection", "eldevan.connector.IBMiConnector", "", "",
                "eldevan.ConnectorException", "void"), 2319);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getConnection", "eldevan.connector.IBMiConnector", "", "",
                "eldevan.ConnectorException", "void"), 2339);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "disableGui", "eldevan.connector.IBMiConnector", "", "",
                "java.beans.PropertyVetoException", "void"), 2442);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "closeConnection", "eldevan.connector.IBMiConnector", "", "", "",
                "void"), 2451);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterate", "eldevan.connector.IBMiConnector",
                "eldevan.Partition", "partition",
                "eldevan.ConnectorException:java.lang.UnsupportedOperationException", "java.util.Iterator"), 2467);
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterate", "eldevan.connector.IBMiConnector", "eldevan.Filter",
                "filter", "eldevan.ConnectorException", "java.util.Iterator"), 2499);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIteratorPartitions", "eldevan.connector.IBMiConnector",
                "int:eldevan.Filter:java.util.Map", "suggestedPartitionCount:filter:ops",
                "eldevan.ConnectorException:java.lang.NullPointerException", "java.util.List"), 2511);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getPartitionName", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "type:statement", "", "java.lang.String"), 2549);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "buildRevokeCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:eldevan.Item:java.lang.String", "nativeIdentifier:item:systemCommand", "",
                "java.lang.String"), 2565);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isPermission", "eldevan.connector.IBMiConnector",
                "eldevan.Item", "item", "", "boolean"), 2595);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "executeSelfChangePasswordCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.String", "newUser:newPassword:currentPassword",
                "eldevan.ConnectorException", "void"), 2609);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getConnectionWithNormalUser", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "newUser:currentPassword", "eldevan.ConnectorException",
                "void"), 2629);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isNullOrEmpty", "eldevan.connector.IBMiConnector", "java.lang.String",
                "str", "", "boolean"), 2671);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation",
                "eldevan.connector.IBMiConnector", "", "", "", "[I"), 58);
        // Descriptors from lambda$0 onward cover lambda bodies, with parameters named arg0, arg1
        // and so on.
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 183);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 232);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$2", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 289);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 295);
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 418);
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "", "java.lang.Object"), 431);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 441);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 493);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 496);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$9", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 515);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 518);
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.IBMiConnector",
                "eldevan.Schema$Attribute", "arg0", "", "java.lang.Object"), 610);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.IBMiConnector", "boolean", "arg0",
                "", "java.lang.Object"), 653);
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$13", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 663);
        // Array parameter types use the Class.getName form, as in
        // [Lcom.ibm.as400.access.UserObjectsOwnedListEntry; for an array of entries.
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$14", "eldevan.connector.IBMiConnector",
                "[Lcom.ibm.as400.access.UserObjectsOwnedListEntry;:int", "arg0:arg1", "", "java.lang.Object"), 665);
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 671);
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$16", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 673);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 771);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$18", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 782);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$19", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 792);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$20", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 803);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.IBMiConnector",
                "int:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 844);
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 850);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$23", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List", "arg0:arg1", "", "java.lang.Object"), 876);
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$24", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 883);
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 886);
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 913);
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 926);
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 938);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 940);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 943);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$31", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 958);
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 970);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 979);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 984);
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$35", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 986);
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1002);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.IBMiConnector",
                "java.lang.Exception", "arg0", "", "java.lang.Object"), 1009);
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$38", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1067);
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$39", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1073);
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$40", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1100);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1123);
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1127);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1131);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$44", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1168);
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$45", "eldevan.connector.IBMiConnector", "java.util.List",
                "arg0", "", "java.lang.Object"), 1172);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$46", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1174);
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1192);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1207);
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1217);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1224);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1253);
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1259);
        ajc$tjp_114 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1338);
        ajc$tjp_115 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1368);
        ajc$tjp_116 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1370);
        ajc$tjp_117 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1443);
        ajc$tjp_118 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1483);
        ajc$tjp_119 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1504);
        ajc$tjp_120 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$59", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1528);
        ajc$tjp_121 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$60", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1555);
        ajc$tjp_122 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$61", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1559);
        ajc$tjp_123 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$62", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1563);
        ajc$tjp_124 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$63", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1596);
        ajc$tjp_125 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$64", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1604);
        ajc$tjp_126 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$65", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1612);
        ajc$tjp_127 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$66", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1617);
        ajc$tjp_128 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$67", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1681);
        ajc$tjp_129 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$68", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1705);
        ajc$tjp_130 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$69", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1721);
        // Descriptor for a lambda that takes the AS400Message array and an int index, in that
        // order.
        ajc$tjp_131 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$70", "eldevan.connector.IBMiConnector",
                "[Lcom.ibm.as400.access.AS400Message;:int", "arg0:arg1", "", "java.lang.Object"), 1754);
        ajc$tjp_132 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$71", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1757);
        ajc$tjp_133 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$72", "eldevan.connector.IBMiConnector",
                "[Lcom.ibm.as400.access.AS400Message;:int", "arg0:arg1", "", "java.lang.Object"), 1765);
        ajc$tjp_134 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$73", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1766);
        ajc$tjp_135 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$74", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1771);
        ajc$tjp_136 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$75", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1793);
        ajc$tjp_137 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$76", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1795);
        ajc$tjp_138 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$77", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1800);
        ajc$tjp_139 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$78", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1804);
        ajc$tjp_140 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$79", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1819);
        ajc$tjp_141 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$80", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1836);
        ajc$tjp_142 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$81", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1845);
        ajc$tjp_143 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$82", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1931);
        ajc$tjp_144 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$83", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1939);
        ajc$tjp_145 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$84", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1948);
        ajc$tjp_146 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$85", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 1956);
        ajc$tjp_147 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$86", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1969);
        ajc$tjp_148 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$87", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 1974);
        ajc$tjp_149 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$88", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2001);
        ajc$tjp_150 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$89", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2024);
        ajc$tjp_151 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$90", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2034);
        ajc$tjp_152 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$91", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2056);
        ajc$tjp_153 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$92", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2070);
        ajc$tjp_154 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$93", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2076);
        ajc$tjp_155 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$94", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.lang.Exception", "arg0:arg1", "", "java.lang.Object"), 2188);
        ajc$tjp_156 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$95", "eldevan.connector.IBMiConnector",
                "java.lang.Exception", "arg0", "", "java.lang.Object"), 2193);
        ajc$tjp_157 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$96", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2216);
        ajc$tjp_158 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$97", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2218);
        ajc$tjp_159 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$98", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2220);
        ajc$tjp_160 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$99", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2224);
        ajc$tjp_161 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$100", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2246);
        ajc$tjp_162 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$101", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2257);
        ajc$tjp_163 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$102", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2262);
        ajc$tjp_164 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$103", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2268);
        ajc$tjp_165 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$104", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2272);
        ajc$tjp_166 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$105", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2295);
        ajc$tjp_167 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$106", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2301);
        ajc$tjp_168 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$107", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2323);
        ajc$tjp_169 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$108", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2327);
        ajc$tjp_170 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$109", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2347);
        ajc$tjp_171 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$110", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2392);
        ajc$tjp_172 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$111", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2399);
        ajc$tjp_173 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$112", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2422);
        ajc$tjp_174 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$113", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2431);
        ajc$tjp_175 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$114", "eldevan.connector.IBMiConnector",
                "java.beans.PropertyVetoException", "arg0", "", "java.lang.Object"), 2446);
        ajc$tjp_176 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$115", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2458);
        ajc$tjp_177 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$116", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2469);
        ajc$tjp_178 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$117", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2478);
        ajc$tjp_179 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$118", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2482);
        ajc$tjp_180 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$119", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2493);
        ajc$tjp_181 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$120", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2514);
        ajc$tjp_182 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$121", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2520);
        ajc$tjp_183 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$122", "eldevan.connector.IBMiConnector", "int", "arg0", "",
                "java.lang.Object"), 2525);
        ajc$tjp_184 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$123", "eldevan.connector.IBMiConnector", "java.util.List",
                "arg0", "", "java.lang.Object"), 2526);
        ajc$tjp_185 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$124", "eldevan.connector.IBMiConnector", "java.util.List",
                "arg0", "", "java.lang.Object"), 2538);
        ajc$tjp_186 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$125", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2543);
        ajc$tjp_187 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$126", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2546);
        ajc$tjp_188 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$127", "eldevan.connector.IBMiConnector", "java.lang.String",
                "arg0", "", "java.lang.Object"), 2585);
        ajc$tjp_189 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$128", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2613);
        ajc$tjp_190 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$129", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2617);
        ajc$tjp_191 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$130", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2637);
        // ajc$tjp_192 is the highest descriptor index, so the fields declared at the top must
        // cover every index assigned here.
        ajc$tjp_192 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$131", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2654);
    }
	
}
