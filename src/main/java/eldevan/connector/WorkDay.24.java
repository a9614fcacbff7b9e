package eldevan.connector;

import eldevan.AbstractConnector;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connector class whose static fields hold AspectJ join point descriptors for its constructors,
 * methods and lambda bodies. Each descriptor's type names are plain fully qualified strings, so
 * renaming or moving any parameter, return or exception type must be mirrored in the matching
 * descriptor by hand.
 */
public class WorkDay extends AbstractConnector {

    /**
     * Each field holds one JoinPoint.StaticPart and is written only by ajc$preClinit, which is why
     * none of them is final. Advice that reads a field before that method has run sees null. The
     * suffix is a running index, not a source position.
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
