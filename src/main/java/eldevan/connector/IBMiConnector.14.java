package eldevan.connector;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The paging iterator below reads and replaces this class's field it. The page currently being
 * walked therefore belongs to the connector instance, not to any one iterator.
 */
public class IBMiConnector extends AbstractConnector {

    /**
     * Holds the current page of result maps. PagingIterator replaces it with the next page once
     * this one is used up. Two walks over the same connector instance would share this one page
     * and move each other's position.
     */
    private Iterator<Map<String, Object>> it;
    /**
     * Static join point descriptors, one per static initializer, constructor, method or lambda
     * execution. Each is assigned once, in ajc$preClinit, and nothing shown here changes it later.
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
     * Builds every descriptor from one Factory bound to this class and its source file name. Each
     * makeSJP call takes a kind string, a signature and, last, a source line. The descriptors are
     * null until this has run.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("IBMiConnector.java", IBMiConnector.class);
        // The static initializer gets an initializer signature from makeInitializerSig, not a
        // method signature. It therefore has no name, parameter or return-type strings.
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.IBMiConnector"), 59);
        // A constructor signature has no return type. Its parameter-types, parameter-names and
        // exceptions strings are empty here because this constructor takes no arguments and
        // declares nothing.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.IBMiConnector", "", "", ""), 164);
        // makeMethodSig takes, in order, the declaring type, the parameter types, the parameter
        // names, the declared exceptions and the return type. An empty string stands for an empty
        // list.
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
        // Types and names are colon-separated lists kept in the same order, so the counts must
        // match. For example "com.ibm.as400.access.User:java.lang.String" pairs with
        // "user:attributeName": the first type goes with user, the second with attributeName.
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getMethod", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.String", "user:attributeName", "", "java.lang.reflect.Method"),
                487);
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "CallGetter", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.String", "user:attributeName", "eldevan.ConnectorException",
                "java.lang.Object"), 506);
        // The exceptions string is colon-separated as well. This one lists six exception types,
        // and the return type comes after it.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildMap", "eldevan.connector.IBMiConnector",
                "com.ibm.as400.access.User:java.lang.Boolean:java.util.Map", "user:isUser:authorizationListDetails",
                "com.ibm.as400.access.AS400Exception:com.ibm.as400.access.AS400SecurityException:com.ibm.as400.access.ErrorCompletingRequestException:java.lang.InterruptedException:java.io.IOException:com.ibm.as400.access.ObjectDoesNotExistException",
                "java.util.Map"), 538);
        // The parameter and exception lists here follow the same colon rules as buildMap, paired
        // position by position with "objectName:schemaList".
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
        // A signature lists both a checked exception and an unchecked one, so the exceptions
        // string is not limited to checked types.
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "read", "eldevan.connector.IBMiConnector", "java.lang.String",
                "nativeIdentifier", "eldevan.ConnectorException:java.lang.IllegalArgumentException",
                "java.util.Map"), 1051);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "readAuthorizationList", "eldevan.connector.IBMiConnector",
                "java.lang.String", "nativeIdentifier", "", "java.util.List"), 1145);
        // Three parameters, three types and three names. Adding or removing a parameter means
        // editing both lists in step.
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
        // First of two buildCommand overloads. Only the parameter lists tell it apart from
        // ajc$tjp_32.
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildCommand", "eldevan.connector.IBMiConnector",
                "java.lang.String:java.util.List:java.lang.String", "nativeIdentifier:items:strCommand",
                "eldevan.ConnectorException", "java.lang.String"), 1622);
        // Second buildCommand overload. The extra boolean isCreate is what separates this
        // descriptor from ajc$tjp_31, so both must keep their full parameter lists.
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
        // The exceptions string can name several project exception types. Here it names four,
        // separated by colons.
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
        // The primitive parameter is written as "int". Both the checked ConnectorException and
        // NullPointerException appear in the exceptions list.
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
        // The switch-table helper for Item.Operation gets a descriptor like any other method. Its
        // return type "[I" is the JVM name for an int array.
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation",
                "eldevan.connector.IBMiConnector", "", "", "", "[I"), 58);
        // Lambda descriptors start here. Their lambda$ numbering runs from 0 while the field
        // numbering carries on from 61, so the field index is the lambda index plus 61. For
        // example lambda$0 is ajc$tjp_61 and lambda$131 is ajc$tjp_192.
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
        // Lambda parameters have no source names, so they are written arg0, arg1, arg2, one per
        // type in the list.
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
        // Array parameter types use the JVM form "[L...;".
        // "[Lcom.ibm.as400.access.UserObjectsOwnedListEntry;:int" is an entry array followed by an
        // int.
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
        // The same JVM array form is used for the AS400Message array. It pairs with "arg0:arg1",
        // where arg1 is the int.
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
        ajc$tjp_192 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$131", "eldevan.connector.IBMiConnector", "", "", "",
                "java.lang.Object"), 2654);
    }

    // Walks the current page and fetches the next one once it is exhausted.
    private class PagingIterator implements Iterator<Map<String, Object>> {

        /**
         * Not read by hasNext, next or remove. Those work on the outer field it.
         */
        private Iterator<Map<String, Object>> itc;
        /**
         * The element most recently returned by next, or null if the page yielded a null element.
         */
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> iterator) {
            itc = it;
        }

        /**
         * Has a side effect: when the current page is used up, this fetches the next page with a
         * null filter and stores it in the outer field it before answering. An empty new page
         * returns false. A later call on that empty page requests yet another page, so each
         * hasNext on a used-up page costs one fetch.
         */
        public boolean hasNext() {
            // Checks the page held by the connector, not a copy, so a page replaced elsewhere is
            // seen here.
            if (!it.hasNext()) {
                // The null filter means every page after the first is requested without a filter
                // argument.
                it = IterateNextPage(null);
                return it.hasNext();
            } else {
                return it.hasNext();
            }

        }

        /**
         * Works only within the current page. It does not fetch a new one, so call hasNext first
         * once a page may be used up.
         */
        public Map<String, Object> next() {
            obj = it.next();
            // A null element is returned as is and is not removed. A non-null element is removed
            // from the page right after it is read.
            if (obj != null) {
                // This must come after it.next(), because Iterator.remove acts on the element just
                // returned. Calling it before any next, or twice for one element, breaks the
                // Iterator contract.
                remove();
            }
            return obj;
        }

        /**
         * Delegates to the current page's iterator. It throws whatever that iterator throws, for
         * example UnsupportedOperationException when the page does not allow removal.
         */
        public void remove() {
            it.remove();

        }
    }

}
