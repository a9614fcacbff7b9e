/*
 * Holds one worker's account settings and turns them into a bsvc:Workday_Account_for_Worker_Data
 * XML fragment for a WorkdayXMLRequest. Callers fill the fields through the setters or
 * addNotification_Sub_Type_Configurations and then call toXML, which reads the fields at that
 * moment in a fixed order. toXML uses escapeXml for free text and convertToString for the
 * expiration date. Every constructor and method reports entry, exit and any throwable to a single
 * ConnectorTracingAspect instance. The static initializer creates that instance only after it has
 * prepared the join-point descriptions that each method passes to Factory.makeJP.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * A mutable holder with no locking. The fields are protected, so subclasses and classes in the
 * same package can read them without the accessors. toXML reads the fields each time it is called
 * and caches nothing, so any change made before a call shows up in that call's output.
 */
public class Workday_Account_for_Worker_DataType implements WorkdayXMLRequest {
	/** 
	 * The user name of this worker.
	 */
	protected String localUser_Name;
	/** 
	 * The password of this worker.
	 */
	protected String localPassword;
	/** 
	 * Set to true to have the system generate a random password upon creating this worker's account.
	 */
	protected boolean localGenerate_Random_Password;
	/** 
	 * Set to true to force the worker to specify a new password at their next sign in.
	 */
	protected boolean localRequire_New_Password_at_Next_Sign_In;
	/** 
	 * Exempts this worker from one-time passcode when signing in.
	 */
	protected boolean localOneTime_Passcode_Exempt;
	/** 
	 * Enables a grace period for this worker to enroll in one-time passcode.
	 */
	protected boolean localOneTime_Passcode_Grace_Period_Enabled;
	/** 
	 * The number of remaining sign in attempts this worker has to enroll in one-time passcode.
	 */
	protected OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 localOneTime_Passcode_Grace_Period_Login_Remaining_Count;
	/** 
	 * When set to true, this worker is blocked from signing in.
	 */
	protected boolean localAccount_Disabled;
	/** 
	 * The date this worker's account expires.
	 */
	protected Date localAccount_Expiration_Date;
	/** 
	 * A unique OpenID identifier of the worker.
	 */
	protected String localOpenID_Identifier;
	/** 
	 * A unique internal OpenID identifier of the worker.
	 */
	protected String localOpenID_Internal_Identifier;
	/** 
	 * A unique internal OpenID Connect identifier of the worker.
	 */
	protected String localOpenID_Connect_Internal_Identifier;
	/** 
	 * Reference to the integration system used for delegated authentication of this worker.
	 */
	protected Integration_System__Audited_ObjectType localDelegated_Authentication_Integration_System_Reference;
	/** 
	 * Time in minutes after which this worker is automatically signed out due to inactivity.
	 */
	protected Session_Timeout_Minutes_type3 localSession_Timeout_Minutes;
	/** 
	 * Displays the user name in the browser window.
	 */
	protected boolean localShow_User_Name_in_Browser_Window;
	/** 
	 * Display XML icons on reports.
	 */
	protected boolean localDisplay_XML_Icon_on_Reports;
	/** 
	 * Enable Workbox in this worker's navigation menu.
	 */
	protected boolean localEnable_Workbox;
	/** 
	 * Locale for this worker.
	 */
	protected LocaleObjectType localLocale_Reference;
	/** 
	 * Language used for navigation and UI labels.
	 */
	protected User_LanguageObjectType localUser_Language_Reference;
	/** 
	 * Preferred language for communication sent to the worker.
	 */
	protected User_LanguageObjectType localPreferred_Communication_Language_Reference;
	/** 
	 * Default search scope for this worker.
	 */
	protected Unique_IdentifierObjectType localPreferred_Search_Scope_Reference;
	/** 
	 * When true the worker can submit transactions whose data elements have different languages.
	 */
	protected boolean localAllow_MixedLanguage_Transactions;
	/** 
	 * A list of notification subcategories and their delivery channels.
	 */
	protected List<Notification_Sub_Category_Configurations_for_UsersType> localNotification_Sub_Type_Configurations;
	/** 
	 * Whether the worker can bypass third-party delegated authentication.
	 */
	protected boolean localExempt_from_Delegated_Authentication;

	/**
	 * Sets nothing. Reference fields start null and boolean fields start false, and toXML writes
	 * those false values because the boolean elements it writes are never skipped.
	 */
	public Workday_Account_for_Worker_DataType() {
		// Each traced constructor or method builds its join point from its own static part, here
		// ajc$tjp_0, with this as both the executing object and the target. Class initialization
		// has always set ajc$tjp_0 before any constructor can run.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			// Entry and exit are reported back to back because the body assigns nothing. Field
			// defaults come from the language: null for references and false for booleans.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			// Any throwable is reported before it is rethrown, including one raised by the entry
			// or exit tracing calls themselves.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// Rethrowing a Throwable compiles without a throws clause because the try body can
			// only throw unchecked exceptions. A call added here that throws a checked exception
			// would need its own handling.
			throw e;
		}
	}

	/**
	 * The user name of this worker.
	 */
	public String getUser_Name() {
		// Every accessor below has the same shape. It builds the join point and reports entry,
		// then reads or writes one field. It reports exit with the result (null for setters), and
		// on any throwable it reports it and rethrows it.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned as stored, with no escaping. toXML escapes this value when it writes
			// User_Name and leaves the element out while the field is null.
			String result = localUser_Name;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The user name of this worker.
	 */
	public void setUser_Name(String User_Name) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, User_Name);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored as given, with no checks. The value is escaped only when toXML writes it, so
			// the getter returns exactly what was set here.
			localUser_Name = User_Name;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The password of this worker.
	 */
	public String getPassword() {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the raw text. Escaping happens only inside toXML, so this can differ from
			// what appears in the XML.
			String result = localPassword;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The password of this worker.
	 */
	public void setPassword(String Password) {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, Password);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null keeps the Password element out of toXML output. Otherwise the text is escaped
			// there, so a password containing & is written as &amp;.
			localPassword = Password;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Set to true to have the system generate a random password upon creating this worker's account.
	 */
	public boolean getGenerate_Random_Password() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The field is primitive, so it reads false until set. toXML writes it whatever its
			// value, so there is no way to leave this element out.
			boolean result = localGenerate_Random_Password;
			// traceMethodExit takes an Object, so the primitive result is boxed with
			// Conversions.booleanObject before it is reported.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Set to true to have the system generate a random password upon creating this worker's account.
	 */
	public void setGenerate_Random_Password(boolean Generate_Random_Password) {
		// The boolean argument is boxed so it can sit in the join point's argument list, just as
		// results are boxed on exit.
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, Conversions.booleanObject(Generate_Random_Password));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Nothing here checks this flag against Password. toXML writes this element and any
			// set password side by side.
			localGenerate_Random_Password = Generate_Random_Password;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Set to true to force the worker to specify a new password at their next sign in.
	 */
	public boolean getRequire_New_Password_at_Next_Sign_In() {
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// toXML always writes this flag, so false is sent as an explicit value rather than
			// left out.
			boolean result = localRequire_New_Password_at_Next_Sign_In;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Set to true to force the worker to specify a new password at their next sign in.
	 */
	public void setRequire_New_Password_at_Next_Sign_In(boolean Require_New_Password_at_Next_Sign_In) {
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, Conversions.booleanObject(Require_New_Password_at_Next_Sign_In));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored without reference to any other field. The element goes out on every toXML
			// call, right after Generate_Random_Password.
			localRequire_New_Password_at_Next_Sign_In = Require_New_Password_at_Next_Sign_In;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Exempts this worker from one-time passcode when signing in.
	 */
	public boolean getOneTime_Passcode_Exempt() {
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// toXML writes this value under the element name One-Time_Passcode_Exempt. That name
			// has a hyphen the field name lacks, so the XML spelling must be kept if either one is
			// renamed.
			boolean result = localOneTime_Passcode_Exempt;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Exempts this worker from one-time passcode when signing in.
	 */
	public void setOneTime_Passcode_Exempt(boolean OneTime_Passcode_Exempt) {
		JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this, Conversions.booleanObject(OneTime_Passcode_Exempt));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A later call simply replaces the earlier value. Because the field is primitive, it
			// has no unset state.
			localOneTime_Passcode_Exempt = OneTime_Passcode_Exempt;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Enables a grace period for this worker to enroll in one-time passcode.
	 */
	public boolean getOneTime_Passcode_Grace_Period_Enabled() {
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Written by toXML after One-Time_Passcode_Exempt and before the remaining-count
			// element. Like the other boolean flags that toXML writes, it is always present.
			boolean result = localOneTime_Passcode_Grace_Period_Enabled;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Enables a grace period for this worker to enroll in one-time passcode.
	 */
	public void setOneTime_Passcode_Grace_Period_Enabled(boolean OneTime_Passcode_Grace_Period_Enabled) {
		JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this, Conversions.booleanObject(OneTime_Passcode_Grace_Period_Enabled));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Nothing ties this flag to the remaining count. toXML writes the flag every time and
			// the count only when it is non-null.
			localOneTime_Passcode_Grace_Period_Enabled = OneTime_Passcode_Grace_Period_Enabled;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The number of remaining sign in attempts this worker has to enroll in one-time passcode.
	 */
	public OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 getOneTime_Passcode_Grace_Period_Login_Remaining_Count() {
		JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored object itself, not a copy. Changes made through it appear in the
			// next toXML output.
			OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 result = localOneTime_Passcode_Grace_Period_Login_Remaining_Count;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The number of remaining sign in attempts this worker has to enroll in one-time passcode.
	 */
	public void setOneTime_Passcode_Grace_Period_Login_Remaining_Count(OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 OneTime_Passcode_Grace_Period_Login_Remaining_Count) {
		JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this, OneTime_Passcode_Grace_Period_Login_Remaining_Count);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// toXML adds no wrapper element around this object's own toXML text, and adds nothing
			// at all while the field is null.
			localOneTime_Passcode_Grace_Period_Login_Remaining_Count = OneTime_Passcode_Grace_Period_Login_Remaining_Count;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * When set to true, this worker is blocked from signing in.
	 */
	public boolean getAccount_Disabled() {
		JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Always written by toXML right after the remaining-count position, so false is sent
			// as an explicit value.
			boolean result = localAccount_Disabled;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * When set to true, this worker is blocked from signing in.
	 */
	public void setAccount_Disabled(boolean Account_Disabled) {
		JoinPoint point = Factory.makeJP(ajc$tjp_16, this, this, Conversions.booleanObject(Account_Disabled));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Replaces the flag. The element keeps its position in toXML whether the value is true
			// or false.
			localAccount_Disabled = Account_Disabled;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The date this worker's account expires.
	 */
	public Date getAccount_Expiration_Date() {
		JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the same Date instance that was stored. Mutating it changes what the next
			// toXML writes.
			Date result = localAccount_Expiration_Date;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * The date this worker's account expires.
	 */
	public void setAccount_Expiration_Date(Date Account_Expiration_Date) {
		JoinPoint point = Factory.makeJP(ajc$tjp_18, this, this, Account_Expiration_Date);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stores the caller's Date object itself. If the caller later changes that Date, toXML
			// formats the changed value; null leaves Account_Expiration_Date out.
			localAccount_Expiration_Date = Account_Expiration_Date;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique OpenID identifier of the worker.
	 */
	public String getOpenID_Identifier() {
		JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned unescaped. toXML escapes it when writing OpenID_Identifier and leaves the
			// element out when it is null.
			String result = localOpenID_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique OpenID identifier of the worker.
	 */
	public void setOpenID_Identifier(String OpenID_Identifier) {
		JoinPoint point = Factory.makeJP(ajc$tjp_20, this, this, OpenID_Identifier);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored unchecked. Nothing here compares it with the two internal identifiers, which
			// are separate fields.
			localOpenID_Identifier = OpenID_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique internal OpenID identifier of the worker.
	 */
	public String getOpenID_Internal_Identifier() {
		JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned as set. Escaping happens only when toXML writes OpenID_Internal_Identifier.
			String result = localOpenID_Internal_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique internal OpenID identifier of the worker.
	 */
	public void setOpenID_Internal_Identifier(String OpenID_Internal_Identifier) {
		JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this, OpenID_Internal_Identifier);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Independent of the other two identifiers. toXML writes each of the three that is
			// non-null, always in the same order.
			localOpenID_Internal_Identifier = OpenID_Internal_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique internal OpenID Connect identifier of the worker.
	 */
	public String getOpenID_Connect_Internal_Identifier() {
		JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned as set. toXML escapes it and writes it as the last of the three identifier
			// elements.
			String result = localOpenID_Connect_Internal_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A unique internal OpenID Connect identifier of the worker.
	 */
	public void setOpenID_Connect_Internal_Identifier(String OpenID_Connect_Internal_Identifier) {
		JoinPoint point = Factory.makeJP(ajc$tjp_24, this, this, OpenID_Connect_Internal_Identifier);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null leaves OpenID_Connect_Internal_Identifier out. Any other value, once escaped,
			// is placed just before the session timeout.
			localOpenID_Connect_Internal_Identifier = OpenID_Connect_Internal_Identifier;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Reference to the integration system used for delegated authentication of this worker.
	 */
	public Integration_System__Audited_ObjectType getDelegated_Authentication_Integration_System_Reference() {
		JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Can be read back after it is set, but toXML writes no element for this reference.
			Integration_System__Audited_ObjectType result = localDelegated_Authentication_Integration_System_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Reference to the integration system used for delegated authentication of this worker.
	 */
	public void setDelegated_Authentication_Integration_System_Reference(Integration_System__Audited_ObjectType Delegated_Authentication_Integration_System_Reference) {
		JoinPoint point = Factory.makeJP(ajc$tjp_26, this, this, Delegated_Authentication_Integration_System_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Only the getter above reads this field. Setting it does not change toXML output.
			localDelegated_Authentication_Integration_System_Reference = Delegated_Authentication_Integration_System_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Time in minutes after which this worker is automatically signed out due to inactivity.
	 */
	public Session_Timeout_Minutes_type3 getSession_Timeout_Minutes() {
		JoinPoint point = Factory.makeJP(ajc$tjp_27, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned by reference. toXML appends this object's own toXML text as it stands, with
			// no escaping or wrapper.
			Session_Timeout_Minutes_type3 result = localSession_Timeout_Minutes;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Time in minutes after which this worker is automatically signed out due to inactivity.
	 */
	public void setSession_Timeout_Minutes(Session_Timeout_Minutes_type3 Session_Timeout_Minutes) {
		JoinPoint point = Factory.makeJP(ajc$tjp_28, this, this, Session_Timeout_Minutes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null leaves the timeout out of toXML. A set value is appended after the OpenID
			// identifiers and before the Locale_Reference element.
			localSession_Timeout_Minutes = Session_Timeout_Minutes;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Displays the user name in the browser window.
	 */
	public boolean getShow_User_Name_in_Browser_Window() {
		JoinPoint point = Factory.makeJP(ajc$tjp_29, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The getter is the only reader of this field. toXML never writes it, so the value
			// stays inside this object.
			boolean result = localShow_User_Name_in_Browser_Window;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Displays the user name in the browser window.
	 */
	public void setShow_User_Name_in_Browser_Window(boolean Show_User_Name_in_Browser_Window) {
		JoinPoint point = Factory.makeJP(ajc$tjp_30, this, this, Conversions.booleanObject(Show_User_Name_in_Browser_Window));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Changes only what the getter returns, because toXML never writes this flag.
			localShow_User_Name_in_Browser_Window = Show_User_Name_in_Browser_Window;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Display XML icons on reports.
	 */
	public boolean getDisplay_XML_Icon_on_Reports() {
		JoinPoint point = Factory.makeJP(ajc$tjp_31, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The getter is the only reader. No Display_XML_Icon_on_Reports element ever appears
			// in toXML output.
			boolean result = localDisplay_XML_Icon_on_Reports;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Display XML icons on reports.
	 */
	public void setDisplay_XML_Icon_on_Reports(boolean Display_XML_Icon_on_Reports) {
		JoinPoint point = Factory.makeJP(ajc$tjp_32, this, this, Conversions.booleanObject(Display_XML_Icon_on_Reports));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Setting this has no effect on the XML fragment. Only getDisplay_XML_Icon_on_Reports
			// reads it back.
			localDisplay_XML_Icon_on_Reports = Display_XML_Icon_on_Reports;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Enable Workbox in this worker's navigation menu.
	 */
	public boolean getEnable_Workbox() {
		JoinPoint point = Factory.makeJP(ajc$tjp_33, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The getter is the only reader. toXML writes no element for this flag.
			boolean result = localEnable_Workbox;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Enable Workbox in this worker's navigation menu.
	 */
	public void setEnable_Workbox(boolean Enable_Workbox) {
		JoinPoint point = Factory.makeJP(ajc$tjp_34, this, this, Conversions.booleanObject(Enable_Workbox));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored for the getter alone. toXML output is the same whether this is true or false.
			localEnable_Workbox = Enable_Workbox;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Locale for this worker.
	 */
	public LocaleObjectType getLocale_Reference() {
		JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned by reference. toXML wraps this object's toXML text in a Locale_Reference
			// element.
			LocaleObjectType result = localLocale_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Locale for this worker.
	 */
	public void setLocale_Reference(LocaleObjectType Locale_Reference) {
		JoinPoint point = Factory.makeJP(ajc$tjp_36, this, this, Locale_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null leaves the Locale_Reference element out. A set value is written as the first of
			// the four wrapped reference elements.
			localLocale_Reference = Locale_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Language used for navigation and UI labels.
	 */
	public User_LanguageObjectType getUser_Language_Reference() {
		JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Has the same type as the preferred communication language, but it is a separate
			// field written under its own element name, User_Language_Reference.
			User_LanguageObjectType result = localUser_Language_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Language used for navigation and UI labels.
	 */
	public void setUser_Language_Reference(User_LanguageObjectType User_Language_Reference) {
		JoinPoint point = Factory.makeJP(ajc$tjp_38, this, this, User_Language_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null leaves User_Language_Reference out. Otherwise it is written after the locale
			// and before the preferred communication language.
			localUser_Language_Reference = User_Language_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Preferred language for communication sent to the worker.
	 */
	public User_LanguageObjectType getPreferred_Communication_Language_Reference() {
		JoinPoint point = Factory.makeJP(ajc$tjp_39, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned by reference. Setting it does not change User_Language_Reference even
			// though both fields share a type.
			User_LanguageObjectType result = localPreferred_Communication_Language_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Preferred language for communication sent to the worker.
	 */
	public void setPreferred_Communication_Language_Reference(User_LanguageObjectType Preferred_Communication_Language_Reference) {
		JoinPoint point = Factory.makeJP(ajc$tjp_40, this, this, Preferred_Communication_Language_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// null leaves Preferred_Communication_Language_Reference out. Otherwise it is written
			// third among the wrapped references.
			localPreferred_Communication_Language_Reference = Preferred_Communication_Language_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Default search scope for this worker.
	 */
	public Unique_IdentifierObjectType getPreferred_Search_Scope_Reference() {
		JoinPoint point = Factory.makeJP(ajc$tjp_41, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returned by reference. toXML wraps its text in Preferred_Search_Scope_Reference.
			Unique_IdentifierObjectType result = localPreferred_Search_Scope_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Default search scope for this worker.
	 */
	public void setPreferred_Search_Scope_Reference(Unique_IdentifierObjectType Preferred_Search_Scope_Reference) {
		JoinPoint point = Factory.makeJP(ajc$tjp_42, this, this, Preferred_Search_Scope_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Written last of the four wrapped references, just before
			// Exempt_from_Delegated_Authentication. null leaves the element out.
			localPreferred_Search_Scope_Reference = Preferred_Search_Scope_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * When true the worker can submit transactions whose data elements have different languages.
	 */
	public boolean getAllow_MixedLanguage_Transactions() {
		JoinPoint point = Factory.makeJP(ajc$tjp_43, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The getter is the only reader of this flag. toXML never writes it.
			boolean result = localAllow_MixedLanguage_Transactions;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * When true the worker can submit transactions whose data elements have different languages.
	 */
	public void setAllow_MixedLanguage_Transactions(boolean Allow_MixedLanguage_Transactions) {
		JoinPoint point = Factory.makeJP(ajc$tjp_44, this, this, Conversions.booleanObject(Allow_MixedLanguage_Transactions));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Changes only the value the getter returns. toXML output is the same either way.
			localAllow_MixedLanguage_Transactions = Allow_MixedLanguage_Transactions;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * A list of notification subcategories and their delivery channels.
	 */
	public List<Notification_Sub_Category_Configurations_for_UsersType> getNotification_Sub_Type_Configurations() {
		JoinPoint point = Factory.makeJP(ajc$tjp_45, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored list itself, or null if neither the setter nor the add method has
			// run yet. Callers that iterate over the result must check for null.
			List<Notification_Sub_Category_Configurations_for_UsersType> result = localNotification_Sub_Type_Configurations;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Validation hook for the notification list; accepts any list.
	 */
	protected void validateNotification_Sub_Type_Configurations(List<Notification_Sub_Category_Configurations_for_UsersType> Notification_Sub_Type_Configurations) {
		JoinPoint point = Factory.makeJP(ajc$tjp_46, this, this, Notification_Sub_Type_Configurations);
		try {
			// Reports entry and exit with nothing between them, so every list passes, null
			// included. A subclass can override this and throw to reject a list before the setter
			// stores it.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * A list of notification subcategories and their delivery channels.
	 */
	public void setNotification_Sub_Type_Configurations(List<Notification_Sub_Category_Configurations_for_UsersType> notification_Sub_Type_Configurations) {
		JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this, notification_Sub_Type_Configurations);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Validation runs before the assignment, so a validator that throws leaves the
			// previous list in place.
			validateNotification_Sub_Type_Configurations(notification_Sub_Type_Configurations);
			// Keeps the caller's list object, not a copy. Later adds go into that same list, and a
			// null here makes the next add start a new ArrayList.
			localNotification_Sub_Type_Configurations = notification_Sub_Type_Configurations;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Adds one entry to the notification list, creating the list if needed.
	 */
	public void addNotification_Sub_Type_Configurations(Notification_Sub_Category_Configurations_for_UsersType Notification_Sub_Type_ConfigurationsI) {
		JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, Notification_Sub_Type_ConfigurationsI);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The list is created lazily. It stays null until the first add, so an object built
			// without notification settings never allocates one.
			if (localNotification_Sub_Type_Configurations == null) {
				localNotification_Sub_Type_Configurations = new ArrayList<>();
			}
			// Appends without checking for null or duplicates, and without calling
			// validateNotification_Sub_Type_Configurations. If the stored list came from the
			// setter and refuses additions, the exception is reported and rethrown.
			localNotification_Sub_Type_Configurations.add(Notification_Sub_Type_ConfigurationsI);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Whether the worker can bypass third-party delegated authentication.
	 */
	public boolean getExempt_from_Delegated_Authentication() {
		JoinPoint point = Factory.makeJP(ajc$tjp_49, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// toXML always writes this flag, as the last element before the closing tag.
			boolean result = localExempt_from_Delegated_Authentication;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(result));
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * Whether the worker can bypass third-party delegated authentication.
	 */
	public void setExempt_from_Delegated_Authentication(boolean Exempt_from_Delegated_Authentication) {
		JoinPoint point = Factory.makeJP(ajc$tjp_50, this, this, Conversions.booleanObject(Exempt_from_Delegated_Authentication));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Nothing links this flag to the delegated authentication system reference, which
			// toXML does not write at all.
			localExempt_from_Delegated_Authentication = Exempt_from_Delegated_Authentication;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Copies an array into a new ArrayList in index order, keeping null elements. A null array
	 * gives an empty list rather than null; for example, {x, null, y} yields [x, null, y]. The
	 * list is raw, so element types are unchecked for callers.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static List toList(Object[] array) {
		// This is a static method, so null is passed for both this and target. The cast to Object
		// selects the single-argument form, so the whole array is recorded as one argument instead
		// of being spread out as several.
		JoinPoint point = Factory.makeJP(ajc$tjp_51, null, null, (Object) array);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A fresh list on every call, so adding to or removing from the result never touches
			// the array.
			List items = new ArrayList();
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					items.add(array[i]);
				}
			}
			// The finished list is what gets reported on exit, so the trace sees the same object
			// the caller receives.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, items);
			return items;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Formats a Date as UTC text to the second, with a literal Z at the end, following the pattern
	 * yyyy-MM-dd'T'HH:mm:ss'Z'. Milliseconds are dropped, so two Dates within the same second give
	 * the same text. A new SimpleDateFormat is made on each call, so concurrent callers never
	 * share one. toXML calls this only with a non-null Date.
	 */
	public static String convertToString(Date value) {
		// The Date is recorded as the join point's single argument before any formatting happens.
		JoinPoint point = Factory.makeJP(ajc$tjp_52, null, null, value);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The Z is quoted text, not a zone pattern. The output is accurate only because the
			// next line sets the formatter to UTC; without it the text would show the JVM's local
			// time while still ending in Z.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Fixes the zone for this formatter only, leaving the JVM default and every other
			// formatter untouched.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String chk = sdf.format(value);
			// Calling toString on a String returns the same text, so result always equals chk.
			String result = chk.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Replaces the five XML special characters with entity references, so field text cannot end or
	 * break the element it sits in. Example: a<b&c becomes a&lt;b&amp;c. The pass reads each input
	 * character once, so an entity it produces is never escaped a second time. The argument must
	 * not be null; every caller checks for null first.
	 */
	private static String escapeXml(String value) {
		// Sized to the input length, which is the smallest the output can be. Each escape adds
		// characters, and the builder grows as needed.
		StringBuilder out = new StringBuilder(value.length());
		// Works on UTF-16 chars one at a time, so a surrogate pair passes through as two untouched
		// chars. Only the five listed characters change.
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				// Every other char is copied unchanged. This includes characters outside the five
				// listed cases, such as control characters.
				default: out.append(c);
			}
		}
		// For text with no special characters the output equals the input, though it is always a
		// new String.
		return out.toString();
	}

	/**
	 * Returns the whole fragment as one String. For a freshly constructed object the output is
	 * eight lines: the opening tag; Generate_Random_Password,
	 * Require_New_Password_at_Next_Sign_In, One-Time_Passcode_Exempt,
	 * One-Time_Passcode_Grace_Period_Enabled, Account_Disabled and
	 * Exempt_from_Delegated_Authentication, each false; and the closing tag.
	 */
	@Override
	public String toXML() {
		// Writes elements in a fixed order, one per line, each ending in CRLF. Strings, the date
		// and the references appear only when non-null, boolean elements always appear as true or
		// false, and nested values append their own markup (a reference's IDs, inside the element
		// written here). Not written: the delegated authentication system and the notification
		// settings, whose types write nothing, and the browser, report, Workbox and mixed-language
		// flags, which no Create or Update sets, so that their false would not overwrite the
		// account's own settings.
		JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A new builder on each call. Calling toXML twice without changes gives equal strings,
			// and nothing is kept between calls.
			StringBuilder sb = new StringBuilder();
			// The bsvc prefix is used without being declared here. Under XML namespace rules, the
			// document that embeds this fragment must bind that prefix.
			sb.append("<bsvc:Workday_Account_for_Worker_Data>\r\n");

			// Strings are escaped before they are substituted. For example, a user name a&b is
			// written as a&amp;b, so the text cannot close or break the element.
			if(localUser_Name != null) {
				// MessageFormat treats single quotes in the pattern as quoting, and these patterns
				// contain none. Any new pattern with a literal apostrophe must double it. Argument
				// text is inserted as given, so the &apos; produced by escapeXml passes through
				// unchanged.
				sb.append(MessageFormat.format("<bsvc:User_Name>{0}</bsvc:User_Name>\r\n", escapeXml(localUser_Name)));
			}
			if(localPassword != null) {
				// Password follows User_Name directly. Both use the same null check and escaping,
				// so a null password leaves no element at all.
				sb.append(MessageFormat.format("<bsvc:Password>{0}</bsvc:Password>\r\n", escapeXml(localPassword)));
			}
			// MessageFormat renders a Boolean argument through its toString, which gives the
			// lowercase literal true or false.
			sb.append(MessageFormat.format("<bsvc:Generate_Random_Password>{0}</bsvc:Generate_Random_Password>\r\n", localGenerate_Random_Password));
			sb.append(MessageFormat.format("<bsvc:Require_New_Password_at_Next_Sign_In>{0}</bsvc:Require_New_Password_at_Next_Sign_In>\r\n", localRequire_New_Password_at_Next_Sign_In));
			// The element name is spelled One-Time with a hyphen, while the field says OneTime.
			// The XML name is fixed text inside the pattern.
			sb.append(MessageFormat.format("<bsvc:One-Time_Passcode_Exempt>{0}</bsvc:One-Time_Passcode_Exempt>\r\n", localOneTime_Passcode_Exempt));
			sb.append(MessageFormat.format("<bsvc:One-Time_Passcode_Grace_Period_Enabled>{0}</bsvc:One-Time_Passcode_Grace_Period_Enabled>\r\n", localOneTime_Passcode_Grace_Period_Enabled));
			// The count object writes its own markup. When it is null, nothing appears between the
			// grace-period flag and Account_Disabled.
			if(localOneTime_Passcode_Grace_Period_Login_Remaining_Count != null) {
				sb.append(localOneTime_Passcode_Grace_Period_Login_Remaining_Count.toXML());
			}
			sb.append(MessageFormat.format("<bsvc:Account_Disabled>{0}</bsvc:Account_Disabled>\r\n", localAccount_Disabled));
			if(localAccount_Expiration_Date != null) {
				// Turned into UTC text first so that MessageFormat receives a String. Passing the
				// Date directly would let MessageFormat apply its own locale-dependent date
				// format.
				String a = Workday_Account_for_Worker_DataType.convertToString(localAccount_Expiration_Date);
				// The formatted date needs no escaping, because the pattern yields only digits,
				// hyphens, colons, T and Z.
				sb.append(MessageFormat.format("<bsvc:Account_Expiration_Date>{0}</bsvc:Account_Expiration_Date>\r\n", a));
			}
			if(localOpenID_Identifier != null) {
				// The three OpenID identifiers are independent of each other. Any subset of them
				// may appear, always in this order and each escaped.
				sb.append(MessageFormat.format("<bsvc:OpenID_Identifier>{0}</bsvc:OpenID_Identifier>\r\n", escapeXml(localOpenID_Identifier)));
			}
			if(localOpenID_Internal_Identifier != null) {
				sb.append(MessageFormat.format("<bsvc:OpenID_Internal_Identifier>{0}</bsvc:OpenID_Internal_Identifier>\r\n", escapeXml(localOpenID_Internal_Identifier)));
			}
			if(localOpenID_Connect_Internal_Identifier != null) {
				sb.append(MessageFormat.format("<bsvc:OpenID_Connect_Internal_Identifier>{0}</bsvc:OpenID_Connect_Internal_Identifier>\r\n", escapeXml(localOpenID_Connect_Internal_Identifier)));
			}
			if(localSession_Timeout_Minutes != null) {
				// Appended as it stands, with no wrapper and no escaping here. It lands after the
				// OpenID identifiers and before the Locale_Reference element.
				sb.append(localSession_Timeout_Minutes.toXML());
			}
			// The references write only their IDs, so their elements are written here, each only
			// when set, in the order of the fields above.
			if(localLocale_Reference != null) {
				// The nested text goes after a CRLF and directly before the closing tag, so any
				// line break before that tag must come from the nested text. Unlike the string
				// fields, it is not escaped here.
				sb.append(MessageFormat.format("<bsvc:Locale_Reference>\r\n{0}</bsvc:Locale_Reference>\r\n", localLocale_Reference.toXML()));
			}
			if(localUser_Language_Reference != null) {
				// Same wrapping as the locale. The nested output goes between the
				// User_Language_Reference tags unchanged.
				sb.append(MessageFormat.format("<bsvc:User_Language_Reference>\r\n{0}</bsvc:User_Language_Reference>\r\n", localUser_Language_Reference.toXML()));
			}
			if(localPreferred_Communication_Language_Reference != null) {
				// Uses the same nested type as User_Language_Reference but its own element name.
				// Setting one field never writes the other.
				sb.append(MessageFormat.format("<bsvc:Preferred_Communication_Language_Reference>\r\n{0}</bsvc:Preferred_Communication_Language_Reference>\r\n", localPreferred_Communication_Language_Reference.toXML()));
			}
			if(localPreferred_Search_Scope_Reference != null) {
				// The last conditional element. After it, only the always-written exemption flag
				// and the closing tag remain.
				sb.append(MessageFormat.format("<bsvc:Preferred_Search_Scope_Reference>\r\n{0}</bsvc:Preferred_Search_Scope_Reference>\r\n", localPreferred_Search_Scope_Reference.toXML()));
			}
			// Written after the references whether or not the delegated authentication system
			// reference is set, since that reference never appears in the output.
			sb.append(MessageFormat.format("<bsvc:Exempt_from_Delegated_Authentication>{0}</bsvc:Exempt_from_Delegated_Authentication>\r\n", localExempt_from_Delegated_Authentication));
			// The closing tag ends with CRLF, like every other line this method writes, so
			// fragments can be joined directly.
			sb.append("</bsvc:Workday_Account_for_Worker_Data>\r\n");
			String result = sb.toString();
			// If any nested toXML throws, the partial builder is discarded and the throwable is
			// reported and rethrown. Callers never receive a truncated fragment.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * One static part per traced member, all filled by ajc$preClinit. Each method passes its own
	 * part to Factory.makeJP, so the part a method uses must match the signature built for it
	 * there.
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
	/**
	 * Describes the static initialization of the class. It goes to initLogger rather than to any
	 * method's join point.
	 */
	private static JoinPoint.StaticPart ajc$tjp_54;	
	
	/**
	 * The single tracing instance that every constructor and method reaches through localAspectOf.
	 * Because it is static, all objects of this class share it.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// Must run first. The initLogger call below, and every later makeJP call, read the static
		// parts that this step fills in.
		ajc$preClinit();
		// Creates the tracing instance and passes this class's fully qualified name as a string
		// literal. A rename of the class would not update that literal.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType");
		// Gives the static-initialization join point to the aspect's logger setup once, before any
		// instance method can run.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_54);
	}

	/**
	 * Returns the shared instance with no null check. It would be null only if called before the
	 * static initializer has assigned it.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Builds every static part from one Factory tied to this class and its source file name.
	 */
	private static void ajc$preClinit() {
		// The Factory records the file name and the Class object, and every signature made below
		// is built against them.
		Factory factory = new Factory("Workday_Account_for_Worker_DataType.java", Workday_Account_for_Worker_DataType.class);
		// Each makeSJP call pairs a join-point kind with a signature: first the constructor, then
		// one method-execution part for each traced method, in declaration order.
		ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", ""),
				12);
		// The method signatures give, in order, the name, declaring type, parameter types,
		// parameter names, thrown types (none here) and return type. Changing a method's signature
		// needs the matching change in these strings.
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUser_Name", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"), 39);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setUser_Name", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.lang.String", "param", "", "void"), 43);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPassword", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"), 47);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setPassword", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.lang.String", "param", "", "void"), 51);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getGenerate_Random_Password", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 55);
		ajc$tjp_6 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setGenerate_Random_Password", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 59);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequire_New_Password_at_Next_Sign_In",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 63);
		ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRequire_New_Password_at_Next_Sign_In",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 67);
		ajc$tjp_9 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getOneTime_Passcode_Exempt", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 71);
		ajc$tjp_10 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setOneTime_Passcode_Exempt", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 75);
		ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOneTime_Passcode_Grace_Period_Enabled",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 79);
		ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOneTime_Passcode_Grace_Period_Enabled",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 83);
		// Return and parameter types are written as fully qualified names, so moving a nested type
		// to another package means editing the strings too.
		ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOneTime_Passcode_Grace_Period_Login_Remaining_Count",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "eldevan.connector.workdayaccounts.xml.OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1"), 87);
		ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOneTime_Passcode_Grace_Period_Login_Remaining_Count",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "eldevan.connector.workdayaccounts.xml.OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1", "param", "", "void"), 91);
		ajc$tjp_15 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAccount_Disabled", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 96);
		ajc$tjp_16 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setAccount_Disabled", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 100);
		ajc$tjp_17 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAccount_Expiration_Date", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.util.Date"), 104);
		ajc$tjp_18 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setAccount_Expiration_Date", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.util.Date", "param", "", "void"),
				108);
		ajc$tjp_19 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getOpenID_Identifier", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"), 112);
		ajc$tjp_20 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setOpenID_Identifier", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.lang.String", "param", "", "void"), 116);
		ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOpenID_Internal_Identifier",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"), 120);
		ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOpenID_Internal_Identifier",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.lang.String", "param", "", "void"), 124);
		ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOpenID_Connect_Internal_Identifier",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"), 128);
		ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOpenID_Connect_Internal_Identifier",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.lang.String", "param", "", "void"), 132);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDelegated_Authentication_Integration_System_Reference",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType"), 136);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDelegated_Authentication_Integration_System_Reference",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "eldevan.connector.workdayaccounts.xml.Integration_System__Audited_ObjectType", "param", "", "void"),
				140);
		ajc$tjp_27 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSession_Timeout_Minutes", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "",
						"eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3"),
				144);
		ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSession_Timeout_Minutes", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType",
				"eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "param", "", "void"), 148);
		ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getShow_User_Name_in_Browser_Window",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 152);
		ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setShow_User_Name_in_Browser_Window",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 156);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDisplay_XML_Icon_on_Reports",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 160);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDisplay_XML_Icon_on_Reports",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 164);
		ajc$tjp_33 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getEnable_Workbox", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 168);
		ajc$tjp_34 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setEnable_Workbox", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 172);
		ajc$tjp_35 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getLocale_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "",
						"eldevan.connector.workdayaccounts.xml.LocaleObjectType"),
				176);
		ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setLocale_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType",
				"eldevan.connector.workdayaccounts.xml.LocaleObjectType", "param", "", "void"), 180);
		ajc$tjp_37 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUser_Language_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "",
						"eldevan.connector.workdayaccounts.xml.User_LanguageObjectType"),
				184);
		ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setUser_Language_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType",
				"eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "param", "", "void"), 188);
		ajc$tjp_39 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPreferred_Communication_Language_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "",
						"eldevan.connector.workdayaccounts.xml.User_LanguageObjectType"),
				192);
		ajc$tjp_40 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setPreferred_Communication_Language_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType",
						"eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "param", "", "void"),
				196);
		ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPreferred_Search_Scope_Reference",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType"), 200);
		ajc$tjp_42 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setPreferred_Search_Scope_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType",
						"eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "param", "", "void"),
				204);
		ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAllow_MixedLanguage_Transactions",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 208);
		ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAllow_MixedLanguage_Transactions",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 212);
		// The list getter records its return type as the raw java.util.List, because the generic
		// element type is not part of the string.
		ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNotification_Sub_Type_Configurations",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.util.List"), 216);
		ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "validateNotification_Sub_Type_Configurations",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.util.List", "param", "", "void"), 220);
		ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNotification_Sub_Type_Configurations",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.util.List", "param", "", "void"), 224);
		// The add method's part names the element type, not List, which matches its single-element
		// parameter.
		ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addNotification_Sub_Type_Configurations",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "eldevan.connector.workdayaccounts.xml.Notification_Sub_Category_Configurations_for_UsersType", "param", "", "void"), 230);
		ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExempt_from_Delegated_Authentication",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "boolean"), 238);
		ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExempt_from_Delegated_Authentication",
				"eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "boolean", "param", "", "void"), 242);
		// toList and convertToString are static, which is why their makeJP calls pass null for
		// this and target.
		ajc$tjp_51 = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "toList", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "[Ljava.lang.Object;", "array", "", "java.util.List"), 252);
		ajc$tjp_52 = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "convertToString", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "java.util.Date", "value", "", "java.lang.String"),
				265);
		// The part for toXML, used each time the fragment is built.
		ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "", "", "", "java.lang.String"),
				273);
		// A STATICINITIALIZATION join point with an initializer signature for this class. This is
		// the part that initLogger receives.
		ajc$tjp_54 = factory.makeSJP(JoinPoint.STATICINITIALIZATION,
				factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType"), 0);
	}

}
