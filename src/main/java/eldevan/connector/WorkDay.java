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
import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import java.math.BigDecimal;
import java.util.Iterator;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Log;
import eldevan.LoggerUtil;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Page_type1;
import java.util.Date;
import eldevan.Schema;
import eldevan.connector.workday.iterator.WorkDayDeltaIterator;
import eldevan.connector.workday.iterator.WorkDayIterator;
import eldevan.connector.workday.utility.WorkDayConstants;
import java.io.StringReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import eldevan.ObjectNotFoundException;
import eldevan.connector.workday.xml.WorkDayXMLGetObjectHandler;
import java.net.MalformedURLException;
import eldevan.Item;
import eldevan.Result;
import eldevan.tools.Message;
import java.util.concurrent.TimeUnit;
import workday.com.Maintain_Contact_Information_for_Person_Event_Request;
import workday.com.Person_Email_Information_DataType;
import workday.com.Person_Phone_Information_DataType;
import workday.com.Validation_FaultMsg;
import workday.com.Workday_Common_Header;
import java.util.Arrays;
import workday.com.Change_Home_Contact_Information_Business_Process_DataType;
import workday.com.Change_Home_Contact_Information_Request;
import workday.com.Change_Home_Contact_Information_RequestType;
import workday.com.Change_Work_Contact_Information_Request;
import workday.com.Email_ReferenceObjectIDType;
import workday.com.Email_ReferenceObjectType;
import workday.com.Email_ReferenceReferenceEnumeration;
import workday.com.Person_Contact_Information_DataType;
import workday.com.Person_Email_DataType;
import workday.com.Change_Work_Contact_Information_Business_Process_DataType;
import workday.com.Change_Work_Contact_Information_RequestType;
import workday.com.Person_Phone_DataType;
import workday.com.Phone_ReferenceObjectIDType;
import workday.com.Phone_ReferenceObjectType;
import workday.com.Phone_ReferenceReferenceEnumeration;
import workday.com.Contact_Information_DataType;
import workday.com.Contact_Information_for_Person_Event_DataType;
import workday.com.Email_Address_Information_DataType;
import workday.com.Maintain_Contact_Information_for_Person_Event_RequestType;
import workday.com.Phone_Information_DataType;
import workday.com.WorkerObjectIDType;
import workday.com.WorkerObjectType;
import workday.com.WorkerReferenceEnumeration;
import workday.com.Email_Core_DataType;
import workday.com.Business_Process_ParametersType;
import workday.com.Communication_Method_Usage_Information_DataType;
import workday.com.Country_Phone_CodeObjectIDType;
import workday.com.Country_Phone_CodeObjectType;
import workday.com.Country_Phone_CodeReferenceEnumeration;
import workday.com.Phone_Core_DataType;
import workday.com.Phone_Device_TypeObjectIDType;
import workday.com.Phone_Device_TypeObjectType;
import workday.com.Phone_Device_TypeReferenceEnumeration;
import workday.com.RoleObjectIDType;
import workday.com.RoleObjectType;
import workday.com.RoleReferenceEnumeration;
import connector.common.JsonUtil;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.stream.Collectors;
import workday.com.Contingent_Worker_Reference_DataType;
import workday.com.Employee_ReferenceType;
import workday.com.External_Integration_ID_Reference_DataType;
import workday.com.IDType;
import workday.com.Workday_Account_for_Worker_DataType;
import workday.com.Workday_Account_for_Worker_Update;
import workday.com.Workday_Account_for_Worker_UpdateType;
import workday.com.Worker_ReferenceType;
import workday.com.Worker_ReferenceTypeChoice_type0;
import workday.com.Communication_Usage_TypeObjectIDType;
import workday.com.Communication_Usage_TypeObjectType;
import workday.com.Communication_Usage_TypeReferenceEnumeration;
import workday.com.Communication_Usage_Type_DataType;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import workday.com.Country_ISO_Code_type3;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import workday.com.Get_References_Request;
import workday.com.Get_References_RequestType;
import workday.com.Get_References_RequestTypeChoice_type0;
import workday.com.Get_References_Request_CriteriaType;
import workday.com.Get_References_Response;
import workday.com.Reference_ID_Type_type1;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import eldevan.rest.RestApi;
import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.json.JSONTokener;


/**
 * Connector Class to provide access to Workday.
 */
public class WorkDay extends AbstractConnector {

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
	
	public boolean		_include_document_worker_data	= false;

	
	private Human_ResourcesServiceStub		_workDayHumanResourceStub	= null;
	private IntegrationsServiceStub _workDayIntegrationServiceStub = null;


	private Get_Workers_RequestType 		_workerRequestType 			= null;
	private Response_FilterType 			_responseFilter 			= null;
	
	private String _userName = null;
	private String _password = null;

	private String _provisioningUser = null;
	private String _provisioningPassword = null;
	
	private int _chunkSize = 500;
	
	private String _defaultCountryCode = "+1";

	private String _defaultPrimaryPhoneType = "telephone";

	private String _defaultPhoneDevice = "telephone";

	private String _defaultPhoneDeviceTypeID = "1063.5";
	
	private boolean _firstIteration 			= true;
	
	//Rest API workers
	private Boolean isRestEnabled = false;
	private String restEndpoint = null;
	private String restTokenEndpoint = null;
	private String restAuthEndpoint = null;
	private String restClientId = null;
	private String restClientSecret = null;
	private String restRefreshToken = null;

	private boolean _isDelta = false;
	
	private String  _serverTimeZone = null;
	
	private String _workerTypeID = null;
	private ArrayList<String> _attributes = null;
	Map<String,String> _attributesMap = null;
	String xsltRequest = null;
	private List<String> integrationSystemID = null;
	private List<String> integrationFields = null;
	private String integrationFieldOverrideServiceName = null;
	
	private Map<String, Map<String, Object>> _accountsMap = new HashMap<String, Map<String, Object>>();
	
	Map<String, String> Primary_Contacts_Map = new HashMap<String, String>();
	public String ATTR_LATEST_WORKER_RECORD = "LATEST_WORKER_RECORD__C";

	
	public String _responsePrefix = "ns1";
	
	private WorkDayExecutorUtility workDayExecutorUtility = null;
	
	public WorkDay(ConnectorConfig config, Log log) throws Exception
	{
		super(config, log);
	}

	public void testConnection() throws ConnectorException
	{
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		// Read headers are enough here, because the liveness check only fetches workers.
		prepareHeaders(true);
		
		try
		{
			checkServerAlive();
		}
		catch (Exception e)
		{
			LOGGER.error(() -> "Test connection failed. Exception: ", e);
			// Every failure, including stub setup errors raised inside the check, is rethrown
			// through exceptionBucketing, so callers only ever see a ConnectorException.
			throw (WorkDayExceptionHandler.exceptionBucketing(e));
		}
	}

	@Override
	public void close() throws ConnectorException
	{
		try
		{
			if (this._workDayHumanResourceStub != null)
				this._workDayHumanResourceStub.cleanup();
			
			this._responseFilter 		= null;
			this._workerRequestType 	= null;
			
			// An empty map is left in place. Only a non-empty map is cleared and set to null.
			if (this._accountsMap != null && this._accountsMap.size() > 0)
			{
				this._accountsMap.clear();
				this._accountsMap = null;
			}
			
			if(this.workDayExecutorUtility != null)
			{
				this.workDayExecutorUtility.closeResources();
			}
			
		}
		catch (Exception e)
		{
			throw (WorkDayExceptionHandler.exceptionBucketing(e));
		}
	}

	@Override
	public void setObjectType(String objectType)
	{
		super.setObjectType(objectType);

		this.integrationSystemID = Util.csvToList(getString("IntegrationSystemID"));
		this.integrationFields = Util.csvToList(getString("Integration_Field"));
		this.integrationFieldOverrideServiceName = getString("Integration_Field_Override_Service");		
		
		this._userName 	        = this.getRequiredString("user");
		this._password 	        = this.getRequiredString("password");
		this._provisioningUser 	= this.getString("provisioningUser");
		this._provisioningPassword 	= this.getString("provisioningPassword");
		
		// Called only to make a missing "url" fail early. The URL itself is read later through
		// WorkDayCommonHelperUtility.getWorkdayUrl.
		this.getRequiredString("url");
		String chunk = config.getString("ChunkSize");
		
		// Without "ChunkSize" the default of 500 stays. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (chunk != null) {
			_chunkSize = (Integer.parseInt(chunk));
		}
		
		this.isRestEnabled = this.getBoolean("isRestConfigEnabled");
		// The REST settings are required only when isRestConfigEnabled is true. Otherwise they
		// stay null.
		if(isRestEnabled) {
			this.restEndpoint = this.getRequiredString("restEndpoint");
			this.restTokenEndpoint = this.getRequiredString("tokenEndpoint");
			this.restAuthEndpoint = this.getRequiredString("authEndpoint");
			this.restClientId = this.getRequiredString("clientId");
			this.restClientSecret = this.getRequiredString("clientSecret");
			this.restRefreshToken = this.getRequiredString("refreshToken");
		}
		
		
		this._workerRequestType = new Get_Workers_RequestType();
		this._responseFilter = new Response_FilterType();
		// Reset on every call, so a reconfigured connector starts again from its first iteration.
		this._firstIteration = true;
		
		String servertimeZone= config.getString("ServerTimeZone");
		String customServertimeZone= config.getString("CustomServerTimeZone");
		boolean useCustomTimeZone = !Util.isAnyNullOrEmpty(customServertimeZone);
		// This is true whenever CustomServerTimeZone is non-empty, even if ServerTimeZone also has
		// a value.
		config.setAttribute("useCustomTimeZone",useCustomTimeZone);
		// Precedence is ServerTimeZone, then CustomServerTimeZone, then "UTC". For example, an
		// empty ServerTimeZone with a custom zone set uses the custom zone. The result is written
		// back to config so later reads agree.
		this._serverTimeZone = Util.isAnyNullOrEmpty(servertimeZone) ? (Util.isAnyNullOrEmpty(customServertimeZone)? "UTC":customServertimeZone) : servertimeZone;
		config.setAttribute("ServerTimeZone",this._serverTimeZone);	
		LOGGER.debug(() -> "Time Zone value is : " +_serverTimeZone+" and Difference with PST is : "+WorkDayFullAggregationRequest.getTimeZoneDifferenceWithPST(_serverTimeZone));
		LOGGER.debug(() -> "userName  for read operation = " + _userName+" : userName  for write operation = " + this._provisioningUser+
				" : chunk= "+chunk+" : chunkSize= "+_chunkSize+" :version= "+WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)+" : url="+WorkDayCommonHelperUtility.getWorkdayUrl(config)+
				" : timeout= "+ WorkDayCommonHelperUtility.getWorkdayTimeOut(config)+" : isRestEnabled= "+ this.isRestEnabled +" : restEndpoint= "+this.restEndpoint +
				" : restTokenEndpoint= "+this.restTokenEndpoint +" : restAuthEndpoint= "+this.restAuthEndpoint); 
	}

	/**
	 * Common method to prepare header.
	 * 
	 * @param isOpRead true for read operations
	 * @throws ConnectorException if the service clients cannot be set up
	 */
	private void prepareHeaders(boolean isOpRead) throws ConnectorException
	{

		try
		{
			String workdayUrl =  WorkDayCommonHelperUtility.getWorkdayUrl(config);
			// Write operations use the URL with every "24" replaced by "32". Read operations use
			// it unchanged.
			this._workDayHumanResourceStub = new Human_ResourcesServiceStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, null),isOpRead ? workdayUrl : workdayUrl.replaceAll("24", "32"));
			// The Integrations endpoint always comes from the unmodified URL, with
			// "Human_Resources" swapped for "Integrations", for both reads and writes.
			this._workDayIntegrationServiceStub = new IntegrationsServiceStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, null),workdayUrl.replace("Human_Resources", "Integrations"));

			ServiceClient serviceClientForIntegrations = _workDayIntegrationServiceStub._getServiceClient();
			ServiceClient serviceClientForHumanResource = _workDayHumanResourceStub._getServiceClient();
			// Both clients get the same read/write setup from config.
			WorkDayCommonHelperUtility.setupServiceClient(isOpRead, serviceClientForIntegrations, config);
			WorkDayCommonHelperUtility.setupServiceClient(isOpRead, serviceClientForHumanResource, config);
		}
		catch (Exception e)
		{
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}
	
	/**
	 * Checks to see if the server is alive and responding
	 * 
	 * @throws ConnectorException if the request fails
	 */
	public void checkServerAlive() throws ConnectorException, ADBException
	{
		try
		{
			// This builds the smallest possible Get_Workers request: page 1 with a count of 1 per
			// page.
			Get_Workers_Request workerRequest = new Get_Workers_Request();
			Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
			Response_FilterType responseFilter = new Response_FilterType();
			Page_type1 page_type = new Page_type1();
			Count_type1 count_of_account = new Count_type1();
			BigDecimal count_per_page = new BigDecimal(1);
			BigDecimal page_num = new BigDecimal(1);
			// Scale 0 keeps the count and page as whole numbers in the request.
			count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
			
			workerRequestType.setVersion(WorkDayCommonHelperUtility.getWorkdayAPIVersion(config));
			count_of_account.setCount_type0(count_per_page);
			responseFilter.setCount(count_of_account);
			page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
			page_type.setPage_type0(page_num);
			
			responseFilter.setPage(page_type);
			
			workerRequestType.setResponse_Filter(responseFilter);
			workerRequest.setGet_Workers_Request(workerRequestType);
			
			LOGGER.debug(() ->  "Get Worker Request : " + WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest));
			OMElement soapResp = SoapServiceInvokeUtility.invokeSoapOperation(workerRequest, null, _workDayHumanResourceStub._getServiceClient(), "get_Workers", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput");
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(soapResp);
			// The response is only logged. The check passes whenever the call returns without
			// throwing.
			LOGGER.diag(() ->  "Get Worker Response : " + resp);
			
		}
		catch (Exception e)
		{
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}
	
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException
	{
		
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");
		
		// This creates fresh stubs on every iterate call and replaces any earlier ones.
		prepareHeaders(true);

		List<String> refIDList = new ArrayList<>();
		// The worker type reference IDs are fetched before the schema configuration is set and the
		// iterators are built.
		refIDList.add("Contingent_Worker_Type_ID");
		refIDList.add("Employee_Type_ID");
		LOGGER.debug(() -> "Fetching reference IDs" );
		fetchReferenceIDsFromMS(refIDList);
		setSchemaConfiguration(false);
		LOGGER.debug(() -> "Started workday aggregation and fetching latest worker records" );
		return getIndependentIterators(filter);		
	}

    /**
     * Returns the delta iterator only when delta aggregation is enabled and a last aggregation
     * date exists. Otherwise it returns a full iterator.
     */
    public Iterator<Map<String, Object>> getIndependentIterators(Filter filter) throws ConnectorException {

        Date lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

        final Iterator<Map<String, Object>> iterator;
        // Stored on the instance, so every call overwrites the previous value.
        _isDelta = config.getBoolean("deltaAggregation");

        // If delta aggregation is configured and last aggregation date is not NULL.
        if (_isDelta && null != lastAggregationDate) {

            LOGGER.debug(() -> "Performing delta aggregation, last aggregation date : " + lastAggregationDate);

            iterator = new WorkDayDeltaIterator(_workDayHumanResourceStub, xsltRequest, config, filter, this);
        } else {
            iterator = new WorkDayIterator(_workDayHumanResourceStub, xsltRequest, config, filter, this);
        }

        return iterator;
    }

    /**
     * Builds the attribute list and the attribute xpath map from the schema and
     * creates the XSLT request from them.
     *
     * @param isOpRead whether the primary phone, email and WID attributes are requested as well
     */
    private void setSchemaConfiguration(boolean isOpRead) throws ConnectorException {

        /*
        If the requested operation is read then the primary attributes below are requested for accounts.
        These flags track which of them were added only for the request.
         */
        Boolean removePrimaryPhoneHomeAttr = false;
        Boolean removePrimaryPhoneWorkAttr = false;
        Boolean removePrimaryEmailHomeAttr = false;
        Boolean removePrimaryEmailWorkAttr = false;

        /*
        Added the created schema columns in attribute list for adding it xsl file
        */
        _attributes = new ArrayList<>();
        // Schema names keep schema order; helper names are appended after them.
        for (int i = 0; i < schema.getAttributes().size(); i++) {
            _attributes.add(((Schema.Attribute) schema.getAttributes().get(i)).getName());
        }

        /*
        Requested the Active/Retired/Termination status and Primary Phone Type for accounts (Non XPATH)
        After requesting, we have removed the attributes
        */
        _attributes.add("IS_ACTIVE");

        // Retired and terminated status are requested only when the schema asks for WORKER_STATUS.
        // The removal step below checks the same condition.
        if (_attributes.contains("WORKER_STATUS")) {
            _attributes.add("IS_RETIRED");
            _attributes.add("IS_TERMINATED");
        }

        // Fetch the Home and Work phone type
        _attributes.add("PHONE_HOME_DESCRIPTOR");
        _attributes.add("PHONE_WORK_DESCRIPTOR");

        if (_attributes.contains("ADDITIONAL_PHONE_HOME")) {
            _attributes.add("ADDITIONAL_PHONE_HOME_DESCRIPTOR");
        }
        if (_attributes.contains("ADDITIONAL_PHONE_WORK")) {
            _attributes.add("ADDITIONAL_PHONE_WORK_DESCRIPTOR");
        }

        _attributes.add("CHECK_LATEST_WORKER_RECORD");
        _attributes.add("IS_RESCIND");
        _attributes.add("IS_CORRECTED");
        _attributes.add("HOME_COUNTRY");
        _attributes.add("FUTURE_ACTION_DESCRIPTION");

        // Primary phone and email attributes are added only when the schema lacks them. The flags
        // record which ones were added, so only those are removed afterwards and schema-requested
        // ones stay.
        if (isOpRead) {
            if (!_attributes.contains("PHONE_HOME")) {
                _attributes.add("PHONE_HOME");
                removePrimaryPhoneHomeAttr = true;
            }
            if (!_attributes.contains("PHONE_WORK")) {
                _attributes.add("PHONE_WORK");
                removePrimaryPhoneWorkAttr = true;
            }
            if (!_attributes.contains("EMAIL_ADDRESS_HOME")) {
                _attributes.add("EMAIL_ADDRESS_HOME");
                removePrimaryEmailHomeAttr = true;
            }
            if (!_attributes.contains("EMAIL_ADDRESS_WORK")) {
                _attributes.add("EMAIL_ADDRESS_WORK");
                removePrimaryEmailWorkAttr = true;
            }
            _attributes.add("ADDITIONAL_PHONE_WORK_WID");
            _attributes.add("ADDITIONAL_PHONE_HOME_WID");
            _attributes.add("PRIMARY_PHONE_WORK_WID");
            _attributes.add("PRIMARY_PHONE_HOME_WID");
            _attributes.add("ADDITIONAL_EMAIL_WORK_WID");
            _attributes.add("ADDITIONAL_EMAIL_HOME_WID");
            _attributes.add("PRIMARY_EMAIL_WORK_WID");
            _attributes.add("PRIMARY_EMAIL_HOME_WID");
        }

        /*
        Store Schema columns and Custom Columns Xpaths(Dynamic) in AttributesMap for adding it xsl file
         */

        _attributesMap = new HashMap<>();
        // Per-attribute xpaths persisted by earlier runs. Missing mobile and telephone entries are
        // added to this same map and saved.
        final Map attributesMapWithXpath = (Map) config.getAttribute("XpathAttributesMap");

        /*
        If attributesMapWithXpath is not empty in application, then fetch all the dynamic xpath attributes xpaths from persisted application and add it in xsl file
        */
        if (!Util.isEmpty(attributesMapWithXpath)) {

            // Computing the missing dynamic xpath attributes xpaths
            for (final String currentAttribute : WorkDayConstants.dynamicXpathAttributes) {

                /*
                 Calculate the xpath for dynamic xpath attributes only if schema attributes
                 contain the particular dynamic xpath attribute and no xpath is persisted for it yet.
                */
                if (_attributes.contains(currentAttribute) && Util.isNullOrEmpty((String) attributesMapWithXpath.get(currentAttribute))) {
                    createXpathForMobileAndTelephone(attributesMapWithXpath, currentAttribute);
                }
            }

            // Log Attribute Map in log file.
            LOGGER.debug(() -> "Attributes Map with Xpath " + attributesMapWithXpath);

            // Adding schema and custom column xpaths (dynamic)
            _attributesMap.putAll(getSchemaAttributeMap());
            // Custom xpaths are built from _attributes as it is now, helper names included.
            _attributesMap.putAll(getCustomAttributeXpathMap(_attributes));

            // Add rescind and Corrected State tags Xpath in _attributesMap
            _attributesMap.putAll(WorkDayCommonHelperUtility.getRescindOrCorrectedXpath(_responsePrefix));

            // Adding the dynamic xpath attributes xpaths
            _attributesMap.putAll(attributesMapWithXpath);

        } else {
            /*
            If attributesMapWithXpath is empty then add Schema attributes and Custom attributes xpaths only in _attributesMap.
             */
            _attributesMap.putAll(getSchemaAttributeMap());
            // Without persisted xpaths, neither rescind/corrected xpaths nor dynamic mobile and
            // telephone xpaths are added.
            _attributesMap.putAll(getCustomAttributeXpathMap(_attributes));
        }

        // Adding Organization Xpath only if a specific organization or organizations are provided
        if (WorkDayCommonHelperUtility.isSpecificOrgProvided(config)) {

            // Comma-separated list of organization reference IDs, split by csvToList.
            String organizations = config.getString("Organization_Reference_ID");

            // Adding organizationAttribute as a new attribute
            String organizationAttribute = "Organization_Reference_ID";
            // This attribute is added after the other helper names and is not among those removed
            // below, so it stays in _attributes.
            _attributes.add(organizationAttribute);

            // Add Organization Reference xpath in _attributesMap
            String xpath = WorkDayCommonHelperUtility.getSpecificOrganizationReferenceIDXpath(Util.csvToList(organizations), _responsePrefix);
            _attributesMap.put(organizationAttribute, xpath);
        }

        // Create xslt request xml from _attributesMap
        xsltRequest = createXSLTXmlFromMap(_attributesMap);

        // Print xsltRequest in log
        LOGGER.debug(() -> "XSLT File :" + xsltRequest);

        /*
        Now removing the attributes from the _attributes list that were only added for the XSLT request
         */
        _attributes.remove("IS_ACTIVE");

        if (_attributes.contains("WORKER_STATUS")) {
            _attributes.remove("IS_RETIRED");
            _attributes.remove("IS_TERMINATED");
        }

        _attributes.remove("PHONE_HOME_DESCRIPTOR");
        _attributes.remove("PHONE_WORK_DESCRIPTOR");

        if (_attributes.contains("ADDITIONAL_PHONE_HOME_DESCRIPTOR")) {
            _attributes.remove("ADDITIONAL_PHONE_HOME_DESCRIPTOR");
        }
        if (_attributes.contains("ADDITIONAL_PHONE_WORK_DESCRIPTOR")) {
            _attributes.remove("ADDITIONAL_PHONE_WORK_DESCRIPTOR");
        }

        _attributes.remove("CHECK_LATEST_WORKER_RECORD");
        _attributes.remove("IS_RESCIND");
        _attributes.remove("IS_CORRECTED");
        _attributes.remove("HOME_COUNTRY");

        if (isOpRead) {
            // We have already populated values for the above attributes, hence removing it afterwards
            if (removePrimaryPhoneHomeAttr) {
                _attributes.remove("PHONE_HOME");
            }
            if (removePrimaryPhoneWorkAttr) {
                _attributes.remove("PHONE_WORK");
            }
            if (removePrimaryEmailHomeAttr) {
                _attributes.remove("EMAIL_ADDRESS_HOME");
            }
            if (removePrimaryEmailWorkAttr) {
                _attributes.remove("EMAIL_ADDRESS_WORK");
            }
            _attributes.remove("ADDITIONAL_PHONE_WORK_WID");
            _attributes.remove("ADDITIONAL_PHONE_HOME_WID");
            _attributes.remove("PRIMARY_PHONE_WORK_WID");
            _attributes.remove("PRIMARY_PHONE_HOME_WID");
            _attributes.remove("ADDITIONAL_EMAIL_WORK_WID");
            _attributes.remove("ADDITIONAL_EMAIL_HOME_WID");
            _attributes.remove("PRIMARY_EMAIL_WORK_WID");
            _attributes.remove("PRIMARY_EMAIL_HOME_WID");
        }
    }

    /**
     * Builds the xpath of a work or home mobile/telephone attribute, stores it in
     * attributesMapWithXpath and persists that map in the connector state.
     */
    private void createXpathForMobileAndTelephone(Map<String, String> attributesMapWithXpath, String xpathAttribute) {

        // These xpaths use the fixed prefix ns1, not _responsePrefix. They match only public phone
        // data of usage WORK or HOME, with the device type ID inserted between start and end.
        String startXpathForWork = "ns1:Worker_Data/ns1:Personal_Data/ns1:Contact_Data/ns1:Phone_Data[(ns1:Usage_Data[@ns1:Public='true']/ns1:Type_Data/ns1:Type_Reference/ns1:ID[@ns1:type='Communication_Usage_Type_ID'] ='WORK') and (ns1:Phone_Device_Type_Reference/ns1:ID[@ns1:type='Phone_Device_Type_ID']='";

        String startXpathForHome = "ns1:Worker_Data/ns1:Personal_Data/ns1:Contact_Data/ns1:Phone_Data[(ns1:Usage_Data[@ns1:Public='true']/ns1:Type_Data/ns1:Type_Reference/ns1:ID[@ns1:type='Communication_Usage_Type_ID'] ='HOME') and (ns1:Phone_Device_Type_Reference/ns1:ID[@ns1:type='Phone_Device_Type_ID']='";

        String endXpath = null;
        // The version setting must be present; equalsIgnoreCase on a missing value throws
        // NullPointerException. Version 32.1 reads Workday_Traditional_Formatted_Phone, any other
        // version reads Formatted_Phone.
        if (config.getString("version").equalsIgnoreCase("32.1")){
            endXpath = "')]/@ns1:Workday_Traditional_Formatted_Phone";
        }
        else{
            endXpath = "')]/@ns1:Formatted_Phone";
        }


        String centerXpath = null;

        // There is no default case. If no reference ID is found, centerXpath stays null and string
        // concatenation inserts the text "null" into the xpath.
        switch (xpathAttribute) {
            case "WORK_MOBILE":
                centerXpath = createCenterXpath(xpathAttribute, "Mobile");
                break;
            case "WORK_TELEPHONE":
                centerXpath = createCenterXpath(xpathAttribute, "Telephone");
                break;
            case "HOME_MOBILE":
                centerXpath = createCenterXpath(xpathAttribute, "Mobile");
                break;
            case "HOME_TELEPHONE":
                centerXpath = createCenterXpath(xpathAttribute, "Telephone");
                break;
        }

        String xpathForMobileOrTelephone;

        // Create the xpathForMobileOrTelephone whether it is work or home
        if (xpathAttribute.equalsIgnoreCase("WORK_TELEPHONE") || (xpathAttribute.equalsIgnoreCase("WORK_MOBILE"))) {
            xpathForMobileOrTelephone =
                    startXpathForWork
                            + centerXpath
                            + endXpath;
        } else {
            xpathForMobileOrTelephone =
                    startXpathForHome
                            + centerXpath
                            + endXpath;
        }

        // Log xpathForMobileOrTelephone in log file.
        LOGGER.debug(() -> "Xpath for " + xpathAttribute + " is: " + xpathForMobileOrTelephone);

        // Put the xpathForMobileOrTelephone for particular xpathAttribute in attributesMapWithXpath
        attributesMapWithXpath.put(xpathAttribute, xpathForMobileOrTelephone);

        // Set the ConnectorState with name "XpathAttributesMap" as attributesMapWithXpath.
        setConnectorState("XpathAttributesMap", attributesMapWithXpath);
        // Persist the connector state to the application
        saveConnectorState();

        // Logging the persisted attributesMapWithXpath
        LOGGER.diag(() -> "AttributesMapWithXpath is being persisted in application: " + attributesMapWithXpath);

    }

    /**
     * Returns the Phone_Device_Type_ID reference ID for the given phone device type,
     * or null if it is not known.
     */
    private String createCenterXpath(String xpathAttribute, String phoneDeviceType) {

        final Map referenceIdMap = (Map) config.getAttribute("ReferenceIDMap");

        // Now fetching the IDs from MS only if ReferenceIDMap is not empty in application and holds no Phone_Device_Type_ID entries
        if (!Util.isEmpty(referenceIdMap) && Util.isEmpty((Map) referenceIdMap.get("Phone_Device_Type_ID"))) {

            final List<String> refIDList = new ArrayList<>();
            refIDList.add("Phone_Device_Type_ID");

            //Call to fetchReferenceIDsFromMS to get Reference IDs from MS
            fetchReferenceIDsFromMS(refIDList);
        }

        String centerXpath = null;

        if ((null != referenceIdMap) && (null != referenceIdMap.get("Phone_Device_Type_ID"))) {
            final Map phoneDeviceTypeID = (HashMap) referenceIdMap.get("Phone_Device_Type_ID");
            centerXpath = (String) phoneDeviceTypeID.get(phoneDeviceType);
        }

        return centerXpath;
    }

    /**
     * Builds the xpaths of the custom attributes (names ending in "__c") in the given attribute list.
     */
    private Map<String, String> getCustomAttributeXpathMap(ArrayList<String> _attributes) {

        final Map<String, String> customAttributeXpathMap = new HashMap<>();
        // Forming the xpath For the custom attribute.
        final String preXpath = _responsePrefix + ":Worker_Data/" + _responsePrefix + ":Integration_Field_Override_Data["
                + _responsePrefix + ":Field_Reference["
                + _responsePrefix + ":ID[@" + _responsePrefix + ":type='Integration_Document_Field_Name']='";
        final String postXpath = "']]/" + _responsePrefix + ":Value";

        String custXpath = null;
        for (final String schemaAttribute : _attributes) {

            // Construct only for custom attribute and ignore all the other Schema attributes
            if (!schemaAttribute.isEmpty() && schemaAttribute.toLowerCase().endsWith("__c")) {
                String xpath = schemaAttribute.substring(0, schemaAttribute.length() - 3);

                // Adopts the schema's exact spelling of the latest-worker-record attribute when
                // the names match ignoring case. A null field never matches.
                if (schemaAttribute.equalsIgnoreCase(ATTR_LATEST_WORKER_RECORD)) {
                    ATTR_LATEST_WORKER_RECORD = schemaAttribute;
                }

                custXpath = preXpath + xpath + postXpath;
                customAttributeXpathMap.put(schemaAttribute, custXpath);
            }
        }

        return customAttributeXpathMap;
    }

  /**
   * Method builds and returns a Map that contains mapping of Schema ( Identity ) attribute names
   * and the WorkDay xpath to read the values for the attribute.
   */

 
  private Map<String, String> getSchemaAttributeMap() {
    // The version is read from config as text and parsed with Float.parseFloat. A non-numeric
    // value such as "v25" throws NumberFormatException out of this method before any path is
    // built.
    String _stubVersion = this.config.getString("version");
    Float version = null;
    Map<String, String> defaultSchemaAttributeMap = new HashMap<String, String>();
    if (Util.isNotNullOrEmpty(_stubVersion)) {
      version = Float.parseFloat(_stubVersion);
    }
    // version 25 and later use the modified attribute paths
    if (version != null) {
      if (version >= 25.0f) {
        // The version helper fills the map before the fixed entries below. HashMap.put replaces an
        // existing key, so any key set both there and below ends up with the value built in this
        // method.
        getModifiedSchemaAttributesMap(defaultSchemaAttributeMap);
      } else {
        getDefaultSchemaAttributesMap(defaultSchemaAttributeMap);
      }
    } else {
      getDefaultSchemaAttributesMap(defaultSchemaAttributeMap);
    }

    // Every path is relative to a node that has a Worker_Data child and is prefixed with
    // _responsePrefix. With prefix "wd" this one is "wd:Worker_Data/wd:Worker_ID". Set
    // _responsePrefix before this runs, because a null prefix is concatenated as the text "null".
    String FILENUM_ATTR_PATH =
        _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Worker_ID";
    defaultSchemaAttributeMap.put("FILENUMBER", FILENUM_ATTR_PATH);

    // Reads the Descriptor attribute of Worker_Reference, which sits beside Worker_Data under the
    // context node rather than inside it.
    String WORKER_DESCRIPTOR =
        _responsePrefix + ":Worker_Reference/@"
            + _responsePrefix + ":Descriptor";
    defaultSchemaAttributeMap.put(
        "WORKER_DESCRIPTOR", WORKER_DESCRIPTOR);

    String USERID_ATTR_PATH =
        _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":User_ID";
    defaultSchemaAttributeMap.put("USERID", USERID_ATTR_PATH);
    
    String EMAIL_ADDRESS_WORK="";
    // Public and primary WORK email only. A public non-primary one is read by
    // ADDITIONAL_EMAIL_ADDRESS_WORK. An email with Public other than 'true' is matched by none of
    // these keys.
    EMAIL_ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS_WORK", EMAIL_ADDRESS_WORK);
    
    String EMAIL_ADDRESS="";
    // Same expression as EMAIL_ADDRESS_WORK, so both keys return the same value. Editing one does
    // not change the other.
    EMAIL_ADDRESS=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS", EMAIL_ADDRESS);
    String EMAIL_ADDRESS_HOME="";
    // HOME counterpart of EMAIL_ADDRESS_WORK, with the same public and primary filters.
    EMAIL_ADDRESS_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Email_Address";

    defaultSchemaAttributeMap.put("EMAIL_ADDRESS_HOME", EMAIL_ADDRESS_HOME);
    
    String ADDRESS_HOME="";
    
    // The address paths filter on Primary but not on Public. They read the Formatted_Address
    // attribute rather than an element.
    ADDRESS_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS_HOME", ADDRESS_HOME);
    
    String ADDRESS_WORK="";
    
    ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS_WORK", ADDRESS_WORK);
    
    String ADDRESS="";
    
    // Same expression as ADDRESS_WORK, so both keys give the same address.
    ADDRESS=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Address";

    defaultSchemaAttributeMap.put("ADDRESS", ADDRESS);
    
    String CITY="";
    
    // Unlike the address keys above, CITY also requires Public='true'. A primary WORK address that
    // is not public gives no city, even though ADDRESS_WORK still finds it.
    CITY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Municipality";

    defaultSchemaAttributeMap.put("CITY", CITY);
    
    String COST_CENTER_HIERARCHY="";
    
    // Matches only the exact type ID COST_CENTER_HIERARCHY. Unlike COST_CENTER, no second spelling
    // is accepted.
    COST_CENTER_HIERARCHY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER_HIERARCHY']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COST_CENTER_HIERARCHY", COST_CENTER_HIERARCHY);
    
    String Cost_Center="";
    
    // The "|" union accepts either spelling of the organization type ID, COST_CENTER or
    // Cost_Center. The nodes come back in document order, not in the order written here. This key
    // contains a space, unlike COST_CENTER below, which holds the same expression.
    Cost_Center=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("Cost Center", Cost_Center);
    String COST_CENTER="";
    
    // Same expression as "Cost Center". Both keys are filled so either schema name resolves to a
    // path.
    COST_CENTER=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COST_CENTER", COST_CENTER);
    
    String COUNTRY="";
    
    // Filters on the WORK usage type only, with no Primary or Public test. A worker with several
    // work addresses can therefore match more than one country code.
    COUNTRY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Country_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='ISO_3166-1_Alpha-3_Code']";

    defaultSchemaAttributeMap.put("COUNTRY", COUNTRY);
    
    String BUSINESS_SITE_LOCATION_ID="";
    
    BUSINESS_SITE_LOCATION_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Business_Site_Summary_Data/"
    + _responsePrefix + ":Location_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Location_ID']";

    defaultSchemaAttributeMap.put("BUSINESS_SITE_LOCATION_ID", BUSINESS_SITE_LOCATION_ID);
    
    String HOME_COUNTRY="";
    
    // HOME counterpart of COUNTRY, likewise without Primary or Public tests.
    HOME_COUNTRY=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Country_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='ISO_3166-1_Alpha-3_Code']";

    defaultSchemaAttributeMap.put("HOME_COUNTRY", HOME_COUNTRY);
    
    String DEPARTMENT="";
    
    // concat joins the cost center code, two spaces, then the cost center name. Code "C100" and
    // name "Finance" give "C100  Finance". Each union accepts the type ID COST_CENTER or
    // Cost_Center, and concat keeps the first matching node in document order. With no cost center
    // at all the result is just the two spaces, never an empty string.
    DEPARTMENT=
    "concat("
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='COST_CENTER']/"
    + _responsePrefix + ":Organization_Code | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='Cost_Center']/"
    + _responsePrefix + ":Organization_Code,'  ',"
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='COST_CENTER']/"
    + _responsePrefix + ":Organization_Name | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID'] ='Cost_Center']/"
    + _responsePrefix + ":Organization_Name)";

    defaultSchemaAttributeMap.put("DEPARTMENT", DEPARTMENT);
    
    String EMPLOYEE_TYPE="";
    
    EMPLOYEE_TYPE=
    
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Worker_Type_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("EMPLOYEE_TYPE", EMPLOYEE_TYPE);
    
    String FIRST_NAME="";
    
    FIRST_NAME=
    _responsePrefix + ":Worker_Data/"
    +   _responsePrefix + ":Personal_Data/"
    +   _responsePrefix + ":Name_Data/"
    +   _responsePrefix + ":Legal_Name_Data/"
    +   _responsePrefix + ":Name_Detail_Data/"
    +   _responsePrefix + ":First_Name";

    defaultSchemaAttributeMap.put("FIRST_NAME", FIRST_NAME);
    
    String HIREDATE="";
    
    HIREDATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Hire_Date";

    defaultSchemaAttributeMap.put("HIREDATE", HIREDATE);
    
    String IMAGE="";
    
    IMAGE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Photo_Data/"
    + _responsePrefix + ":Image";

    defaultSchemaAttributeMap.put("IMAGE", IMAGE);
    
    String IMAGE_NAME="";
    
    IMAGE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Photo_Data/"
    + _responsePrefix + ":Filename";

    defaultSchemaAttributeMap.put("IMAGE_NAME", IMAGE_NAME);
    
    String IS_EMPLOYEE_TERMINATED="";
    
    IS_EMPLOYEE_TERMINATED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Terminated";

    defaultSchemaAttributeMap.put("IS_EMPLOYEE_TERMINATED", IS_EMPLOYEE_TERMINATED);
    
    String LAST_NAME="";
    
    LAST_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Last_Name";

    defaultSchemaAttributeMap.put("LAST_NAME", LAST_NAME);
    
    String LEGAL_MIDDLE_NAME="";
    
    // Same path as MIDDLE_NAME below; both read the legal middle name.
    LEGAL_MIDDLE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Middle_Name";

    defaultSchemaAttributeMap.put("LEGAL_MIDDLE_NAME", LEGAL_MIDDLE_NAME);
    
    String MANAGER="";
    
    // [last()] takes the last Management_Chain_Data entry of the supervisory chain, in document
    // order.
    MANAGER=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("MANAGER", MANAGER);
    
    String MANAGER_ID="";
    
    // Accepts either an Employee_ID or a Contingent_Worker_ID on the same manager reference, so
    // employee and contingent managers both produce a value.
    MANAGER_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Employee_ID'] | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Management_Chain_Data/"
    + _responsePrefix + ":Worker_Supervisory_Management_Chain_Data/"
    + _responsePrefix + ":Management_Chain_Data[last()]/"
    + _responsePrefix + ":Manager_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Contingent_Worker_ID']";

    defaultSchemaAttributeMap.put("MANAGER_ID", MANAGER_ID);
    
    String MIDDLE_NAME="";
    
    // Same path as LEGAL_MIDDLE_NAME.
    MIDDLE_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Legal_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/"
    + _responsePrefix + ":Middle_Name";

    defaultSchemaAttributeMap.put("MIDDLE_NAME", MIDDLE_NAME);
    
    String ON_LEAVE="";
    
    // [1] reads only the first Leave_Status_Date entry; later entries are ignored.
    ON_LEAVE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Leave_Status_Date[1]/@"
    + _responsePrefix + ":On_Leave";

    defaultSchemaAttributeMap.put("ON_LEAVE", ON_LEAVE);
    
    String PHONE_HOME="";
    
    // The union covers both the Formatted_Phone and Workday_Traditional_Formatted_Phone attributes
    // of the same phone. When read as one string, which attribute comes first depends on the XPath
    // engine, since attribute order is not fixed.
    PHONE_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("PHONE_HOME", PHONE_HOME);
    
    String PHONE_HOME_DESCRIPTOR="";
    
    // Takes the device type either as the Descriptor attribute or as the Phone_Device_Type_ID
    // value. Both can match for one phone.
    PHONE_HOME_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("PHONE_HOME_DESCRIPTOR", PHONE_HOME_DESCRIPTOR);
    
    String PHONE_WORK="";
    
    PHONE_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("PHONE_WORK", PHONE_WORK);
    
    String PHONE_WORK_DESCRIPTOR="";
    
    PHONE_WORK_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='true']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("PHONE_WORK_DESCRIPTOR", PHONE_WORK_DESCRIPTOR);
    
    String POSTAL_CODE="";
    
    // Like COUNTRY, this matches any WORK address regardless of Primary or Public.
    POSTAL_CODE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Address_Data["
    + _responsePrefix + ":Usage_Data/"
    + _responsePrefix + ":Type_Data/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Postal_Code";

    defaultSchemaAttributeMap.put("POSTAL_CODE", POSTAL_CODE);
    
    String TERMINATION_DATE="";
    
    TERMINATION_DATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Termination_Date";

    defaultSchemaAttributeMap.put("TERMINATION_DATE", TERMINATION_DATE);
    
    String TIME_TYPE="";
    
    TIME_TYPE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Position_Data/"
    + _responsePrefix + ":Position_Time_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Position_Time_Type_ID']";

    defaultSchemaAttributeMap.put("TIME_TYPE", TIME_TYPE);
    
    String WORKER_NAME="";
    
    // Reads the Formatted_Name attribute of the preferred name. FIRST_NAME and LAST_NAME come from
    // the legal name, so the two can differ.
    WORKER_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Name_Data/"
    + _responsePrefix + ":Preferred_Name_Data/"
    + _responsePrefix + ":Name_Detail_Data/@"
    + _responsePrefix + ":Formatted_Name";

    defaultSchemaAttributeMap.put("WORKER_NAME", WORKER_NAME);
    
    String TEAM="";
    
    // TEAM matches on the Descriptor attribute, which is display text, not an ID. A descriptor
    // spelled differently, even only in case, does not match.
    TEAM=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference[@"
    + _responsePrefix + ":Descriptor='TEAM']]/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("TEAM", TEAM);
    
    String DIVISION="";
    
    // Also matches on Descriptor text, here 'Sales Channel', with the same exact-spelling rule as
    // TEAM.
    DIVISION=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference[@"
    + _responsePrefix + ":Descriptor='Sales Channel']]/"
    + _responsePrefix + ":Organization_Name";
    

    defaultSchemaAttributeMap.put("DIVISION", DIVISION);
    
    String CHECK_LATEST_WORKER_RECORD="";
    
    // Selects the Integration_Field_Override_Data element itself rather than a value inside it.
    // The element is identified by the Integration_Document_Field_Name ID LATEST_WORKER_RECORD.
    CHECK_LATEST_WORKER_RECORD=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Integration_Field_Override_Data["
    + _responsePrefix + ":Field_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Integration_Document_Field_Name']='LATEST_WORKER_RECORD']]";

    defaultSchemaAttributeMap.put("CHECK_LATEST_WORKER_RECORD", CHECK_LATEST_WORKER_RECORD);
    
    String ADDITIONAL_PHONE_HOME="";
    
    // Primary='false' selects additional public HOME phones, the counterpart of PHONE_HOME, with
    // the same two formatted-phone attributes.
    ADDITIONAL_PHONE_HOME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME", ADDITIONAL_PHONE_HOME);
    
    String ADDITIONAL_PHONE_HOME_DESCRIPTOR="";
    
    ADDITIONAL_PHONE_HOME_DESCRIPTOR=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME_DESCRIPTOR", ADDITIONAL_PHONE_HOME_DESCRIPTOR);
    
    String ADDITIONAL_PHONE_WORK="";
    
    // Additional public WORK phones, the Primary='false' counterpart of PHONE_WORK.
    ADDITIONAL_PHONE_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Formatted_Phone"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/@"
    + _responsePrefix + ":Workday_Traditional_Formatted_Phone";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK", ADDITIONAL_PHONE_WORK);
    
    String ADDITIONAL_PHONE_WORK_DESCRIPTOR="";
    
    ADDITIONAL_PHONE_WORK_DESCRIPTOR =

    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/@"
    + _responsePrefix + ":Descriptor"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Phone_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Phone_Device_Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Phone_Device_Type_ID']";
    

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK_DESCRIPTOR", ADDITIONAL_PHONE_WORK_DESCRIPTOR);
    
    String ADDITIONAL_EMAIL_ADDRESS_WORK="";
    
    // Public non-primary WORK emails. A worker with several yields several nodes.
    ADDITIONAL_EMAIL_ADDRESS_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK']/"
    + _responsePrefix + ":Email_Address";   
    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_ADDRESS_WORK", ADDITIONAL_EMAIL_ADDRESS_WORK);
    
    String ADDITIONAL_EMAIL_ADDRESS_HOME="";
    
    ADDITIONAL_EMAIL_ADDRESS_HOME=
    
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Personal_Data/"
    + _responsePrefix + ":Contact_Data/"
    + _responsePrefix + ":Email_Address_Data["
    + _responsePrefix + ":Usage_Data[@"
    + _responsePrefix + ":Public='true']/"
    + _responsePrefix + ":Type_Data[@"
    + _responsePrefix + ":Primary='false']/"
    + _responsePrefix + ":Type_Reference/"
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME']/"
    + _responsePrefix + ":Email_Address";
    
    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_ADDRESS_HOME", ADDITIONAL_EMAIL_ADDRESS_HOME);
    
    String IS_ACTIVE="";
    
    IS_ACTIVE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Active";

    defaultSchemaAttributeMap.put("IS_ACTIVE", IS_ACTIVE);
    
    String IS_TERMINATED="";
    
    // Same path as IS_EMPLOYEE_TERMINATED, so both keys give the same value.
    IS_TERMINATED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Terminated";

    defaultSchemaAttributeMap.put("IS_TERMINATED", IS_TERMINATED);
    
    String IS_RETIRED="";
    
    IS_RETIRED=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Retired";

    defaultSchemaAttributeMap.put("IS_RETIRED", IS_RETIRED);
    
    String CONTRACT_END_DATE="";
    
    CONTRACT_END_DATE=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Contract_Data/"
    + _responsePrefix + ":Contract_End_Date";

    defaultSchemaAttributeMap.put("CONTRACT_END_DATE", CONTRACT_END_DATE);
    
    String LAST_DAY_OF_WORK="";
    
    LAST_DAY_OF_WORK=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Termination_Last_Day_of_Work";

    defaultSchemaAttributeMap.put("LAST_DAY_OF_WORK", LAST_DAY_OF_WORK);
    
    String ORGANIZATION_NAME="";
    
    // Matches on the Descriptor text 'Business Unit'. The space before '=' has no effect on the
    // comparison.
    ORGANIZATION_NAME=
    	_responsePrefix + ":Worker_Data/"
    	+ _responsePrefix + ":Organization_Data/"
    	+ _responsePrefix + ":Worker_Organization_Data/"
    	+ _responsePrefix + ":Organization_Data["
    	+ _responsePrefix + ":Organization_Type_Reference[@"
    	+ _responsePrefix + ":Descriptor ='Business Unit']]/"
    	+ _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("ORGANIZATION_NAME", ORGANIZATION_NAME);
    
    String COST_CENTER_REFERENCE_ID="";
    
    // Same COST_CENTER / Cost_Center union as COST_CENTER, but it reads Organization_Reference_ID
    // instead of the name.
    COST_CENTER_REFERENCE_ID=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='COST_CENTER']]/"
    + _responsePrefix + ":Organization_Reference_ID"
    + " | "
    + _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference["
    + _responsePrefix + ":ID[@"
    + _responsePrefix + ":type='Organization_Type_ID']='Cost_Center']]/"
    + _responsePrefix + ":Organization_Reference_ID";

    defaultSchemaAttributeMap.put("COST_CENTER_REFERENCE_ID", COST_CENTER_REFERENCE_ID);
    
    String PRIMARY_TERMINATION_REASON="";
    
    PRIMARY_TERMINATION_REASON=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Employment_Data/"
    + _responsePrefix + ":Worker_Status_Data/"
    + _responsePrefix + ":Primary_Termination_Reason_Reference/@"
    + _responsePrefix + ":Descriptor";

    defaultSchemaAttributeMap.put("PRIMARY_TERMINATION_REASON", PRIMARY_TERMINATION_REASON);
    
    String COMPANY_NAME="";
    
    // Matches on the Organization_Type_ID value COMPANY. The space before the predicate bracket is
    // allowed in XPath and changes nothing.
    COMPANY_NAME=
    _responsePrefix + ":Worker_Data/"
    + _responsePrefix + ":Organization_Data/"
    + _responsePrefix + ":Worker_Organization_Data/"
    + _responsePrefix + ":Organization_Data["
    + _responsePrefix + ":Organization_Type_Reference/"
    + _responsePrefix + ":ID [@"
    + _responsePrefix + ":type='Organization_Type_ID']='COMPANY']/"
    + _responsePrefix + ":Organization_Name";

    defaultSchemaAttributeMap.put("COMPANY_NAME", COMPANY_NAME);

    // Added only when _attributes is not empty and contains FUTURE_ACTION exactly. Otherwise the
    // key is absent and a lookup on the returned map gives null.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_ACTION")) {
      String FUTURE_ACTION="";
      
      // Five branches joined by "|", one per business process type. Each returns the matched ID
      // text itself, for example "Hire Employee" for a hire entry. A worker with several matching
      // log entries yields several nodes, in document order.
      FUTURE_ACTION=
      _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "| "
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Onboarding']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data/"
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type'] ";

      defaultSchemaAttributeMap.put("FUTURE_ACTION", FUTURE_ACTION);
    }

    // Same gate as FUTURE_ACTION. The path reads Transaction_Effective_Moment from log data whose
    // type ID is one of the same five business process types.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_DATE")) {
      
      String FUTURE_DATE="";
      
      FUTURE_DATE=
      _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='Onboarding']]/"
          + _responsePrefix + ":Transaction_Effective_Moment "
          + "|"
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Transaction_Log_Entry_Data/"
          + _responsePrefix + ":Transaction_Log_Entry/"
          + _responsePrefix + ":Transaction_Log_Data["
          + _responsePrefix + ":Transaction_Log_Type_Reference["
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']]/"
          + _responsePrefix + ":Transaction_Effective_Moment ";

      defaultSchemaAttributeMap.put("FUTURE_DATE", FUTURE_DATE);
    }

    // Same gate again. The branches here read Transaction_Log_Description instead of the ID or the
    // moment.
    if (!Util.isEmpty(_attributes)
        && _attributes.contains("FUTURE_ACTION_DESCRIPTION")) {
      String FUTURE_ACTION_DESCRIPTION="";
      
      // The branches list the types in a different order from FUTURE_ACTION and FUTURE_DATE. That
      // changes nothing, because a union returns nodes in document order.
      FUTURE_ACTION_DESCRIPTION =
          _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Hire Employee']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Terminate Employee']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Onboarding']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='Contract Contingent Worker']]/"
              + _responsePrefix + ":Transaction_Log_Description "
              + "|"
              + _responsePrefix + ":Worker_Data/"
              + _responsePrefix + ":Transaction_Log_Entry_Data/"
              + _responsePrefix + ":Transaction_Log_Entry/"
              + _responsePrefix + ":Transaction_Log_Data["
              + _responsePrefix + ":Transaction_Log_Type_Reference["
              + _responsePrefix + ":ID[@"
              + _responsePrefix + ":type='Business_Process_Type']='End Contingent Worker Contract']]/"
              + _responsePrefix + ":Transaction_Log_Description ";

      defaultSchemaAttributeMap.put("FUTURE_ACTION_DESCRIPTION", FUTURE_ACTION_DESCRIPTION);
    }
    
    String PRIMARY_PHONE_HOME_WID="";
    
    // This builds one string, not a node list. concat turns each path into the text of its first
    // match, giving "WID^device type ID###". A home phone with WID "a1" and device type "Mobile"
    // gives "a1^Mobile###". A worker with no public primary home phone gives "^###", so the "###"
    // end marker is always present.
    PRIMARY_PHONE_HOME_WID =
        "concat("
        	+ _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Personal_Data/"
            + _responsePrefix + ":Contact_Data/"
            + _responsePrefix + ":Phone_Data["
            + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Phone_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"^\","
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Phone_Device_Type_Reference/"
          + _responsePrefix + ":ID[@ns1:type='Phone_Device_Type_ID']," + "\""
          + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_PHONE_HOME_WID", PRIMARY_PHONE_HOME_WID);

    String PRIMARY_PHONE_WORK_WID="";
    
    // Same layout as PRIMARY_PHONE_HOME_WID, for the WORK usage type. Keep the "^" and "###"
    // separators identical in both so the two values share one shape.
    PRIMARY_PHONE_WORK_WID =
        "concat("
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
          + "]/"
          + _responsePrefix + ":Phone_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"^\","
          + _responsePrefix + ":Worker_Data/"
          + _responsePrefix + ":Personal_Data/"
          + _responsePrefix + ":Contact_Data/"
          + _responsePrefix + ":Phone_Data["
          + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
          + "]/" 
          + _responsePrefix + ":Phone_Device_Type_Reference/"
          + _responsePrefix + ":ID[@ns1:type='Phone_Device_Type_ID'],"
            + "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_PHONE_WORK_WID", PRIMARY_PHONE_WORK_WID);
    
    String ADDITIONAL_PHONE_HOME_WID="";
    
    // This is not wrapped in concat, so it stays a node set of every public non-primary HOME phone
    // WID. A worker can have several. Read as a single string it gives only the first in document
    // order, with no "###" marker.
    ADDITIONAL_PHONE_HOME_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Phone_Data[("
    		+ _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')]/"
    		+ _responsePrefix + ":Phone_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_HOME_WID", ADDITIONAL_PHONE_HOME_WID);
    
    String ADDITIONAL_PHONE_WORK_WID="";
    
    // WORK counterpart of ADDITIONAL_PHONE_HOME_WID. It is also a plain node set without the "###"
    // marker.
    ADDITIONAL_PHONE_WORK_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Phone_Data[("
    		+ _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')]/"
    		+ _responsePrefix + ":Phone_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_PHONE_WORK_WID", ADDITIONAL_PHONE_WORK_WID);
    
    String PRIMARY_EMAIL_HOME_WID="";
    
    // Only two parts here: the email WID followed by "###". A WID "e7" gives "e7###", and a worker
    // without a matching email gives just "###". Unlike the phone WID values, there is no "^"
    // section.
    PRIMARY_EMAIL_HOME_WID =
    		"concat("
          	+ _responsePrefix + ":Worker_Data/"
            + _responsePrefix + ":Personal_Data/"
            + _responsePrefix + ":Contact_Data/"
            + _responsePrefix + ":Email_Address_Data["
            + "(" + _responsePrefix + ":Usage_Data[@"
          + _responsePrefix + ":Public='true']/"
          + _responsePrefix + ":Type_Data[@"
          + _responsePrefix + ":Primary='true']/"
          + _responsePrefix + ":Type_Reference/"
          + _responsePrefix + ":ID[@"
          + _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
          + "]/"
          + _responsePrefix + ":Email_Reference/"
          + _responsePrefix + ":ID[@ns1:type='WID'],"
          + "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_EMAIL_HOME_WID", PRIMARY_EMAIL_HOME_WID);
    
    String PRIMARY_EMAIL_WORK_WID="";
    
    // WORK counterpart of PRIMARY_EMAIL_HOME_WID, with the same "WID###" shape.
    PRIMARY_EMAIL_WORK_WID =
    		"concat("
    		+ _responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='true']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID'],"
    		+ "\"" + "###" + "\"" + ")";

    defaultSchemaAttributeMap.put("PRIMARY_EMAIL_WORK_WID", PRIMARY_EMAIL_WORK_WID);
    
    String ADDITIONAL_EMAIL_HOME_WID="";
    
    // A plain node set of non-primary public HOME email WIDs, so it lacks the "###" marker that
    // PRIMARY_EMAIL_HOME_WID always carries.
    ADDITIONAL_EMAIL_HOME_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='HOME')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_HOME_WID", ADDITIONAL_EMAIL_HOME_WID);
    
    String ADDITIONAL_EMAIL_WORK_WID="";
    
    // WORK counterpart of ADDITIONAL_EMAIL_HOME_WID, with the same plain node-set form.
    ADDITIONAL_EMAIL_WORK_WID =
    		_responsePrefix + ":Worker_Data/"
    		+ _responsePrefix + ":Personal_Data/"
    		+ _responsePrefix + ":Contact_Data/"
    		+ _responsePrefix + ":Email_Address_Data["
    		+ "(" + _responsePrefix + ":Usage_Data[@"
    		+ _responsePrefix + ":Public='true']/"
    		+ _responsePrefix + ":Type_Data[@"
    		+ _responsePrefix + ":Primary='false']/"
    		+ _responsePrefix + ":Type_Reference/"
    		+ _responsePrefix + ":ID[@"
    		+ _responsePrefix + ":type='Communication_Usage_Type_ID'] ='WORK')"
    		+ "]/"
    		+ _responsePrefix + ":Email_Reference/"
    		+ _responsePrefix + ":ID[@ns1:type='WID']";

    defaultSchemaAttributeMap.put("ADDITIONAL_EMAIL_WORK_WID", ADDITIONAL_EMAIL_WORK_WID);
    
    // A new HashMap is built on every call, so changes a caller makes to it do not carry into
    // later calls.
    return defaultSchemaAttributeMap;
  }
    private static final ConnectorLogger LOGGER;

    private static final String SCHEMA_CLASS = "CLASS";

    private static final String SCHEMA_JOBCODE = "JOBCODE";

    private static final String SCHEMA_JOBTITLE = "JOBTITLE";

    private static final String SCHEMA_LOCATION = "LOCATION";

    private static final String SCHEMA_FULL_PARTTIME = "FULLPARTTIME";

    private static final String SCHEMA_ADDRESS_LINE_1 = "ADDRESS_LINE_1";

    private static final String SCHEMA_STATE = "STATE";

    private static final String SCHEMA_COUNTRY_CODE = "COUNTRY_CODE";

    /**
     * Fills the map with XPath expressions that read position data below Worker_Job_Data.
     */
    public void getModifiedSchemaAttributesMap(Map<String, String> defaultSchemaAttributeMap) {
        // Three values joined by two spaces. For example, "Analyst", "Full_time" and "Regular"
        // give "Analyst  Full_time  Regular". A missing node adds an empty string, so both
        // separators stay: "Analyst    Regular".
        defaultSchemaAttributeMap.put(SCHEMA_CLASS, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'],'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Worker_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Employee_Type_ID'])")
                .toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBCODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Job_Profile_Summary_Data/").append(_responsePrefix)
                .append(":Job_Profile_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix).append(":type='Job_Profile_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBTITLE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Title").toString());
        defaultSchemaAttributeMap.put(SCHEMA_LOCATION, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Name").toString());
        // Same as CLASS without the worker type: "Analyst" and "Full_time" give "Analyst
        // Full_time".
        defaultSchemaAttributeMap.put(SCHEMA_FULL_PARTTIME, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'])").toString());
        // The predicate tests the attribute named Type with a capital T, unlike the lower-case
        // type used by the ID references.
        defaultSchemaAttributeMap.put(SCHEMA_ADDRESS_LINE_1, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Address_Line_Data[@").append(_responsePrefix)
                .append(":Type = 'ADDRESS_LINE_1']").toString());
        // STATE takes the ID of type Country_Region_ID under Address_Data.
        defaultSchemaAttributeMap.put(SCHEMA_STATE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Region_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Country_Region_ID']").toString());
        // COUNTRY_CODE takes the ID of type ISO_3166-1_Numeric-3_Code, not the alpha code.
        defaultSchemaAttributeMap.put(SCHEMA_COUNTRY_CODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Worker_Job_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='ISO_3166-1_Numeric-3_Code']").toString());
    }

    /**
     * Fills the map with XPath expressions that read position data directly below Employment_Data.
     */
    public void getDefaultSchemaAttributesMap(Map<String, String> defaultSchemaAttributeMap) {
        // These keys are the same as in getModifiedSchemaAttributesMap, so whichever of the two
        // methods runs last decides the paths. Here Position_Data sits directly under
        // Employment_Data, with no Worker_Job_Data step.
        defaultSchemaAttributeMap.put(SCHEMA_CLASS, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'],'  ',").append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Worker_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Employee_Type_ID'])")
                .toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBCODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Job_Profile_Summary_Data/").append(_responsePrefix)
                .append(":Job_Profile_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix).append(":type='Job_Profile_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_JOBTITLE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Title").toString());
        defaultSchemaAttributeMap.put(SCHEMA_LOCATION, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Name").toString());
        defaultSchemaAttributeMap.put(SCHEMA_FULL_PARTTIME, new StringBuilder().append("concat(")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Title,'  ',")
                .append(_responsePrefix).append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Position_Time_Type_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Position_Time_Type_ID'])").toString());
        defaultSchemaAttributeMap.put(SCHEMA_ADDRESS_LINE_1, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Address_Line_Data[@").append(_responsePrefix)
                .append(":Type = 'ADDRESS_LINE_1']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_STATE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Region_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='Country_Region_ID']").toString());
        defaultSchemaAttributeMap.put(SCHEMA_COUNTRY_CODE, new StringBuilder().append(_responsePrefix)
                .append(":Worker_Data/").append(_responsePrefix)
                .append(":Employment_Data/").append(_responsePrefix)
                .append(":Position_Data/").append(_responsePrefix)
                .append(":Business_Site_Summary_Data/").append(_responsePrefix)
                .append(":Address_Data/").append(_responsePrefix)
                .append(":Country_Reference/").append(_responsePrefix)
                .append(":ID[@").append(_responsePrefix)
                .append(":type='ISO_3166-1_Numeric-3_Code']").toString());
    }

    /**
     * Builds the XSLT stylesheet that turns each worker of the response into an object,
     * one element per requested attribute; start and end may be overridden in the config.
     */
    private String createXSLTXmlFromMap(Map<String, String> defaultAttributeMap) throws ConnectorException {
        String XSLTStart, XSLTCentre = "", XSLTEnd;

        try {
            // The prefix is read before the stylesheet is built because the root template binds it
            // to urn:com.workday/bsvc; a null or empty setting keeps the current _responsePrefix.
            String prefix = config.getString("responsePrefix");
            if (Util.isNotNullOrEmpty(prefix)) {
                _responsePrefix = prefix;
                LOGGER.diag(() -> {
                    return new StringBuilder().append("Response prefix used ").append(_responsePrefix).toString();
                });
            }
            // The map's expressions carry whatever prefix _responsePrefix held when they were
            // built, but this header declares only the current one, so the two must match for the
            // paths to resolve.
            XSLTStart = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" /><xsl:template match=\"/\" xmlns:")
                    .append(_responsePrefix)
                    .append("=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<results>")
                    .append("<xsl:for-each select=\"").append(_responsePrefix)
                    .append(":Get_Workers_Response/").append(_responsePrefix)
                    .append(":Response_Data/").append(_responsePrefix)
                    .append(":Worker\">").append("<object>")
                    .append("<xsl:attribute name=\"id\">").append("<xsl:value-of select=\"").append(_responsePrefix)
                    .append(":Worker_Data/").append(_responsePrefix).append(":Worker_ID\" />")
                    .append("</xsl:attribute>").toString();
            // The closing tags must mirror the header's order: object, for-each, results,
            // template, stylesheet.
            XSLTEnd = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
            // With an empty map no elements are added, and each object holds only its id attribute
            // taken from Worker_Data/Worker_ID.
            if (!Util.isEmpty(defaultAttributeMap)) {
                // Elements follow the map's iteration order, so their order in the output depends
                // on the Map implementation the caller passes.
                for (Map.Entry entry : defaultAttributeMap.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // Only keys listed in _attributes produce elements; other map entries are
                    // skipped. A null _attributes throws here, and the catch block below rethrows
                    // it through the exception handler.
                    if (_attributes.contains(key)) {
                        // The four *_WID keys are checked first and case-insensitively, and their
                        // map value is never used. They are built from the Home or Work type
                        // alone, whether or not the schema marks them multi-valued.
                        if (key.equalsIgnoreCase("ADDITIONAL_PHONE_HOME_WID")) {
                            String attributeXSLT = createXSLTForAdditionalPhoneReferenceID("Home".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_PHONE_WORK_WID")) {
                            String attributeXSLT = createXSLTForAdditionalPhoneReferenceID("Work".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_HOME_WID")) {
                            String attributeXSLT = createXSLTForAdditionalEmailReferenceID("Home".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_WORK_WID")) {
                            String attributeXSLT = createXSLTForAdditionalEmailReferenceID("Work".toUpperCase(), key);
                            XSLTCentre = XSLTCentre + attributeXSLT;
                        } else {
                            // The multi-value check looks up the schema, so the same key can
                            // produce a single element or a multi-value element depending on the
                            // schema.
                            if (WorkDayCommonHelperUtility.isMultiValueAttribute(key, schema)) {
                                // These additional phone and email keys also ignore their map
                                // value and build their XPath from the upper-cased type.
                                if (key.equalsIgnoreCase("ADDITIONAL_PHONE_WORK")) {
                                    String attributeXSLT = createXSLTForAdditionalPhone("Work".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_PHONE_HOME")) {
                                    String attributeXSLT = createXSLTForAdditionalPhone("Home".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
                                    String attributeXSLT = createXSLTForAdditionalEmail("Work".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else if (key.equalsIgnoreCase("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
                                    String attributeXSLT = createXSLTForAdditionalEmail("Home".toUpperCase(), key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                } else {
                                    String attributeXSLT = WorkDayCommonHelperUtility.createCentreElementForMultivalueXPath(value, key);
                                    XSLTCentre = XSLTCentre + attributeXSLT;
                                }
                            } else {
                                String attributeXSLT = WorkDayCommonHelperUtility.createCentreElement(value, key);
                                XSLTCentre = XSLTCentre + attributeXSLT;
                            }
                        }
                    }
                }
            }
            // A non-empty XSLTStart in the config replaces the whole generated header, but the
            // attribute elements stay as built. The replacement must therefore declare the same
            // prefix and open results, for-each and object itself.
            if (Util.isNotNullOrEmpty(config.getString("XSLTStart"))) {
                LOGGER.debug(() -> {
                    return "XSLTStart attribute found in application config. replacing it in xslt";
                });
                XSLTStart = config.getString("XSLTStart");
            }
            // A replacement XSLTEnd must close exactly what the start opened, or the stylesheet is
            // not well-formed XML.
            if (Util.isNotNullOrEmpty(config.getString("XSLTEnd"))) {
                LOGGER.debug(() -> {
                    return "XSLTEnd attribute found in application config. replacing it in xslt";
                });
                XSLTEnd = config.getString("XSLTEnd");
            }
            return XSLTStart + XSLTCentre + XSLTEnd;
        } catch (Exception e) {
            LOGGER.error(() -> {
                return new StringBuilder().append("Error occurred in createing XSLT from map :").append(e).toString();
            });
            throw WorkDayExceptionHandler.exceptionBucketing(e);
        }
    }

    private String createXSLTForAdditionalPhone(String type,String schemaAttr) {
        String versionSpecificPhoneFormat = null;
        // Version "32.1" reads the phone number from the Workday_Traditional_Formatted_Phone
        // attribute, and every other version reads it from Formatted_Phone.
        if (config.getString("version").equalsIgnoreCase("32.1")) {
            versionSpecificPhoneFormat = "Workday_Traditional_Formatted_Phone";
        } else {
            versionSpecificPhoneFormat = "Formatted_Phone";
        }
        // This picks the public, non-primary phones whose usage type ID equals type. Each match is
        // written as "<number>^<device type ID>###", so two matches give "n1^d1###n2^d2###". The
        // type is placed inside a single-quoted XPath literal, so it must not contain a single
        // quote. _responsePrefix must be set first, or the path starts with "null:".
        String phoneXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Phone_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+"@"+_responsePrefix+":"+versionSpecificPhoneFormat+"\""+"/>"+"^"
                +"<xsl:value-of select=\"concat("+_responsePrefix+":Phone_Device_Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Phone_Device_Type_ID'],'"+"###"+"')\"/>"
                +"</xsl:for-each></xsl:element>";
        return phoneXslt;
    }

    private String createXSLTForAdditionalPhoneReferenceID(String type,String schemaAttr) {
        // This uses the same selection as createXSLTForAdditionalPhone but writes the phone WID in
        // place of the number. Because the matches come out in the same document order, the
        // entries line up one to one with that attribute for the same type.
        String phoneXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Phone_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+_responsePrefix+":Phone_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='WID']\""+"/>"+"^"
                +"<xsl:value-of select=\"concat("+_responsePrefix+":Phone_Device_Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Phone_Device_Type_ID'],'"+"###"+"')\"/>"
                +"</xsl:for-each></xsl:element>";
        return phoneXslt;
    }

    private String createXSLTForAdditionalEmail(String type,String schemaAttr) {
        // This picks the public, non-primary email addresses for the given usage type and ends
        // each one with "###", with no device part.
        String emailXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                +"<xsl:for-each select=\""+_responsePrefix+":Worker_Data/"+_responsePrefix+":Personal_Data/"+_responsePrefix+":Contact_Data/"+_responsePrefix+":Email_Address_Data["+_responsePrefix+":Usage_Data[@"+_responsePrefix+":Public='true']/"+_responsePrefix+":Type_Data[@"+_responsePrefix+":Primary='false']/"+_responsePrefix+":Type_Reference/"+_responsePrefix+":ID[@"+_responsePrefix+":type='Communication_Usage_Type_ID'] ='"+type+"']\">"
                +"<xsl:value-of select=\""+"concat("+_responsePrefix+":Email_Address,'"+"###"+"')"+"\""+"/>"
                +"</xsl:for-each></xsl:element>";
        return emailXslt;
    }

    private String createXSLTForAdditionalEmailReferenceID(String type,String schemaAttr) {
        // This uses the same selection as createXSLTForAdditionalEmail but writes the email WID,
        // so the entries line up one to one with the addresses.
        String emailXslt = "<xsl:element name=\"attribute\"><xsl:attribute name=\"name\">"+schemaAttr+"</xsl:attribute>"
                + "<xsl:for-each select=\""
                + _responsePrefix+":Worker_Data/"
                + _responsePrefix+":Personal_Data/"
                + _responsePrefix+":Contact_Data/"
                + _responsePrefix+":Email_Address_Data["
                + _responsePrefix+":Usage_Data[@"
                + _responsePrefix+":Public='true']/"
                + _responsePrefix+":Type_Data[@"
                + _responsePrefix+":Primary='false']/"
                + _responsePrefix+":Type_Reference/"
                + _responsePrefix+":ID[@"
                + _responsePrefix+":type='Communication_Usage_Type_ID'] "
                + "='"+type+"']\">"
                + "<xsl:value-of select=\""+"concat("
                + _responsePrefix+":Email_Reference/"
                + _responsePrefix+":ID[@"
                + _responsePrefix+":type='WID'],'"+"###"+"')"+"\""+"/>"
                + "</xsl:for-each></xsl:element>";
        return emailXslt;
    }

    /**
     * The result is keyed by object id. An attribute with any value children becomes the list of
     * their trimmed texts, and otherwise its own trimmed text. A later object with the same id
     * replaces the earlier one.
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Map<String, Object>> getReferenceIDsFromXMLResponse(String formattedXmlResponse)
            throws Exception {

        Map<String, Map<String, Object>> retVal = new HashMap<>();

        /* Start parsing */
        Map<String, Object> object = null;
        XMLStreamReader xmlr;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // DTDs and external entities are turned off, so the response is parsed only as given and
        // nothing outside it is pulled in.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            String property, element, id;
            property = element = id = null;
            // Text may arrive in several CHARACTERS events, so it is gathered here and reset at
            // every end tag.
            StringBuilder chars = new StringBuilder();
            List values = null;

            boolean widFound = false;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<>();
                            id = xmlr.getAttributeValue("", "id");
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            values = new ArrayList<>();

                            // Once set, widFound stays true for the rest of the document and
                            // affects every later object that has no id.
                            if (!widFound
                                    && ("WORKER_WID".equals(property))) {
                                widFound = true;
                            }
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        element = xmlr.getLocalName();
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // if the value list is populated, then use it
                            if ((values.size() > 0) && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                // Empty content is only logged. It is still stored as an empty
                                // string when the attribute has a name.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    final String effId = id;
                                    final String effProperty = property;
                                    LOGGER.debug(() -> "For Worker Id [" + effId + "] unable to fetch Attribute [" + effProperty + "] Please check provided XPATH or check whether worker [" + effId + "] have permission to access [" + effProperty + "]");
                                }
                                if (Util.isNotNullOrEmpty(property)) {
                                    object.put(property, content);
                                }
                            }
                        } else if ("object".equals(element)) {

                            // Without an id, the object is keyed as WORKER_WID once a WID attribute was seen
                            if (Util.isNullOrEmpty(id) && widFound) {

                                // An object with no attributes is never stored, even under
                                // WORKER_WID.
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<>();
                                }
                                id = "WORKER_WID";
                            }

                            if (!Util.isEmpty(object)) {
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(element)) {
                            values.add(content);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (final XMLStreamException e) {
            // The parse error is logged and rethrown unchanged.
            LOGGER.error(() -> e);
            throw e;
        }
        return retVal;
    }

    /**
     * Retrieve the Worker details for a identity.
     *
     * @param nativeIdentifier
     *            Unique string used to identify a Worker in Workday.
     * @see eldevan.AbstractConnector#read(java.lang.String)
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        // Only the native identity is cleared in the finally block. The operation and object type
        // stay set after this call.
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        LoggerUtil.setNativeIdentity(nativeIdentifier);
        LoggerUtil.setObjectType("account");

        try {
            Map<String, Object> accPropMap = null;

            try {
                prepareHeaders(true);
                LOGGER.debug(() -> "Started indepenent individual aggregation with LATEST_WORKER_RECORD");

                accPropMap = independentGetObject(nativeIdentifier, true);

                // The not-found exception raised here is caught just below and also goes through
                // exceptionBucketing.
                if (Util.isEmpty(accPropMap)) {
                    LOGGER.debug(() -> "No worker found for ID : " + nativeIdentifier);
                    WorkDayExceptionHandler.throwObjectNotFound(nativeIdentifier, objectType);
                }
            } catch (final Exception e) {
                LOGGER.error(() -> "Exception while get object for identity " + nativeIdentifier, e);
                // exceptions that are thrown while getting the object
                // are converted to a ConnectorException.
                throw WorkDayExceptionHandler.exceptionBucketing(e);
            }
            return accPropMap;
        } finally {
            LoggerUtil.unsetNativeIdentity();
        }
    }

    public Map<String, Object> independentGetObject(String nativeIdentifier, boolean isOpRead)
            throws ConnectorException {

        setSchemaConfiguration(isOpRead);

        // Connection attributes for the request.
        Map<String, Object> attributes = new HashMap<>();
        // url, user and password are required. version is optional and may be null.
        attributes.put("url", getRequiredString("url"));
        attributes.put("user", getRequiredString("user"));
        attributes.put("password", getRequiredString("password"));
        attributes.put("version", getString("version"));

        /* Get Worker from Workdays */
        final WorkDayXMLGetObjectHandler getWorker = new WorkDayXMLGetObjectHandler(xsltRequest, config, attributes);

        Map<String, Object> accPropMap = getWorker.getIndividualWorker(nativeIdentifier);

        if (!Util.isEmpty(accPropMap)) {
            // Cache for later
            Primary_Contacts_Map = WorkDayCommonHelperUtility.fetchPrimaryContactAttributes(accPropMap, config);

            WorkDayCommonHelperUtility.processWorkerObject(accPropMap, config, true);

            WorkDayCommonHelperUtility.formatEmployeeType(accPropMap, config);

            // Keep the worker type before it is removed from the map.
            _workerTypeID = (String) accPropMap.get("WORKER_TYPE");

            // The worker type and these flag keys are removed so they are not part of the returned
            // account attributes.
            accPropMap.remove("WORKER_TYPE");
            if (accPropMap.containsKey("IS_RESCIND")) {
                accPropMap.remove("IS_RESCIND");
            }
            if (accPropMap.containsKey("IS_CORRECTED")) {
                accPropMap.remove("IS_CORRECTED");
            }
            if (accPropMap.containsKey("FUTURE_ACTION_DESCRIPTION")) {
                accPropMap.remove("FUTURE_ACTION_DESCRIPTION");
            }
            LOGGER.diag(() -> "Worker Map read method " + accPropMap);
        } else {
            LOGGER.error(() -> "No worker found for ID : " + nativeIdentifier);

            // A null or empty result from the handler always ends here as a not-found exception.
            WorkDayExceptionHandler.throwObjectNotFound(nativeIdentifier, objectType);
        }

        return accPropMap;
    }
    
	@Override
    public Result update(final String id, final List<Item> items)
	throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(id);

		final Result result = new Result();

		Date effectiveDatePrvPol = null;
		
		List<Item> updateItems = new ArrayList<Item>();
		
		Map<String, Object> addSetItemListMap = new HashMap<String, Object>();
		
		Map<String, Object> existAccMap = null;
		
		List<String> refIDList = new ArrayList<String>();
		
		// Reference ID types to fetch before updating
		refIDList.add("Phone_Device_Type_ID");
		
		existAccMap = this.read(id);
		
		// Get Reference IDs for Reference values
		fetchReferenceIDsFromMS(refIDList);
		
		// preping Header values 
		prepareHeaders(false);
		
		final boolean autoComplete = config.getBoolean("autoComplete");
		
		if(existAccMap != null){
			String userName  = (String)existAccMap.get("WORKER_NAME");
			LOGGER.debug(() -> "Worker type before updating "+this._workerTypeID);
			Map<String, Object> provItemMap = eldevan.Util.getMapFromItemsList(items);
			try {
				addSetItemListMap = checkAddSetOperation(items);
				if (!Util.isEmpty(addSetItemListMap)) {
					if(provItemMap.containsKey("Effective_Date_For_Contact_Update")){
						// One effective date is used for every Add and Set group in this call.
						effectiveDatePrvPol = (Date)provItemMap.get("Effective_Date_For_Contact_Update");
					}
					for (Map.Entry<String, Object> entry : addSetItemListMap.entrySet()) {
						updateItems = (List<Item>) entry.getValue();
						if(!Util.isEmpty(updateItems)) {
							this.updateWorkerData(id, updateItems, this._workerTypeID, existAccMap, effectiveDatePrvPol, autoComplete);
						}
					}
				} else {
					throw new ConnectorException(new Message("err_workday_empty_items_list_map").toString(), null, null);
				}
			} catch (final Exception e) { 
				LoggerUtil.unsetNativeIdentity();
				LOGGER.error(() -> "Error : " + e.getMessage());
				result.setStatus(Result.Status.Failed);
				WorkDayExceptionHandler.exceptionBucketing(e, result);
				List<String> resultList = result.getMessages();
				// This relies on exceptionBucketing having added at least one message. The first
				// message gets the user name and id as a prefix, for example "For user
				// <name>(<id>):<message>".
				String resultString = resultList.get(0);
				resultString = "For user "+userName+"("+id+")"+ ":" +resultString;
				resultList.set(0, resultString);
				result.setMessages(resultList);
			}
		} else{
			// This sits outside the try, so a missing account is thrown to the caller rather than
			// returned as a Failed Result.
			WorkDayExceptionHandler.throwObjectNotFound(id, objectType);
		}

		LoggerUtil.unsetNativeIdentity();
		return result;
	}

	private Map<String, Object> checkAddSetOperation(List<Item> items) {
		
		/*
		 * @Description : This method segregates items in the itemsList on basis of Add/Set operation
		 * */
		
		List<Item> addOperationItemList = new ArrayList<Item> ();
		
		List<Item> setOperationItemList = new ArrayList<Item> ();
		
		Map<String, Object> addSetItemMap = new HashMap<String, Object>();
		
		if(!Util.isEmpty(items)){
			for(Item singleItem : items){
				if(singleItem != null){
					Item.Operation operation= singleItem.getOperation();
					Object value = singleItem.getValue();
					String name = singleItem.getName();
					
					if(value !=null){
						// Contact attributes may arrive as a single String; wrapping it in a
						// one-element list gives later handlers one shape to read. This changes
						// the caller's Item in place.
						if(WorkDayConstants.validUpdateAttr.contains(name) && value instanceof String){
							List<String> stringValueList = new ArrayList<String>();
							stringValueList.add((String)value);
							singleItem.setValue(stringValueList);
						}
						
						// An item whose value is not null and whose operation is neither Add nor
						// Set lands in neither list and is never applied.
						if(operation.equals(Item.Operation.Add)){
							addOperationItemList.add(singleItem);
						}else if(operation.equals(Item.Operation.Set)){
							setOperationItemList.add(singleItem);
						}
					}else{
						// A null phone or email value counts as a delete request and goes into Set
						// whatever its operation, so segregateItemList can route it to a delete
						// list. Any other attribute with a null value is only logged and dropped.
						if(WorkDayConstants.validPhoneAttrList.contains(name) || WorkDayConstants.validEmailAttrList.contains(name)){
							setOperationItemList.add(singleItem);
						}
						else{
							LOGGER.warn(() -> new Message("err_workday_null_value_in_update_attr").toString() + " : " + name);
						}
					}
				}
			}
		}
		// Keys exist only for non-empty lists, so the map can hold zero, one or two entries. A
		// HashMap does not fix whether Add or Set runs first.
		if(!Util.isEmpty(addOperationItemList)){
			addSetItemMap.put("Add", addOperationItemList);
		} else {
			LOGGER.warn(() -> new Message("err_workday_empty_add_list").toString());
		}
		if(!Util.isEmpty(setOperationItemList)){
			addSetItemMap.put("Set", setOperationItemList);
		} else {
			LOGGER.warn(() -> new Message("err_workday_empty_set_list").toString());
		}
		
		return addSetItemMap;
	}

	/**
	 * Applies the item changes to the worker account, grouped by kind of attribute.
	 * 
	 * @param id
	 *            id for the worker account to modify.
	 * @param items
	 *            list of items containing attrs, values, and operations.
	 * @param workerType
	 *            worker type.
	 * @param existingAccount
	 *            existing account map.
	 * @param effectiveDateForUpdate
	 * 			  effective date for the update
	 * @param autoComplete
	 *            whether the update is auto completed.
	 * @throws ConnectorException
	 * @throws MalformedURLException 
	 */
	public void updateWorkerData(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete)
			throws ConnectorException, MalformedURLException {
		LOGGER.debug(() -> "Updating id (Worker)" + id);
		
        Map<String,List<Item>> segregatedItemMaps = new HashMap<String,List<Item>>();		
		
        segregateItemList(segregatedItemMaps, items);
        
        // The order is fixed: phone deletes, then email deletes, then contact updates, custom
        // attributes and the user id.
        if(segregatedItemMaps.containsKey(WorkDayConstants.DELETE_PHONE_LIST)){
        	List<Item> deleteItemList = segregatedItemMaps.get(WorkDayConstants.DELETE_PHONE_LIST);
        	deleteWorkerPhone(id, deleteItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }
        
        if(segregatedItemMaps.containsKey(WorkDayConstants.DELETE_EMAIL_LIST)){
        	List<Item> deleteItemList = segregatedItemMaps.get(WorkDayConstants.DELETE_EMAIL_LIST);
        	deleteWorkerEmail(id, deleteItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }

        if(segregatedItemMaps.containsKey(WorkDayConstants.CONTACT_LIST)){
        	List<Item> contactItemList = segregatedItemMaps.get(WorkDayConstants.CONTACT_LIST);
        	updateWorkerPhoneAndEmail(id, contactItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }
        
        if(segregatedItemMaps.containsKey(WorkDayConstants.CUSTOM_ATTR_LIST)){
			List<Item> customAttrItemList = segregatedItemMaps.get(WorkDayConstants.CUSTOM_ATTR_LIST);
			
			boolean restEnabled = getConfig().getBoolean("isRestConfigEnabled");
			
			// Without REST config, only the custom-attribute items are marked failed. Earlier
			// groups have already been applied, and the user id still is.
			if(!restEnabled){
				Exception e = new Exception(new Message("err_workday_rest_config_not_enabled").toString());
				setItemResult(customAttrItemList, e);
			}else{
				LOGGER.debug(() -> "REST config is enabled. Proceeding to update custom objects, if any.");
				this.updateCustomAttribute(customAttrItemList, existingAccount);
			}
		}
	    
        if(segregatedItemMaps.containsKey("userIdAttrList")){
			List<Item> userIdAttrList = segregatedItemMaps.get("userIdAttrList");
        	updateWorkerUserID(id, userIdAttrList, workerType);	
        }
	}	
	
	/**
	 * Splits items into buckets keyed by attribute kind. Names that match no bucket get a Failed
	 * result on the item itself, so the other items still proceed.
	 */
	private void segregateItemList(Map<String,List<Item>> segregatedItemMaps, List<Item> items) {
		
		for(Item item : items){
			
			String itemName = item.getName();
			Object value = item.getValue();
			
			// This test runs first, so a contact attribute whose name ends in "__c" is still
			// treated as contact data.
			if(WorkDayConstants.validUpdateAttr.contains(itemName)){

				if(value != null){
					
					List<Item> contactItems = segregatedItemMaps.get(WorkDayConstants.CONTACT_LIST);
					
					if(contactItems == null){
						contactItems = new ArrayList<Item>();
						segregatedItemMaps.put(WorkDayConstants.CONTACT_LIST, contactItems);
					}
					
					contactItems.add(item);
				} else {
					
					List<Item> deleteItems = segregatedItemMaps.get(WorkDayConstants.DELETE_PHONE_LIST);
					
					// A null-valued name listed as both phone and email is added to both delete
					// lists.
					if(WorkDayConstants.validPhoneAttrList.contains(itemName)){
						
						if(deleteItems == null){
							deleteItems = new ArrayList<Item>();
							segregatedItemMaps.put(WorkDayConstants.DELETE_PHONE_LIST, deleteItems);
						}
						
						deleteItems.add(item);
						
					}
					
					List<Item> deleteEmailItems = segregatedItemMaps.get(WorkDayConstants.DELETE_EMAIL_LIST);
					
					if(WorkDayConstants.validEmailAttrList.contains(itemName)){
						
						if(deleteEmailItems == null){
							deleteEmailItems = new ArrayList<Item>();
							segregatedItemMaps.put(WorkDayConstants.DELETE_EMAIL_LIST, deleteEmailItems);
						}
						
						deleteEmailItems.add(item);
						
					}
					
				}
			
			}else if(itemName.toLowerCase().endsWith("__c")){
				
				List<Item> customAttrItemsList = segregatedItemMaps.get(WorkDayConstants.CUSTOM_ATTR_LIST);
				
				if(customAttrItemsList == null){
					customAttrItemsList = new ArrayList<Item>();
					segregatedItemMaps.put(WorkDayConstants.CUSTOM_ATTR_LIST, customAttrItemsList);
				}
				
				customAttrItemsList.add(item);
				
			}else if("USERID".equals(itemName)){
				List<Item> userIdAttrList = segregatedItemMaps.get("userIdAttrList");
				
				if(userIdAttrList == null){
					userIdAttrList = new ArrayList<Item>();
					segregatedItemMaps.put("userIdAttrList", userIdAttrList);
				}
				
				userIdAttrList.add(item);
			}else{				
				final String msg = new Message("err_workday_invalid_schema_update_attr").toString() + " " + itemName;
				LOGGER.error(() -> msg);
				List<String> messages = new ArrayList<String>();
				messages.add(msg);
				Result result = new Result(Result.Status.Failed);
				result.setMessages(messages);
				item.setResult(result);
			}
		}	
	}
	
	/**
	 * Update the phone and email attributes of the worker
	 * 
	 * @param id
	 *            - Id of the account
	 * @param items
	 *            - List of item attributes
	 * @param workerType
	 *            - Type of Worker
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 *            - effective date
	 * @param autoComplete
	 *            - auto complete
	 * @throws ConnectorException
	 */
	private void updateWorkerPhoneAndEmail(String id, List<Item> items, String workerType,
			Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws ConnectorException {
		try {
			boolean add_only = false;
			boolean replace_All = false;
			// Add mode comes only from the first item's operation, so the items are assumed to
			// share one operation. An empty list throws here and is recorded through the generic
			// catch.
			if (items.get(0).getOperation().equals(Item.Operation.Add)) {
				add_only = true;
			}
			final Map<String, Object> attrMap = eldevan.Util.getMapFromItemsList(items);
			// Only the first value counts, and Boolean.valueOf gives true only for "true" in any
			// case. "yes" or "1" gives false.
			if (attrMap.containsKey("replace_All")) {
				List tempList = (List) attrMap.get("replace_All");
				if(!Util.isEmpty(tempList)) {
					String tempString = (String) tempList.get(0);
					replace_All = Boolean.valueOf(tempString).booleanValue();
				}
			}
			LOGGER.debug(() -> {
				return "Updating attributes " + attrMap;
			});

			// Runs before either request path is chosen, so both paths build from the adjusted
			// map.
			replaceDummyPhoneAttributes(attrMap, existingAccount, add_only);
			String version = WorkDayCommonHelperUtility.getWorkdayAPIVersion(config);
			// The change-contact APIs are used only when the version is not v24.1 and the flag is
			// set. Otherwise one maintain_Contact_Information call carries everything.
			if (!(version.equalsIgnoreCase("v24.1")) && config.getBoolean("useChangeContactInfoAPI")) {
				// Phone and email changes are built once and shared by the home and work calls
				// below.
				Map<String, Person_Phone_Information_DataType> changedContactPhone = changeContactPhone(attrMap, existingAccount, add_only, replace_All);
				Map<String, Person_Email_Information_DataType> changedContactEmail = changeContactEmail(attrMap, add_only, replace_All);
				// Home and work are checked separately, so one update can send both requests, or
				// neither if no listed attribute is present.
				if (WorkDayConstants.validHomeUpdateAttr.stream().anyMatch(attr -> attrMap.containsKey(attr))) {
					changeHomeContactInfo(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, changedContactPhone, changedContactEmail);
				}
				if (WorkDayConstants.validWorkUpdateAttr.stream().anyMatch(attr -> attrMap.containsKey(attr))) {
					changeWorkContactInfo(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, changedContactPhone, changedContactEmail);
				}
			} else {
				Maintain_Contact_Information_for_Person_Event_Request updateRequest = getUpdateEmailAndPhoneRequest(id, workerType, existingAccount, effectiveDateForUpdate, autoComplete, attrMap, add_only, replace_All);
				LOGGER.debug(() -> {
					return "Maintain Contact Information Request : " + WorkDayFullAggregationRequest.getWorkdayRequest(Maintain_Contact_Information_for_Person_Event_Request.MY_QNAME, updateRequest);
				});
				Date startDate = new Date();
				LOGGER.info(() -> {
					return "Started update email, phone request execution, time : " + startDate;
				});
				_workDayHumanResourceStub.maintain_Contact_Information(updateRequest, (Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
				Date endDate = new Date();
				long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
				// Truncates to whole minutes: 119,999 ms logs 1, and anything under 60,000 ms logs
				// 0.
				long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
				LOGGER.info(() -> {
					return "Ended update email, phone request execution, time : " + endDate + " , Total Time taken : " + diff;
				});
			}
		} catch (Validation_FaultMsg valFaultExc) {
			// Each level of the fault can be null, and only the first validation error is
			// inspected.
			if(valFaultExc.getFaultMessage() != null && 
					valFaultExc.getFaultMessage().getValidation_Fault() != null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null && 
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage() != null) {
				if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains(" is not a valid ID value for type = 'Employee_ID'")) {
					// The id is not an employee id, retry as a contingent worker
					LOGGER.debug( () -> {return "Using Contingent_Worker_IDwhile updating data";});
					// Retries once with the contingent type. The retry handles and records its own
					// failures, and it recurses again only if its fault still names Employee_ID.
					updateWorkerPhoneAndEmail(id, items, "Contingent_Worker_ID", existingAccount, effectiveDateForUpdate, autoComplete);
				} else {
					LOGGER.error( () -> {return valFaultExc.getMessage();}, valFaultExc);
					setItemResult(items, valFaultExc);
				}
			} else {
				LOGGER.error( () -> {return valFaultExc.getMessage();}, valFaultExc );
				setItemResult(items, valFaultExc);
			}
		} catch (Exception e) {
			WorkDayExceptionHandler.checkingWorkdayNonThrowableException( e );
			setItemResult(items, e);
		}
	}

	/**
	 * Delete all the email records on the Employee call
	 * 
	 * @param id
	 *            - Id of the account
	 * @param items
	 *            - List of item attributes
	 * @param workerType
	 *            - Type of Worker
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 *            - effective date
	 * @param autoComplete
	 *            - auto complete
	 * @throws Exception
	 */
	private void deleteAllEmailRecord(String id, List<Item> items, String workerType,
			Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
		// Matching is a case-insensitive substring of the item name. A name containing both "home"
		// and "work" triggers both blocks.
		if (items.stream().anyMatch(i -> i.getName().toLowerCase().contains("Home".toLowerCase()))) {
			List<String> refIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_HOME_WID");
			if (!Util.isEmpty(refIdList)) {
				LOGGER.debug(() -> {
					return "Deleting all additional home email records. Id : " + id + "Worker Type" + workerType;
				});
				// Additional records are deleted before the primary one.
				deleteHomeEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				// Clearing the list held in existingAccount keeps later reads of the same map from
				// reusing the deleted references.
				refIdList.clear();
			}
			// Only null is tested here, so an empty primary list still reaches deleteHomeEmail.
			if (existingAccount.get("PRIMARY_EMAIL_HOME_WID") != null) {
				LOGGER.debug(() -> {
					return "Deleting primary home email record Id : " + id + "Worker Type" + workerType;
				});
				refIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_HOME_WID");
				deleteHomeEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
		}
		if (items.stream().anyMatch(i -> i.getName().toLowerCase().contains("Work".toLowerCase()))) {
			List<String> refIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_WORK_WID");
			if (!Util.isEmpty(refIdList)) {
				LOGGER.debug(() -> {
					return "Deleting all additional work email records  Id : " + id + "Worker Type" + workerType;
				});
				deleteWorkEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
			// Only null is tested here, so an empty primary list still reaches deleteWorkEmail.
			if (existingAccount.get("PRIMARY_EMAIL_WORK_WID") != null) {
				LOGGER.debug(() -> {
					return "Deleting primary work email record Id : " + id + "Worker Type" + workerType;
				});
				refIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_WORK_WID");
				deleteWorkEmail(id, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
				refIdList.clear();
			}
		}
	}

    private void deleteWorkerEmail(String identity,
                                   List<Item> items,
                                   String workerType,
                                   Map<String, Object> existingAccount,
                                   Date effectiveDateForUpdate,
                                   boolean autoComplete) {

        try {
            // Deletion is rejected for API version "v24.1", matched case-insensitively. The
            // exception is caught below, so every item in the request gets the failure.
            if (WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)
                                          .equalsIgnoreCase("v24.1")) {
                throw new ConnectorException(
                        new Message("err_workday_delete_not_supported", new Object[0]).toString(), null, null);
            }

            if (config.getBoolean("deleteAllEmailRecord")) {

                LOGGER.debug(() -> "Deleting all email records");
                deleteAllEmailRecord(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            } else {

                // Additional emails are deleted before the primary email.
                deleteAdditionalEmail(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
                deletePrimaryEmail(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {
            // Any exception, including the version rejection above, ends up as the result of all
            // items, not just the one being processed.
            WorkDayExceptionHandler.checkingWorkdayNonThrowableException(exception);
            setItemResult(items, exception);
        }
    }

    /**
     * Deletes phone records. With "deleteAllPhoneRecord" set, item names only select Home and/or
     * Work and the type suffixes are ignored. Otherwise each item is routed by its own name and
     * suffix.
     */
    private void deleteWorkerPhone(String identity,
                                   List<Item> items,
                                   String workerType,
                                   Map<String, Object> existingAccount,
                                   Date effectiveDateForUpdate,
                                   boolean autoComplete) {

        try {
            if (WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)
                                          .equalsIgnoreCase("v24.1")) {
                throw new ConnectorException(
                        new Message("err_workday_delete_not_supported", new Object[0]).toString(), null, null);
            }

            if (config.getBoolean("deleteAllPhoneRecord")) {

                deleteAllPhoneRecord(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            } else {

                for (Item item : items) {

                    // The phone type, if any, follows the underscore in the item name
                    String key = "";
                    String itemName = item.getName();
                    // For example, "Work_Mobile" gives key "Mobile". "Work", or a name with more
                    // than one underscore, leaves key empty.
                    String[] words = itemName.split("\\_");
                    List<String> wordList = new ArrayList<>(Arrays.asList(words));
                    if (wordList.size() == 2) {

                        key = wordList.get(1);
                    }

                    // Home runs before Work, and both check the same item. A name containing both
                    // words is processed twice.
                    processHomePhoneItem(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                         key);

                    processWorkPhoneItem(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                         key);
                }
            }
        } catch (Exception exception) {
            WorkDayExceptionHandler.checkingWorkdayNonThrowableException(exception);
            setItemResult(items, exception);
        }
    }

    /**
     * Acts only on item names containing "work", case-insensitively. An empty key is contained in
     * every string, so it selects the primary phone whenever a primary type is present.
     */
    private void processWorkPhoneItem(final String identity,
                                      Item item,
                                      final String workerType,
                                      final Map<String, Object> existingAccount,
                                      final Date effectiveDateForUpdate,
                                      final boolean autoComplete,
                                      String key) {

        if (item.getName().toLowerCase().contains("Work".toLowerCase())) {

            String primaryPhoneWorkType = ((List<String>) existingAccount.get("PRIMARY_PHONE_WORK_WID"))
                    .get(0);

            if (key == null) {

                key = "";
            }

            // A key matching the primary work type deletes the primary phone. Any other key is
            // looked up among the additional work phones.
            if (primaryPhoneWorkType != null && primaryPhoneWorkType.toLowerCase().contains(key.toLowerCase())) {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "PRIMARY_PHONE_WORK_WID");
                deletePrimaryPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                       referenceIdList, "Work");
            } else {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "ADDITIONAL_PHONE_WORK_WID");
                deleteAdditionslPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                          key, referenceIdList, "Work");
            }
        }
    }

    /**
     * The Home counterpart of processWorkPhoneItem, keyed on "home" and the
     * PRIMARY/ADDITIONAL_PHONE_HOME_WID lists.
     */
    private void processHomePhoneItem(final String identity,
                                      Item item,
                                      final String workerType,
                                      final Map<String, Object> existingAccount,
                                      final Date effectiveDateForUpdate,
                                      final boolean autoComplete,
                                      String key) {

        if (item.getName().toLowerCase().contains("Home".toLowerCase())) {

            String primaryPhoneHomeType = ((List<String>) existingAccount.get("PRIMARY_PHONE_HOME_WID"))
                    .get(0);

            if (key == null) {

                key = "";
            }

            if (primaryPhoneHomeType != null && primaryPhoneHomeType.toLowerCase().contains(key.toLowerCase())) {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "PRIMARY_PHONE_HOME_WID");
                deletePrimaryPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                       referenceIdList, "Home");
            } else {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "ADDITIONAL_PHONE_HOME_WID");
                deleteAdditionslPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                          key, referenceIdList, "Home");
            }
        }
    }

    /**
     * A failure is stored on this item only and not rethrown, so the loop in deleteWorkerPhone
     * continues with the next item.
     */
    private void deletePrimaryPhoneData(final String identity,
                                        Item item,
                                        final String workerType,
                                        final Map<String, Object> existingAccount,
                                        final Date effectiveDateForUpdate,
                                        final boolean autoComplete,
                                        List<String> referenceIdList,
                                        final String phoneType) {


        referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId(referenceIdList);

        try {
            if (phoneType.equalsIgnoreCase("Work")) {

                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }

            if (phoneType.equalsIgnoreCase("Home")) {

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {

            // The same message is logged for Home deletions too.
            LOGGER.error(() -> "Error while deleting primary work phone data");
            Result itemResult = new Result(Result.Status.Failed);
            WorkDayExceptionHandler.exceptionBucketing(exception, itemResult);
            item.setResult(itemResult);
        }

        referenceIdList.clear();
    }

    /**
     * Deletes the single additional phone whose reference id contains the key, case-insensitively.
     * With an empty key every entry matches, so two or more additional phones of the type trigger
     * the error.
     */
    private void deleteAdditionslPhoneData(final String identity,
                                           Item item,
                                           final String workerType,
                                           final Map<String, Object> existingAccount,
                                           final Date effectiveDateForUpdate,
                                           final boolean autoComplete,
                                           final String key,
                                           List<String> referenceIdList,
                                           final String phoneType) {

        // The duplicate check runs outside the try below. Its exception reaches deleteWorkerPhone,
        // which fails every item and stops processing the remaining items.
        int counter = 0;
        List<String> refIdList = new ArrayList<>();

        // Only one additional phone of the requested type may match
        for (String refId : referenceIdList) {

            if (refId.toLowerCase().contains(key.toLowerCase())) {

                counter++;

                if (counter > 1) {

                    throw new ConnectorException(new Message("err_workday_multiple_phone_type_in_additional_error",
                                                             new Object[]{key}).toString(), null, null);
                }
                refIdList.add(refId);
            }
        }

        // If nothing matched, an empty list is passed on to the delete call.
        refIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId(refIdList);

        try {
            if (phoneType.equalsIgnoreCase("Work")) {

                deleteWorkPhone(identity, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }

            if (phoneType.equalsIgnoreCase("Home")) {

                deleteHomePhone(identity, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {

            LOGGER.error(() -> "Error while deleting additional phone data");
            Result itemResult = new Result(Result.Status.Failed);
            WorkDayExceptionHandler.exceptionBucketing(exception, itemResult);
            item.setResult(itemResult);
        }

        // This empties the list passed in, which is the one stored in existingAccount. Later items
        // of the same type in this request therefore see no additional phones.
        referenceIdList.clear();
    }

    /**
     * Deletes every Home and/or Work phone. A type is included when any item name contains "home"
     * or "work". Additional records go first, then the primary, and exceptions propagate to
     * deleteWorkerPhone.
     */
    private void deleteAllPhoneRecord(String identity,
                                      List<Item> items,
                                      String workerType,
                                      Map<String, Object> existingAccount,
                                      Date effectiveDateForUpdate,
                                      boolean autoComplete) throws Exception {

        List<String> referenceIdList;
        if (items.stream()
                 .anyMatch(item -> item.getName().toLowerCase().contains("Home".toLowerCase()))) {

            referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                    "ADDITIONAL_PHONE_HOME_WID"));
            // The additional delete is skipped when no reference ids remain after trimming. The
            // primary delete is guarded only by a non-null map entry.
            if (!Util.isEmpty(referenceIdList)) {

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }

            if (existingAccount.get("PRIMARY_PHONE_HOME_WID") != null) {

                referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                        "PRIMARY_PHONE_HOME_WID"));

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }
        }

        if (items.stream()
                 .anyMatch(item -> item.getName().toLowerCase().contains("Work".toLowerCase()))) {

            referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                    "ADDITIONAL_PHONE_WORK_WID"));
            if (!Util.isEmpty(referenceIdList)) {

                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }

            if (existingAccount.get("PRIMARY_PHONE_WORK_WID") != null) {

                referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                        "PRIMARY_PHONE_WORK_WID"));
                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }
        }
    }

  /**
   * Deletes the additional home and/or work email for each item whose name contains "additional",
   * matched case-insensitively. A name containing both "home" and "work" triggers both deletes.
   * Each item's failure is recorded on that item and the loop continues.
   */
  private void deleteAdditionalEmail(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) {
    for (Item item : items) {
      try {
        String attrName =  item.getName().toLowerCase();
        if (attrName.contains("additional")) {
          if (attrName.contains("Home".toLowerCase())) {
            List<String> additionalHomeEmailIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_HOME_WID");

            // only a single additional email per type can be deleted
            if (additionalHomeEmailIdList.size() > 1) {
              throw new ConnectorException(new Message("err_workday_multiple_email_in_additional_error").toString(), null, null);
            }

            deleteHomeEmail(id, workerType, additionalHomeEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            // The list is cleared only after the request returns without an exception, so a failed
            // delete leaves the home WIDs in existingAccount.
            additionalHomeEmailIdList.clear();
          }

          if (attrName.contains("Work".toLowerCase())) {
            List<String> additionalWorkEmailIdList = (List<String>) existingAccount.get("ADDITIONAL_EMAIL_WORK_WID");

            if (additionalWorkEmailIdList.size() > 1) {
              throw new ConnectorException(new Message("err_workday_multiple_email_in_additional_error").toString(), null, null);
            }

            deleteWorkEmail(id, workerType, additionalWorkEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            // As with home, this list is cleared only when the delete succeeds.
            additionalWorkEmailIdList.clear();
          }
        }
      } catch (Exception e) {
        LOGGER.error(() -> "Error while deleting additional email data");
        // This builds a separate Failed result for this item only, bucketed by exception type.
        Result handler = new Result(Result.Status.Failed);
        WorkDayExceptionHandler.exceptionBucketing(e, handler);
        item.setResult(handler);
      }
    }
  }

  /**
   * Only items named exactly EMAIL_ADDRESS_HOME or EMAIL_ADDRESS_WORK, ignoring case, are handled.
   * Unlike additional emails, there is no size check, so every stored primary WID is deleted in
   * one request.
   */
  private void deletePrimaryEmail(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) {
    for (Item item : items) {
      try {
        if (item.getName().equalsIgnoreCase("EMAIL_ADDRESS_HOME") || item.getName().equalsIgnoreCase("EMAIL_ADDRESS_WORK")) {
          if (item.getName().toLowerCase().contains("Home".toLowerCase())) {
            List<String> primaryHomeEmailIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_HOME_WID");

            deleteHomeEmail(id, workerType, primaryHomeEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            primaryHomeEmailIdList.clear();
          }

          if (item.getName().toLowerCase().contains("Work".toLowerCase())) {
            List<String> primaryWorkEmailIdList = (List<String>) existingAccount.get("PRIMARY_EMAIL_WORK_WID");

            deleteWorkEmail(id, workerType, primaryWorkEmailIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            primaryWorkEmailIdList.clear();
          }
        }
      } catch (Exception e) {
        LOGGER.error(() -> "Error while deleting primary email data");
        Result handler = new Result(Result.Status.Failed);
        WorkDayExceptionHandler.exceptionBucketing(e, handler);
        item.setResult(handler);
      }
    }
  }

  /**
   * Sends one Change_Home_Contact_Information request that marks every WID in refIdList for
   * deletion. Exceptions propagate so the caller can record them on the item.
   */
  private void deleteHomeEmail(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete) throws Exception {

    Change_Home_Contact_Information_Request req = new Change_Home_Contact_Information_Request();
    Change_Home_Contact_Information_RequestType reqType = new Change_Home_Contact_Information_RequestType();
    Change_Home_Contact_Information_Business_Process_DataType workerContactData = new Change_Home_Contact_Information_Business_Process_DataType();
    Person_Contact_Information_DataType contactInformationData = new Person_Contact_Information_DataType();
    Person_Email_Information_DataType emailData = new Person_Email_Information_DataType();

    LOGGER.debug(() -> "Delete Home Contact Information for id Worker"+id);
    LOGGER.debug(() -> "Reference Id's of contact data to be deleted : "+refIdList);

    reqType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
    reqType.setChange_Home_Contact_Information_Data(workerContactData);
    workerContactData.setPerson_Reference(setPersonRefForContactInfoUpdate(id,workerType));
    workerContactData.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
    workerContactData.setPerson_Contact_Information_Data(contactInformationData);
    contactInformationData.setPerson_Email_Information_Data(emailData);

    // With Replace_All false, only the listed references are acted on, rather than the whole email
    // set being replaced.
    emailData.setReplace_All(false);

    // each email to delete is referenced by its WID
    for (String refId : refIdList) {
      Email_ReferenceReferenceEnumeration refType = new Email_ReferenceReferenceEnumeration();
      refType.setEmail_ReferenceReferenceEnumeration("WID");

      Person_Email_DataType emailInformationData = new Person_Email_DataType();
      Email_ReferenceObjectType emailRef = new Email_ReferenceObjectType();
      // Each email reference carries exactly one ID, typed as a WID.
      Email_ReferenceObjectIDType[] ids = new Email_ReferenceObjectIDType[1];
      Email_ReferenceObjectIDType emailRefId = new Email_ReferenceObjectIDType();

      emailInformationData.setDelete(true);
      emailInformationData.setEmail_Reference(emailRef);
      ids[0] = emailRefId;
      emailRef.setID(ids);
      emailRefId.setString(refId);
      emailRefId.setType(refType);
      emailData.addEmail_Information_Data(emailInformationData);
    }

    req.setChange_Home_Contact_Information_Request(reqType);

    LOGGER.debug(() -> "Change home contact information request :" + WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, req));

    String actualResp;
    Date startDate = new Date();
    LOGGER.info(() -> "Started delete home contact information request execution, time : " + startDate);
    actualResp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(req, null, _workDayHumanResourceStub._getServiceClient(),"get_Change_Home_Contact_Information","urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
    Date endDate = new Date();
    // Math.abs keeps the duration non-negative if the clock moves backward between the two
    // readings.
    long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
    // The duration is truncated to whole minutes. For example, 90 000 ms logs 1, and anything
    // under 60 000 ms logs 0.
    long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
    LOGGER.info(() -> "Ended delete home contact information request execution, time : " + endDate + " , Total Time taken : " + diff);
    LOGGER.debug(() -> "delete home contact information Response : "+ actualResp);
  }

	/**
	 * Delete Home Phone
	 * @param id
	 * @param workerType
	 * @param refIdList
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 * @param autoComplete
	 * @throws Exception
	 */
	private void deleteHomePhone(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
	
		// An empty refIdList still sends a request with no phone entries; a null list throws at
		// the loop before anything is sent.
		Change_Home_Contact_Information_Request change_home_contact_information_Request = new Change_Home_Contact_Information_Request();
		Change_Home_Contact_Information_RequestType change_home_contact_information_RequestType = new Change_Home_Contact_Information_RequestType();
		
		Change_Home_Contact_Information_Business_Process_DataType change_Home_Contact_Information_Business_Process_DataType = new Change_Home_Contact_Information_Business_Process_DataType();
		Person_Contact_Information_DataType person_ContactInformationDataType = new Person_Contact_Information_DataType();
		Person_Phone_Information_DataType personEmailInformationDatatype = new Person_Phone_Information_DataType();
		
		LOGGER.debug (()  ->   new StringBuilder("Delete Home Contact Information for id Worker").append(id).toString());
		LOGGER.debug (()  ->   new StringBuilder("Reference Id's of contact data to be deleted : ").append(refIdList).toString());
		
		change_home_contact_information_RequestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
		// Child objects are attached before they are filled; this works because the setters hold
		// references, so later additions still reach the request.
		change_home_contact_information_RequestType.setChange_Home_Contact_Information_Data(change_Home_Contact_Information_Business_Process_DataType);
		change_Home_Contact_Information_Business_Process_DataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
		change_Home_Contact_Information_Business_Process_DataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
		change_Home_Contact_Information_Business_Process_DataType.setPerson_Contact_Information_Data(person_ContactInformationDataType);
		person_ContactInformationDataType.setPerson_Phone_Information_Data(personEmailInformationDatatype);
		// Replace_All is false, so the request carries only the entries listed below rather than
		// the worker's full phone set.
		personEmailInformationDatatype.setReplace_All(false);

		// each reference id becomes a phone entry flagged for deletion
		for(String refId : refIdList) {
		Phone_ReferenceReferenceEnumeration prre = new Phone_ReferenceReferenceEnumeration();
		// Each reference id is sent as a WID-typed identifier, so refIdList must hold Workday IDs,
		// not other id kinds.
		prre.setPhone_ReferenceReferenceEnumeration("WID");
		Person_Phone_DataType person_phone_data_type = new Person_Phone_DataType();
		Phone_ReferenceObjectType phone_ref_obj = new Phone_ReferenceObjectType();
		// A fresh one-element ID array and enumeration are built per entry so no two deleted
		// entries share mutable request objects.
		Phone_ReferenceObjectIDType[] phone_ref_id_type_array = new Phone_ReferenceObjectIDType[1];
		Phone_ReferenceObjectIDType phone_ref_id_type = new Phone_ReferenceObjectIDType();
		
		person_phone_data_type.setDelete(true);    
		person_phone_data_type.setPhone_Reference(phone_ref_obj);
		phone_ref_id_type_array[0] = phone_ref_id_type;
		phone_ref_obj.setID(phone_ref_id_type_array);
		phone_ref_id_type.setString(refId);
		phone_ref_id_type.setType(prre);	
		personEmailInformationDatatype.addPhone_Information_Data(person_phone_data_type);
		}

		// The request body is complete here; it must be wrapped before the debug dump and the
		// call, which both read the outer request.
		change_home_contact_information_Request.setChange_Home_Contact_Information_Request(change_home_contact_information_RequestType);
		
		// The request is serialized for this log line only when the supplier is called, so large
		// requests cost nothing when debug is off.
		LOGGER.debug (()  ->   new StringBuilder("Change home contact information request :").append(WorkDayFullAggregationRequest.getWorkdayRequest(Change_Home_Contact_Information_Request.MY_QNAME, change_home_contact_information_Request)).toString());

		Date startDate = new Date();
		LOGGER.info (()  ->   new StringBuilder("Started delete home contact information request execution, time : ").append(startDate).toString());

		// Any failure of the SOAP call propagates as an exception before the end time is logged;
		// the converted response is used only for debug output.
		String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_home_contact_information_Request, null, 
				_workDayHumanResourceStub._getServiceClient(),"get_Change_Home_Contact_Information","urn:com.workday/bsvc/Human_Resources", 
				"urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));

		Date endDate = new Date();
		// Math.abs keeps the elapsed time non-negative even if the system clock moves backwards
		// between the two readings.
		long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
		// Converting to minutes truncates, so any call under one minute logs 0; for example 90,000
		// ms logs 1.
		long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

		LOGGER.info (()  ->   new StringBuilder("Ended delete home contact information request execution, time : ").
						append(endDate).append(" , Total Time taken : ").append(diff).toString());
		LOGGER.debug (()  ->   new StringBuilder("delete home contact information Response : ").append(resp).toString());

	
	}

	/**
	 * Delete Work Email
	 * @param id
	 * @param workerType
	 * @param refIdList
	 * @param existingAccount
	 * @param effectiveDateForUpdate
	 * @param autoComplete
	 * @throws Exception
	 */
	private void deleteWorkEmail(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete) throws Exception {
		// An empty refIdList still sends a request with no email entries; a null list throws at
		// the loop before anything is sent.
		Change_Work_Contact_Information_Request change_Work_Contact_Information_Request = new Change_Work_Contact_Information_Request();
		Change_Work_Contact_Information_RequestType change_Work_Contact_Information_RequestType = new Change_Work_Contact_Information_RequestType();
		Change_Work_Contact_Information_Business_Process_DataType change_Work_Contact_Information_Business_Process_DataType = new Change_Work_Contact_Information_Business_Process_DataType();
		Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
		Person_Email_Information_DataType personEmailInformationDataType = new Person_Email_Information_DataType();
		
		LOGGER.debug (()  ->   new StringBuilder("Delete Work Contact Information for id Worker").append(id).toString());
		LOGGER.debug (()  ->   new StringBuilder("Reference Id's of contact data to be deleted : ").append(refIdList).toString());
		
		change_Work_Contact_Information_RequestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
		change_Work_Contact_Information_RequestType.setChange_Work_Contact_Information_Data(change_Work_Contact_Information_Business_Process_DataType);
		change_Work_Contact_Information_Business_Process_DataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
		change_Work_Contact_Information_Business_Process_DataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
		change_Work_Contact_Information_Business_Process_DataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
		person_contact_information_dataType.setPerson_Email_Information_Data(personEmailInformationDataType);
		// Replace_All is false, so the request carries only the entries listed below rather than
		// the worker's full email set.
		personEmailInformationDataType.setReplace_All(false);

		// each reference id becomes an email entry flagged for deletion
		for(String refId : refIdList) {
		Email_ReferenceReferenceEnumeration erre = new Email_ReferenceReferenceEnumeration();
		// Each reference id is sent as a WID-typed identifier, so refIdList must hold Workday IDs,
		// not other id kinds.
		erre.setEmail_ReferenceReferenceEnumeration("WID");
		Person_Email_DataType person_email_data_type = new Person_Email_DataType();
		Email_ReferenceObjectType email_ref_obj = new Email_ReferenceObjectType();
		Email_ReferenceObjectIDType[] email_ref_id_type_array = new Email_ReferenceObjectIDType[1];
		Email_ReferenceObjectIDType email_ref_id_type = new Email_ReferenceObjectIDType();
		
		person_email_data_type.setDelete(true);    
		person_email_data_type.setEmail_Reference(email_ref_obj);
		email_ref_id_type_array[0] = email_ref_id_type;
		email_ref_obj.setID(email_ref_id_type_array);
		email_ref_id_type.setString(refId);
		email_ref_id_type.setType(erre);	
		personEmailInformationDataType.addEmail_Information_Data(person_email_data_type);
		}

		change_Work_Contact_Information_Request.setChange_Work_Contact_Information_Request(change_Work_Contact_Information_RequestType);
		
		LOGGER.debug (()  ->   new StringBuilder("Change work contact information request :").append(WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, change_Work_Contact_Information_Request)).toString());

		Date startDate = new Date();
		LOGGER.info (()  ->   new StringBuilder("Started delete work contact information request execution, time : ").append(startDate).toString());

		// Any failure of the SOAP call propagates as an exception before the end time is logged;
		// the converted response is used only for debug output.
		String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_Work_Contact_Information_Request, null, 
				_workDayHumanResourceStub._getServiceClient(),"get_Change_Work_Contact_Information","urn:com.workday/bsvc/Human_Resources", 
				"urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Work_Contact_InformationInput"));

		Date endDate = new Date();
		long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
		long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

		LOGGER.info(()  ->   new StringBuilder("Ended delete Work contact information request execution, time : ").
						append(endDate).append(" , Total Time taken : ").append(diff).toString());
		LOGGER.debug (()  ->   new StringBuilder("delete Work contact information Response : ").append(resp).toString());

	
	}


    /***
     * delete work phone fields for worker
     * @param id
     * @param workerType
     * @param refIdList
     * @throws Exception
     *
     */
    private void deleteWorkPhone(String id, String workerType, List<String> refIdList, Map<String, Object> existingAccount, Date effectiveDateForUpdate,boolean autoComplete) throws Exception {
        // Builds a Change Work Contact Information request that removes the given phones, sends it
        // at once and only logs the response.
        Change_Work_Contact_Information_Request change_work_contact_information_request = new Change_Work_Contact_Information_Request();
        Change_Work_Contact_Information_RequestType change_work_contact_information_requestType = new Change_Work_Contact_Information_RequestType();
        Change_Work_Contact_Information_Business_Process_DataType change_work_contact_information_business_process_dataType = new Change_Work_Contact_Information_Business_Process_DataType();

        Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
        Person_Phone_Information_DataType phone_information_data_type = new Person_Phone_Information_DataType();
        LOGGER.debug(() -> "Delete Work Contact Information for id Worker" + id);
        LOGGER.debug(() -> "Reference Id's of contact data to be deleted : " + refIdList);
        change_work_contact_information_requestType.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));
        change_work_contact_information_requestType.setChange_Work_Contact_Information_Data(change_work_contact_information_business_process_dataType);

        change_work_contact_information_business_process_dataType.setPerson_Reference(setPersonRefForContactInfoUpdate(id, workerType));
        // The effective date comes from the same helper as the maintain request below, using the
        // existing account and the requested date.
        change_work_contact_information_business_process_dataType.setEvent_Effective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount,effectiveDateForUpdate));
        change_work_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
        person_contact_information_dataType.setPerson_Phone_Information_Data(phone_information_data_type);
        // Replace_All is false, so only the phones listed below are changed and the worker's other
        // phone entries stay as they are.
        phone_information_data_type.setReplace_All(false);
        // Each reference ID becomes its own phone entry flagged for deletion. An empty list still
        // sends the request, just with no phone entries.
        for (String refId : refIdList) {
            // set reference id type
            Phone_ReferenceReferenceEnumeration prre = new Phone_ReferenceReferenceEnumeration();
            // IDs are sent as WID references, so refIdList must hold WIDs rather than any other
            // phone ID type.
            prre.setPhone_ReferenceReferenceEnumeration("WID");
            Person_Phone_DataType person_phone_data_type = new Person_Phone_DataType();
            Phone_ReferenceObjectType phone_reference_object_type = new Phone_ReferenceObjectType();
            // Each phone reference carries exactly one ID.
            Phone_ReferenceObjectIDType phone_reference_id_type_array[] = new Phone_ReferenceObjectIDType[1];
            Phone_ReferenceObjectIDType phone_reference_id_type = new Phone_ReferenceObjectIDType();
            //delete the phone ref id
            person_phone_data_type.setDelete(true);
            person_phone_data_type.setPhone_Reference(phone_reference_object_type);
            phone_reference_object_type.setID(phone_reference_id_type_array);
            phone_reference_id_type.setString(refId);
            phone_reference_id_type_array[0] = phone_reference_id_type;
            phone_reference_id_type.setType(prre);
            phone_information_data_type.addPhone_Information_Data(person_phone_data_type);
        }
        change_work_contact_information_request.setChange_Work_Contact_Information_Request(change_work_contact_information_requestType);
        LOGGER.debug(() -> "Change work contact information request :" + WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, change_work_contact_information_request));
        Date startDate = new Date();
        LOGGER.info(() -> "Started delete work contact information request execution, time : " + startDate);
        String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_work_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Home_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
        Date endDate = new Date();
        // Math.abs keeps the duration non-negative if the system clock moves back between the two
        // readings.
        long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
        // Converted to whole minutes with truncation. A call of 119,000 ms logs as 1, and anything
        // under 60,000 ms logs as 0.
        long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
        LOGGER.info(() -> "Ended delete work contact information request execution, time : " + endDate + " , Total Time taken : " + diff);
        LOGGER.debug(() -> "delete work contact information Response : " + resp);
    }

    /**
     * Returns the maintain contact information request that updates email and phone
     *
     * @param id
     * @param workerType
     * @param existingAccount
     * @param effectiveDateForUpdate
     * @param attrMap
     * @return Maintain_Contact_Information_for_Person_Event_Request
     */
    public Maintain_Contact_Information_for_Person_Event_Request getUpdateEmailAndPhoneRequest(String id, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete, Map<String, Object> attrMap, boolean add_only, boolean replace_All) {

        // Only builds the request; nothing is sent here, so the caller must invoke it.
        LOGGER.debug(() -> "Maintain_Contact_Information for id Worker" + id);

        Maintain_Contact_Information_for_Person_Event_Request maintain_contact_information_for_person_event_request = new Maintain_Contact_Information_for_Person_Event_Request();
        Maintain_Contact_Information_for_Person_Event_RequestType maintain_contact_information_for_person_event_request_type = new Maintain_Contact_Information_for_Person_Event_RequestType();
        Contact_Information_for_Person_Event_DataType contact_information_for_person_event_dataType = new Contact_Information_for_Person_Event_DataType();
        maintain_contact_information_for_person_event_request_type.setBusiness_Process_Parameters(getBusinessProcessParametersType(autoComplete));

        //set worker id reference
        WorkerObjectType workerObjectType = new WorkerObjectType();
        WorkerObjectIDType workerObjectIDType = new WorkerObjectIDType();
        WorkerReferenceEnumeration workerReferenceEnumeration = new WorkerReferenceEnumeration();
        // workerType is passed unchanged as the reference type, so it must name the ID type that
        // id is written in.
        workerReferenceEnumeration.setWorkerReferenceEnumeration(workerType);
        workerObjectIDType.setType(workerReferenceEnumeration);
        workerObjectIDType.setString(id);
        workerObjectType.addID(workerObjectIDType);
        contact_information_for_person_event_dataType.setWorker_Reference(workerObjectType);
        //set contact info
        Contact_Information_DataType contact_information_dataType = new Contact_Information_DataType();

        Phone_Information_DataType[] phone = updatePhone(attrMap, add_only, replace_All);
        // Phone data is attached only when updatePhone returns entries, so a call without phone
        // changes leaves the phone section out of the request.
        if (!Util.isEmpty(phone)) {
            contact_information_dataType.setPhone_Data(phone);
        }
        Email_Address_Information_DataType[] emails = updateEmail(id, attrMap, add_only, replace_All);
        // The same holds for email. With neither, the request carries only the worker reference
        // and the effective date.
        if (!Util.isEmpty(emails)) {
            contact_information_dataType.setEmail_Address_Data(emails);
        }

        contact_information_for_person_event_dataType.setEffective_Date(getEffectiveDateForWorkerContactUpdate(existingAccount,effectiveDateForUpdate));
        contact_information_for_person_event_dataType.setWorker_Contact_Information_Data(contact_information_dataType);
        maintain_contact_information_for_person_event_request_type.setMaintain_Contact_Information_Data(contact_information_for_person_event_dataType);
        // add_only is applied both to the phone and email builders above and to the request
        // itself.
        maintain_contact_information_for_person_event_request_type.setAdd_Only(add_only);
        maintain_contact_information_for_person_event_request.setMaintain_Contact_Information_for_Person_Event_Request(maintain_contact_information_for_person_event_request_type);
        return maintain_contact_information_for_person_event_request;
    }

	/**
	 * This method makes the SOAP call for change Home Contact Information
	 */
	private void changeHomeContactInfo(final String id, final String workerType, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete, Map<String, Person_Phone_Information_DataType> changedContactPhone, Map<String, Person_Email_Information_DataType> changedContactEmail) throws Exception {
		LOGGER.debug(()->{return "Change_Home_Contact_Information for id Worker"+id;});

		Change_Home_Contact_Information_Request change_home_contact_information_request = null;
		// A home request is built and sent only when the home email or the home phone entry
		// carries at least one item. Otherwise the method does nothing. Both maps must hold an
		// entry under these keys; only that entry's data may be null or empty.
		if ((changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data() != null
				&& changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data().length > 0) ||
				(changedContactPhone.get("PHONE_HOME").getPhone_Information_Data() != null
				&& changedContactPhone.get("PHONE_HOME").getPhone_Information_Data().length > 0)) {
			change_home_contact_information_request = new Change_Home_Contact_Information_Request();
			Change_Home_Contact_Information_RequestType change_home_contact_information_requestType = new Change_Home_Contact_Information_RequestType();
			change_home_contact_information_requestType.setBusiness_Process_Parameters(this.getBusinessProcessParametersType(autoComplete));
			Change_Home_Contact_Information_Business_Process_DataType change_home_contact_information_business_process_dataType = new Change_Home_Contact_Information_Business_Process_DataType();
			change_home_contact_information_requestType.setChange_Home_Contact_Information_Data(change_home_contact_information_business_process_dataType);
			change_home_contact_information_business_process_dataType.setPerson_Reference(this.setPersonRefForContactInfoUpdate(id, workerType));
			change_home_contact_information_business_process_dataType.setEvent_Effective_Date(this.getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
			Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
			
			// Only the parts that changed are attached. A phone-only change sends the request with
			// no email element, and the reverse.
			if (changedContactPhone.get("PHONE_HOME").getPhone_Information_Data() != null
					&& changedContactPhone.get("PHONE_HOME").getPhone_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Phone_Information_Data(changedContactPhone.get("PHONE_HOME"));
			}
			
			
			
			if (changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data() != null
					&& changedContactEmail.get("EMAIL_ADDRESS_HOME").getEmail_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Email_Information_Data(changedContactEmail.get("EMAIL_ADDRESS_HOME"));
			}
			change_home_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
			change_home_contact_information_request.setChange_Home_Contact_Information_Request(change_home_contact_information_requestType);

			// The request variable starts as null and is reassigned, so it is not effectively
			// final. A lambda can only capture it through this final copy.
			final Change_Home_Contact_Information_Request effchange_home_contact_information_request = change_home_contact_information_request; 
			LOGGER.debug(()->{return "change home contact information request : "+ WorkDayFullAggregationRequest.getWorkdayRequest(Change_Home_Contact_Information_Request.MY_QNAME, effchange_home_contact_information_request); });
			Date startDate = new Date();
			LOGGER.info(()->{return "Started change home contact information request execution, time : "+startDate;});
			// The response is converted here only so the debug line below can log it. Nothing is
			// returned to the caller.
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_home_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Home_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Home_Contact_InformationInput"));
			Date endDate = new Date();
			// Date follows the wall clock, so a clock change during the call could make the
			// difference negative. Math.abs keeps the logged duration non-negative.
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// The conversion truncates to whole minutes. For example, 90,000 ms logs as 1 and
			// anything under 60,000 ms logs as 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			
			LOGGER.info(()->{return "Ended change home contact information request execution, time : "+endDate + " , Total Time taken : "+diff;});
			final String effResp = resp; 
			LOGGER.debug(()->{return "change home contact information Response : "+effResp;});
		}

	}

	/**
	 * This method makes the SOAP call for change Work Contact Information
	 */
	private void changeWorkContactInfo(final String id, final String workerType, Map<String, Object> existingAccount,
			Date effectiveDateForUpdate, boolean autoComplete, Map<String, Person_Phone_Information_DataType> changedContactPhone, Map<String, Person_Email_Information_DataType> changedContactEmail) throws Exception {
		LOGGER.debug(()->{return "Change_Work_Contact_Information for id Worker"+id;});

		Change_Work_Contact_Information_Request change_work_contact_information_request = null;
		// Same rule as for home contact data, but for the work keys. A work request goes out only
		// if the work email or the work phone has items. Both maps must contain the work keys.
		if ((changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data() != null
				&& changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data().length > 0) ||
				(changedContactPhone.get("PHONE_WORK").getPhone_Information_Data() != null
				&& changedContactPhone.get("PHONE_WORK").getPhone_Information_Data().length > 0)) {
			change_work_contact_information_request = new Change_Work_Contact_Information_Request();
			Change_Work_Contact_Information_RequestType change_work_contact_information_requestType = new Change_Work_Contact_Information_RequestType();
			change_work_contact_information_requestType.setBusiness_Process_Parameters(this.getBusinessProcessParametersType(autoComplete));
			Change_Work_Contact_Information_Business_Process_DataType change_work_contact_information_business_process_dataType = new Change_Work_Contact_Information_Business_Process_DataType();
			change_work_contact_information_requestType.setChange_Work_Contact_Information_Data(change_work_contact_information_business_process_dataType);
			change_work_contact_information_business_process_dataType.setPerson_Reference(this.setPersonRefForContactInfoUpdate(id, workerType));
			change_work_contact_information_business_process_dataType.setEvent_Effective_Date(this.getEffectiveDateForWorkerContactUpdate(existingAccount, effectiveDateForUpdate));
			Person_Contact_Information_DataType person_contact_information_dataType = new Person_Contact_Information_DataType();
			
			// Phone and email are attached independently, so an empty side is left out of the work
			// request.
			if (changedContactPhone.get("PHONE_WORK").getPhone_Information_Data() != null
					&& changedContactPhone.get("PHONE_WORK").getPhone_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Phone_Information_Data(changedContactPhone.get("PHONE_WORK"));
			}
			
			
			
			if (changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data() != null
					&& changedContactEmail.get("EMAIL_ADDRESS_WORK").getEmail_Information_Data().length > 0) {
				person_contact_information_dataType.setPerson_Email_Information_Data(changedContactEmail.get("EMAIL_ADDRESS_WORK"));
			}
			change_work_contact_information_business_process_dataType.setPerson_Contact_Information_Data(person_contact_information_dataType);
			change_work_contact_information_request.setChange_Work_Contact_Information_Request(change_work_contact_information_requestType);

			// This final copy exists only so the debug lambda can capture a request that was first
			// assigned null.
			final Change_Work_Contact_Information_Request effchange_Work_Contact_Information_Request = change_work_contact_information_request;
			LOGGER.debug(()->{return "change work contact information request :"+ WorkDayFullAggregationRequest.getWorkdayRequest(Change_Work_Contact_Information_Request.MY_QNAME, effchange_Work_Contact_Information_Request); });
			Date startDate = new Date();
			LOGGER.info(()->{return "Started change work contact information request execution, time : "+startDate; });
			// As with the home change, the response is converted only for the debug log.
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(change_work_contact_information_request, null, _workDayHumanResourceStub._getServiceClient(), "get_Change_Work_Contact_Information", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Change_Work_Contact_InformationInput"));
			Date endDate = new Date();
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Truncated to whole minutes, so short calls log 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			
			LOGGER.info(()->{return "Ended change work contact information request execution, time : "+endDate + " , Total Time taken : "+diff; });
			final String effResp = resp; 
			LOGGER.debug(()->{return "change work contact information Response : "+effResp;});
		}

	}

	/**
	 * Adds one email address, with its usage data, to the given email information.
	 */
	private void addChangeEmailInfo(Person_Email_Information_DataType person_email_information_dataType, Boolean isPrimary, Boolean isPublic, String workOrHome, String emailAdd) {
		Person_Email_DataType person_email_dataType = new Person_Email_DataType();
		Email_Core_DataType email_core_dataType = new Email_Core_DataType();
		email_core_dataType.setEmail_Address(emailAdd);
		person_email_dataType.addEmail_Data(email_core_dataType);
		// The usage entry comes from the primary and public flags and the work-or-home type. Both
		// are stored on the same email entry as the address.
		person_email_dataType.addUsage_Data(this.getCommunication_Method_Usage_Information_DataType(isPrimary, isPublic, workOrHome));
		person_email_information_dataType.addEmail_Information_Data(person_email_dataType);
	}

	/**
	 * Populate Phone Information
	 */
	private void addChangePhoneInfo(Person_Phone_Information_DataType person_Phone_Information_Data, Boolean isPrimary,
			Boolean isPublic, String usageType, String value, Map<String, Object> accountMap, String countryCodeRef) {

		Map<String, Object> phoneMap = getFormatedPhoneMap(value);

		// Country code , area code and phone number
		Phone_Core_DataType phone_Core_Data = new Phone_Core_DataType();
		String completePhoneNumber = getCompletPhoneNo(phoneMap);
		phone_Core_Data.setComplete_Phone_Number(completePhoneNumber);

		// The extension comes from the same formatted map as the number parts.
		phone_Core_Data.setExtension(Util.otos(phoneMap.get("phone_extension")));

		Phone_Device_TypeObjectType phone_Device_Type_ObjectType = new Phone_Device_TypeObjectType();
		Phone_Device_TypeObjectIDType phone_Device_Type_ID = new Phone_Device_TypeObjectIDType();
		Phone_Device_TypeReferenceEnumeration phone_Device_TypeReferenceEnum = new Phone_Device_TypeReferenceEnumeration();
		// The device type ID comes from the formatted phone map's "Phone_Device_Type_ID" entry and
		// is sent as that reference type.
		phone_Device_TypeReferenceEnum.setPhone_Device_TypeReferenceEnumeration("Phone_Device_Type_ID");
		phone_Device_Type_ID.setType(phone_Device_TypeReferenceEnum);
		phone_Device_Type_ID.setString(Util.otos(phoneMap.get("Phone_Device_Type_ID")));
		phone_Device_Type_ObjectType.addID(phone_Device_Type_ID);

		phone_Core_Data.setDevice_Type_Reference(phone_Device_Type_ObjectType);

		Country_Phone_CodeObjectType country_Phone_Code_ObjectType = new Country_Phone_CodeObjectType();
		Country_Phone_CodeObjectIDType country_Phone_Code_ID = new Country_Phone_CodeObjectIDType();
		Country_Phone_CodeReferenceEnumeration country_Phone_CodeReferenceEnum = new Country_Phone_CodeReferenceEnumeration();
		country_Phone_CodeReferenceEnum.setCountry_Phone_CodeReferenceEnumeration("Country_Phone_Code_ID");
		country_Phone_Code_ID.setType(country_Phone_CodeReferenceEnum);
		// An explicit countryCodeRef wins, and the reference is derived from the account and phone
		// map only when it is null.
		country_Phone_Code_ID.setString(countryCodeRef != null ? countryCodeRef
				: getCountryCodeReference(accountMap, Util.otos(phoneMap.get("International_Phone_Code")), usageType));
		country_Phone_Code_ObjectType.addID(country_Phone_Code_ID);
		phone_Core_Data.setCountry_Code_Reference(country_Phone_Code_ObjectType);

		Person_Phone_DataType person_Phone_Data = new Person_Phone_DataType();
		person_Phone_Data.addPhone_Data(phone_Core_Data);

		// usage data
		Communication_Method_Usage_Information_DataType communication_Method_Usage_Information_Data = getCommunication_Method_Usage_Information_DataType(
				isPrimary, isPublic, usageType);
		person_Phone_Data.addUsage_Data(communication_Method_Usage_Information_Data);

		person_Phone_Information_Data.addPhone_Information_Data(person_Phone_Data);
	}

	/**
	 * Joins area code and phone number, dropping missing parts.
	 */
	private String getCompletPhoneNo(Map<String, Object> phoneMap) {
		// If either part is null, String.valueOf/append render it as "null" and replaceAll strips
		// it, e.g. null area code plus "5551234" gives "5551234". Any literal "null" inside a real
		// value is stripped too.
		final String completePhoneNumber = new StringBuilder(String.valueOf(Util.otos(phoneMap.get("Area_Code")))).append(Util.otos(phoneMap.get("Phone_Number")))
				.toString()
				.replaceAll("null", "");
		LOGGER.debug(() -> "Complete Phone for Update Contact Info : " + completePhoneNumber);
		return completePhoneNumber;
	}

	/**
	 * Builds the country phone code reference as "<country>_<international code>",
	 * taking the country from the account or the configured default.
	 */
	private String getCountryCodeReference(Map<String, Object> accountMap, String intCode, String usageType) {

		// Home numbers try HOME_COUNTRY, then COUNTRY, then the configured default. Other usage
		// types skip HOME_COUNTRY. Empty strings count as missing, and a non-String account value
		// throws ClassCastException on the cast.
		String countryShorCode = "Home".equals(usageType)
				? (Util.isNotNullOrEmpty((String) accountMap.get("HOME_COUNTRY")) ? (String) accountMap.get("HOME_COUNTRY")
						: (Util.isNotNullOrEmpty((String) accountMap.get("COUNTRY")) ? (String) accountMap.get("COUNTRY")
								: config.getString("defaultCountryCode")))
				: (Util.isNotNullOrEmpty((String) accountMap.get("COUNTRY")) ? (String) accountMap.get("COUNTRY")
						: config.getString("defaultCountryCode"));

		// Example: country "US" and code "1" give "US_1". A null country or code is appended as
		// the text "null", e.g. "US_null".
		final String countryCodeReference = new StringBuilder(String.valueOf(countryShorCode)).append("_").append(intCode).toString();
		LOGGER.debug(() -> "countryCode Reference for Update Contact Info : " + countryCodeReference);
		return countryCodeReference;
	}

	private RoleObjectType setPersonRefForContactInfoUpdate(String personId, String eventActor) {

		RoleObjectType eventSubject = new RoleObjectType();
		RoleObjectIDType userID = new RoleObjectIDType();
		RoleReferenceEnumeration userReferenceEnum = new RoleReferenceEnumeration();
		// eventActor sets the reference type, and personId is the ID value read under that type.
		userReferenceEnum.setRoleReferenceEnumeration(eventActor);
		userID.setType(userReferenceEnum);
		userID.setString(personId);
		eventSubject.addID(userID);

		return eventSubject;
	}

	private Date getEffectiveDateForWorkerContactUpdate(Map<String, Object> existingAccount, Date effectiveDateForUpdate) {
		// A caller-supplied date always overrides the hire-date rule.
		Date effective_Date = effectiveDateForUpdate != null ? effectiveDateForUpdate : getEffectiveDateForContactUpdate(existingAccount);
		LOGGER.debug(() -> "effective date for contact update : " + effective_Date);
		return effective_Date;
	}

	/**
	 * Creating business process parameters
	 */
	private Business_Process_ParametersType getBusinessProcessParametersType(boolean autoComplete) {
		Business_Process_ParametersType business_Process_Parameters = new Business_Process_ParametersType();

		LOGGER.debug(() -> "Auto complete flag value while update is : " + autoComplete);
		business_Process_Parameters.setAuto_Complete(autoComplete);

		// Run_Now follows the same flag as Auto_Complete, so both are on or both are off.
		business_Process_Parameters.setRun_Now(autoComplete);

		return business_Process_Parameters;
	}

	/**
	 * Uses the hire date when it lies in the future, otherwise the current date.
	 */
	private Date getEffectiveDateForContactUpdate(Map<String, Object> workerAcc) {
		Date effectiveDate = WorkDayCommonHelperUtility.getCurrentDate(_serverTimeZone);
		if (workerAcc.containsKey("HIREDATE")) {
			String effectiveDateStr = (String) workerAcc.get("HIREDATE");
			Date hiredDate = WorkDayCommonHelperUtility.convertStringToDateUsingFormat(effectiveDateStr,
					"MM/dd/yyyy");
			// An unparseable or absent hire date leaves the current date as the effective date.
			if (hiredDate != null) {
				// after() is strict, so a hire date equal to the current date keeps the current
				// date.
				boolean isHiredDateAfterEffectiveDate = hiredDate.after(effectiveDate);
				if (isHiredDateAfterEffectiveDate) {
					LOGGER.debug(() -> "Found worker hire date in future while updating contact, using hire date as effective date for update operation");
					effectiveDate = hiredDate;
				} else {
					LOGGER.debug(() -> "Found worker hire date either today or before today, Using today as effective for update operation");
				}
			}
		}

		return effectiveDate;
	}

    /**
     * Updates the custom attribute for the users.
     *
     * @param items The list of {@link Item}s that represents a change.
     * @param existingAccount The existing account holding the worker WID.
     * @throws ConnectorException If an error occurs.
     */
    private void updateCustomAttribute(List<Item> items, Map<String, Object> existingAccount) throws ConnectorException, MalformedURLException {
        String workerId = (String) existingAccount.get("WORKER_WID");
        HttpClientWrapper client = null;

        // Without the worker WID no custom object can be addressed, so the whole call fails before
        // any HTTP work.
        if (Util.isNullOrEmpty(workerId)) {
            String msg = new Message("err_workday_worker_wid_not_found").toString();

            log.error(msg);

            throw new ConnectorException(msg, null, null);
        }

        LOGGER.debug(() -> "Updating custom attributes for id (Worker)" + workerId);

        Map<String, List<Item>> customObjAliasToItemMap = new HashMap<>();
        Map<String, Map<String, Object>> customObjectsForUpdate= new HashMap<>();

        //Prepare custom objects for update
        this.prepareCustomObjectsForUpdate(workerId, items, customObjAliasToItemMap, customObjectsForUpdate);

        //Check whether custom object for update present or not
        if (!Util.isEmpty(customObjectsForUpdate)) {
            //Build the HTTP client.
            try {
                URL workdayUrl = new URL(getRequiredString("restEndpoint"));
                // getPort is -1 when the endpoint URL has no explicit port, and it is passed
                // through unchanged. TLS is chosen only by an exact "https" scheme.
                client = HttpClientWrapper.configure(workdayUrl.getHost(),
                                                     workdayUrl.getPort(),
                                                     "https".equals(workdayUrl.getProtocol()),
                                                     null,
                                                     null,
                                                     null);
            } catch (Exception e) {
                // If the client cannot be built, every item fails with that exception and no
                // request is sent.
                LOGGER.error(() -> "Exception while creating client ", e);
                if (!Util.isEmpty(items)) {
                    this.setItemResult(items, e);
                }

                return;
            }

            // A cached token is reused as is; a stale one is caught by the OAuth2 retry below.
            String accessToken = getString("access_token");

            if (Util.isNullOrEmpty(accessToken)) {
                LOGGER.debug(() -> "Access token absent, generating a new access token...");

                accessToken = this.generateNewAccessToken();
            }

            try {
                Iterator<String> customObjNames = customObjectsForUpdate.keySet().iterator();

                String currentCustomObjName = null;

                while (customObjNames.hasNext()) {
                    currentCustomObjName = customObjNames.next();

                    // Two passes per custom object: the loop head decrements once, and a failure
                    // with no token-expiry match decrements again, so only an OAuth2 error retries
                    // with a fresh token. A null error message also retries once, with the same
                    // token.
                    int numberOfAttempts = 2;

                    while (numberOfAttempts > 0) {
                        --numberOfAttempts;

                        Map<String, Object> customObjInfo = customObjectsForUpdate.get(currentCustomObjName);

                        Map<String, String> headers = new HashMap<>();

                        headers.put("Authorization", "Bearer " + accessToken);
                        headers.put("Content-Type", "application/json");

                        // The alias is appended to restEndpoint, and updateIfExists=true makes the
                        // POST update an existing record instead of failing.
                        URL requestUrl = new URL(getRequiredString("restEndpoint") + "/customObjects/" + currentCustomObjName + "?updateIfExists=true");

                        LOGGER.debug(() -> "URL for updating custom object : " + requestUrl.toString());

                        Object content = JsonUtil.toJson(customObjInfo);
                        HttpRequestWrapper request = new HttpRequestWrapper(HttpRequestWrapper.Type.POST,
                                                                            requestUrl.toString(),
                                                                            headers,
                                                                            content,
                                                                            null);
                        try {
                            Date requestStartTime = new Date();

                            LOGGER.info(() -> "Started update custom attributes request execution, time : " + requestStartTime);
                            LOGGER.debug(() -> "Attempting to update custom object: " + content);

                            HttpResponseWrapper response = client.execute(request);
                            int statusCode = response.getStatus();

                            Date requestEndTime = new Date();

                            long diffInMillies = Math.abs(requestEndTime.getTime() - requestStartTime.getTime());
                            // Whole minutes, truncated: 90,000 ms gives 1, and anything under
                            // 60,000 ms gives 0.
                            long timeDiff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);

                            LOGGER.info(() -> "Ended update custom attributes request execution, time : " + requestEndTime + " , Total Time taken : " + timeDiff);

                            LOGGER.debug(() -> "Response received post custom object update :  " + response + " response code : " + statusCode);

                            // Only items mapped to this alias are marked; an alias with no items
                            // changes no result.
                            List<Item> itemsToUpdateResult = customObjAliasToItemMap.get(currentCustomObjName);

                            if (!Util.isEmpty(itemsToUpdateResult)) {
                                Iterator<Item> itemItr = itemsToUpdateResult.iterator();

                                while (itemItr.hasNext()) {
                                    Item item = itemItr.next();

                                    item.setResult(new Result(Result.Status.Committed));
                                }
                            }

                            // Any response from execute that does not throw HttpException counts
                            // as success. The status code is only logged.
                            break;
                        } catch (HttpException httpException) {
                            String errorMsg = httpException.getMessage();

                            LOGGER.error(() -> errorMsg);

                            List<Item> itemsToUpdateResult = customObjAliasToItemMap.get(currentCustomObjName);

                            // Each entry of both lists is matched as a substring of the exception
                            // message. Entries from the "oauth2Errors" config are added to the
                            // built-in WorkDayConstants.OAUTH2_ERRORS.
                            if (errorMsg != null && numberOfAttempts > 0) {
                                List<String> oauth2ErrorItr = WorkDayConstants.OAUTH2_ERRORS.stream().filter(errorMsg::contains).collect(Collectors.toList());

                                if (Util.isEmpty(oauth2ErrorItr)) {
                                    oauth2ErrorItr = new ArrayList<>();
                                }

                                List<String> configuredOauth2Errors = (List<String>) this.config.getAttribute("oauth2Errors");

                                if (!Util.isEmpty(configuredOauth2Errors)) {
                                    oauth2ErrorItr.addAll(configuredOauth2Errors.stream().filter(errorMsg::contains).collect(Collectors.toList()));
                                }

                                if (!Util.isEmpty(oauth2ErrorItr)) {
                                    List<String> oauth2ErrorItrEff = oauth2ErrorItr;

                                    LOGGER.debug(() -> MessageFormat.format("OAuth2 errors matching strings: {0}", oauth2ErrorItrEff));
                                    LOGGER.debug(() -> MessageFormat.format("Custom object update failed due to access token expiry for: {0}", customObjInfo));

                                    accessToken = this.generateNewAccessToken();
                                } else {
                                    --numberOfAttempts;
                                }
                            }

                            // Zero means this was the last pass, so the failure is recorded on
                            // every item mapped to this alias. The loop then moves to the next
                            // custom object.
                            if (numberOfAttempts == 0) {
                                LOGGER.debug(() -> "Custom object update failed: " + customObjInfo); // Log and move to next custom object

                                this.setItemResult(itemsToUpdateResult, httpException);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(() -> e);
            } finally {
                // client is non-null here, because a failed build returns before this try.
                try {
                    client.close();
                } catch (IOException ie) {
                    LOGGER.error(() -> "Exception while closing client", ie);
                }
            }
        } else {
            // No custom object could be built from the items, so all of them fail with the
            // alias-map message.
            Exception e = new Exception(new Message("err_workday_rest_alias_map_not_configured").toString());

            this.setItemResult(items, e); // Set failed result with an appropriate error/warning message.

            return;
        }
    }

	
	/**
	 * Sets the Workday User_Name from the USERID attribute for the worker with the given WD-EMPLID
	 * integration ID. Errors are logged and written into the items' results rather than thrown.
	 */
	private void updateWorkerUserID(String id, List<Item> items,
			String employeeID) throws ConnectorException {
		final String userId = id; 
		Map attrs = eldevan.Util.getMapFromItemsList(items);
		Workday_Account_for_Worker_DataType workdayAccountForWorkerData = new Workday_Account_for_Worker_DataType();

		try
		{
			Object userName = attrs.get("USERID");
        	// A multi-valued USERID uses only its first entry. An empty list or a non-String value
        	// throws inside the try and is reported on the items as a failure.
        	if (userName instanceof List) {
        		List userNames = (List)userName;
        		userName = userNames.get(0);
        		workdayAccountForWorkerData.setUser_Name((String)userName);
        	} else workdayAccountForWorkerData.setUser_Name((String)userName);

        	// Lambdas need an effectively final copy, since userName is reassigned above.
        	final Object effName = userName;
			LOGGER.debug(() -> "Updating User_Name: " + effName + " for id: " + userId);

			External_Integration_ID_Reference_DataType externalIntegrationIDReferenceData = new External_Integration_ID_Reference_DataType();
			IDType id_Type_Employee_Reference_Type = new IDType();

			id_Type_Employee_Reference_Type.setSystem_ID("WD-EMPLID");
			id_Type_Employee_Reference_Type.setString(id);

			externalIntegrationIDReferenceData.setID(id_Type_Employee_Reference_Type);

			// Going to be either Employee_ID or Contingent_Worker_ID
			Worker_ReferenceTypeChoice_type0 workerReferenceTypeChoiceType0 = new Worker_ReferenceTypeChoice_type0();

			LOGGER.debug(() -> "Setting worker reference for workday emplyee type " + employeeID + " for id: " + userId);
			// Any value other than "Employee_ID" builds a contingent worker reference.
			if ("Employee_ID".equals(employeeID)) {
				Employee_ReferenceType employeeReferenceType = new Employee_ReferenceType();
				employeeReferenceType.setIntegration_ID_Reference(externalIntegrationIDReferenceData);
				workerReferenceTypeChoiceType0.setEmployee_Reference(employeeReferenceType);
			} else {
				Contingent_Worker_Reference_DataType contingentWorkerReferenceDataType = new Contingent_Worker_Reference_DataType();
				contingentWorkerReferenceDataType.setIntegration_ID_Reference(externalIntegrationIDReferenceData);
				workerReferenceTypeChoiceType0.setContingent_Worker_Reference(contingentWorkerReferenceDataType);
			}

			Worker_ReferenceType workerReferenceType = new Worker_ReferenceType();
			workerReferenceType.setWorker_ReferenceTypeChoice_type0(workerReferenceTypeChoiceType0);

			/* Workday Account ************************************************/
			Workday_Account_for_Worker_UpdateType workdayAccountForWorkerUpdateType = new Workday_Account_for_Worker_UpdateType();
			workdayAccountForWorkerUpdateType.setWorkday_Account_for_Worker_Data(workdayAccountForWorkerData);
			workdayAccountForWorkerUpdateType.setWorker_Reference(workerReferenceType);

			Workday_Account_for_Worker_Update workdayAccountForWorkerUpdate = new Workday_Account_for_Worker_Update();
			workdayAccountForWorkerUpdate.setWorkday_Account_for_Worker_Update(workdayAccountForWorkerUpdateType);
			
			Date startDate = new Date();
			LOGGER.info(()->"Started update workday account request execution, time : " + startDate);
			_workDayHumanResourceStub.update_Workday_Account(workdayAccountForWorkerUpdate,
					(Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
			Date endDate = new Date();
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Truncates to whole minutes, so 90,000 ms logs as 1 and any call under a minute logs
			// as 0.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
			LOGGER.info(()->"Ended update workday account request execution, time : " + endDate + " , Total Time taken : "+ diff);
		}
		catch(Exception e) {
			LOGGER.error(()->"Exception occurred", e);
			// Only a failed Employee_ID-style attempt is retried as a contingent worker, so
			// recursion stops after at most one extra call.
			if (e instanceof Validation_FaultMsg && !employeeID.equals("Contingent_Worker_ID")) {
				
				Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e;
				if (valFaultExc.getFaultMessage() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error().length > 1 &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1] != null &&
						valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1].getMessage() != null)
				{
					// Only the second validation error's text decides the retry; any other message
					// or shape of fault fails the items.
					if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[1].getMessage().
							contains("Employee Reference Integration ID does not exist"))
					{
						LOGGER.debug(()->"Using Contingent_Worker_IDwhile updating data");
						// The retry rebuilds the whole request, and if it fails, that call sets
						// the item results itself.
						updateWorkerUserID(id, items, "Contingent_Worker_ID");
					}
					else
					{
						LOGGER.error(()->e.getMessage(), e);
						setItemResult(items, e);
					}
				}
				else 
				{
					LOGGER.error(()->e.getMessage(), e);
					setItemResult(items, e);
				}
			}
			else 
			{
				LOGGER.error(()->e.getMessage(), e);
				setItemResult(items, e);
			}
		

		}
	}

	/**
	 * Put the given exception in a result into each of the given items.
	 *
	 * @param  items  The Items on which to log the exception.
	 * @param  e      The Exception to log.
	 */
	private void setItemResult(List<Item> items, Exception e) {
		// One Result instance is shared by every item.
		Result result = new Result(Result.Status.Failed);
		WorkDayExceptionHandler.exceptionBucketing(e, result);
		
		// With no items, the failure is only logged.
		if (!Util.isEmpty(items)) {
			Iterator itemItr = items.iterator();
			while (itemItr.hasNext()) {
				Item item = (Item)itemItr.next();
				item.setResult(result);
			}
		}
	}

	private void replaceDummyPhoneAttributes(Map<String, Object> finalMap, Map<String, Object> existingAccount, Boolean add_only) {

		List<String> workPhones = new ArrayList<String>();
		List<String> homePhones = new ArrayList<String>();
		List<String> tempList = new ArrayList<String>();
		List<String> PhoneTypeList = new ArrayList<String>();
		String phoneNumber = null;
		Map<String, String> primaryPhoneTypeAttributeMap = new HashMap<String, String>();
		String primaryPhoneHomeType = null;
		String primaryPhoneWorkType = null;
		List<String> validPhoneTypes = new ArrayList<String>();
		PhoneTypeList = WorkDayCommonHelperUtility.getPhoneListFromMap(config);
		if (!Util.isEmpty(PhoneTypeList)) {

			for (String str : PhoneTypeList) {
				validPhoneTypes.add(str.toLowerCase());
			}
		}

		primaryPhoneTypeAttributeMap = setPrimaryPhoneTypeAttributes(finalMap);

		if (!Util.isEmpty(primaryPhoneTypeAttributeMap)) {
			primaryPhoneHomeType = primaryPhoneTypeAttributeMap.get("primary_Home_Phone_Type");
			primaryPhoneWorkType = primaryPhoneTypeAttributeMap.get("primary_Work_Phone_Type");
		}

		// The loop walks a copy because it removes entries from finalMap as it goes, which would
		// break iteration over finalMap itself.
		Map<String, Object> cloneFinalMap = new HashMap<String, Object>(finalMap);

		Map<String, String> countryRefIdMap = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : cloneFinalMap.entrySet()) {
			String strItemName = entry.getKey();

			// Every other key except country-code keys must map to a non-empty list whose first
			// element is a String. That value is recorded in the country map.
			if (!(Util.isNotNullOrEmpty(strItemName) && WorkDayConstants.validPhoneAttrList.contains(strItemName))) {
				if(!strItemName.contains("COUNTRY_REF_CODE_")) {
					updateCountryCodeRefMap(finalMap, ((String) (((List) finalMap.get(strItemName)).get(0))).toLowerCase(),
							countryRefIdMap, strItemName);
				}
				continue;
			}
			// attribute names look like "<Location>_<PhoneType>"
			String phoneLocation = strItemName.substring(0, strItemName.indexOf("_"));

			// Any location other than "Home" uses the work primary type.
			String primaryPhoneType = phoneLocation.equalsIgnoreCase("Home") ? primaryPhoneHomeType
					: primaryPhoneWorkType;
			String phoneType = strItemName.substring((strItemName.indexOf("_") + 1)).toLowerCase();

			if (Util.isNotNullOrEmpty(phoneType)) {
				tempList = (List<String>) finalMap.get(strItemName);
				if (!Util.isEmpty(tempList))
					phoneNumber = tempList.get(0).toLowerCase();

				if (Util.isNotNullOrEmpty(phoneNumber)) {
	
					// Numbers are lowercased here, so a number carrying the tag of a different
					// device type is rejected.
					if (phoneType.equalsIgnoreCase("Mobile")) {
						if (phoneNumber.contains("Telephone".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Pager".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);
					} else if (phoneType.equalsIgnoreCase("Telephone")) {
						if (phoneNumber.contains("Mobile".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Pager".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);

					} else if (phoneType.equalsIgnoreCase("Pager")) {
						if (phoneNumber.contains("Mobile".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Telephone".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);

					} else if (phoneType.equalsIgnoreCase("Fax") && (phoneNumber.contains("Mobile".toLowerCase())
							|| phoneNumber.contains("Pager".toLowerCase())
							|| phoneNumber.contains("Telephone".toLowerCase())))
						throw new ConnectorException(
								(new Message("err_workday_phone_number_valid_format_without_devicetype").toString()),
								null, null);

					if (!isPrimaryPhone(phoneType, validPhoneTypes, primaryPhoneType, strItemName)) {

						// non-primary numbers are tagged with their phone type and moved to the additional lists
						if (validPhoneTypes.contains(phoneType)) {
							// For example, a non-primary mobile "5550100" becomes
							// "5550100(mobile)". Only configured types are tagged, and only once.
							phoneNumber = (phoneNumber.contains(phoneType) ? phoneNumber
									: phoneNumber + ("(" + phoneType + ")"));
						}

						// The ADDITIONAL_ names have location "ADDITIONAL", so they are matched by
						// full name.
						if (phoneLocation.equalsIgnoreCase("Work")
								|| strItemName.equalsIgnoreCase("ADDITIONAL_PHONE_WORK")) {
							workPhones.add(phoneNumber);
							finalMap.remove(strItemName);
							// The country code is keyed by the tagged number, since that is what
							// ends up in the additional list.
							updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
						}
						if (phoneLocation.equalsIgnoreCase("Home")
								|| strItemName.equalsIgnoreCase("ADDITIONAL_PHONE_HOME")) {
							homePhones.add(phoneNumber);
							finalMap.remove(strItemName);
							updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
						}
					} else {
						updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
					}
				} else {
					throw new ConnectorException((new Message("err_workday_null_value_in_update_attr").toString()),
							null, null);
				}
			}else {
				LOGGER.debug(() -> {
				 return "Skipping attribute "+strItemName +"as phone type is null";
				});
			}
		}
		List<String> updatedPhoneList = null;
		if (!Util.isEmpty(workPhones)) {
			// When add_only is true, the new numbers replace the additional list as they are.
			// Otherwise they are merged with the existing account's numbers.
			if(!add_only) {
				updatedPhoneList = updatingExistingPhoneAttr(workPhones, existingAccount, true);
				finalMap.put("ADDITIONAL_PHONE_WORK", updatedPhoneList);
			} else {
				finalMap.put("ADDITIONAL_PHONE_WORK", workPhones);
			}
		}

		if (!Util.isEmpty(homePhones)) {
			if(!add_only) {
				updatedPhoneList = updatingExistingPhoneAttr(homePhones, existingAccount, false);
				finalMap.put("ADDITIONAL_PHONE_HOME", updatedPhoneList);
				} else {
					finalMap.put("ADDITIONAL_PHONE_HOME", homePhones);
			}
		}
		// This has to run before the country map is stored, because setPrimaryContact adds entries
		// to countryRefIdMap.
		handleSecondaryContacts(finalMap, countryRefIdMap);
		// Unlike the other entries, this key holds a map from the lowercased number or value to
		// its country reference code.
		finalMap.put("COUNTRY_REF_CODE_", countryRefIdMap);
	}

	/**
	 * If only additional email addresses or phones are present, the matching primary is filled
	 * from Primary_Contacts_Map.
	 */
	private void handleSecondaryContacts(Map<String, Object> finalMap, Map<String, String> countryRefIdMap) {

		if (finalMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")
				&& !finalMap.containsKey("EMAIL_ADDRESS_HOME")) {
			setPrimaryContact(finalMap, "EMAIL_ADDRESS_HOME", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")
				&& !finalMap.containsKey("EMAIL_ADDRESS_WORK")) {
			setPrimaryContact(finalMap, "EMAIL_ADDRESS_WORK", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_PHONE_HOME")
				&& !isPrimaryNumberAvailableInMap(finalMap, WorkDayConstants.validPrimaryHomeContactNumberAttr)) {
				setPrimaryContact(finalMap, "PHONE_HOME", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_PHONE_WORK")
				&& !isPrimaryNumberAvailableInMap(finalMap, WorkDayConstants.validPrimaryWorkContactNumberAttr)) {
				setPrimaryContact(finalMap, "PHONE_WORK", countryRefIdMap);
		}
	}

	/**
	 * Returns true as soon as any key of finalMap is one of the listed primary attributes.
	 */
	private boolean isPrimaryNumberAvailableInMap(Map<String, Object> finalMap,List<String> primaryHomeWorkContactList) {
		boolean check = false;
		for (String value : finalMap.keySet()) {
			if (primaryHomeWorkContactList.contains(value)) {
				check = true;
				break;
			}
		}
		return check;
	}

	private void setPrimaryContact(Map<String, Object> finalMap, String attrPrimaryContact,
			Map<String, String> countryRefIdMap) {
		List<String> primaryContactList = new ArrayList<>();
		// Primary_Contacts_Map must be set before this runs.
		String primaryContact = Primary_Contacts_Map.get(attrPrimaryContact);
		primaryContactList.add(primaryContact);
		// Nothing is written when the stored primary value is null or empty.
		if (Util.isNotNullOrEmpty(primaryContact) && !Util.isEmpty(primaryContactList)) {
			finalMap.put(attrPrimaryContact, primaryContactList);
			updateCountryCodeRefMap(finalMap, ((String) (((List) finalMap.get(attrPrimaryContact)).get(0))).toLowerCase(), countryRefIdMap, attrPrimaryContact);
		}
	}
	/**
	 * Takes the primary phone types out of itemMap so that the loop in
	 * replaceDummyPhoneAttributes, which runs over a copy made afterwards, never treats them as
	 * phone attributes.
	 */
	private Map<String, String> setPrimaryPhoneTypeAttributes(Map<String, Object> itemMap) {
		Map<String, String> primaryPhoneTypeMap = new HashMap<String, String>();
		List<String> PrimaryhomePhoneTypeList = new ArrayList<String>();
		List<String> PrimaryWorkPhoneTypeList = new ArrayList<String>();
		if (itemMap.containsKey("primary_Home_Phone_Type")) {
			PrimaryhomePhoneTypeList = (List<String>) itemMap.get("primary_Home_Phone_Type");
			if (!Util.isEmpty(PrimaryhomePhoneTypeList)) {
				String primaryPhoneHomeType = PrimaryhomePhoneTypeList.get(0).toLowerCase();
				primaryPhoneTypeMap.put("primary_Home_Phone_Type", primaryPhoneHomeType);
				itemMap.remove("primary_Home_Phone_Type");
			}
		}
		if (itemMap.containsKey("primary_Work_Phone_Type")) {
			PrimaryWorkPhoneTypeList = (List<String>) itemMap.get("primary_Work_Phone_Type");
			if (!Util.isEmpty(PrimaryWorkPhoneTypeList)) {
				String primaryPhoneWorkType = PrimaryWorkPhoneTypeList.get(0).toLowerCase();
				primaryPhoneTypeMap.put("primary_Work_Phone_Type", primaryPhoneWorkType);
				itemMap.remove("primary_Work_Phone_Type");
			}
		}
		return (primaryPhoneTypeMap);
	}

	/**
	 * Moves "COUNTRY_REF_CODE_<attribute>" out of finalMap into countryRefIdMap, keyed by the
	 * lowercased number. The value is null when no code was sent.
	 */
	private void updateCountryCodeRefMap(Map<String, Object> finalMap, String phoneNumber,
			Map<String, String> countryRefIdMap, String strItemName) {
		countryRefIdMap.put(phoneNumber.toLowerCase(),
				finalMap.get("COUNTRY_REF_CODE_" + strItemName) != null
						? ((List<String>) finalMap.get("COUNTRY_REF_CODE_" + strItemName)).get(0)
						: null);
		finalMap.remove("COUNTRY_REF_CODE_" + strItemName);
	}

	/**
	 * Merges new additional numbers into the existing account's value for the same key.
	 */
	private List<String> updatingExistingPhoneAttr(List<String> listOfPhone, Map<String, Object> existingAccount, boolean isWorkPhoneList) {

		String keyAttr = null;

		if (isWorkPhoneList) {
			keyAttr = "ADDITIONAL_PHONE_WORK";
		} else {
			keyAttr = "ADDITIONAL_PHONE_HOME";
		}

		List<String> oldPhoneList = new ArrayList<String>();
		if (!Util.isEmpty(listOfPhone)) {

			List<String> validPhoneTypes = WorkDayCommonHelperUtility.getPhoneListFromMap(config);
			Object phoneList = existingAccount.get(keyAttr);

			for (String phoneEntry : listOfPhone) {
				if (Util.isNotNullOrEmpty(phoneEntry)) {
					String phoneType = findPhoneType(validPhoneTypes, phoneEntry);
					if (phoneList != null) {
						if (phoneList instanceof List) {
							// This is the existing account's own list, so it is changed in place.
							oldPhoneList = (List<String>) phoneList;
							if (!Util.isEmpty(oldPhoneList)) {
								// replace existing numbers of the same phone type with the new entry
								List<String> newPhoneList = new ArrayList<String>();
								for (String phone : oldPhoneList) {
									String typeOfPhone = findPhoneType(validPhoneTypes, phone);
									if (Util.isNotNullOrEmpty(phoneType)
											&& phoneType.equalsIgnoreCase(typeOfPhone)) {
										newPhoneList.add(phone);
									}
								}
								oldPhoneList.removeAll(newPhoneList);
								oldPhoneList.add(phoneEntry);
							}
						} else if (phoneList instanceof String) {
							String checkWorkerPhone = (String) phoneList, checkUpdatePhone = phoneEntry;
							if (Util.isNotNullOrEmpty(checkWorkerPhone)) {
								String phoneTypeOfWorker = findPhoneType(validPhoneTypes, checkWorkerPhone);
								if (!phoneTypeOfWorker.equalsIgnoreCase(phoneType)) {
									oldPhoneList.add(checkWorkerPhone);
									oldPhoneList.add(checkUpdatePhone);
								} else {
									oldPhoneList.add(checkUpdatePhone);
								}
							}
							else {
								oldPhoneList.add(checkUpdatePhone);
							}

						}
					} else {
						// With no existing value, the new entries are returned unchanged.
						oldPhoneList.add(phoneEntry);
					}
				} else {
					// An empty entry in the new list fails the whole update.
					throw new ConnectorException((new Message("err_workday_null_value_in_update_attr").toString()),
							null, null);
			}
		}
		}
		return oldPhoneList;
	}

    /**
     * Returns true when an explicit, valid primary type equals the current type. Otherwise it
     * defers to the attribute name.
     */
    private boolean isPrimaryPhone(String currentphoneType, List<String> validPhoneTypes, String primaryPhoneType,
            String attr) {
         String workType = null;
            // attr must contain an underscore, or substring throws. The text before the first
            // underscore picks the "Work" or "Home" branch of getPrimaryPhoneType.
            workType = getPrimaryPhoneType(attr.substring(0, attr.indexOf("_")), primaryPhoneType, currentphoneType, validPhoneTypes);
        if ((Util.isNotNullOrEmpty(primaryPhoneType)) && (validPhoneTypes.contains(primaryPhoneType.toLowerCase()))
                && primaryPhoneType.equalsIgnoreCase(currentphoneType)) {
                return true;
            } else {

                // When no explicit primary applies, the attribute counts as primary if its name
                // contains the resolved type, compared case-insensitively.
                if (attr.toLowerCase().contains(workType.toLowerCase())) {
                    return true;
                } else {
                    return false;
                }

            }

     }

    private String getPrimaryPhoneType(String workOrHome, String primaryPhoneType, String currentphoneType,
            List<String> validPhoneTypes) {
        String defaultprimaryType = null;
        String primaryType = null;
        String existingprimaryWorkContactNumber = null;
        String existingprimaryHomeContactNumber = null;
        String[] splitPrimaryNumber = null;
        // Only "Work" and "Home", in any case, resolve a type here. Any other prefix goes straight
        // to the default fallback.
        if (workOrHome.equalsIgnoreCase("Work")) {
            if ((Util.isNotNullOrEmpty(primaryPhoneType)
                    && primaryPhoneType.equalsIgnoreCase(currentphoneType))) {
                primaryType = primaryPhoneType;
            } else if (!Util.isEmpty(Primary_Contacts_Map)
                    && Util.isNotNullOrEmpty(config.getString("primary_Work_Phone_Type"))) {

                // First priority: from the retrieved data.
                existingprimaryWorkContactNumber = Primary_Contacts_Map.get("PHONE_WORK");
                // Second Priority: from the configuration.
                defaultprimaryType = config.getString("primary_Work_Phone_Type").trim();
                // The stored primary number is used only when it does not already mention the
                // configured type. Otherwise the configured type wins.
                if (Util.isNotNullOrEmpty(existingprimaryWorkContactNumber)
                        && !existingprimaryWorkContactNumber.toLowerCase()
                                .contains(defaultprimaryType.toLowerCase())) {
                    // The phone type is the last part of the number after splitting on parentheses.
                    splitPrimaryNumber = existingprimaryWorkContactNumber.split("[\\(\\)]");
                    // String.split drops trailing empty strings, so the last piece is the text
                    // inside the final parentheses. For example, "555-1234 (Mobile)" splits into
                    // "555-1234 " and "Mobile", giving "Mobile".
                    primaryType = splitPrimaryNumber[splitPrimaryNumber.length - 1];
                } else {
                    primaryType = defaultprimaryType;
                }
            }

        } else if (workOrHome.equalsIgnoreCase("Home")) {
            if ((Util.isNotNullOrEmpty(primaryPhoneType)
                    && primaryPhoneType.equalsIgnoreCase(currentphoneType))) {
                primaryType = primaryPhoneType;
            } else if (!Util.isEmpty(Primary_Contacts_Map)
                    && Util.isNotNullOrEmpty(config.getString("primary_Home_Phone_Type"))) {
                existingprimaryHomeContactNumber = Primary_Contacts_Map.get("PHONE_HOME");
                defaultprimaryType = config.getString("primary_Home_Phone_Type").trim();
                if (Util.isNotNullOrEmpty(existingprimaryHomeContactNumber)
                        && !existingprimaryHomeContactNumber.toLowerCase()
                                .contains(defaultprimaryType.toLowerCase())) {
                    splitPrimaryNumber = existingprimaryHomeContactNumber.split("[\\(\\)]");

                    primaryType = splitPrimaryNumber[splitPrimaryNumber.length - 1];
                } else {
                    primaryType = defaultprimaryType;
                }
            }

        }

        // Whatever was resolved falls back to _defaultPrimaryPhoneType when it is empty or not in
        // validPhoneTypes. The lookup lowercases the candidate, so validPhoneTypes must hold
        // lowercase entries.
        if ((Util.isNullOrEmpty(primaryType) || !validPhoneTypes.contains(primaryType.toLowerCase()))) {
            LOGGER.debug(() -> new Message("err_workday_invalid_default_primary_value").toString()
                    + _defaultPrimaryPhoneType);
            primaryType = _defaultPrimaryPhoneType;
        }
        return primaryType;
    }

    /**
     * Returns the first valid type whose name appears in the number, ignoring case, so list order
     * decides between overlapping names. With no match it returns _defaultPhoneDevice. A null list
     * raises ConnectorException instead.
     */
    private String findPhoneType(List<String> validPhoneTypes, String phoneNumber ) {
         if(validPhoneTypes != null){
        for (String phoneType : validPhoneTypes) {
            if (phoneNumber.toLowerCase().contains(phoneType.toLowerCase())) {
                return phoneType;
            }
        }
        return _defaultPhoneDevice;
         }
        throw new ConnectorException(new Message("err_workday_null_value_in_update_attr").toString(), null, null);

     }

    /**
     * Builds the usage block whose type is referenced by Communication_Usage_Type_ID, using
     * workDayUsageType as the ID value. The primary flag sits on the type data, while the public
     * flag sits on the usage block.
     */
    public Communication_Method_Usage_Information_DataType getCommunication_Method_Usage_Information_DataType(
            Boolean isPrimary, Boolean isPublic, String workDayUsageType) {

        Communication_Method_Usage_Information_DataType communication_method_usage_information_dataType = new Communication_Method_Usage_Information_DataType();

        Communication_Usage_Type_DataType communication_usage_type_dataType = new Communication_Usage_Type_DataType();

        Communication_Usage_TypeObjectType communication_usage_typeOjectType = new Communication_Usage_TypeObjectType();

        Communication_Usage_TypeObjectIDType communication_usage_typeObjectIDtype = new Communication_Usage_TypeObjectIDType();

        communication_usage_typeObjectIDtype.setString(workDayUsageType);

        Communication_Usage_TypeReferenceEnumeration communication_usage_typeReferenceEnumeration = new Communication_Usage_TypeReferenceEnumeration();

        communication_usage_typeReferenceEnumeration
                .setCommunication_Usage_TypeReferenceEnumeration("Communication_Usage_Type_ID");

        communication_usage_typeObjectIDtype.setType(communication_usage_typeReferenceEnumeration);

        communication_usage_typeOjectType.addID(communication_usage_typeObjectIDtype);

        communication_usage_type_dataType.setType_Reference(communication_usage_typeOjectType);

        communication_method_usage_information_dataType.addType_Data(communication_usage_type_dataType);

        communication_usage_type_dataType.setPrimary(isPrimary);

        communication_method_usage_information_dataType.setPublic(isPublic);

        return communication_method_usage_information_dataType;

    }

    /**
     * Both the home and work entries are always returned, even when no email keys are present.
     * Values are cast unchecked to List<String>, so a value of another type fails during
     * iteration.
     */
    private Map<String, Person_Email_Information_DataType> changeContactEmail(Map<String, Object> attrMap,
            boolean add_only, boolean replace_All) {

        Boolean isPublic = true;
        Person_Email_Information_DataType home_person_email_information_dataType = new Person_Email_Information_DataType();
        Person_Email_Information_DataType work_person_email_information_dataType = new Person_Email_Information_DataType();

        // replace_All marks both sides for replacement. Otherwise, unless add_only is set, only a
        // side that has an additional-address key is marked.
        if (replace_All) {
            home_person_email_information_dataType.setReplace_All(true);
            work_person_email_information_dataType.setReplace_All(true);
        } else if(!add_only) {
            if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
                home_person_email_information_dataType.setReplace_All(true);
            }
            if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
                work_person_email_information_dataType.setReplace_All(true);
            }

        }

        Map<String, Person_Email_Information_DataType> changedEmail = new HashMap<String, Person_Email_Information_DataType>();

        changedEmail.put("EMAIL_ADDRESS_HOME", home_person_email_information_dataType);

        changedEmail.put("EMAIL_ADDRESS_WORK", work_person_email_information_dataType);

        // The configured contact visibility overrides the default public visibility.
        if (config.getString("isPublicContactVisibility") != null) {
            isPublic = config.getBoolean("isPublicContactVisibility");
        }

        if (attrMap.containsKey("EMAIL_ADDRESS_HOME")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS_HOME");

            for (String emailAdd : valueList) {

                addChangeEmailInfo(home_person_email_information_dataType, true, isPublic, "Home", emailAdd);

            }

        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_HOME");

            for (String emailAdd : valueList) {

                // Additional addresses are added as non-primary. All other keys add primary
                // entries.
                addChangeEmailInfo(home_person_email_information_dataType, false, isPublic, "Home", emailAdd);

            }

        }

        // EMAIL_ADDRESS and EMAIL_ADDRESS_WORK both add primary work addresses, so supplying both
        // yields several primaries.
        if (attrMap.containsKey("EMAIL_ADDRESS")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, true, isPublic, "Work", emailAdd);

            }

        }
        if (attrMap.containsKey("EMAIL_ADDRESS_WORK")) {
            List<String> valueList = (List) attrMap.get("EMAIL_ADDRESS_WORK");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, true, isPublic, "Work", emailAdd);

            }

        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_WORK");
            for (String emailAdd : valueList) {

                addChangeEmailInfo(work_person_email_information_dataType, false, isPublic, "Work", emailAdd);

            }

        }

        return changedEmail;

    }

    /**
     * Writes one entry per value into emails, starting at email_count, and returns the next free
     * index. The array must have room for every value. With no values, email_count comes back
     * unchanged.
     */
    private int setFinalEmailRequest(Map<String, Object> attrMap, int email_count,
            Email_Address_Information_DataType[] emails, Boolean isPrimary, Boolean isPublic,
            String workOrHome, List<String> valueList, boolean add_only, boolean replaceSecondaryPhones) {

        if (!Util.isEmpty(valueList)){
        for (String value : valueList) {
            Email_Address_Information_DataType additional_email_address_information_dataType_work = new Email_Address_Information_DataType();
            additional_email_address_information_dataType_work.setEmail_Address(value.toString());
            // replaceSecondaryPhones takes precedence over add_only. add_only alone always keeps
            // the existing entries.
            if(replaceSecondaryPhones){
                additional_email_address_information_dataType_work.setDo_Not_Replace_All(false);
            }else if(!add_only){
                // When an ADDITIONAL_EMAIL_ADDRESS_* key is present, Do_Not_Replace_All is left
                // unset. Those lists already set Replace_All in changeContactEmail.
                if(!attrMap
                    .containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")
                    && !attrMap
                        .containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")){
                          additional_email_address_information_dataType_work.setDo_Not_Replace_All(true);
                      }
            }else{
            additional_email_address_information_dataType_work.setDo_Not_Replace_All(true);
            }

            Communication_Method_Usage_Information_DataType communication_method_usage_information_dataType_work = getCommunication_Method_Usage_Information_DataType(
                    isPrimary, isPublic, workOrHome);

            additional_email_address_information_dataType_work
                    .addUsage_Data(communication_method_usage_information_dataType_work);
            emails[email_count] = additional_email_address_information_dataType_work;
            email_count++;
        }
    }

        return email_count;

    }
    
    /**
     * Process the PHONE_HOME, PHONE_WORK, ADDITIONAL_PHONE_HOME, 
     * ADDITIONAL_PHONE_WORK, WORK_MOBILE, WORK_TELEPHONE, WORK_PAGER, 
     * WORK_FAX, HOME_MOBILE, HOME_TELEPHONE, HOME_PAGER and HOME_FAX attributes 
     * to build the change contact phone information.
     * @param attrMap       The map of attributes to process
     * @param existingAccount The existing account values
     * @param add_only      True if only new values should be added (do not delete existing values)
     * @param replace_All   True to completely replace the existing values
     * @return a Map containing a Person_Phone_Information_DataType object under the PHONE_WORK
     * key and a Person_Phone_Information_DataType object under the PHONE_HOME key
     */            
    private Map<String, Person_Phone_Information_DataType> changeContactPhone(Map<String, Object> attrMap,
                     Map<String, Object> existingAccount, boolean add_only, boolean replace_All){
                     
        Boolean isPublic = true;    
        Person_Phone_Information_DataType home_person_phone_information_dataType = new Person_Phone_Information_DataType();
        Person_Phone_Information_DataType work_person_phone_information_dataType = new Person_Phone_Information_DataType();
        
        //get the country codes
        Map<String, String> countryCodeRefMap = (Map<String, String>) attrMap.get("COUNTRY_REF_CODE_");
        
        LOGGER.debug(() -> new StringBuilder("countryCodeRefMap : ").append(countryCodeRefMap.toString()).toString() );

        // replace_All takes priority over add_only. When neither flag is set, only a list passed
        // under an ADDITIONAL_* key marks its side for full replacement. Primary and typed
        // attributes alone leave Replace_All unset.
        if(replace_All){
            home_person_phone_information_dataType.setReplace_All(true);
            work_person_phone_information_dataType.setReplace_All(true);
        }
        else if(!add_only){
            //only set the ones that were passed
            if(attrMap.containsKey("ADDITIONAL_PHONE_HOME")){
                // Only the home object is marked here. Passing ADDITIONAL_PHONE_HOME does not mark
                // the work numbers for replacement.
                home_person_phone_information_dataType.setReplace_All(true);
            }
            if(attrMap.containsKey("ADDITIONAL_PHONE_WORK")){
                work_person_phone_information_dataType.setReplace_All(true);
            }
        }

        //Build the return contactPhoneInfo
        Map<String, Person_Phone_Information_DataType> contactPhoneInfo = new HashMap<String, Person_Phone_Information_DataType>();
        // The map holds the same objects that the loops below fill, so their later changes show
        // through the returned map. Both keys are always present, even when no phone attribute is
        // passed.
        contactPhoneInfo.put("PHONE_WORK", work_person_phone_information_dataType);
        contactPhoneInfo.put("PHONE_HOME", home_person_phone_information_dataType);
        
        //get the default contact visibility setting
        if(config.getString("isPublicContactVisibility") != null){
            // This is read only when the setting has a value. A missing setting keeps the default
            // of true.
            isPublic =  config.getBoolean("isPublicContactVisibility");
        }
        
        //add the new primary home phone
        if(attrMap.containsKey("PHONE_HOME")){
            // Each phone attribute must hold a List of non-null Strings. Another type fails the
            // cast, and a null element fails on toLowerCase.
            List<String> homePhoneObj = (List<String>) attrMap.get("PHONE_HOME");
            for(String homePhone:homePhoneObj){ 
                // The country reference map is looked up by the lowercased value, so its keys must
                // be lowercase. COUNTRY_REF_CODE_ must be present whenever any phone attribute is
                // passed. A value with no entry passes a null reference on.
                String countryCodeRef = countryCodeRefMap.get(homePhone.toLowerCase());
                //PRIMARY_HOME
                LOGGER.debug(() -> new StringBuilder("Updating primary home phone number to ")
                        .append(homePhone).toString() );
                // Primary entries pass true here. The ADDITIONAL_* calls below pass false.
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homePhone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("PHONE_WORK")){
            List<String> workPhoneObj = (List<String>) attrMap.get("PHONE_WORK");
            for(String workPhone:workPhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(workPhone.toLowerCase());
                //PRIMARY_WORK
                LOGGER.debug(() -> new StringBuilder("Updating primary work phone number to ")
                        .append(workPhone).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workPhone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("ADDITIONAL_PHONE_WORK")){
            List<String> additionalWorkPhoneObj = (List<String>) attrMap.get("ADDITIONAL_PHONE_WORK");
            for(String additionalWorkPhone:additionalWorkPhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(additionalWorkPhone.toLowerCase());
                //ADDITIONAL_WORK
                LOGGER.debug(() -> new StringBuilder("Updating additional work phone number to ")
                        .append(additionalWorkPhone).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,false,isPublic,"Work",additionalWorkPhone,existingAccount,countryCodeRef);
            }
        }
        if(attrMap.containsKey("ADDITIONAL_PHONE_HOME")){
            List<String> additionalHomePhoneObj = (List<String>) attrMap.get("ADDITIONAL_PHONE_HOME");
            for(String additionalHomePhone:additionalHomePhoneObj){  
                String countryCodeRef = countryCodeRefMap.get(additionalHomePhone.toLowerCase());
                //ADDITIONAL_HOME
                LOGGER.debug(() -> new StringBuilder("Updating additional home phone number to ")
                        .append(additionalHomePhone).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,false,isPublic,"Home",additionalHomePhone,existingAccount,countryCodeRef);
            }
        }
        
        //Set the WORK_MOBILE, WORK_TELEPHONE, WORK_PAGER, WORK_FAX
        if(attrMap.containsKey("WORK_MOBILE")){
            List<String> workMobileObj = (List<String>) attrMap.get("WORK_MOBILE");
            for(String workMobile:workMobileObj){  
                String countryCodeRef = countryCodeRefMap.get(workMobile.toLowerCase());
                // The country lookup above uses the value before this suffix is added. The suffix
                // is added only when the word is not already in the value, ignoring case. For
                // example, "12345" becomes "12345 (mobile)", while "12345 Mobile" is kept as is.
                if(!workMobile.toLowerCase().contains("mobile")){
                    workMobile = new StringBuilder(workMobile).append(" (mobile)").toString();
                }
                //WORK_MOBILE
                final String effValue = workMobile;
                LOGGER.debug(() -> new StringBuilder("Updating work mobile to ")
                        .append(effValue).toString() );
                // Typed numbers use the same true flag as PHONE_WORK. They are added after the
                // primary and additional work entries already in this object.
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workMobile,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_TELEPHONE")){
            List<String> workTelephoneObj = (List<String>) attrMap.get("WORK_TELEPHONE");
            for(String workTelephone:workTelephoneObj){  
                String countryCodeRef = countryCodeRefMap.get(workTelephone.toLowerCase());
                if(!workTelephone.toLowerCase().contains("telephone")){
                    workTelephone = new StringBuilder(workTelephone).append(" (telephone)").toString();
                }
                //WORK_TELEPHONE
                final String effValue = workTelephone;
                LOGGER.debug(() -> new StringBuilder("Updating work telephone to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workTelephone,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_PAGER")){
            List<String> workPagerObj = (List<String>) attrMap.get("WORK_PAGER");
            for(String workPager:workPagerObj){  
                String countryCodeRef = countryCodeRefMap.get(workPager.toLowerCase());
                if(!workPager.toLowerCase().contains("pager")){
                    workPager = new StringBuilder(workPager).append(" (pager)").toString();
                }
                //WORK_PAGER
                final String effValue = workPager;
                LOGGER.debug(() -> new StringBuilder("Updating work pager to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workPager,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("WORK_FAX")){
            List<String> workFaxObj = (List<String>) attrMap.get("WORK_FAX");
            for(String workFax:workFaxObj){     
                String countryCodeRef = countryCodeRefMap.get(workFax.toLowerCase());           
                if(!workFax.toLowerCase().contains("fax")){
                    workFax = new StringBuilder(workFax).append(" (fax)").toString();
                }                
                //WORK_FAX 
                final String effValue = workFax;  
                LOGGER.debug(() -> new StringBuilder("Updating work fax to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(work_person_phone_information_dataType,true,isPublic,"Work",workFax,existingAccount,countryCodeRef);
            }
        }
        
        if(attrMap.containsKey("HOME_MOBILE")){
            List<String> homeMobileObj = (List<String>) attrMap.get("HOME_MOBILE");
            for(String homeMobile:homeMobileObj){
                String countryCodeRef = countryCodeRefMap.get(homeMobile.toLowerCase());                     
                if(!homeMobile.toLowerCase().contains("mobile")){
                    homeMobile = new StringBuilder(homeMobile).append(" (mobile)").toString();
                }          
                //HOME_MOBILE
                final String effValue = homeMobile;  
                LOGGER.debug(() -> new StringBuilder("Updating home mobile to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeMobile,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_TELEPHONE")){
            List<String> homeTelephoneObj = (List<String>) attrMap.get("HOME_TELEPHONE");
            for(String homeTelephone:homeTelephoneObj){ 
                String countryCodeRef = countryCodeRefMap.get(homeTelephone.toLowerCase());              
                if(!homeTelephone.toLowerCase().contains("telephone")){
                    homeTelephone = new StringBuilder(homeTelephone).append(" (telephone)").toString();
                }           
                //HOME_TELEPHONE
                final String effValue = homeTelephone; 
                LOGGER.debug(() -> new StringBuilder("Updating home telephone to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeTelephone,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_PAGER")){
            List<String> homePagerObj = (List<String>) attrMap.get("HOME_PAGER");
            for(String homePager:homePagerObj){       
                String countryCodeRef = countryCodeRefMap.get(homePager.toLowerCase());                 
                if(!homePager.toLowerCase().contains("pager")){
                    homePager = new StringBuilder(homePager).append(" (pager)").toString();
                }      
                //HOME_PAGER
                final String effValue = homePager;  
                LOGGER.debug(() -> new StringBuilder("Updating home pager to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homePager,existingAccount,countryCodeRef);
            }
        }  
        
        if(attrMap.containsKey("HOME_FAX")){
            List<String> homeFaxObj = (List<String>) attrMap.get("HOME_FAX");
            for(String homeFax:homeFaxObj){       
                String countryCodeRef = countryCodeRefMap.get(homeFax.toLowerCase());
                if(!homeFax.toLowerCase().contains("fax")){
                    homeFax = new StringBuilder(homeFax).append(" (fax)").toString();
                }       
                //HOME_FAX
                final String effValue = homeFax;  
                LOGGER.debug(() -> new StringBuilder("Updating home fax to ")
                        .append(effValue).toString() );
                addChangePhoneInfo(home_person_phone_information_dataType,true,isPublic,"Home",homeFax,existingAccount,countryCodeRef);
            }
        }
        
        // With replace_All set and no phone attributes passed, both objects are returned marked
        // for replacement with no entries added.
        return contactPhoneInfo;
    }

    // Builds the email entries for the home and work, primary and additional email attributes
    private Email_Address_Information_DataType[] updateEmail(
            String id,
            Map<String, Object> attrMap,
            boolean add_only,
            boolean replace_All)
    {
        Boolean isPublic = Boolean.valueOf(true);
        int email_count = 0;
        // Four slots are allotted. setFinalEmailRequest returns the next free index, which is
        // threaded through every block below. Slots it never fills stay null in the returned
        // array.
        Email_Address_Information_DataType[] emails = new Email_Address_Information_DataType[4];
        // Every block sets this before its call, so this starting value never reaches an entry.
        String workDayUsageType = "Work";

        // Visibility defaults to public and is read as a boolean only when the config key is
        // present.
        if (this.config.getString("isPublicContactVisibility") != null) {
            isPublic = this.config.getBoolean("isPublicContactVisibility");
        }

        // Home, Primary
        if (attrMap.containsKey("EMAIL_ADDRESS_HOME")) {
            workDayUsageType = "Home";
            List valueList = (List) attrMap.get("EMAIL_ADDRESS_HOME");
            // The whole list goes in one call, unlike phones, which are passed one value at a
            // time.
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        // Home, Additional
        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")) {
            workDayUsageType = "Home";
            List valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_HOME");
            // Additional addresses pass false as the primary flag.
            email_count = setFinalEmailRequest(attrMap, email_count, emails, false, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        // EMAIL_ADDRESS and EMAIL_ADDRESS_WORK are both sent as primary work addresses.
        if (attrMap.containsKey("EMAIL_ADDRESS")) {
            List valueList = (List) attrMap.get("EMAIL_ADDRESS");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        if (attrMap.containsKey("EMAIL_ADDRESS_WORK")) {
            List valueList = (List) attrMap.get("EMAIL_ADDRESS_WORK");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, true, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        if (attrMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")) {
            List valueList = (List) attrMap.get("ADDITIONAL_EMAIL_ADDRESS_WORK");
            workDayUsageType = "Work";
            email_count = setFinalEmailRequest(attrMap, email_count, emails, false, isPublic, workDayUsageType, valueList, add_only, replace_All);
        }

        return(emails);
    }

    // Builds the phone entries for each phone attribute in the map; typed numbers
    // (mobile, telephone, pager, fax) get their type appended when it is missing
    private Phone_Information_DataType[] updatePhone(Map<String, Object> attrMap, boolean add_only, boolean replace_All)
    {
        Boolean isPublic = Boolean.valueOf(true);
        // Twenty slots are allotted. phone_count carries the next free index across all blocks, so
        // entries land in the order the attributes are checked here. Unfilled slots stay null in
        // the returned array.
        Phone_Information_DataType[] phoneNumbers = new Phone_Information_DataType[20];
        int phone_count = 0;

        // Same default as in updateEmail: public unless the config key is present.
        if (this.config.getString("isPublicContactVisibility") != null) {
            isPublic = this.config.getBoolean("isPublicContactVisibility");
        }

        if (attrMap.containsKey("PHONE_HOME")) {
            // Each present key must map to a List of Strings. A value of another type fails on
            // this cast, and a null list throws NullPointerException when the loop starts.
            List<String> valueList = (List) attrMap.get("PHONE_HOME");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating primary home phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("PHONE_WORK")) {
            List<String> valueList = (List) attrMap.get("PHONE_WORK");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating primary work phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        //Update additional
        if (attrMap.containsKey("ADDITIONAL_PHONE_WORK")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_PHONE_WORK");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating additional work phone number to " + value;
                });
                // Additional numbers pass false as the primary flag. Every typed number below
                // passes true.
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, false, isPublic, "Work", value, add_only, replace_All);
            }
        }
        if (attrMap.containsKey("ADDITIONAL_PHONE_HOME")) {
            List<String> valueList = (List) attrMap.get("ADDITIONAL_PHONE_HOME");
            for (final String value : valueList) {
                LOGGER.debug(() -> {
                    return "Updating additional home phone number to " + value;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, false, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_MOBILE")) {
            List<String> valueList = (List) attrMap.get("WORK_MOBILE");
            // A null element throws NullPointerException on toLowerCase before anything is added.
            for (String value : valueList) {
                // The match ignores case, so "555-0100" becomes "555-0100 (mobile)" while
                // "555-0100 Mobile" is left as it is.
                if (value.toLowerCase().contains("mobile") != true) {
                    value = value + " (mobile)";
                }
                // A lambda can only capture an effectively final variable, and value is reassigned
                // by the suffix step, so this copy is what gets logged.
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work mobile to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_TELEPHONE")) {
            List<String> valueList = (List) attrMap.get("WORK_TELEPHONE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("telephone") != true) {
                    value = value + " (telephone)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work telephone to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_PAGER")) {
            List<String> valueList = (List) attrMap.get("WORK_PAGER");
            for (String value : valueList) {
                if (value.toLowerCase().contains("pager") != true) {
                    value = value + " (pager)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work pager to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("WORK_FAX")) {
            List<String> valueList = (List) attrMap.get("WORK_FAX");
            for (String value : valueList) {
                if (value.toLowerCase().contains("fax") != true) {
                    value = value + " (fax)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating work fax to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Work", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_MOBILE")) {
            List<String> valueList = (List) attrMap.get("HOME_MOBILE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("mobile") != true) {
                    value = value + " (mobile)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home mobile to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_TELEPHONE")) {
            List<String> valueList = (List) attrMap.get("HOME_TELEPHONE");
            for (String value : valueList) {
                if (value.toLowerCase().contains("telephone") != true) {
                    value = value + " (telephone)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home telephone to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_PAGER")) {
            List<String> valueList = (List) attrMap.get("HOME_PAGER");
            for (String value : valueList) {
                if (value.toLowerCase().contains("pager") != true) {
                    value = value + " (pager)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home pager to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }

        if (attrMap.containsKey("HOME_FAX")) {
            List<String> valueList = (List) attrMap.get("HOME_FAX");
            for (String value : valueList) {
                if (value.toLowerCase().contains("fax") != true) {
                    value = value + " (fax)";
                }
                final String effValue = value;

                LOGGER.debug(() -> {
                    return "Updating home fax to " + effValue;
                });
                phone_count = setFinalPhoneRequest(attrMap, phone_count, phoneNumbers, true, isPublic, "Home", value, add_only, replace_All);
            }
        }
        return(phoneNumbers);
    }

        /**
         * Stores the entry at pid[counter] and returns the next free index. The caller must size
         * pid for every phone it adds.
         */
        private int setFinalPhoneRequest(Map<String, Object> AttrMap, int counter,
                        Phone_Information_DataType[] pid, Boolean Primary,
                        Boolean Public, String UsageType, String phone_value,
                        boolean add_only, boolean replaceSecondaryPhones) {

                Communication_Method_Usage_Information_DataType method = getCommunication_Method_Usage_Information_DataType(
                                Primary, Public, UsageType);
                Phone_Information_DataType pid_individual = getPhone_Information_Object(phone_value);
                pid_individual.addUsage_Data(method);

                if (replaceSecondaryPhones)
                        pid_individual.setDo_Not_Replace_All(false);

                else if (!add_only) {
                        // In replace mode Do_Not_Replace_All is left unset when additional work or
                        // home phones are also being sent. Otherwise this entry is marked so
                        // existing phones are kept.
                        if (!(AttrMap.containsKey("ADDITIONAL_PHONE_WORK") || AttrMap
                                        .containsKey("ADDITIONAL_PHONE_HOME")))
                                pid_individual.setDo_Not_Replace_All(true);

                } else {
                        pid_individual.setDo_Not_Replace_All(true);
                }

                pid[counter] = pid_individual;
                return ++counter;
        }

        public Phone_Information_DataType getPhone_Information_Object(
                        String phone_value) {
                LOGGER.debug(() -> "In getPhone_Information_Object phone value = " + phone_value);

                Map phone_value_map = getFormatedPhoneMap(phone_value);
                Phone_Information_DataType pid = new Phone_Information_DataType();
                Phone_Device_TypeObjectType pdto = new Phone_Device_TypeObjectType();
                Phone_Device_TypeObjectIDType ptoi = new Phone_Device_TypeObjectIDType();

                Phone_Device_TypeReferenceEnumeration type = new Phone_Device_TypeReferenceEnumeration();
                type.setPhone_Device_TypeReferenceEnumeration("Phone_Device_Type_ID");
                String phone_device_type_ID = null;

                phone_device_type_ID = Util.otos(phone_value_map
                                .get("Phone_Device_Type_ID"));

                // The device type reference is attached even when no ID was resolved. Only its ID
                // string is left unset.
                if (Util.isNotNullOrEmpty(phone_device_type_ID)) {
                        ptoi.setString(phone_device_type_ID);
                }

                ptoi.setType(type);
                pdto.addID(ptoi);

                String area_code = Util.otos(phone_value_map
                                .get("Area_Code"));
                String international_phone_code = Util
                                .otos(phone_value_map.get("International_Phone_Code"));

                if (Util.isNotNullOrEmpty(international_phone_code)) {
                        pid.setInternational_Phone_Code(international_phone_code);
                }

                Country_ISO_Code_type3 contry_iso_code = new Country_ISO_Code_type3();
                String contry_iso_code_str = Util.otos(phone_value_map
                                .get("Country_ISO_Code"));
                if (Util.isNotNullOrEmpty(contry_iso_code_str)) {
                        contry_iso_code
                                        .setCountry_ISO_Code_type2(contry_iso_code_str);
                        pid.setCountry_ISO_Code(contry_iso_code);
                }

                String phone_number = Util.otos(phone_value_map
                                .get("Phone_Number"));

                // The area code is folded into the number text, for example "(415) 5551234". It is
                // not sent as a separate field.
                if (Util.isNotNullOrEmpty(area_code)) {
                        phone_number = "(" + area_code + ") " + phone_number;
                }

                if (Util.isNotNullOrEmpty(phone_number)) {
                        pid.setPhone_Number(phone_number);
                }

                pid.setPhone_Device_Type_Reference(pdto);

                String phone_Extension = Util.otos(phone_value_map
                                .get("phone_extension"));

                if (Util.isNotNullOrEmpty(phone_Extension)) {
                        pid.setPhone_Extension(phone_Extension);
                }
                return pid;

        }

        public Map<String, Object> getFormatedPhoneMap(Object phone_value) {
                Map phone_value_map = new HashMap();

                // US groups: 1 single-digit country code, 2 optional three-digit area, 3 and 4 the
                // 3+4 digit number, 5 surplus digits, 6 extension after 'x', 7 trailing word used
                // as device type. "1 (415) 555-1234 x12 Mobile" gives 1, 415, 5551234, 12, Mobile.
                String US = "^\\s*(?:\\+?(\\d{1}))?[-. (]*(\\d{3})?[-. ()]*(\\d{3})[-. ()]*(\\d{4})(\\d+)?(?: *x(\\d+))?[-. ()]*(\\w+)?[-. )]*\\s*$";
                // NONUS has no surplus-digit group, so the extension is group 5 and the device
                // type is group 6.
                String NONUS = "^\\s*(?:\\+?(\\d*))?[-. (]*(\\d*)?[-. ()]*(\\d*)[-. ()]*(\\d*)(?: *x(\\d+))?[-. ()]*(\\w+)?[-. )]*\\s*$";

                String defaultCountryCode = (String) this.config
                                .getString("defaultCountryCode");
                String defaultPhoneDevice = (String) this.config
                                .getString("defaultPhoneDevice");

                LOGGER.debug(() -> "Phone Number:" + phone_value);

                if (defaultCountryCode != null) {
                        _defaultCountryCode = defaultCountryCode;
                }

                if (defaultPhoneDevice != null) {
                        _defaultPhoneDevice = defaultPhoneDevice;
                }
                // This must run before any number is split, because checkDeviceTypeID falls back
                // to _defaultPhoneDeviceTypeID when a number carries no device suffix or an
                // unknown one. It starts from the previous value, so a configured default device
                // that matches nothing keeps the old ID.
                _defaultPhoneDeviceTypeID = checkDeviceTypeID(_defaultPhoneDevice);

                // -- Strip a leading '+' from the default country code
                if (_defaultCountryCode.startsWith("+")) {
                        _defaultCountryCode = _defaultCountryCode.substring(1);
                }

                if (phone_value != null) {
                        // phone_value must be a String. Null is rejected below with a
                        // ConnectorException.
                        String phv = (String) phone_value;

                        if (phv.startsWith("+")) { // + sign is always followed by a country code
                                if (phv.startsWith("+1")) {
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                } else {
                                        phone_value_map = splitPhoneNumber(NONUS, phv,
                                                        true);
                                }
                        } else {
                                if (_defaultCountryCode.equals("1")) {
                                        // A number without '+' is assumed to be in the default
                                        // country. With default "1", "415-555-1234" becomes "1
                                        // 415-555-1234". A leading 1 followed by space, '(', '-'
                                        // or '.' is taken as the country code already.
                                        // "14155551234" still gets the prefix.
                                        if (!(phv.startsWith("1 ") || phv
                                                        .startsWith("1(")
                                                        || phv.startsWith("1-") || phv.startsWith("1."))) {
                                                phv = _defaultCountryCode + " " + phv;
                                        }
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                } else if (!(phv.startsWith("1 ") || phv.startsWith("1(")
                                                || phv.startsWith("1-") || phv.startsWith("1."))) {
                                        // With default "44", "20 7946 0000" becomes "44 20 7946
                                        // 0000", while "44-20..." is left as given.
                                        if (!(phv.startsWith(_defaultCountryCode + " ")
                                                        || phv.startsWith(_defaultCountryCode + "(")
                                                        || phv.startsWith(_defaultCountryCode + "-") || phv
                                                        .startsWith(_defaultCountryCode + "."))) {
                                                phv = _defaultCountryCode + " " + phv;
                                        }

                                        phone_value_map = splitPhoneNumber(NONUS, phv,
                                                        true);
                                } else {
                                        // -- Numbers starting with a US country code are split as US numbers
                                        phone_value_map = splitPhoneNumber(US, phv,
                                                        false);
                                }

                        }
                } else {
                        throw new ConnectorException("Invalid Phone Format:" + phone_value
                                        + ". ", new Message("err_workday_phone_number_null")
                                        .toString(), null);
                }
                return phone_value_map;
        }

        private Map<String, Object> splitPhoneNumber(String regex, String phoneNumber,
                        boolean isNONUS) {
                Map phone_value_map = new HashMap();

                Pattern p;
                String international_phone_code = null;
                String area_code = null;
                String phone_number = null;
                String phone_extension = null;
                String device_type = null;
                String xtraNum = null;

                p = Pattern.compile(regex);
                Matcher m = null;
                m = p.matcher(phoneNumber);

                if (!m.matches()) {
                        throw new ConnectorException("Invalid Phone Format:"
                                        + phoneNumber + ". ", new Message(
                                        "err_workday_phone_number_valid_format")
                                        .toString(), null);

                }

                international_phone_code = m.group(1);
                area_code = m.group(2);
                // Group 3 always participates, so this is never null. In NONUS it can be an empty
                // string.
                phone_number = m.group(3) + m.group(4);

                if (!isNONUS) {
                        xtraNum = m.group(5);
                        // In US format, digits after the ten-digit number are rejected instead of
                        // dropped. "1 415 555 12345" fails here.
                        if (xtraNum != null)
                                throw new ConnectorException("Invalid Phone Format:"
                                                + phoneNumber + ". ",
                                                new Message(
                                                "err_workday_phone_number_valid_format")
                                                .toString(), null);
                        phone_extension = m.group(6);
                        device_type = m.group(7);

                } else {
                        phone_extension = m.group(5);
                        device_type = m.group(6);
                }
                device_type = checkDeviceTypeID(device_type);

                // The NONUS pattern makes every digit group optional and greedy, so a block
                // without separators lands in the area code group. For "44 2079460000", group 2
                // takes "2079460000" and groups 3 and 4 are empty, so the digits are moved into
                // the phone number and the area code is cleared.
                if (isNONUS && Util.isNotNullOrEmpty(area_code)
                                && Util.isNullOrEmpty(phone_number)) {
                        phone_number = area_code;
                        area_code = null;
                }


                String effinternational_phone_code = international_phone_code;
                String effphone_number = phone_number;
                String effarea_code = area_code;
                String effphone_extension = phone_extension;
                String effdevice_type = device_type;

                LOGGER.debug(() -> "International code:"
                                + effinternational_phone_code
                                + ",Area Code:" + effarea_code
                                + ",Phone Number:" + effphone_number
                                + "Phone Extension" + effphone_extension
                                + ",DeviceType" + effdevice_type);

                // Only numbers parsed with the US pattern get a country ISO code. Other numbers
                // send just the international phone code.
                if (!isNONUS) {
                        phone_value_map.put("Country_ISO_Code", "USA");
                }
                phone_value_map.put("International_Phone_Code",
                                international_phone_code);
                phone_value_map.put("Area_Code", area_code);
                phone_value_map.put("Phone_Number", phone_number);
                phone_value_map.put("phone_extension",
                                phone_extension);
                phone_value_map.put("Phone_Device_Type_ID",
                                device_type);

                return phone_value_map;
        }

        private String checkDeviceTypeID(String device_type) {

                List PDTRef = null;
                String device_id = _defaultPhoneDeviceTypeID;
                String defaultPhoneTypeID = null;
                PDTRef = WorkDayCommonHelperUtility.getPhoneListFromMap(this.config);
                if (device_type != null) {
                        // Every configured phone type is checked and a later case-insensitive
                        // match overwrites an earlier one. A null or unmatched device_type returns
                        // the default ID unchanged.
                        for (Iterator it = PDTRef.iterator(); it.hasNext();) {
                                String PhoneTypeID = (String) it.next();
                                defaultPhoneTypeID = WorkDayCommonHelperUtility
                                                .getdefaultphoneTypeID(PhoneTypeID, device_id);
                                if (device_type.equalsIgnoreCase(PhoneTypeID)) {
                                        device_id = WorkDayCommonHelperUtility.getReferenceID(
                                                        "Phone_Device_Type_ID", PhoneTypeID,
                                                        defaultPhoneTypeID, this.config);
                                }
                        }
                }
                return device_id;

        }

	/**
	 * For each requested reference ID type with no cached entries, calls Get_References, reshapes
	 * the reply with an XSLT and stores the result under that type in the "ReferenceIDMap" config
	 * attribute. Types that already have entries are not requested again.
	 */
	private void fetchReferenceIDsFromMS(final List<String> referenceIDTypeList) {
		Map referenceIDMap = (Map) this.config.getAttribute("ReferenceIDMap");
		Map refIDMapForType = null;
		boolean persistMap = false;
		for (String refIDType : referenceIDTypeList) {
			// A missing or empty cached map is replaced with a new one so that fetched types can
			// be added to it.
			if (Util.isEmpty(referenceIDMap)) {
				referenceIDMap = new HashMap();
			} else {
				refIDMapForType = (Map) referenceIDMap.get(refIDType);
			}
			// persistMap is set before the call, so a request that fails or returns nothing still
			// leads to a save if the map holds other data.
			if (Util.isEmpty(refIDMapForType)) {
				persistMap = true;
				final Get_References_Request getReferencesReq = new Get_References_Request();
				final Reference_ID_Type_type1 referenceIDType = new Reference_ID_Type_type1();
				referenceIDType.setReference_ID_Type_type0(refIDType);
				final Get_References_Request_CriteriaType criteriaTypes = new Get_References_Request_CriteriaType();
				criteriaTypes.setReference_ID_Type(referenceIDType);
				final Get_References_RequestTypeChoice_type0 getReferencesReqTypChoice = new Get_References_RequestTypeChoice_type0();
				getReferencesReqTypChoice.setRequest_Criteria(criteriaTypes);
				final Get_References_RequestType getReferencesReqTyp = new Get_References_RequestType();
				getReferencesReqTyp.setGet_References_RequestTypeChoice_type0(getReferencesReqTypChoice);
				getReferencesReq.setGet_References_Request(getReferencesReqTyp);
				try {
					OMElement om = null;
					StringBuilder respXML = null;
					LOGGER.debug(() -> {
						return "Integration Request is: " + WorkDayFullAggregationRequest
								.getWorkdayRequest(Get_References_Request.MY_QNAME, getReferencesReq);
					});
					final Workday_Common_Header workdayHeader = (Workday_Common_Header) SoapServiceInvokeUtility
							.getWorkdayCommonHeaderAsPerVersion(this.config);
					final Get_References_Response getReferenceRsp = this._workDayIntegrationServiceStub
							.get_References(getReferencesReq, workdayHeader);
					if (getReferenceRsp != null) {
						LOGGER.diag(() -> {
							return "Integration Response is: " + WorkDayFullAggregationRequest
									.getWorkdayRequest(Get_References_Request.MY_QNAME, getReferenceRsp);
						});
						om = getReferenceRsp.getOMElement(Get_References_Response.MY_QNAME,
								OMAbstractFactory.getOMFactory());
						if (om != null) {
							respXML = new StringBuilder(om.toStringWithConsume());
						}
					}
					// respXML stays null when the response or its OM element is null, and then
					// this type adds nothing.
					if (respXML != null) {
						final String xslt = createXSLTForIntegration(refIDType);
						final String formatedResult = WorkDayCommonHelperUtility.createResultXML(respXML, xslt);
						final Map<String, Map<String, Object>> idDetailsMap = getReferenceIDsFromXMLResponse(
								formatedResult);
						LOGGER.diag(() -> {
							return "Response map obtained is: " + idDetailsMap;
						});
						// Phone device types are keyed by descriptor, the other types by ID
						if ("Phone_Device_Type_ID".equals(refIDType)) {
							// With swap false the stored map runs from descriptor to ID, and with
							// swap true from ID to descriptor.
							getUpdatedRefIDMap(idDetailsMap, false, refIDType, referenceIDMap);
						} else {
							getUpdatedRefIDMap(idDetailsMap, true, refIDType, referenceIDMap);
						}
					} else {
						LOGGER.debug(() -> {
							return "Received reference id response is empty ";
						});
					}
				} catch (Exception e) {
					LOGGER.error(() -> {
						return "Exception occurred while fetching RefrenceID for " + refIDType;
					});
					WorkDayExceptionHandler.checkingWorkdayNonThrowableException(e);
				}
			}
		}
		// The map is saved only when at least one type was requested and the map is not empty. It
		// is written to the config, set as connector state, then saved, in that order.
		if (!Util.isEmpty(referenceIDMap) && persistMap) {
			final Map effReferenceIDMap = referenceIDMap;
			LOGGER.debug(() -> {
				return "This map is being persisted in application config " + effReferenceIDMap;
			});
			this.config.setAttribute("ReferenceIDMap", referenceIDMap);
			this.setConnectorState("ReferenceIDMap", referenceIDMap);
			this.saveConnectorState();
		}
	}

	/**
	 * Builds one flat map from the XSLT result, whose entries look like id -> {"value":
	 * descriptor}. For example, "A" -> {"value": "Mobile"} becomes "A" -> "Mobile" with swap true,
	 * or "Mobile" -> "A" with swap false. Duplicate keys overwrite, so the last one in iteration
	 * order wins.
	 */
	private void getUpdatedRefIDMap(final Map<String, Map<String, Object>> idDetailsMap, final boolean swap,
			final String refType, final Map<String, Object> referenceIDMap) {
		final Iterator it = idDetailsMap.entrySet().iterator();
		final Map<String, Object> intermediateValueMap = new HashMap<>();
		while (it.hasNext()) {
			final Map.Entry pair = (Map.Entry) it.next();
			final String id = (String) pair.getKey();
			final Map<String, Object> idDetailsTemp = (Map) pair.getValue();
			final String value = (String) idDetailsTemp.get("value");
			if (!swap) {
				intermediateValueMap.put(value, id);
			} else {
				intermediateValueMap.put(id, value);
			}
		}
		// Only these three types are stored, and the map built for any other type is dropped.
		if ("Phone_Device_Type_ID".equals(refType)) {
			referenceIDMap.put("Phone_Device_Type_ID", intermediateValueMap);
		} else if ("Contingent_Worker_Type_ID".equals(refType)) {
			referenceIDMap.put("Contingent_Worker_Type_ID", intermediateValueMap);
		} else if ("Employee_Type_ID".equals(refType)) {
			referenceIDMap.put("Employee_Type_ID", intermediateValueMap);
		}
	}

	/**
	 * Returns an XSLT that turns a Get_References response into <results><object id=ID><attribute
	 * name="value">descriptor</attribute></object>...</results>. The ID is picked by the ID
	 * element whose type equals refIDType.
	 */
	private String createXSLTForIntegration(final String refIDType) {
		final String prefix = this.config.getString("responsePrefix");
		// When the config has no prefix, _responsePrefix keeps whatever value it already holds.
		if (Util.isNotNullOrEmpty(prefix)) {
			this._responsePrefix = prefix;
			LOGGER.debug(() -> {
				return "Response prefix used " + _responsePrefix;
			});
		}
		String intermediate1 = null;
		// For v24.1 the stylesheet uses the configured prefix and reads the Descriptor attribute.
		// Other versions use the fixed ns1 prefix and Referenced_Object_Descriptor.
		if ("v24.1".equals(WorkDayCommonHelperUtility.getWorkdayAPIVersion(this.config))) {
			intermediate1 = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" /><xsl:template match=\"/\" xmlns:")
							.append(this._responsePrefix)
							.append("=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
							.append("<results>").append("<xsl:for-each select=\"").append(this._responsePrefix)
							.append(":Get_References_Response/").append(this._responsePrefix)
							.append(":Response_Data/").append(this._responsePrefix).append(":Reference_ID\">")
							.append("<object>").append("<xsl:attribute name=\"id\">").append("<xsl:value-of select=\"")
							.append(this._responsePrefix).append(":Reference_ID_Reference/")
							.append(this._responsePrefix).append(":ID[@").append(this._responsePrefix)
							.append(":type='").append(refIDType).append("']\" />").append("</xsl:attribute>")
							.append("<xsl:element name=\"attribute\">").append("<xsl:attribute name=\"name\">")
							.append("value").append("</xsl:attribute>").append("<xsl:value-of select=\"")
							.append(this._responsePrefix).append(":Reference_ID_Reference/@")
							.append(this._responsePrefix).append(":Descriptor\"/>").append("</xsl:element>")
							.toString();
		} else {
			intermediate1 = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">    <xsl:output method=\"xml\" />    <xsl:template match=\"/\" xmlns:ns1=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">        <results>            <xsl:for-each select=\"ns1:Get_References_Response/ns1:Response_Data/ns1:Reference_ID\">                <object>                    <xsl:attribute name=\"id\">                        <xsl:value-of select=\"ns1:Reference_ID_Reference/ns1:ID[@ns1:type='")
							.append(refIDType).append("']\" />")
							.append("                    </xsl:attribute>")
							.append("                    <xsl:element name=\"attribute\">")
							.append("                        <xsl:attribute name=\"name\">value</xsl:attribute>")
							.append("                        <xsl:value-of select=\"ns1:Reference_ID_Data/ns1:Referenced_Object_Descriptor\" />")
							.append("                    </xsl:element>").toString();
		}
		// Both branches leave <object> and the enclosing elements open, and this shared tail
		// closes them.
		final String intermediate2 = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
		final String intermediateFinal = intermediate1 + intermediate2;
		LOGGER.debug(() -> {
			return "XSLT created for integrations is: " + intermediateFinal;
		});
		return intermediate1 + intermediate2;
	}

    /**
     * Groups custom attribute items (names ending in "__c", any case) by the object part of their
     * REST alias "object.field", so each object can be updated once with all its fields. Does
     * nothing when no alias map is configured.
     */
    private void prepareCustomObjectsForUpdate(String wid, List<Item> items, Map<String, List<Item>> customObjAliasToItemMap, Map<String, Map<String, Object>> customObjectsForUpdate) {
        @SuppressWarnings("unchecked")
        Map<String,String> restCustomObjectAliasMap = (Map<String,String>) getConfig().getAttribute("restCustomObjectAliasMap");
        LOGGER.debug( () -> "Rest custom object alias map: " + restCustomObjectAliasMap);
        if (Util.isEmpty(restCustomObjectAliasMap)) return;

        Iterator<Item> itor = items.iterator();
        Map<String,String> worker = new HashMap<String,String>(1);
        worker.put("id", wid);
        for (;itor.hasNext()==true;) {
            Item item = itor.next();
            String itemName = item.getName();
            if (itemName.toLowerCase().endsWith("__c") == false) continue;
            LOGGER.debug( () -> "Custom attribute found: " + itemName);

            String restAlias = restCustomObjectAliasMap.get(itemName);
            // An unmapped attribute fails only its own item; the other items are still processed.
            if (Util.isNullOrEmpty(restAlias)){
                Result result = new Result(Result.Status.Failed);
                log.error((new eldevan.tools.Message("err_workday_missing_rest_alias_mapping")).toString() + itemName);
                List<String> msg = new ArrayList<String>();
                msg.add((new eldevan.tools.Message("err_workday_missing_rest_alias_mapping")).toString() + itemName);
                result.setMessages(msg);
                item.setResult(result);
                continue;
            }
            LOGGER.debug( () -> "Custom object: " + itemName + ", REST Alias: " + restAlias);
            String[] restAliasSplit = restAlias.split("\\.");
            // Only aliases with exactly one dot are used, e.g. "obj.field" gives ["obj", "field"].
            // Others, such as "a.b.c", are skipped without setting a result on the item.
            if (null == restAliasSplit || 2 != restAliasSplit.length) continue;
            List<Item> itemList = customObjAliasToItemMap.get(restAliasSplit[0]);
            if(Util.isEmpty(itemList)) {
                itemList = new ArrayList<Item>();
                customObjAliasToItemMap.put(restAliasSplit[0], itemList);
            }
            itemList.add(item);
            Map<String, Object> customObjectValueMap = customObjectsForUpdate.get(restAliasSplit[0]);
            if (null == customObjectValueMap) {
                customObjectValueMap = new HashMap<String, Object>();
                // Every object built in this call shares the same worker map, which holds only the
                // worker id.
                customObjectValueMap.put("worker", worker);
                customObjectsForUpdate.put(restAliasSplit[0], customObjectValueMap);
            }
            // If two items map to the same field of one object, the later item's value replaces
            // the earlier one.
            customObjectValueMap.put(restAliasSplit[1], item.getValue());
        }

        LOGGER.debug( () -> "Rest custom objects for update: " + customObjectsForUpdate);
    }

	

	

    /**
     * Generate new access token
     * @return String returns the new access token.
     */
    private String generateNewAccessToken() throws ConnectorException {
        String access_token = null;
        List<Header> headers = new ArrayList(2);
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                getRequiredString("clientId"), getRequiredString("clientSecret"));
        try {
            // Builds a Basic Authorization header from the client id and secret.
            Header basicAuthHeader = new BasicScheme().authenticate(creds, new HttpGet(), null);
            headers.add(basicAuthHeader);
            LOGGER.debug( () -> "Attempting to generate access token...");
            try (RestApi rest = new RestApi(null, null, null,
                    null, null, headers)) {
                String body = "grant_type=refresh_token&refresh_token=" + getRequiredString("refreshToken");
                InputStream responseInputStream = rest.doRawPost(getRequiredString("tokenEndpoint"), body);
                if (null != responseInputStream) {
                    JSONObject jsonObj = new JSONObject(new JSONTokener(new InputStreamReader(responseInputStream,
                            Charset.forName("UTF-8"))));
                    // getString throws when the key is absent, and the catch below handles that.
                    access_token = jsonObj.getString("access_token");
                    if (Util.isNotNullOrEmpty(access_token)) {
                        LOGGER.debug( () -> "Access token response recieved. Access token generated.");
	                    // set the access token as connector state
	                    setConnectorState("access_token", access_token);
	                    // Persists the token so it is kept in the saved connector state.
	                    saveConnectorState();
                    }
                }
            }
        } catch (Exception e) {
            // If the handler returns without throwing, the method returns whatever access_token
            // holds, possibly null.
            WorkDayExceptionHandler.exceptionBucketing(e,null);
        }
        return access_token;
    }

    // The tracing aspect of this class, created in the static initializer.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used by the woven aspects.
    private static void ajc$preClinit() {
        // The file name given here is what each descriptor's SourceLocation reports. The class
        // argument ties every descriptor to WorkDay as the declaring lexical class.
        Factory factory = new Factory("WorkDay.java", WorkDay.class);
        // The static initializer descriptor uses modifier "8" (static) and has no parameters or
        // exceptions, so only the declaring type is named.
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.WorkDay"), 78);
        // The getter and setter below share one property type. If that type's package changes,
        // both the return type here and the parameter type in the setter descriptor must change
        // together.
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getWorkDayExecutorUtility", "eldevan.connector.WorkDay", "", "", "",
                        "eldevan.connector.workday.utility.WorkDayExecutorUtility"), 131);
        // A setter signature with one parameter: "workDayExecutorUtility" in the names list lines
        // up with the single entry in the types list. A void return is spelled "void", not left
        // empty.
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setWorkDayExecutorUtility", "eldevan.connector.WorkDay",
                        "eldevan.connector.workday.utility.WorkDayExecutorUtility", "workDayExecutorUtility", "",
                        "void"), 138);
        // Constructors use makeConstructorSig, which takes no method name or return type. The
        // empty parameter lists mark the no-argument constructor, and "java.lang.Exception" is its
        // declared throws clause.
        ajc$tjp_3 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.WorkDay",
                        "", "", "java.lang.Exception"), 159);
        // The second constructor differs from the first only in its parameter lists. That
        // difference is what keeps the two constructor descriptors apart, so the two types and the
        // two names must stay in step, as in config:logger.
        ajc$tjp_4 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.WorkDay",
                        "eldevan.ConnectorConfig:eldevan.Log", "config:logger", "java.lang.Exception"), 171);
        // The exception list holds one fully qualified type. When a method declares several, they
        // are joined by ':' exactly like parameters, as in the next few entries.
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConnection", "eldevan.connector.WorkDay", "", "",
                        "eldevan.ConnectorException", "void"), 185);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "close", "eldevan.connector.WorkDay", "", "",
                        "eldevan.ConnectorException", "void"), 197);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setObjectType", "eldevan.connector.WorkDay", "java.lang.String",
                        "type", "", "void"), 223);
        // Modifier "2" marks a private method. The boolean parameter isOpRead appears on several
        // private helpers, and each descriptor spells it separately.
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareHeaders", "eldevan.connector.WorkDay", "boolean", "isOpRead",
                        "eldevan.ConnectorException", "void"), 284);
        // Two declared exceptions are joined by ':'. The order follows the throws clause, so
        // reordering the clause without updating this string makes the descriptor disagree with
        // the method.
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "checkServerAlive", "eldevan.connector.WorkDay", "", "",
                        "eldevan.ConnectorException:org.apache.axis2.databinding.ADBException", "void"), 328);
        // The return type is the raw java.util.Iterator. Generic arguments never appear in these
        // strings, so Iterator<Map<...>> would still be written this way.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterate", "eldevan.connector.WorkDay", "eldevan.Filter",
                        "filter", "eldevan.ConnectorException:java.lang.UnsupportedOperationException",
                        "java.util.Iterator"), 358);
        // Same parameter and exception shape as iterate, but a separate method name, so advice
        // matching on the name treats the two as distinct join points.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIndependentIterators", "eldevan.connector.WorkDay",
                        "eldevan.Filter", "filter", "eldevan.ConnectorException", "java.util.Iterator"),
                388);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setSchemaConfiguration", "eldevan.connector.WorkDay", "boolean",
                        "isOpRead", "eldevan.ConnectorException", "void"), 405);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXpathForMobileAndTelephone", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String", "attributesMapWithXpath:xpathAttribute", "", "void"), 556);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createCenterXpath", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "xpathAttribute:phoneDeviceType", "", "java.lang.String"),
                599);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCustomAttributeXpathMap", "eldevan.connector.WorkDay",
                        "java.util.ArrayList", "_attributes", "", "java.util.Map"), 622);
        // A private method with neither parameters nor exceptions: both lists are empty strings,
        // and only the return type java.util.Map is named.
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getSchemaAttributeMap", "eldevan.connector.WorkDay", "", "", "",
                        "java.util.Map"), 646);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getModifiedSchemaAttributesMap", "eldevan.connector.WorkDay",
                        "java.util.Map", "defaultSchemaAttributeMap", "", "void"), 1001);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultSchemaAttributesMap", "eldevan.connector.WorkDay",
                        "java.util.Map", "defaultSchemaAttributeMap", "", "void"), 1028);
        // The exception list names eldevan.ConnectorException even though the only parameter
        // is a Map. Exceptions are tracked separately from parameters, and each list may be empty
        // on its own.
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTXmlFromMap", "eldevan.connector.WorkDay",
                        "java.util.Map", "defaultAttributeMap", "eldevan.ConnectorException", "java.lang.String"),
                1056);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTForAdditionalPhone", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "type:schemaAttr", "", "java.lang.String"), 1144);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTForAdditionalPhoneReferenceID",
                        "eldevan.connector.WorkDay", "java.lang.String:java.lang.String", "type:schemaAttr", "",
                        "java.lang.String"), 1168);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTForAdditionalEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "type:schemaAttr", "", "java.lang.String"), 1193);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTForAdditionalEmailReferenceID",
                        "eldevan.connector.WorkDay", "java.lang.String:java.lang.String", "type:schemaAttr", "",
                        "java.lang.String"), 1204);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReferenceIDsFromXMLResponse", "eldevan.connector.WorkDay",
                        "java.lang.String", "formattedXmlResponse", "java.lang.Exception", "java.util.Map"), 1231);
        // Three declared exceptions, joined by ':'. ObjectNotFoundException and
        // UnsupportedOperationException keep their full package names, because bare simple names
        // are not resolved against imports.
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "read", "eldevan.connector.WorkDay", "java.lang.String",
                        "nativeIdentifier",
                        "eldevan.ConnectorException:eldevan.ObjectNotFoundException:java.lang.UnsupportedOperationException",
                        "java.util.Map"), 1318);
        // Mixed reference and primitive parameters: "java.lang.String:boolean" pairs with
        // "nativeIdentifier:isOpRead". Primitives use their keyword names.
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "independentGetObject", "eldevan.connector.WorkDay",
                        "java.lang.String:boolean", "nativeIdentifier:isOpRead", "eldevan.ConnectorException",
                        "java.util.Map"), 1352);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List", "id:items",
                        "eldevan.ConnectorException:eldevan.ObjectNotFoundException:java.lang.UnsupportedOperationException",
                        "eldevan.Result"), 1398);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkAddSetOperation", "eldevan.connector.WorkDay", "java.util.List",
                        "items", "", "java.util.Map"), 1473);
        // Six parameters, six types, six names. Position k of each list belongs to parameter k, so
        // id is a String, items is a List, and autoComplete is a boolean.
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateWorkerData", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete",
                        "eldevan.ConnectorException:java.net.MalformedURLException", "void"), 1538);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "segregateItemList", "eldevan.connector.WorkDay",
                        "java.util.Map:java.util.List", "segregatedItemMaps:items", "", "void"), 1585);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateWorkerPhoneAndEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete",
                        "eldevan.ConnectorException", "void"), 1657);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteAllEmailRecord", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 1769);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteWorkerEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete", "", "void"), 1830);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteWorkerPhone", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete", "", "void"), 1874);
        // Seven parameters, including eldevan.Item. The signature differs from the
        // six-parameter update methods around it, so copying a neighbouring descriptor needs both
        // lists rechecked.
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "processWorkPhoneItem", "eldevan.connector.WorkDay",
                        "java.lang.String:eldevan.Item:java.lang.String:java.util.Map:java.util.Date:boolean:java.lang.String",
                        "id:item:workerType:existingAccount:effectiveDateForUpdate:autoComplete:phoneType", "",
                        "void"), 1919);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "processHomePhoneItem", "eldevan.connector.WorkDay",
                        "java.lang.String:eldevan.Item:java.lang.String:java.util.Map:java.util.Date:boolean:java.lang.String",
                        "id:item:workerType:existingAccount:effectiveDateForUpdate:autoComplete:phoneType", "",
                        "void"), 1950);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deletePrimaryPhoneData", "eldevan.connector.WorkDay",
                        "java.lang.String:eldevan.Item:java.lang.String:java.util.Map:java.util.Date:boolean:java.util.List:java.lang.String",
                        "id:item:workerType:existingAccount:effectiveDateForUpdate:autoComplete:refIdList:usageType",
                        "", "void"), 1979);
        // The method name is spelled deleteAdditionslPhoneData here, matching the method it
        // describes. A name-based pointcut has to use that same spelling to match.
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteAdditionslPhoneData", "eldevan.connector.WorkDay",
                        "java.lang.String:eldevan.Item:java.lang.String:java.util.Map:java.util.Date:boolean:java.lang.String:java.util.List:java.lang.String",
                        "id:item:workerType:existingAccount:effectiveDateForUpdate:autoComplete:phoneType:refIdList:usageType",
                        "", "void"), 2003);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteAllPhoneRecord", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 2046);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteAdditionalEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete", "", "void"), 2093);
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deletePrimaryEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.util.Map:java.util.Date:boolean",
                        "id:items:workerType:existingAccount:effectiveDateForUpdate:autoComplete", "", "void"), 2140);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteHomeEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.List:java.util.Map:java.util.Date:boolean",
                        "id:workerType:refIdList:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 2176);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteWorkEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.List:java.util.Map:java.util.Date:boolean",
                        "id:workerType:refIdList:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 2265);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteHomePhone", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.List:java.util.Map:java.util.Date:boolean",
                        "id:workerType:refIdList:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 2354);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteWorkPhone", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.List:java.util.Map:java.util.Date:boolean",
                        "id:workerType:refIdList:existingAccount:effectiveDateForUpdate:autoComplete",
                        "java.lang.Exception", "void"), 2443);
        // Modifier "1" makes this helper public. The declared return type is a generated request
        // class from the workday.com package. The names add_only and replace_All keep their mixed
        // casing because the names list copies the parameters exactly.
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getUpdateEmailAndPhoneRequest", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.Map:java.util.Date:boolean:java.util.Map:boolean:boolean",
                        "id:workerType:existingAccount:effectiveDateForUpdate:autoComplete:attrMap:add_only:replace_All",
                        "",
                        "workday.com.Maintain_Contact_Information_for_Person_Event_Request"),
                2555);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "changeHomeContactInfo", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.Map:java.util.Date:boolean:java.util.Map:java.util.Map",
                        "id:workerType:existingAccount:effectiveDateForUpdate:autoComplete:changedContactPhone:changedContactEmail",
                        "java.lang.Exception", "void"), 2612);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "changeWorkContactInfo", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.util.Map:java.util.Date:boolean:java.util.Map:java.util.Map",
                        "id:workerType:existingAccount:effectiveDateForUpdate:autoComplete:changedContactPhone:changedContactEmail",
                        "java.lang.Exception", "void"), 2681);
        // A java.lang.Boolean parameter is written with its wrapper class name, which keeps it
        // distinct from a primitive boolean parameter elsewhere. Both forms appear in this class.
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addChangeEmailInfo", "eldevan.connector.WorkDay",
                        "workday.com.Person_Email_Information_DataType:java.lang.Boolean:java.lang.Boolean:java.lang.String:java.lang.String",
                        "person_email_information_dataType:isPrimary:isPublic:workOrHome:emailAdd", "", "void"), 2749);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addChangePhoneInfo", "eldevan.connector.WorkDay",
                        "workday.com.Person_Phone_Information_DataType:java.lang.Boolean:java.lang.Boolean:java.lang.String:java.lang.String:java.util.Map:java.lang.String",
                        "person_phone_information_dataType:isPrimary:isPublic:workOrHome:value:existingAccount:countryCodeRef",
                        "", "void"), 2764);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCompletPhoneNo", "eldevan.connector.WorkDay", "java.util.Map",
                        "phoneMap", "", "java.lang.String"), 2808);
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCountryCodeReference", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String:java.lang.String",
                        "existingAccount:countryCode:workOrHome", "", "java.lang.String"), 2823);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setPersonRefForContactInfoUpdate", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "id:workerType", "",
                        "workday.com.RoleObjectType"), 2840);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getEffectiveDateForWorkerContactUpdate",
                        "eldevan.connector.WorkDay", "java.util.Map:java.util.Date",
                        "existingAccount:effectiveDateForUpdate", "", "java.util.Date"), 2854);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getBusinessProcessParametersType",
                        "eldevan.connector.WorkDay", "boolean", "autoComplete", "",
                        "workday.com.Business_Process_ParametersType"), 2862);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getEffectiveDateForContactUpdate", "eldevan.connector.WorkDay",
                        "java.util.Map", "workerAcc", "", "java.util.Date"), 2879);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateCustomAttribute", "eldevan.connector.WorkDay",
                        "java.util.List:java.util.Map", "items:existingAccount",
                        "eldevan.ConnectorException:java.net.MalformedURLException", "void"), 2905);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateWorkerUserID", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String", "id:items:workerType",
                        "eldevan.ConnectorException", "void"), 3110);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setItemResult", "eldevan.connector.WorkDay",
                        "java.util.List:java.lang.Exception", "items:e", "", "void"), 3215);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "replaceDummyPhoneAttributes", "eldevan.connector.WorkDay",
                        "java.util.Map:java.util.Map:java.lang.Boolean", "finalMap:existingAccount:add_only", "",
                        "void"), 3234);
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "handleSecondaryContacts", "eldevan.connector.WorkDay",
                        "java.util.Map:java.util.Map", "finalMap:countryRefIdMap", "", "void"), 3351);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isPrimaryNumberAvailableInMap", "eldevan.connector.WorkDay",
                        "java.util.Map:java.util.List", "finalMap:primaryHomeWorkContactList", "", "boolean"), 3376);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setPrimaryContact", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String:java.util.Map", "finalMap:attrPrimaryContact:countryRefIdMap",
                        "", "void"), 3385);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setPrimaryPhoneTypeAttributes", "eldevan.connector.WorkDay",
                        "java.util.Map", "itemMap", "", "java.util.Map"), 3403);
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateCountryCodeRefMap", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String:java.util.Map:java.lang.String",
                        "finalMap:phoneNumber:countryRefIdMap:strItemName", "", "void"), 3430);
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updatingExistingPhoneAttr", "eldevan.connector.WorkDay",
                        "java.util.List:java.util.Map:boolean",
                        "listOfPhone:existingAccount:isWorkPhoneList", "", "java.util.List"), 3447);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isPrimaryPhone", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.lang.String:java.lang.String",
                        "currentphoneType:validPhoneTypes:primaryPhoneType:attr", "", "boolean"), 3511);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getPrimaryPhoneType", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.lang.String:java.util.List",
                        "workOrHome:primaryPhoneType:currentphoneType:validPhoneTypes", "", "java.lang.String"), 3535);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "findPhoneType", "eldevan.connector.WorkDay",
                        "java.util.List:java.lang.String", "validPhoneTypes:phoneNumber", "", "java.lang.String"),
                3590);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getCommunication_Method_Usage_Information_DataType",
                        "eldevan.connector.WorkDay", "java.lang.Boolean:java.lang.Boolean:java.lang.String",
                        "isPrimary:isPublic:workDayUsageType", "",
                        "workday.com.Communication_Method_Usage_Information_DataType"),
                3614);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "changeContactEmail", "eldevan.connector.WorkDay",
                        "java.util.Map:boolean:boolean", "attrMap:add_only:replace_All", "", "java.util.Map"),
                3658);
        // "[Lworkday.com.Email_Address_Information_DataType;" is the JVM descriptor form for an
        // array of that type, the same form Class.getName returns for object arrays. The
        // surrounding int and boolean entries are primitives.
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setFinalEmailRequest", "eldevan.connector.WorkDay",
                        "java.util.Map:int:[Lworkday.com.Email_Address_Information_DataType;:java.lang.Boolean:java.lang.Boolean:java.lang.String:java.util.List:boolean:boolean",
                        "AttrMap:email_count:emails:isPrimary:isPublic:workOrHome:valueList:add_only:replaceSecondaryPhones",
                        "", "int"), 3735);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "changeContactPhone", "eldevan.connector.WorkDay",
                        "java.util.Map:java.util.Map:boolean:boolean",
                        "attrMap:existingAccount:add_only:replace_All", "", "java.util.Map"), 3771);
        // The return type uses the same array descriptor form, so this method returns
        // Email_Address_Information_DataType[] rather than a single element.
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateEmail", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.Map:boolean:boolean", "id:attrMap:add_only:replace_All", "",
                        "[Lworkday.com.Email_Address_Information_DataType;"), 3985);
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updatePhone", "eldevan.connector.WorkDay",
                        "java.util.Map:boolean:boolean", "AttrMap:add_only:replace_All", "",
                        "[Lworkday.com.Phone_Information_DataType;"), 4030);
        // Nine parameters mixing Map, int, an array, two Booleans, two Strings and two booleans.
        // Type and name lists each have nine entries, and a mismatch shifts every later name onto
        // the wrong type.
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "setFinalPhoneRequest", "eldevan.connector.WorkDay",
                        "java.util.Map:int:[Lworkday.com.Phone_Information_DataType;:java.lang.Boolean:java.lang.Boolean:java.lang.String:java.lang.String:boolean:boolean",
                        "AttrMap:phoneCount:phoneList:isPrimary:isPublic:workOrHome:value:add_only:replaceSecondaryPhones",
                        "", "int"), 4173);
        // Modifier "1" again: this helper is public, unlike most of its private neighbours, and
        // takes a single String named value.
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getPhone_Information_Object", "eldevan.connector.WorkDay",
                        "java.lang.String", "value", "", "workday.com.Phone_Information_DataType"), 4207);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFormatedPhoneMap", "eldevan.connector.WorkDay",
                        "java.lang.Object", "value", "", "java.util.Map"), 4256);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "splitPhoneNumber", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:boolean", "regex:phoneNumber:isNONUS", "",
                        "java.util.Map"), 4307);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkDeviceTypeID", "eldevan.connector.WorkDay", "java.lang.String",
                        "device_type", "", "java.lang.String"), 4376);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchReferenceIDsFromMS", "eldevan.connector.WorkDay",
                        "java.util.List", "referenceIDTypeList", "", "void"), 4398);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getUpdatedRefIDMap", "eldevan.connector.WorkDay",
                        "java.util.Map:boolean:java.lang.String:java.util.Map",
                        "responseMap:swapValue:referenceIDType:referenceIdMap", "", "void"), 4483);
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createXSLTForIntegration", "eldevan.connector.WorkDay",
                        "java.lang.String", "referenceIDType", "", "java.lang.String"), 4528);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareCustomObjectsForUpdate", "eldevan.connector.WorkDay",
                        "java.lang.String:java.util.List:java.util.Map:java.util.Map",
                        "workerWid:items:customObjAliasToItemMap:customObjectsForUpdate", "", "void"), 4589);
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "generateNewAccessToken", "eldevan.connector.WorkDay", "", "",
                        "eldevan.ConnectorException", "java.lang.String"), 4664);
        // "100a" is 0x1000 + 0x8 + 0x2, that is SYNTHETIC + STATIC + PRIVATE. This marks a static
        // lambda body. Its name lambda$0 comes from the class file, not from source.
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 192);
        // "1002" is 0x1000 + 0x2, SYNTHETIC + PRIVATE without STATIC. This lambda body is an
        // instance method, so advice on it has a non-null this.
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$1", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 263);
        // Synthetic lambda parameters carry generated names such as arg0, not the names written in
        // the lambda. Pointcuts that bind by parameter name see arg0.
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$2", "eldevan.connector.WorkDay", "java.lang.String", "arg0",
                        "", "java.lang.Object"), 267);
        // The lambda's single parameter is a Get_Workers_Request. The declared return type
        // java.lang.Object reflects the functional interface's erased return, not the value the
        // body produces.
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.WorkDay",
                        "workday.com.Get_Workers_Request", "arg0", "", "java.lang.Object"), 348);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.WorkDay", "java.lang.String", "arg0",
                        "", "java.lang.Object"), 352);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 367);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 376);
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 392);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 478);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$9", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 499);
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 585);
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 589);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$12", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1062);
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$13", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1129);
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$14", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1134);
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.WorkDay", "java.lang.Exception",
                        "arg0", "", "java.lang.Object"), 1139);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$16", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1273);
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.WorkDay",
                        "javax.xml.stream.XMLStreamException", "arg0", "", "java.lang.Object"), 1302);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$18", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1327);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$19", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1330);
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$20", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1336);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 1382);
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1384);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$23", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1427);
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$24", "eldevan.connector.WorkDay", "java.lang.Exception",
                        "arg0", "", "java.lang.Object"), 1450);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1504);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1516);
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1521);
        ajc$tjp_114 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1541);
        ajc$tjp_115 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1569);
        ajc$tjp_116 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 1636);
        ajc$tjp_117 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$31", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 1681);
        // Parameter names "arg0:n" mix a generated name and a real one. The boolean return marks
        // this lambda as a predicate, unlike the Object-returning ones around it.
        ajc$tjp_118 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String", "arg0:n", "", "boolean"), 1690);
        ajc$tjp_119 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.WorkDay",
                        "java.util.Map:java.lang.String", "arg0:n", "", "boolean"), 1694);
        ajc$tjp_120 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.WorkDay",
                        "workday.com.Maintain_Contact_Information_for_Person_Event_Request", "arg0", "", "java.lang.Object"),
                1700);
        ajc$tjp_121 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$35", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 1705);
        // "java.util.Date:long" pairs with "arg0:arg1". The long stays a primitive, so any advice
        // reading arguments receives it boxed as a Long.
        ajc$tjp_122 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 1713);
        ajc$tjp_123 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1738);
        ajc$tjp_124 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$38", "eldevan.connector.WorkDay", "java.lang.Exception",
                        "arg0", "", "java.lang.Object"), 1743);
        ajc$tjp_125 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$39", "eldevan.connector.WorkDay", "java.lang.Exception",
                        "arg0", "", "java.lang.Object"), 1747);
        // An eldevan.Item parameter with a boolean return: another predicate lambda, likely
        // a stream filter over items. The same shape repeats for lambda$43, lambda$49 and
        // lambda$50.
        ajc$tjp_126 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$40", "eldevan.connector.WorkDay", "eldevan.Item",
                        "n", "", "boolean"), 1773);
        ajc$tjp_127 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1779);
        ajc$tjp_128 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1786);
        ajc$tjp_129 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.WorkDay", "eldevan.Item",
                        "n", "", "boolean"), 1795);
        ajc$tjp_130 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$44", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1801);
        ajc$tjp_131 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$45", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1808);
        ajc$tjp_132 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$46", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1839);
        ajc$tjp_133 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 1995);
        ajc$tjp_134 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2037);
        ajc$tjp_135 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.WorkDay", "eldevan.Item",
                        "n", "", "boolean"), 2050);
        ajc$tjp_136 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.WorkDay", "eldevan.Item",
                        "n", "", "boolean"), 2070);
        ajc$tjp_137 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2131);
        ajc$tjp_138 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2168);
        ajc$tjp_139 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2188);
        ajc$tjp_140 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.WorkDay", "java.util.List", "arg0",
                        "", "java.lang.Object"), 2189);
        ajc$tjp_141 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.WorkDay",
                        "workday.com.Change_Home_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2238);
        ajc$tjp_142 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2245);
        ajc$tjp_143 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2259);
        ajc$tjp_144 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2262);
        ajc$tjp_145 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$59", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2277);
        ajc$tjp_146 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$60", "eldevan.connector.WorkDay", "java.util.List", "arg0",
                        "", "java.lang.Object"), 2278);
        ajc$tjp_147 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$61", "eldevan.connector.WorkDay",
                        "workday.com.Change_Work_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2327);
        ajc$tjp_148 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$62", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2334);
        ajc$tjp_149 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$63", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2348);
        ajc$tjp_150 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$64", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2351);
        ajc$tjp_151 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$65", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2366);
        ajc$tjp_152 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$66", "eldevan.connector.WorkDay", "java.util.List", "arg0",
                        "", "java.lang.Object"), 2367);
        ajc$tjp_153 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$67", "eldevan.connector.WorkDay",
                        "workday.com.Change_Home_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2416);
        ajc$tjp_154 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$68", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2423);
        ajc$tjp_155 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$69", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2437);
        ajc$tjp_156 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$70", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2440);
        ajc$tjp_157 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$71", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2455);
        ajc$tjp_158 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$72", "eldevan.connector.WorkDay", "java.util.List", "arg0",
                        "", "java.lang.Object"), 2456);
        ajc$tjp_159 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$73", "eldevan.connector.WorkDay",
                        "workday.com.Change_Work_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2506);
        ajc$tjp_160 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$74", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2513);
        ajc$tjp_161 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$75", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2527);
        ajc$tjp_162 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$76", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2530);
        ajc$tjp_163 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$77", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2558);
        ajc$tjp_164 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$78", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2617);
        ajc$tjp_165 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$79", "eldevan.connector.WorkDay",
                        "workday.com.Change_Home_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2656);
        ajc$tjp_166 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$80", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2663);
        ajc$tjp_167 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$81", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2673);
        ajc$tjp_168 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$82", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2674);
        ajc$tjp_169 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$83", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2686);
        ajc$tjp_170 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$84", "eldevan.connector.WorkDay",
                        "workday.com.Change_Work_Contact_Information_Request", "arg0", "", "java.lang.Object"), 2725);
        ajc$tjp_171 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$85", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2732);
        ajc$tjp_172 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$86", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 2742);
        ajc$tjp_173 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$87", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2743);
        ajc$tjp_174 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$88", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2811);
        ajc$tjp_175 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$89", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2835);
        ajc$tjp_176 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$90", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 2858);
        ajc$tjp_177 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$91", "eldevan.connector.WorkDay", "boolean", "arg0", "",
                        "java.lang.Object"), 2866);
        ajc$tjp_178 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$92", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2886);
        ajc$tjp_179 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$93", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2889);
        ajc$tjp_180 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$94", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 2915);
        ajc$tjp_181 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$95", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2956);
        ajc$tjp_182 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$96", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 2966);
        // Index and lambda number are independent. lambda$98 is assigned to descriptor 183, while
        // lambda$97 comes later at descriptor 193, so code that maps one to the other by
        // arithmetic gets the wrong descriptor.
        ajc$tjp_183 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$98", "eldevan.connector.WorkDay", "java.net.URL", "arg0",
                        "", "java.lang.Object"), 2999);
        ajc$tjp_184 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$99", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 3010);
        ajc$tjp_185 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$100", "eldevan.connector.WorkDay", "java.lang.Object",
                        "arg0", "", "java.lang.Object"), 3011);
        ajc$tjp_186 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$101", "eldevan.connector.WorkDay",
                        "java.util.Date:long", "arg0:arg1", "", "java.lang.Object"), 3020);
        // The first parameter's type comes from connector.common.http.client, outside the
        // eldevan packages. A type name's package is given in full however far it is from
        // this class.
        ajc$tjp_187 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$102", "eldevan.connector.WorkDay",
                        "connector.common.http.client.HttpResponseWrapper:int", "arg0:arg1", "", "java.lang.Object"),
                3022);
        ajc$tjp_188 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$103", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3039);
        ajc$tjp_189 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$106", "eldevan.connector.WorkDay", "java.util.List",
                        "arg0", "", "java.lang.Object"), 3065);
        ajc$tjp_190 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$107", "eldevan.connector.WorkDay", "java.util.Map",
                        "arg0", "", "java.lang.Object"), 3068);
        ajc$tjp_191 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$108", "eldevan.connector.WorkDay", "java.util.Map",
                        "arg0", "", "java.lang.Object"), 3080);
        ajc$tjp_192 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$109", "eldevan.connector.WorkDay",
                        "java.lang.Exception", "arg0", "", "java.lang.Object"), 3088);
        // lambda$97 is registered after lambda$109, out of numeric order. The trailing source
        // location is what places it, so entries here are ordered by that location, not by name.
        ajc$tjp_193 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$97", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 3093);
        // A lambda taking java.lang.Object and java.lang.String. An Object parameter means the
        // captured or passed value was erased to Object at the functional interface boundary.
        ajc$tjp_194 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$110", "eldevan.connector.WorkDay",
                        "java.lang.Object:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 3125);
        ajc$tjp_195 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$111", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 3132);
        ajc$tjp_196 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$112", "eldevan.connector.WorkDay", "java.util.Date", "arg0",
                        "", "java.lang.Object"), 3153);
        ajc$tjp_197 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$113", "eldevan.connector.WorkDay", "java.util.Date:long",
                        "arg0:arg1", "", "java.lang.Object"), 3161);
        ajc$tjp_198 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$114", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 3163);
        ajc$tjp_199 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$115", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 3190);
        ajc$tjp_200 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$116", "eldevan.connector.WorkDay",
                        "java.lang.Exception", "arg0", "", "java.lang.Object"), 3195);
        ajc$tjp_201 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$117", "eldevan.connector.WorkDay",
                        "java.lang.Exception", "arg0", "", "java.lang.Object"), 3199);
        ajc$tjp_202 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$118", "eldevan.connector.WorkDay",
                        "java.lang.Exception", "arg0", "", "java.lang.Object"), 3203);
        ajc$tjp_203 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$119", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3317);
        ajc$tjp_204 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$120", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 3576);
        ajc$tjp_205 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$121", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 3787);
        ajc$tjp_206 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$122", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3821);
        ajc$tjp_207 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$123", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3831);
        ajc$tjp_208 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$124", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3841);
        ajc$tjp_209 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$125", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3851);
        ajc$tjp_210 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$126", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3865);
        ajc$tjp_211 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$127", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3879);
        ajc$tjp_212 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$128", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3893);
        ajc$tjp_213 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$129", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3906);
        ajc$tjp_214 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$130", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3920);
        ajc$tjp_215 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$131", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3935);
        ajc$tjp_216 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$132", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3950);
        ajc$tjp_217 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$133", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 3965);
        ajc$tjp_218 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$134", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4043);
        ajc$tjp_219 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$135", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4051);
        ajc$tjp_220 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$136", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4059);
        ajc$tjp_221 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$137", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4067);
        ajc$tjp_222 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$138", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4079);
        ajc$tjp_223 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$139", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4091);
        ajc$tjp_224 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$140", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4103);
        ajc$tjp_225 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$141", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4115);
        ajc$tjp_226 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$142", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4127);
        ajc$tjp_227 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$143", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4139);
        ajc$tjp_228 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$144", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4151);
        ajc$tjp_229 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$145", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4163);
        ajc$tjp_230 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$146", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4209);
        ajc$tjp_231 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$147", "eldevan.connector.WorkDay", "java.lang.Object",
                        "arg0", "", "java.lang.Object"), 4262);
        // Five String parameters named arg0 to arg4. This is the widest lambda signature in the
        // class, and all five are positional, so their order in both lists must match the lambda's
        // argument order.
        ajc$tjp_232 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$148", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String",
                        "arg0:arg1:arg2:arg3:arg4", "", "java.lang.Object"), 4352);
        // The paired lambdas here take a Get_References_Request and then a
        // Get_References_Response. Each descriptor names only its own parameter, so the request
        // and response types never share a signature.
        ajc$tjp_233 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$149", "eldevan.connector.WorkDay",
                        "workday.com.Get_References_Request", "arg0", "", "java.lang.Object"), 4426);
        ajc$tjp_234 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$150", "eldevan.connector.WorkDay",
                        "workday.com.Get_References_Response", "arg0", "", "java.lang.Object"), 4434);
        ajc$tjp_235 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$151", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 4448);
        ajc$tjp_236 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$152", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 4456);
        ajc$tjp_237 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$153", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4460);
        ajc$tjp_238 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$154", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 4467);
        ajc$tjp_239 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$155", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 4533);
        ajc$tjp_240 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$156", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4569);
        ajc$tjp_241 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$157", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 4594);
        ajc$tjp_242 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$158", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4611);
        ajc$tjp_243 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$159", "eldevan.connector.WorkDay",
                        "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 4626);
        ajc$tjp_244 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$160", "eldevan.connector.WorkDay", "java.util.Map", "arg0",
                        "", "java.lang.Object"), 4653);
        ajc$tjp_245 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$161", "eldevan.connector.WorkDay", "", "", "",
                        "java.lang.Object"), 4675);
        // The last descriptor in the block. A new join point takes the next unused index, and its
        // field has to be declared alongside the others for the assignment to compile.
        ajc$tjp_246 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$162", "eldevan.connector.WorkDay", "java.lang.String",
                        "arg0", "", "java.lang.Object"), 4690);
    }

    // Rethrows any throwable without the caller having to declare it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        throw (T) ex;
    }
}
