package eldevan.connector.aws;

import eldevan.AbstractConnector;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * AWS native Connector API compliant Connector.
 * 
 */
public class AWSConnectorSDK extends AbstractConnector {
	/**
	 * Each field holds one AspectJ static join point descriptor for a constructor, method or
	 * static initializer of this class. They have no initializer, so any read before ajc$preClinit
	 * runs sees null. The order here is a plain string sort of the names (0, 1, 10, 11 ...), so
	 * the suffix order carries no meaning; each field is tied to its descriptor only by the
	 * assignment in ajc$preClinit.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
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
	private static JoinPoint.StaticPart ajc$tjp_2;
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
	private static JoinPoint.StaticPart ajc$tjp_3;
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
	private static JoinPoint.StaticPart ajc$tjp_4;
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
	private static JoinPoint.StaticPart ajc$tjp_5;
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
	private static JoinPoint.StaticPart ajc$tjp_6;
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
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;

	/**
	 * Fills every descriptor field in one pass through a single AspectJ Factory. Each descriptor
	 * is built from plain strings that the Java compiler never checks against the class. Renaming,
	 * moving or re-parameterising a method, or changing its throws clause or return type, leaves
	 * its descriptor reporting the old signature unless the matching call here is edited too.
	 */
	private static void ajc$preClinit() {
		// The file name and class passed here become the source location and declaring type that
		// every descriptor below reports, so they must name this file and this class.
		Factory factory = new Factory("AWSConnectorSDK.java", AWSConnectorSDK.class);
		// The modifier argument is the decimal form of the java.lang.reflect.Modifier bit mask: 8
		// is static, as a class initializer always is. The same scheme gives 1 for public, 2 for
		// private and 4 for protected in the calls below. The trailing int is the source position
		// the descriptor records, not an index into anything.
		ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.aws.AWSConnectorSDK"), 225);
		// For constructor signatures the argument order is modifiers, declaring type, parameter
		// types, parameter names and thrown types. The no-argument constructor declares
		// java.lang.Exception, so that is its only thrown type.
		ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception"), 239);
		// For method signatures the argument order is modifiers, method name, declaring type,
		// parameter types, parameter names, thrown types and return type. Types are fully
		// qualified. The parameter and thrown-type strings are left empty when the method has
		// none.
		ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnection", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 382);
		ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "verifyIncludeExcludeAccntIdsList", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 423);
		// Several thrown types go into one colon-separated string, in declaration order. Here
		// there are three: AmazonIdentityManagementException, IllegalArgumentException and
		// Exception.
		ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForAWS", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "void"), 453);
		ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnectionWithOrgSupport", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 473);
		ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForMasterAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 501);
		ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnectionForOtherAWSAccounts", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 513);
		ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnectionWithOnlyIAMSupport", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "void"), 534);
		ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isReqForOnlyIAMService", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 546);
		ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isOrgObjTypesPresent", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 563);
		ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRequestForSingleAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "boolean"), 582);
		// Parameter types and parameter names are two parallel colon-separated lists and must stay
		// the same length and order. "ConnectorConfig:Log" pairs with "config:log", so the first
		// type belongs to the first name.
		ajc$tjp_2 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.ConnectorConfig:eldevan.Log", "config:log", ""), 254);
		// getAWSIAMClient is overloaded. This descriptor is the public no-argument form (modifier
		// 1); the next one is the private form taking assumeRoleARN (modifier 2). Only the
		// parameter lists and modifiers tell the two apart.
		ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAWSIAMClient", "eldevan.connector.aws.AWSConnectorSDK", "", "", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "com.amazonaws.services.identitymanagement.AmazonIdentityManagement"), 610);
		ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSIAMClient", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "assumeRoleARN", "com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException:java.lang.IllegalArgumentException:java.lang.Exception", "com.amazonaws.services.identitymanagement.AmazonIdentityManagement"), 639);
		ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildAWSOrgClient", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 655);
		// Return types are given in erased form: java.util.Map, with no type arguments. Generic
		// parameters on the real declaration have no place in these strings.
		ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateCredentialsMap", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "assumeRoleARN", "", "java.util.Map"), 676);
		ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIAMProxyConfiguration", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "com.amazonaws.ClientConfiguration"), 697);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeAndValidateAccessAndSecretKeys", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.InvalidConfigurationException", "void"), 776);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "java.util.List"), 787);
		ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "java.util.List"), 796);
		// Three parameters need three entries in both lists. "Filter:int:String" matches
		// "filter:pageSize:marker", and a primitive is written by its keyword (int) rather than a
		// wrapper class.
		ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "IterateNextPage", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Filter:int:java.lang.String", "filter:pageSize:marker", "", "java.util.Iterator"), 816);
		ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateAggregationSummary", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "pageIterator", "", "void"), 888);
		// This constructor is private (modifier 2) and takes a third parameter,
		// dependencyInjectionMap. It declares no thrown types, unlike the public no-argument
		// constructor above.
		ajc$tjp_3 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.ConnectorConfig:eldevan.Log:java.util.Map", "config:log:dependencyInjectionMap", ""), 270);
		ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSAccountsIAMData", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "marker", "", "java.util.Iterator"), 920);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterate", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Filter", "filter", "", "java.util.Iterator"), 957);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doAWSAccountsBasedAggregation", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 988);
		ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildIAMClientForAWSAccount", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 1032);
		ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkforTestConnectionException", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1069);
		ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "prepareAWSAccountIdList", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "void"), 1089);
		ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initialSetUp", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException:eldevan.InvalidConfigurationException", "void"), 1109);
		ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeIAMObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1174);
		ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeOrgSchemaObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1189);
		ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeOrgObjectTypes", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1208);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeServices", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "dependencyInjectionMap", "", "void"), 282);
		ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeConfigAttrs", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "void"), 1221);
		ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAWSAccountId", "eldevan.connector.aws.AWSConnectorSDK", "", "", "java.lang.Exception", "java.lang.String"), 1254);
		ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPageSize", "eldevan.connector.aws.AWSConnectorSDK", "", "", "", "int"), 1266);
		ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeIdentifier", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "java.util.Map"), 1285);
		ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPassword", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map", "nativeIdentifier:newPassword:currentPassword:expiration:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 1341);
		ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeChangePasswordRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.util.Map", "nativeIdentity:newPassword:options", "java.lang.Exception", "void"), 1374);
		ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doAWSAccountBasedProvisioning", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List:java.lang.String", "items:nativeIdentifier", "java.lang.Exception", "void"), 1435);
		ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "create", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:eldevan.ObjectAlreadyExistsException", "eldevan.Result"), 1468);
		ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setUpForOrgProvisioning", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "java.lang.Exception", "void"), 1508);
		ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isNativeIdentityARN", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "boolean"), 1525);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeObjectType", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "objectType", "", "void"), 302);
		ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIAMGroupWithEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1561);
		ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIAMGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "attrMap", "eldevan.ConnectorException:java.lang.Exception", "java.lang.String"), 1588);
		ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "prepareGroupProvAttrMap", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "", "java.util.Map"), 1608);
		ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "attachPoliciesToGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "attrMap", "java.lang.Exception", "void"), 1652);
		ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setProvisioningResult", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Result:java.lang.String", "result:exceptionMessage", "", "void"), 1693);
		ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createIAMUserAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1710);
		ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createIAMPolicy", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1731);
		ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "update", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 1742);
		ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMGroupAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1787);
		ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addRemoveGroupEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "java.lang.Exception", "void"), 1805);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initialSetUpForIAMObjects", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeIdentifier", "java.lang.Exception", "void"), 312);
		ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupEntilements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:provAttributes", "", "java.util.List"), 1844);
		// Parameter names are copied exactly as declared, including the spelling policiiesMap. If
		// the declared name changes, this string does not follow it.
		ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "segregatePoliciesAsPerOperation", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "policiiesMap", "", "boolean"), 1870);
		// A nested type is written in its binary form with a dollar sign,
		// eldevan.Item$Operation, not with a dot. The same form must be used wherever
		// Item.Operation appears as a parameter type.
		ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addToTheOperatioList", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Item$Operation:java.util.List", "op:policies", "", "void"), 1898);
		ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMUserAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 1925);
		ajc$tjp_64 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "failUpdateUserNameAndPathRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "eldevan.ConnectorException", "void"), 1943);
		ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateAccntIdAgainstARN", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "entitlementList", "eldevan.InvalidRequestException", "void"), 2051);
		ajc$tjp_66 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "assignChangePasswordPolicy", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "userName", "eldevan.ConnectorException:java.lang.Exception", "void"), 2104);
		ajc$tjp_67 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "failItemResult", "eldevan.connector.aws.AWSConnectorSDK", "eldevan.Item:java.lang.String", "item:exceptionMessage", "", "void"), 2205);
		ajc$tjp_68 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "switchToIndividualAddRemoveMethods", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:eldevan.Item$Operation", "entitlementARN:userName:entitlementAttrName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2223);
		ajc$tjp_69 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveGroups", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "groupName:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2250);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "eldevan.connector.aws.AWSConnectorSDK", "", "", "eldevan.ConnectorException", "void"), 343);
		ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveManagedPolicies", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2268);
		ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:userName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2285);
		ajc$tjp_72 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromGroup", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:groupName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2306);
		ajc$tjp_73 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemoveInlinePolicyFromRole", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:eldevan.Item$Operation", "policyARN:roleName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2327);
		ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removePermissions", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String", "nativeId:action", "eldevan.ConnectorException", "void"), 2348);
		ajc$tjp_75 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removeEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "nativeId", "eldevan.ConnectorException", "void"), 2358);
		ajc$tjp_76 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "delete", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2366);
		ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeDeleteIAMUserReq", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentity:deleteOptions", "java.lang.Exception", "void"), 2408);
		ajc$tjp_78 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteLoginProfileForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2447);
		ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deactivateMFADeviceForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2475);
		// Modifier 4 marks throwInvalidRequestException as protected. Its overload, with a second
		// objectType parameter, has its own descriptor and must be kept in step separately.
		ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "throwInvalidRequestException", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String", "method", "", "void"), 369);
		ajc$tjp_80 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteAccessKeyForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2506);
		ajc$tjp_81 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSigningCertsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2535);
		ajc$tjp_82 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSSHPublicKeysForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2565);
		ajc$tjp_83 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteServiceSpecificCredsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "java.lang.Exception", "void"), 2595);
		ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "detachUserEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map:java.util.Set", "userName:resourceObject:associationsNotDeleted", "eldevan.ConnectorException:java.lang.Exception", "void"), 2624);
		ajc$tjp_85 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateIAMRoleAndAddRemoveEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List", "nativeIdentity:items", "eldevan.ConnectorException:java.lang.Exception", "java.util.Map"), 2690);
		ajc$tjp_86 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addRemoveRoleEntitlement", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "java.lang.Exception", "void"), 2709);
		ajc$tjp_87 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "prepareRoleProvAttrMap", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List", "items", "", "java.util.Map"), 2751);
		ajc$tjp_88 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupEntitlements", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map", "provAttributes", "eldevan.ConnectorException:java.lang.Exception", "void"), 2797);
		ajc$tjp_89 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupEntitlementRequests", "eldevan.connector.aws.AWSConnectorSDK", "java.util.Map:java.lang.String", "accountProvAttrs:entitlementAttrName", "eldevan.ConnectorException:java.lang.Exception", "void"), 2812);
		// This is the two-argument overload of throwInvalidRequestException, distinguished from
		// the one-argument form only by "String:String" and "method:objectType".
		ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "throwInvalidRequestException", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String", "method:objectType", "", "void"), 373);
		ajc$tjp_90 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeGroupEntitlementList", "eldevan.connector.aws.AWSConnectorSDK", "java.util.List:java.lang.String:java.lang.String:java.lang.String", "entitlementList:nativeIdentityName:nativeIdentity:entitlementAttrName", "java.lang.Exception", "java.util.List"), 2860);
		ajc$tjp_91 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "switchToIndividualGroupAddRemoveMethods", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.lang.String:java.lang.String:eldevan.Item$Operation", "entitlementARN:nativeIdentityName:entitlementAttrName:op", "eldevan.ConnectorException:java.lang.Exception", "void"), 2901);
		ajc$tjp_92 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enable", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2936);
		ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disable", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "eldevan.ConnectorException:eldevan.ObjectNotFoundException", "eldevan.Result"), 2960);
		// Five parameters pair up in order: userName with List, securityCredList with List, and
		// then dateAttributeName, securityCredentialId and typeOfSecurityCredential with the three
		// String entries. Dropping or reordering one entry in either list shifts every later
		// pairing.
		ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "enableSecurityCredentialsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List:java.lang.String:java.lang.String:java.lang.String", "userName:securityCredList:dateAttributeName:securityCredentialId:typeOfSecurityCredential", "java.lang.Exception", "boolean"), 3050);
		ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeDisableRequest", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.Map", "nativeIdentity:disableOptions", "java.lang.Exception", "void"), 3108);
		// The return type here is void while the enable counterpart above returns boolean. Each
		// descriptor's last argument must match its own method's return type.
		ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "disableSecurityCredentialsForIAMUser", "eldevan.connector.aws.AWSConnectorSDK", "java.lang.String:java.util.List:java.util.Set:java.lang.String", "userName:securityCredList:entitiesNotDisabled:typeOfSecurityCredential", "java.lang.Exception", "void"), 3165);
	}
}
