package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import workday.com.Get_Workers_RequestType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.IntegrationsServiceStub;
import workday.com.Response_FilterType;

/**
 * Connector Class to provide access to Workday.
 */
public class WorkDay extends AbstractConnector {

	/**
	 * Stays null from construction until setWorkDayExecutorUtility is called. The getter returns
	 * null before then.
	 */
	private WorkDayExecutorUtility workDayExecutorUtility;

	// Human_Resources service stub.
	private Human_ResourcesServiceStub _workDayHumanResourceStub;
	// Integrations service stub.
	private IntegrationsServiceStub _workDayIntegrationServiceStub;

	/**
	 * Starts as null after construction, as does _responseFilter.
	 */
	private Get_Workers_RequestType _workerRequestType;
	private Response_FilterType _responseFilter;

	/**
	 * Assigned once in the static initializer. If the logger lookup fails, class initialization
	 * fails with it.
	 */
	private static final ConnectorLogger LOGGER;

	// User/password for reading from Workday.
	private String _userName, _password;
	// User/password for writing to Workday.
	private String _provisioningUser;
	private String _provisioningPassword;

	// Chunk size when paging through accounts.
	private int _chunkSize;

	// Default country code for phone numbers.
	private String _defaultCountryCode;
	private String _defaultPrimaryPhoneType;
	// Default phone device.
	private String _defaultPhoneDevice;
	// Default phone device type ID.
	private String _defaultPhoneDeviceTypeID;

	/**
	 * A public flag that defaults to false in the constructor. Any caller can change it directly.
	 */
	public boolean _include_document_worker_data;

	private boolean _firstIteration;

	/**
	 * Stored as a boxed Boolean rather than a primitive. The constructor sets it to false.
	 */
	private Boolean isRestEnabled;
	private String restEndpoint;
	private String restTokenEndpoint;
	private String restAuthEndpoint;
	private String restClientId;
	private String restClientSecret;
	private String restRefreshToken;
	// Whether getAllAccounts selects only changes (delta).
	private boolean _isDelta;
	private String _serverTimeZone;
	// The custom field used to indicate worker type.
	private String _workerTypeID;
	private ArrayList<String> _attributes;
	Map<String, String> _attributesMap;
	String xsltRequest;
	private List<String> integrationSystemID;
	private List<String> integrationFields;
	private String integrationFieldOverrideServiceName;
	private Map<String, Map<String, Object>> _accountsMap;
	Map<String, String> Primary_Contacts_Map;
	/**
	 * Defaults to "LATEST_WORKER_RECORD__C" in the constructor.
	 */
	public String ATTR_LATEST_WORKER_RECORD;
	public String _responsePrefix;

	/**
	 * The single tracing aspect shared by all instances, created in the static initializer.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	/**
	 * Static join-point parts. ajc$tjp_0 is used for logger initialization, ajc$tjp_1 for the
	 * getter, ajc$tjp_2 for the setter and ajc$tjp_3 for the constructor.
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
	private static JoinPoint.StaticPart ajc$tjp_193;
	private static JoinPoint.StaticPart ajc$tjp_194;
	private static JoinPoint.StaticPart ajc$tjp_195;
	private static JoinPoint.StaticPart ajc$tjp_196;
	private static JoinPoint.StaticPart ajc$tjp_197;
	private static JoinPoint.StaticPart ajc$tjp_198;
	private static JoinPoint.StaticPart ajc$tjp_199;
	private static JoinPoint.StaticPart ajc$tjp_200;
	private static JoinPoint.StaticPart ajc$tjp_201;
	private static JoinPoint.StaticPart ajc$tjp_202;
	private static JoinPoint.StaticPart ajc$tjp_203;
	private static JoinPoint.StaticPart ajc$tjp_204;
	private static JoinPoint.StaticPart ajc$tjp_205;
	private static JoinPoint.StaticPart ajc$tjp_206;
	private static JoinPoint.StaticPart ajc$tjp_207;
	private static JoinPoint.StaticPart ajc$tjp_208;
	private static JoinPoint.StaticPart ajc$tjp_209;
	private static JoinPoint.StaticPart ajc$tjp_210;
	private static JoinPoint.StaticPart ajc$tjp_211;
	private static JoinPoint.StaticPart ajc$tjp_212;
	private static JoinPoint.StaticPart ajc$tjp_213;
	private static JoinPoint.StaticPart ajc$tjp_214;
	private static JoinPoint.StaticPart ajc$tjp_215;
	private static JoinPoint.StaticPart ajc$tjp_216;
	private static JoinPoint.StaticPart ajc$tjp_217;
	private static JoinPoint.StaticPart ajc$tjp_218;
	private static JoinPoint.StaticPart ajc$tjp_219;
	private static JoinPoint.StaticPart ajc$tjp_220;
	private static JoinPoint.StaticPart ajc$tjp_221;
	private static JoinPoint.StaticPart ajc$tjp_222;
	private static JoinPoint.StaticPart ajc$tjp_223;
	private static JoinPoint.StaticPart ajc$tjp_224;
	private static JoinPoint.StaticPart ajc$tjp_225;
	private static JoinPoint.StaticPart ajc$tjp_226;
	private static JoinPoint.StaticPart ajc$tjp_227;
	private static JoinPoint.StaticPart ajc$tjp_228;
	private static JoinPoint.StaticPart ajc$tjp_229;
	private static JoinPoint.StaticPart ajc$tjp_230;
	private static JoinPoint.StaticPart ajc$tjp_231;
	private static JoinPoint.StaticPart ajc$tjp_232;
	private static JoinPoint.StaticPart ajc$tjp_233;
	private static JoinPoint.StaticPart ajc$tjp_234;
	private static JoinPoint.StaticPart ajc$tjp_235;
	private static JoinPoint.StaticPart ajc$tjp_236;
	private static JoinPoint.StaticPart ajc$tjp_237;
	private static JoinPoint.StaticPart ajc$tjp_238;
	private static JoinPoint.StaticPart ajc$tjp_239;
	private static JoinPoint.StaticPart ajc$tjp_240;
	private static JoinPoint.StaticPart ajc$tjp_241;
	private static JoinPoint.StaticPart ajc$tjp_242;
	private static JoinPoint.StaticPart ajc$tjp_243;
	private static JoinPoint.StaticPart ajc$tjp_244;
	private static JoinPoint.StaticPart ajc$tjp_245;
	private static JoinPoint.StaticPart ajc$tjp_246;

	static {
		// Must run before the aspect instance is created and before ajc$tjp_0 is read by the
		// initLogger calls below. Keep this call first in the block.
		ajc$preClinit();
		// Creates one tracing aspect instance for the whole class, keyed by the fully qualified
		// class name. Every traced method and constructor here reaches it through localAspectOf().
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.WorkDay");
		try {
			LOGGER = ConnectorLogger.getLogger(WorkDay.class);
		} catch (Throwable e) {
			// An ExceptionInInitializerError is rethrown unchanged and skips initLogger. Any other
			// throwable from the logger lookup still reaches initLogger before it is rethrown.
			// initLogger therefore runs on success and on most failures, with the same static
			// part.
			if (e instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) e;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw e;
		}
		// Normal path. It runs only after LOGGER has been assigned, so initLogger never sees a
		// class whose logger lookup threw.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	/**
	 * Default constructor.
	 *
	 * @throws Exception If the constructor fails for any reason.
	 */
	public WorkDay() throws Exception {
		super();
		// The join point is built before the try, so traceConstructorThrow always has a non-null
		// join point. ajc$tjp_3 identifies this constructor. It must not be shared with the
		// methods, which use ajc$tjp_1 and ajc$tjp_2.
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			// Entry is traced before any field is reset. A failure in a default assignment is
			// therefore still paired with a traced entry.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);

			_include_document_worker_data = false;
			_workDayHumanResourceStub = null;
			_workDayIntegrationServiceStub = null;
			_workerRequestType = null;
			_responseFilter = null;

			// User/password to pull data from Workday.
			_userName = null;
			_password = null;
			// User/password to write data back to Workday.
			_provisioningUser = null;
			_provisioningPassword = null;

			// Default chunk size for paging.
			_chunkSize = 500;

			// Default contact information.
			_defaultCountryCode = "+1";
			_defaultPrimaryPhoneType = "telephone";

			_defaultPhoneDevice = "telephone";
			// A fixed string default, kept as text and not parsed as a number.
			_defaultPhoneDeviceTypeID = "1063.5";

			_firstIteration = true;

			// This field is a boxed Boolean. Starting it at false means a freshly built connector
			// never gives null when it is read as a primitive boolean.
			isRestEnabled = false;
			restEndpoint = null;
			restTokenEndpoint = null;
			restAuthEndpoint = null;
			restClientId = null;
			restClientSecret = null;
			restRefreshToken = null;
			_isDelta = false;
			_serverTimeZone = null;
			_workerTypeID = null;
			_attributes = null;
			_attributesMap = null;
			xsltRequest = null;
			integrationSystemID = null;
			integrationFields = null;
			integrationFieldOverrideServiceName = null;

			// This map and Primary_Contacts_Map start empty and non-null. The other collection and
			// list fields start as null. Code reading _attributes, _attributesMap,
			// integrationSystemID or integrationFields must handle null until they are set.
			_accountsMap = new HashMap<String, Map<String, Object>>();

			Primary_Contacts_Map = new HashMap<String, String>();

			// A public, non-final default. Any caller can replace it after construction.
			ATTR_LATEST_WORKER_RECORD = "LATEST_WORKER_RECORD__C";
			// The default namespace prefix for responses. It is public and can be changed after
			// construction.
			_responsePrefix = "ns1";
			workDayExecutorUtility = null;

			// Exit is traced only when every default above has been assigned. A throw skips this
			// call and goes to traceConstructorThrow instead, so each construction records exactly
			// one of exit or throw.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(thisJoinPoint);
		} catch (Throwable connector_common_logging_ConnectorTracingAspect_localThrowable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, connector_common_logging_ConnectorTracingAspect_localThrowable);
			// The same throwable is rethrown after tracing, so callers see the original failure
			// and not a wrapper.
			throw connector_common_logging_ConnectorTracingAspect_localThrowable;
		}
	}

	/**
	 * Returns the current utility, which may be null. The returned value is also handed to
	 * traceMethodExit.
	 */
	public WorkDayExecutorUtility getWorkDayExecutorUtility() {
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			WorkDayExecutorUtility utility = this.workDayExecutorUtility;
			// The result is traced before it is returned, so the trace records exactly what the
			// caller receives.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, utility);
			return utility;
		} catch (Throwable connector_common_logging_ConnectorTracingAspect_localThrowable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, connector_common_logging_ConnectorTracingAspect_localThrowable);
			throw connector_common_logging_ConnectorTracingAspect_localThrowable;
		}
	}

	public void setWorkDayExecutorUtility(WorkDayExecutorUtility workDayExecutorUtility) {
		// The argument is captured in the join point, so the trace entry records the value being
		// set, including null.
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_2, this, this, workDayExecutorUtility);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			// There is no null check. Passing null clears the utility.
			this.workDayExecutorUtility = workDayExecutorUtility;
			// The setter returns void, so null is passed as the traced result.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable connector_common_logging_ConnectorTracingAspect_localThrowable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, connector_common_logging_ConnectorTracingAspect_localThrowable);
			throw connector_common_logging_ConnectorTracingAspect_localThrowable;
		}
	}
}
