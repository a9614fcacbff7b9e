package eldevan.connector.unix;

import eldevan.AbstractConnector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Keeps one static join point description per executed method, constructor and static initializer
 * of this class. All instances share them, and they carry no per-call state.
 */
public class UnixConnector extends AbstractConnector {
    /**
     * Declared without initializers, so every ajc$tjp field is null until ajc$preClinit has run.
     * Any code that reads one must run after that method has completed.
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

    /**
     * Builds every static join point descriptor in one pass. Each call replaces all fields with
     * new StaticPart objects, so running it again changes object identity for anything that cached
     * or compared the old ones.
     */
    private static void ajc$preClinit() {
        // The file name and UnixConnector.class set the source location reported for every
        // descriptor made by this factory. The trailing int of each makeSJP call is the value
        // getSourceLocation().getLine() returns for that join point. It takes no part in matching
        // the signature.
        Factory factory = new Factory("UnixConnector.java", UnixConnector.class);
        // Modifier strings are hexadecimal java.lang.reflect.Modifier bit sets. "8" is 0x8,
        // STATIC, which a static initializer always has.
        ajc$tjp_0 = factory.makeSJP(JoinPoint.STATICINITIALIZATION, factory.makeInitializerSig("8", "eldevan.connector.unix.UnixConnector"), 47);
        // "1" is 0x1, PUBLIC. The three empty strings mean no parameter types, no parameter names
        // and no declared exceptions, which describes a public no-argument constructor.
        ajc$tjp_1 = factory.makeSJP(JoinPoint.CONSTRUCTOR_EXECUTION, factory.makeConstructorSig("1", "eldevan.connector.unix.UnixConnector", "", "", ""), 225);
        // Each method signature lists modifiers, name, declaring type, parameter types, parameter
        // names, declared exceptions, then return type. Types and names are colon-separated lists
        // that must have the same count and order. Here "eldevan.Filter" pairs with
        // "filter".
        ajc$tjp_2 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "IterateNextPage", "eldevan.connector.unix.UnixConnector", "eldevan.Filter", "filter", "", "java.util.Iterator"), 297);
        ajc$tjp_3 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "iterate", "eldevan.connector.unix.UnixConnector", "eldevan.Filter", "filter", "", "java.util.Iterator"), 350);
        // "2" is 0x2, PRIVATE. With empty parameter strings this describes a private no-argument
        // method returning java.util.Map.
        ajc$tjp_4 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "getObjectsMap", "eldevan.connector.unix.UnixConnector", "", "", "", "java.util.Map"), 398);
        // Two parameters: "java.lang.String:java.util.List" lines up position by position with
        // "userName:items", so userName is the String and items is the List. If a parameter is
        // added, removed or reordered, both lists must change together.
        ajc$tjp_5 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 440);
        // The parameter is named userName although the method is createGroup. The name is text
        // that getSignature() reports back, so it is kept exactly as written.
        ajc$tjp_6 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 500);
        // Three parameter types and three names. The third, account, is a java.lang.Boolean, not a
        // primitive boolean, so the descriptor names the wrapper class.
        ajc$tjp_7 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getOldAccountAttributeValue", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.Boolean", "userName:key:account", "", "java.lang.String"), 539);
        // The return type is the primitive "boolean", written without a package. Only reference
        // types take fully qualified names.
        ajc$tjp_8 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "isMultiAttribute", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Boolean", "key:account", "", "boolean"), 549);
        // The return type "int" is primitive, while the parameters are a List and a String
        // searched by searchKey.
        ajc$tjp_9 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "isExistingItem", "eldevan.connector.unix.UnixConnector", "java.util.List:java.lang.String", "items:searchKey", "", "int"), 580);
        ajc$tjp_10 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "createFinalItems", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "nativeIdentifier:items:create:account", "", "void"), 604);
        ajc$tjp_11 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "convertValue", "eldevan.connector.unix.UnixConnector", "java.lang.Object", "valueO", "", "java.lang.String"), 699);
        ajc$tjp_12 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "removeFromItems", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "nativeIdentifier:items:create:account", "", "void"), 732);
        ajc$tjp_13 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "checkForListAttribute", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List:java.lang.Boolean:java.lang.Boolean", "userName:items:apiCreate:account", "", "void"), 869);
        ajc$tjp_14 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "isRemovePermissionOperation", "eldevan.connector.unix.UnixConnector", "eldevan.Item", "items", "", "boolean"), 882);
        ajc$tjp_15 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "updateAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 911);
        ajc$tjp_16 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "updateGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "groupName:items", "", "eldevan.Result"), 989);
        ajc$tjp_17 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "create", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 1061);
        ajc$tjp_18 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setAddnlAttr", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "userName:items", "", "eldevan.Result"), 1115);
        ajc$tjp_19 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "enable", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1175);
        ajc$tjp_20 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "unlock", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1246);
        // The sixth argument lists declared exceptions. Here it is the single type
        // eldevan.AuthenticationFailedException. An empty string, as everywhere else, means
        // none are declared.
        ajc$tjp_21 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "authenticate", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "identity:password", "eldevan.AuthenticationFailedException", "java.util.Map"), 1315);
        ajc$tjp_22 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "disable", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1412);
        ajc$tjp_23 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "update", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 1474);
        ajc$tjp_24 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "userName:options", "", "eldevan.Result"), 1518);
        ajc$tjp_25 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String", "groupName", "", "eldevan.Result"), 1558);
        ajc$tjp_26 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "delete", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 1600);
        ajc$tjp_27 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "read", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "java.util.Map"), 1639);
        ajc$tjp_28 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "readGroup", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "java.util.Map"), 1653);
        // "2" marks copy as private. It takes and returns java.util.Map.
        ajc$tjp_29 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "copy", "eldevan.connector.unix.UnixConnector", "java.util.Map", "obj", "", "java.util.Map"), 1742);
        // "4" is 0x4, PROTECTED. Several entries use it: the login, logoff and password helpers
        // and the sudo cache methods.
        ajc$tjp_30 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "unixLogin", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1753);
        ajc$tjp_31 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "selfUnixLogin", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "nativeIdentifier:currentPassword", "", "void"), 1827);
        ajc$tjp_32 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "unixLogoff", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1899);
        ajc$tjp_33 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "unixTestSshCommunication", "eldevan.connector.unix.UnixConnector", "", "", "", "boolean"), 1930);
        ajc$tjp_34 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "testConnection", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 1970);
        // CheckPasswdBasicErrors, CheckPasswdErrors and CheckPasswdSuccess keep their capitalised
        // names here as given. Descriptors match by exact string, so case matters.
        ajc$tjp_35 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdBasicErrors", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "strResult:command", "", "void"), 2003);
        ajc$tjp_36 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdErrors", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "strResult:command", "", "void"), 2027);
        // The return type is the wrapper java.lang.Boolean, not the primitive boolean used for
        // isMultiAttribute.
        ajc$tjp_37 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "CheckPasswdSuccess", "eldevan.connector.unix.UnixConnector", "java.lang.String", "strResult", "", "java.lang.Boolean"), 2048);
        ajc$tjp_38 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "setPasswordInResetMode", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2081);
        ajc$tjp_39 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setPasswordSsh", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String:eldevan.Result", "nativeIdentifier:newPassword:currentPassword:result", "", "void"), 2097);
        ajc$tjp_40 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "setPasswordNonInteractive", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String", "nativeIdentifier:newPassword:currentPassword", "", "void"), 2254);
        ajc$tjp_41 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "addEscapeChars", "eldevan.connector.unix.UnixConnector", "java.lang.String", "password", "", "java.lang.String"), 2358);
        ajc$tjp_42 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "setPasswordPermanentMode", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2387);
        // Five parameters. java.util.Date is expiration and java.util.Map is options, in the same
        // order as in the names list.
        ajc$tjp_43 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "setPassword", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map", "nativeIdentifier:newPassword:currentPassword:expiration:options", "", "eldevan.Result"), 2407);
        ajc$tjp_44 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "denyChangePasswordForDisabledAccount", "eldevan.connector.unix.UnixConnector", "java.lang.String", "nativeIdentifier", "", "void"), 2468);
        ajc$tjp_45 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "setInitialPassword", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "user:items", "", "eldevan.Result"), 2492);
        ajc$tjp_46 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "loadDefaultInfo", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "void"), 2539);
        ajc$tjp_47 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "loadDefaultCommandName", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "java.util.Map"), 2550);
        ajc$tjp_48 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "loadDefaultCommandInfo", "eldevan.connector.unix.UnixConnector", "java.lang.String", "className", "", "java.util.Map"), 2624);
        // "0" means no modifier bits at all, so getExtendedAttributeList is package-private. Its
        // declared return type is the concrete java.util.HashMap, not Map.
        ajc$tjp_49 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("0", "getExtendedAttributeList", "eldevan.connector.unix.UnixConnector", "java.lang.String", "data", "", "java.util.HashMap"), 3070);
        ajc$tjp_50 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getSystemInformation", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3111);
        ajc$tjp_51 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getLastLoginTimeInformation", "eldevan.connector.unix.UnixConnector", "java.util.Map:java.lang.String", "attMap:userName", "", "void"), 3125);
        ajc$tjp_52 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "buildLastLoginLookup", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3142);
        // A nested type is written in binary form with "$":
        // eldevan.connector.unix.UnixConnector$AccountStatus. The parameter name UserName
        // keeps its capital U.
        ajc$tjp_53 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "getAccountStatus", "eldevan.connector.unix.UnixConnector", "java.util.Map:java.util.Map:java.lang.String", "shadowAttributes:userAttributes:UserName", "", "eldevan.connector.unix.UnixConnector$AccountStatus"), 3146);
        ajc$tjp_54 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "removeFile", "eldevan.connector.unix.UnixConnector", "java.lang.String", "targetFile", "", "void"), 3161);
        ajc$tjp_55 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "close", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3186);
        ajc$tjp_56 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "deleteTempFiles", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 3198);
        // appendTimeToFileName is private, takes no parameters and returns void.
        ajc$tjp_57 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "appendTimeToFileName", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4160);
        // The parameter name atttributeMap is spelled as given. It is only ever reported back
        // through the signature.
        ajc$tjp_58 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "populateSudoCommands", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Map", "identityAttr:atttributeMap", "", "void"), 4183);
        ajc$tjp_59 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "processRawSudoEntry", "eldevan.connector.unix.UnixConnector", "java.lang.String", "sudoersFileEntry", "", "java.util.Set"), 4233);
        ajc$tjp_60 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "initSudoCommandCache", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4286);
        ajc$tjp_61 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", "updateSudoCommandsCache", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4333);
        ajc$tjp_62 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "processUserAndGroupAlias", "eldevan.connector.unix.UnixConnector", "", "", "", "void"), 4409);
        ajc$tjp_63 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "processCommandAlias", "eldevan.connector.unix.UnixConnector", "java.util.Set", "resourceCommandSet", "", "void"), 4475);
        // "1008" is 0x1000 | 0x8, SYNTHETIC plus STATIC. "[I" is the JVM descriptor for int[], so
        // this entry describes a static synthetic method that returns an int array.
        ajc$tjp_64 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation", "eldevan.connector.unix.UnixConnector", "", "", "", "[I"), 46);
        // "1002" is 0x1000 | 0x2, a private synthetic instance method. Entries with this value do
        // not carry the STATIC bit.
        ajc$tjp_65 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$0", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 315);
        // "100a" is 0x1000 | 0x8 | 0x2, private, static and synthetic. It differs from "1002" only
        // by the STATIC bit.
        ajc$tjp_66 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 329);
        ajc$tjp_67 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$2", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 359);
        ajc$tjp_68 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 373);
        // The parameter type is the package's own eldevan.connector.unix.Command, named arg0
        // like every parameter of these lambda entries.
        ajc$tjp_69 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 454);
        ajc$tjp_70 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 512);
        ajc$tjp_71 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 566);
        // Three parameters. The third is the nested type eldevan.Item$Operation, again in
        // binary form with "$".
        ajc$tjp_72 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Object:eldevan.Item$Operation", "arg0:arg1:arg2", "", "java.lang.Object"), 623);
        ajc$tjp_73 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "", "java.lang.Object"), 680);
        ajc$tjp_74 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$9", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Object:eldevan.Item$Operation", "arg0:arg1:arg2", "", "java.lang.Object"), 745);
        ajc$tjp_75 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 795);
        ajc$tjp_76 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 839);
        ajc$tjp_77 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 943);
        ajc$tjp_78 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$13", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1031);
        ajc$tjp_79 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$14", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1079);
        ajc$tjp_80 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1088);
        ajc$tjp_81 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$16", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 1094);
        ajc$tjp_82 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1126);
        // Mixed parameter types, Command then String, pair with arg0 and arg1 in that order.
        ajc$tjp_83 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$18", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1128);
        ajc$tjp_84 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$19", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 1142);
        ajc$tjp_85 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$20", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1190);
        ajc$tjp_86 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1214);
        ajc$tjp_87 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1224);
        ajc$tjp_88 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$23", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1271);
        ajc$tjp_89 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$24", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1287);
        ajc$tjp_90 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1297);
        ajc$tjp_91 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1373);
        ajc$tjp_92 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.unix.UnixConnector", "eldevan.AuthenticationFailedException", "arg0", "", "java.lang.Object"), 1381);
        ajc$tjp_93 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1427);
        ajc$tjp_94 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1442);
        ajc$tjp_95 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1452);
        ajc$tjp_96 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$31", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1489);
        ajc$tjp_97 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1498);
        ajc$tjp_98 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1528);
        ajc$tjp_99 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1568);
        ajc$tjp_100 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$35", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 1615);
        ajc$tjp_101 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1624);
        // Empty type and name lists mean this lambda entry takes no arguments. Its return type is
        // still java.lang.Object, like all the lambda entries.
        ajc$tjp_102 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 1657);
        ajc$tjp_103 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$38", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 1902);
        ajc$tjp_104 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$39", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1918);
        ajc$tjp_105 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$40", "eldevan.connector.unix.UnixConnector", "java.lang.Exception", "arg0", "", "java.lang.Object"), 1920);
        ajc$tjp_106 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.unix.UnixConnector", "eldevan.connector.unix.Command", "arg0", "", "java.lang.Object"), 1943);
        ajc$tjp_107 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1981);
        ajc$tjp_108 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 1989);
        ajc$tjp_109 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$44", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 2133);
        ajc$tjp_110 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$45", "eldevan.connector.unix.UnixConnector", "java.lang.StringBuilder", "arg0", "", "java.lang.Object"), 2324);
        ajc$tjp_111 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$46", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 2440);
        ajc$tjp_112 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.unix.UnixConnector", "eldevan.ConnectorException", "arg0", "", "java.lang.Object"), 2450);
        // The single parameter is the primitive "long". Like "int" and "boolean", it is written
        // without a package.
        ajc$tjp_113 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.unix.UnixConnector", "long", "arg0", "", "java.lang.Object"), 2454);
        ajc$tjp_114 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.unix.UnixConnector", "java.lang.String:eldevan.ConnectorException", "arg0:arg1", "", "java.lang.Object"), 2509);
        ajc$tjp_115 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.Exception", "arg0:arg1", "", "java.lang.Object"), 2518);
        ajc$tjp_116 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 2523);
        ajc$tjp_117 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3082);
        ajc$tjp_118 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3088);
        ajc$tjp_119 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3094);
        // The parameter type is the concrete java.util.ArrayList, not the List interface.
        ajc$tjp_120 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.unix.UnixConnector", "java.util.ArrayList", "arg0", "", "java.lang.Object"), 3102);
        ajc$tjp_121 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 3132);
        ajc$tjp_122 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 3174);
        // Four parameters. String, String, Command, String map to arg0 through arg3 in order.
        ajc$tjp_123 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.String:eldevan.connector.unix.Command:java.lang.String", "arg0:arg1:arg2:arg3", "", "java.lang.Object"), 3176);
        // The parameter is java.io.IOException, a checked exception passed in as a value. The
        // exceptions column stays empty because nothing is declared as thrown.
        ajc$tjp_124 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$59", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 3204);
        ajc$tjp_125 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$60", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 3213);
        ajc$tjp_126 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$61", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3219);
        ajc$tjp_127 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$62", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3221);
        ajc$tjp_128 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$63", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3227);
        ajc$tjp_129 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$64", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3229);
        ajc$tjp_130 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$65", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3235);
        ajc$tjp_131 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$66", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3237);
        ajc$tjp_132 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$67", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3243);
        ajc$tjp_133 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$68", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 3245);
        ajc$tjp_134 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$69", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.List", "arg0:arg1", "", "java.lang.Object"), 4210);
        // The parameter types include the unchecked java.lang.IndexOutOfBoundsException. The next
        // entry has the same shape with java.lang.NullPointerException.
        ajc$tjp_135 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$70", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.IndexOutOfBoundsException", "arg0:arg1", "", "java.lang.Object"), 4213);
        ajc$tjp_136 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$71", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.lang.NullPointerException", "arg0:arg1", "", "java.lang.Object"), 4216);
        ajc$tjp_137 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$72", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4234);
        ajc$tjp_138 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$73", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4255);
        ajc$tjp_139 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$74", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4303);
        ajc$tjp_140 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$75", "eldevan.connector.unix.UnixConnector", "java.lang.IndexOutOfBoundsException", "arg0", "", "java.lang.Object"), 4320);
        ajc$tjp_141 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$76", "eldevan.connector.unix.UnixConnector", "java.lang.NullPointerException", "arg0", "", "java.lang.Object"), 4322);
        ajc$tjp_142 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$77", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4335);
        ajc$tjp_143 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$78", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4389);
        ajc$tjp_144 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1002", "lambda$79", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4391);
        ajc$tjp_145 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$80", "eldevan.connector.unix.UnixConnector", "java.io.IOException", "arg0", "", "java.lang.Object"), 4397);
        ajc$tjp_146 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$81", "eldevan.connector.unix.UnixConnector", "", "", "", "java.lang.Object"), 4414);
        ajc$tjp_147 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$82", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4418);
        ajc$tjp_148 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$83", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4445);
        ajc$tjp_149 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$84", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4447);
        ajc$tjp_150 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$85", "eldevan.connector.unix.UnixConnector", "java.lang.String", "arg0", "", "java.lang.Object"), 4493);
        ajc$tjp_151 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("100a", "lambda$86", "eldevan.connector.unix.UnixConnector", "java.lang.String:java.util.Set", "arg0:arg1", "", "java.lang.Object"), 4511);
    }

}
