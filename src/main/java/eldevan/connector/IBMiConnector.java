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

    /** Logger instance for this class. */
    private static ConnectorLogger log;
    
    private List<Item> finalItems;
    private Iterator<Map<String, Object>> it;

    /**
     * These keys match the attribute names listed in the class documentation. Renaming one changes
     * which configuration entry is looked up.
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
    protected static final String ATTR_PASSWORD = "PASSWORD";
    protected static final String ATTR_PWDEXP = "PWDEXP";
    protected static final String ATTR_STATUS = "STATUS";
	protected static final String ATTR_SPL_ATTR = "specialAttr";
	protected static final String ATTR_SPL_CMDS = "specialCommands";
	protected static final String ATTR_LOCAL_PSW_MGT = "LCLPWDMGT";
	protected static final String PERMISSION_ADD = "ADD";
	protected static final String PERMISSION_DELETE = "DELETE";
	protected static final String PERMISSION_EXECUTE = "EXECUTE";
	protected static final String PERMISSION_READ = "READ";
	protected static final String PERMISSION_UPDATE = "UPDATE";
	/**
	 * Each AUTHORITY_ value pairs with the PERMISSION_ constant of the same suffix. Keep the two
	 * lists in step when adding one.
	 */
	protected static final String AUTHORITY_ADD = "*ADD";
	protected static final String AUTHORITY_DELETE = "*DLT";
	protected static final String AUTHORITY_EXECUTE = "*EXECUTE";
	protected static final String AUTHORITY_READ = "*READ";
	protected static final String AUTHORITY_UPDATE = "*UPD";
	protected static final String AUTL = "AUTL";
	/**
	 * The space before the slash is part of the constant, as it is in SLASH. LIB has no spaces, so
	 * the two forms are not interchangeable in built text.
	 */
	protected static final String AUTL_SLASH = ".AUTL /";
	protected static final String LIB = ".LIB/";
	protected static final String USER = "USER";
	protected static final String AUT = "AUT";
	protected static final String ADD = "Add";
	protected static final String REMOVE = "Remove";
	protected static final String SET = "Set";
	protected static final String OPENING_BRACKET = "(";
	protected static final String CLOSING_BRACKET = ")";
	protected static final String DOT = ".";
	
	private boolean setAutl;
	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	
	private String host;
	private String user;
	private String password;
	/**
	 * Boxed, so this can hold null. Unboxing it without a check throws NullPointerException.
	 */
	private Boolean useSSL;
	private String proxyServer;
	
	private HashMap<String, Object> _partitionMap;
	private static final String OP_PARTITION = "partition";
	
	/**
	 * Public like the other config keys, while the statements key below stays private.
	 */
	public static final String CONFIG_PARTITION_MODE = "partitionMode";
	private static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
	private static final String SINGLE_QUOTE = "'";
	private static final String OBJECTLIB = "objectLibrary";
	private static final String OBJECTNAME = "objectName";		
	/**
	 * Padded with a space on both sides. Changing the padding changes every string built from it.
	 */
	private static final String SLASH = " / ";
	protected static final String ATTR_AUTL = "*AUTL";
	protected static final String ALL = "*ALL";
	protected static final String YES = "*YES";
	protected static final String NO = "*NO";
	
	protected static final String TRUE = "true";
	/**
	 * This is the one-character string "0", not an empty string.
	 */
	protected static final String NONE = "0";
	
	
	protected static final String LAST_USE_DATE = "LSTUSEDATE";
	protected static final String CHANGE_DATE = "CHGDATE";
	
	protected static final String CTR_BY_USER = "CTRBYUSER";
	protected static final String USRPRF = "*USRPRF";
	protected static final String QSYS = "QSYS";
	protected static final String USER_LIB = "userProfileLibrary";
	private static final String EMPTY_DATE = "Thu Aug 23 12:03:06 IST 1928";
	private static final String DATE_FORMAT = "dateFormatterPattern";
	private static final String UPCREATION_DATETIME = "UPCRTD";
	/**
	 * Package-private, unlike the other fields, so other classes in this package can reach these
	 * three.
	 */
	AS400 _system;
	Enumeration _userEnum ;
	UserList _userList;
	Map<String, List<String>> authorizationListDetails;
	/**
	 * Users loaded from the AS400 server, keyed by name.
	 */
	private Map<String, Map<String, Object>> account;
	
	/**
	 * Groups loaded from the AS400 server, keyed by group name.
	 */
	private Map<String,  Map<String, Object>> group;
	
	private Map<String, String> defFunctionMap;
	private Map<String, String> defaultCommandmap;
	private Map<String, Object> specialCommands;
	private Map<String, Object> lastUsedDate;
	private Map<String, Object> changeDate;
	private Map<String, Object> createdByUser;
	private static int[] $SWITCH_TABLE$eldevan$Item$Operation;
	/**
	 * A single static aspect instance is shared by every instance of this class, so all of them
	 * trace through the same object.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	/**
	 * ajc$tjp_0 describes the logger setup in the static block, and ajc$tjp_1 describes the
	 * default constructor.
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
		// This call comes first so the join point statics read below, such as ajc$tjp_0, are set
		// before the aspect uses them.
		ajc$preClinit(); 
		// The aspect instance is created once for this class, keyed by its fully qualified name.
		// It must exist before any localAspectOf() call in this block or in the constructor.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.IBMiConnector");
		// The tracing aspect is told about the logger setup whether or not it succeeds
		try {
			log = ConnectorLogger.getLogger(IBMiConnector.class);
		} catch (Throwable e) {
			// An ExceptionInInitializerError is rethrown as is, before initLogger runs, so on that
			// path the tracing aspect is not told about the logger setup.
			if (e instanceof ExceptionInInitializerError)
				throw (ExceptionInInitializerError) e;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			// Any other Throwable leaves the static block, and the JVM wraps it in an
			// ExceptionInInitializerError. The class is then unusable, and every later use fails
			// with NoClassDefFoundError.
			throw e;
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}
	
	/**
	 * Default Constructor
	 */
	public IBMiConnector() {
		
		// The join point is built before the try so the catch block can pass the same object to
		// traceConstructorThrow.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			finalItems = null;
			it = null;
			
			// setAutl defaults to true for every new instance.
			setAutl = true;
			// The partition map starts null and stays null until it is assigned.
			_partitionMap = null;
			
			// account and group always start as empty maps, never null, so lookups on a fresh
			// instance need no null check.
			account = new HashMap<String, Map<String, Object>>();
			group  = new HashMap<String, Map<String, Object>>();
			
			// These three maps start null, unlike account and group, so any reader has to allow
			// for null.
			lastUsedDate = null;
			changeDate = null;
			createdByUser = null;
			
			// Both flags start true, so a fresh instance reports that more users and groups remain
			// until something clears them.
			m_bMoreUsers = true;
			m_bMoreGroups = true;
			
			// The AS400 system, user list and enumeration all start null, so no server object
			// exists until one is created.
			_userEnum = null ;
			_system = null;
			_userList = null;
			// The exit trace is reached only when every assignment above completed. A failure is
			// traced once by the catch and then rethrown unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		}
		catch (Throwable e)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
		
	}
	
}
