package branobex.connector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Static join point descriptors for the connector's method and constructor signatures.
 */
@SuppressWarnings("unused")
public class OracleDBConnector extends JDBCConnector {

    /**
     * One descriptor per join point. Each stays null until ajc$preClinit has run, because that
     * method is the only code shown that assigns them. The numeric suffix is only a name and does
     * not follow the order of the assignments below, so find a descriptor by its suffix, not by
     * its position.
     */
    private static JoinPoint.StaticPart ajc$tjp_0, ajc$tjp_1, ajc$tjp_2, ajc$tjp_3, ajc$tjp_4, ajc$tjp_5,
            ajc$tjp_6, ajc$tjp_7, ajc$tjp_8, ajc$tjp_9, ajc$tjp_10, ajc$tjp_11, ajc$tjp_12, ajc$tjp_13,
            ajc$tjp_14, ajc$tjp_15, ajc$tjp_16, ajc$tjp_17, ajc$tjp_18, ajc$tjp_19, ajc$tjp_20, ajc$tjp_21,
            ajc$tjp_22, ajc$tjp_23, ajc$tjp_24, ajc$tjp_25, ajc$tjp_26, ajc$tjp_27, ajc$tjp_28, ajc$tjp_29,
            ajc$tjp_30, ajc$tjp_31, ajc$tjp_32, ajc$tjp_33, ajc$tjp_34, ajc$tjp_35, ajc$tjp_36, ajc$tjp_37,
            ajc$tjp_38, ajc$tjp_39, ajc$tjp_40, ajc$tjp_41,
            ajc$tjp_42, ajc$tjp_43, ajc$tjp_44, ajc$tjp_45, ajc$tjp_46, ajc$tjp_47, ajc$tjp_48, ajc$tjp_49,
            ajc$tjp_50, ajc$tjp_51, ajc$tjp_52, ajc$tjp_53, ajc$tjp_54, ajc$tjp_55, ajc$tjp_56, ajc$tjp_57,
            ajc$tjp_58, ajc$tjp_59, ajc$tjp_60, ajc$tjp_61, ajc$tjp_62, ajc$tjp_63, ajc$tjp_64, ajc$tjp_65,
            ajc$tjp_66, ajc$tjp_67, ajc$tjp_68, ajc$tjp_69, ajc$tjp_70, ajc$tjp_71, ajc$tjp_72, ajc$tjp_73,
            ajc$tjp_74, ajc$tjp_75;

    /**
     * Builds every descriptor once through a single Factory, so all of them share one source file
     * name and one declaring class. The assignments do not depend on each other, so their order
     * carries no meaning and they may be rearranged without changing any descriptor. These strings
     * are plain data: nothing here compares them with the real methods. Renaming a method or
     * changing its parameters leaves the matching descriptor describing the old signature until it
     * is edited by hand.
     */
    private static void ajc$preClinit() {
        // The file name given here is the source file every descriptor reports. The class given is
        // the one whose loader resolves the type names written in the strings below.
        Factory factory = new Factory("OracleDBConnector.java", OracleDBConnector.class);
        // Arguments to makeMethodSig, in order: modifier flags as a hexadecimal string, method
        // name, declaring type, parameter types, parameter names, declared exception types, return
        // type. Lists are joined with ':' and an empty string means none. The int passed last to
        // makeSJP is the line this join point reports as its source location. Here "2" is the
        // private bit (0x2) of java.lang.reflect.Modifier.
        ajc$tjp_17 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "buildObject",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.Schema:java.sql.ResultSet:java.util.Map",
                                "connection:schema:result:options",
                                "java.sql.SQLException:branobex.connector.ConnectorException:branobex.connector.OracleDBConnector$customOracleException:branobex.tools.GeneralException",
                                "branobex.object.ResourceObject"), 747);

        ajc$tjp_18 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "addSystemPermission",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject",
                                "connection:object",
                                "branobex.connector.ConnectorException:java.sql.SQLException",
                                "void"), 842);

        ajc$tjp_19 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("4", "buildAttributes",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.Schema:java.sql.ResultSet:java.util.Map:java.sql.Connection",
                        "schema:result:ops:connection",
                        "java.sql.SQLException:branobex.connector.ConnectorException",
                        "branobex.object.Attributes"), 863);

        // "0" sets no modifier bits, which means package-private access in Java.
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "addObjectRoles",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject",
                "connection:object", "java.sql.SQLException:branobex.connector.ConnectorException",
                "void"), 966);

        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "addDirectPermissions",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject", "connection:object",
                "java.sql.SQLException:branobex.connector.ConnectorException",
                "void"), 1003);

        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addDirectPrivileges",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject",
                "connection:object", "branobex.connector.ConnectorException",
                "void"), 1020);

        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateRightsBeforeRevoke",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String:java.lang.String",
                "connection:targets:rights:entity",
                "branobex.connector.ConnectorException", "boolean"), 1072);

        ajc$tjp_24 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("0",
                                "addDirectPermissionsOnColumns",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject",
                                "connection:object",
                                "java.sql.SQLException",
                                "void"), 1104);

        // addSystemPrivileges and addAdminPrivileges below have the same parameter types and names
        // and differ only in method name and line. When copying one entry to make another, change
        // the name string too.
        ajc$tjp_25 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "addSystemPrivileges",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject:java.util.List",
                                "connection:object:systemPrivilegeslist",
                                "java.sql.SQLException:branobex.connector.ConnectorException",
                                "void"), 1146);

        ajc$tjp_26 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "addAdminPrivileges",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject:java.util.List",
                                "connection:object:systemPrivilegeslist",
                                "java.sql.SQLException:branobex.connector.ConnectorException",
                                "void"), 1184);

        // Only java.sql.SQLException is declared here. Each descriptor lists its own method's
        // exceptions, not a set shared by the connector.
        ajc$tjp_27 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "populateAdminprivileges",
                        "branobex.connector.OracleDBConnector", "java.sql.ResultSet:java.util.List",
                        "result:rightList", "java.sql.SQLException", "void"), 1227);

        // Parameter names are reported exactly as written, including the underscore in config_url.
        // They are not derived from the types.
        ajc$tjp_28 = factory.makeSJP("method-execution", factory
                .makeMethodSig("2", "parseJdbcUrl", "branobex.connector.OracleDBConnector", "java.lang.String",
                        "config_url", "", "java.lang.String"), 1244);

        ajc$tjp_29 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "buildColumnNames",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.Schema:java.util.Map:java.sql.Connection",
                        "schema:options:connection", "branobex.connector.ConnectorException",
                        "java.lang.String"), 1283);

        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getColumnNameFromTable",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.sql.PreparedStatement:java.lang.String:java.util.List",
                "connection:statement:tableName:schemAttrNames",
                "java.sql.SQLException:branobex.connector.ConnectorException",
                "java.util.List"), 1360);

        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "fetchObjectSQL",
                "branobex.connector.OracleDBConnector",
                "branobex.object.Schema:java.lang.String:java.util.Map:java.sql.Connection",
                "schema:identity:ops:connection", "branobex.connector.ConnectorException",
                "java.lang.String"), 1386);

        // These three SQL builders declare no exceptions, so the exception string between the
        // parameter names and the return type is empty.
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getObjectPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1436);

        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getColumnPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1475);

        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getSystemPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1528);

        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "ObjectWithDoubleQuotes",
                "branobex.connector.OracleDBConnector", "java.lang.String", "name", "",
                "java.lang.String"), 1555);

        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "ObjectWithAposTrophie",
                "branobex.connector.OracleDBConnector", "java.lang.String", "name", "",
                "java.lang.String"), 1564);

        // enterFunction and exitFunction below share one parameter type and name, so their
        // descriptors differ only in method name and line.
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enterFunction",
                "branobex.connector.OracleDBConnector", "java.lang.String", "functionName", "",
                "void"), 1579);

        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exitFunction", "branobex.connector.OracleDBConnector",
                        "java.lang.String", "functionName",
                        "", "void"), 1583);

        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "writeExceptionInLog",
                        "branobex.connector.OracleDBConnector", "java.lang.Throwable", "e", "",
                        "void"), 1587);

        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "rolesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1598);

        ajc$tjp_41 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "iterateObjectsSQL",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema:branobex.object.Filter:java.util.Map:java.sql.Connection",
                                "schema:filter:ops:connection",
                                "branobex.connector.ConnectorException",
                                "java.lang.String"), 1620);

        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getObjectName",
                "branobex.connector.OracleDBConnector", "branobex.object.ResourceObject", "object", "",
                "java.lang.String"), 1662);

        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "mapToPermList", "branobex.connector.OracleDBConnector",
                        "java.util.Map", "pMap", "",
                        "java.util.List"), 1669);

        // provision is public ("1") and declares a single exception, ConnectorException.
        ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "provision",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan",
                "plan",
                "branobex.connector.ConnectorException",
                "branobex.object.ProvisioningResult"), 1697);

        // ProvisioningPlan$AbstractRequest is written with '$' because it is nested in
        // ProvisioningPlan. The same applies to AccountRequest and PermissionRequest below.
        ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "2",
                "handleObjectRequest",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest",
                "objectReq",
                "branobex.connector.ConnectorException",
                "void"), 1809);

        // The exception list names both ConnectorException and ObjectNotFoundException, separated
        // by ':'.
        ajc$tjp_46 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "checkForNativeIdentityExist",
                                "branobex.connector.OracleDBConnector",
                                "java.lang.String:boolean",
                                "nativeIdentity:isAccount",
                                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                                "boolean"), 1890);

        ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "delete",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                "object:isAccount",
                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                "void"), 1940);

        ajc$tjp_48 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "enableDisableAccount",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ProvisioningPlan$AccountRequest:boolean",
                                "connection:account:isEnable",
                                "branobex.connector.ConnectorException",
                                "void"), 1984);

        ajc$tjp_49 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "enable",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AccountRequest:boolean",
                        "account:isAccount",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "void"), 2033);

        ajc$tjp_50 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "disable",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AccountRequest:boolean",
                        "account:isAccount",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "void"), 2062);

        ajc$tjp_51 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "modify",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                        "objectReq:isAccount",
                        "branobex.connector.ConnectorException",
                        "void"), 2081);

        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "modifyPermissions", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:branobex.object.ProvisioningPlan$PermissionRequest:java.lang.String",
                        "connection:permElement:objectName", "branobex.connector.ConnectorException",
                        "void"), 2140);

        ajc$tjp_53 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "removePermission",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String:java.lang.Object:java.lang.String",
                        "connection:targetName:objAttrValue:objectName",
                        "branobex.connector.ConnectorException",
                        "void"), 2174);

        // "[Ljava.lang.String;" is the Class.getName form of a String array return type.
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getTargetFromName", "branobex.connector.OracleDBConnector",
                        "java.lang.String", "objAttrName", "",
                        "[Ljava.lang.String;"), 2221);

        ajc$tjp_55 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "handleAttributeRequestGroup",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.ListIterator:java.lang.String:boolean",
                                "connection:itrProvList:objectName:isAdd",
                                "branobex.connector.ConnectorException",
                                "void"), 2234);

        ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removeRolesGroup",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:right:role",
                "branobex.connector.ConnectorException",
                "void"), 2476);

        ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "removeGroupPermission", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String", "con:TargetName:role",
                "branobex.connector.ConnectorException",
                "void"), 2529);

        ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "addRoleToGroupInCreate",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.util.List:java.lang.String",
                "connection:roleListProvisioning:sysPrivListProvisioning:objectName",
                "branobex.connector.ConnectorException", "void"), 2570);

        ajc$tjp_59 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "handleAttributeRequestAccount",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.ListIterator:java.lang.String:boolean",
                                "connection:itrProvList:objectName:isAdd",
                                "branobex.connector.ConnectorException",
                                "void"), 2645);

        // Four java.util.List parameters are paired with four names by position. Keep the two
        // lists in the same order.
        ajc$tjp_60 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig(
                                "1",
                                "modifyUserEntitlemnet",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String",
                                "connection:roleListProvisioningToAdd:roleListProvisioningToRemove:sysPrivListProvisioningtoRemove:sysPrivListProvisioningtoAdd:objectName",
                                "branobex.connector.ConnectorException", "void"), 2839);

        ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "removeEntitlements", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToRemove:objectName",
                "branobex.connector.ConnectorException",
                "void"), 2907);

        ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "addEntitlementsWithAdminOption", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToAdd:objectName",
                "branobex.connector.ConnectorException",
                "void"), 2945);

        ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "addEntitlementsWithoutAdminOption", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToAdd:objectName",
                "branobex.connector.ConnectorException", "void"), 2976);

        // Thirteen parameter types and thirteen names, paired by position. Adding or removing an
        // entry in one list without the other shifts every later name onto the wrong type. Five of
        // these parameters share the nested type ProvisioningPlan$Operation.
        ajc$tjp_64 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig(
                                "1",
                                "modifyUser",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:java.lang.String",
                                "connection:password:passwordOp:profile:profileOp:defTableSpace:defTableSpaceOp:tempTableSpace:tempTableSpaceOp:authType:authTypeOp:objectName:quota_sizeDefTableSpace",
                                "branobex.connector.ConnectorException", "void"), 3008);

        ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "fetchDefaultTablespaceValue", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String", "connection:username",
                "branobex.connector.ConnectorException", "java.lang.String"), 3114);

        ajc$tjp_66 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "checkForSysPrivExist",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.lang.String",
                                "connection:SysPrivListProvisioning:roleName",
                                "branobex.connector.ConnectorException",
                                "boolean"), 3143);

        ajc$tjp_67 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "addSysPrivsAdminOption",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objectName",
                        "branobex.connector.ConnectorException", "java.lang.String"), 3206);

        ajc$tjp_68 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "addSysPrivsNoAdminOptin",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objectName",
                        "branobex.connector.ConnectorException", "java.lang.String"), 3246);

        // No declared exceptions, so this exception string is empty, unlike the neighbouring
        // methods.
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "populateSysPrivList", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objName", "", "java.util.List"), 3285);

        ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "removeSysprivs", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String",
                "connection:sysPrivList:objectName",
                "branobex.connector.ConnectorException", "java.lang.String"), 3322);

        ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "checkForRoleExist",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String",
                "connection:roleList:objName", "branobex.connector.ConnectorException",
                "boolean"), 3351);

        // The source line sits on its own line here. It is still the last argument to makeSJP,
        // while makeMethodSig ends with the return type.
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "addRoles",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:roleList:objectName",
                        "branobex.connector.ConnectorException",
                        "java.lang.String"),
                3409);

        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "removeRoles",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:roleList:objectName",
                        "branobex.connector.ConnectorException",
                        "java.lang.String"),
                3431);

        // Names are kept as written, so this descriptor uses roleName where populateSysPrivList
        // above uses objName.
        ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "populateRoleList", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String", "connection:roleList:roleName",
                "", "java.util.List"), 3453);

        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "authenticate",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.lang.String",
                        "userName:password",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException:branobex.connector.SchemaNotDefinedException:branobex.connector.ExpiredPasswordException:branobex.connector.AuthenticationFailedException",
                        "branobex.object.ResourceObject"), 3491);

        ajc$tjp_76 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "create",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                        "objectReq:isAccount",
                        "branobex.connector.ConnectorException",
                        "void"), 3592);

        ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "createRole", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.Map:java.util.ListIterator",
                "connection:roleDetailMap:itrProvList",
                "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                "void"), 3628);

        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "modifyRole", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.Map", "connection:roleDetailMap",
                        "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                        "void"), 3735);

        ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "createUser",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.Map:java.util.List:java.util.List",
                "connection:userDetailMap:groupList:sysPrivList",
                "branobex.connector.ConnectorException", "void"), 3808);

        ajc$tjp_80 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "processEntitlementCreateUser",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.util.List:java.lang.String",
                                "connection:sysPrivList:groupList:userName",
                                "branobex.connector.ConnectorException",
                                "void"), 4033);

        ajc$tjp_81 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2", "addAdminPrivsNoAdminOptin",
                                "branobex.connector.OracleDBConnector", "java.util.List", "sysPrivList",
                                "",
                                "java.lang.String"),
                        4093);

        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkQuotaSpaceValue",
                        "branobex.connector.OracleDBConnector", "java.lang.String", "quota",
                        "branobex.connector.ConnectorException", "boolean"), 4300);

        ajc$tjp_83 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "checkForProfileExist",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.sql.Connection",
                        "profile:connection",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "boolean"), 4330);

        ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "checkForTableSpace",
                "branobex.connector.OracleDBConnector",
                "java.lang.String:java.sql.Connection", "tableSpace:connection",
                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                "boolean"), 4372);

        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkPermissionFlagAndExcpetion",
                        "branobex.connector.OracleDBConnector", "java.lang.Exception", "e",
                        "branobex.connector.ConnectorException", "boolean"), 4412);

        ajc$tjp_86 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1008",
                                "$SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation",
                                "branobex.connector.OracleDBConnector", "", "", "",
                                "[I"), 56);

        ajc$tjp_9 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "doConnection",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema",
                                "schema",
                                "branobex.connector.ConnectorException",
                                "java.sql.Connection"), 410);

        ajc$tjp_10 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("4",
                                "getConnection",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema:java.util.Map",
                                "schema:options",
                                "branobex.connector.ConnectorException",
                                "java.sql.Connection"), 448);

        // "4" is the protected bit (0x4). The same value marks getConnection and buildAttributes.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getStatementSt", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String", "connection:sql",
                        "java.sql.SQLException", "java.sql.Statement"), 509);

        // The return type is the nested JDBCConnector$JDBCObjectIterator, but the declaring type
        // stays OracleDBConnector. The declaring type names the class that declares the method,
        // not the class that declares its return type.
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "iterateObjects", "branobex.connector.OracleDBConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map",
                "objectType:filter:options",
                "branobex.connector.ConnectorException",
                "branobex.connector.JDBCConnector$JDBCObjectIterator"), 548);

        // With no parameters, both the type list and the name list are empty strings. Keep the two
        // lists the same length, since they pair up by position.
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultSchemas",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 618);

        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 667);

        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedFeatures",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 684);

        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getCustomConfigParameter", "branobex.connector.OracleDBConnector", "", "",
                "branobex.connector.ConnectorException", "void"), 700);

        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "getOracleVersion", "branobex.connector.OracleDBConnector", "java.sql.Connection",
                "connection", "branobex.connector.ConnectorException", "void"), 326);

        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIfColumnPresent", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String:java.lang.String", "connection:columnName:tableName",
                        "branobex.connector.ConnectorException", "boolean"), 357);

        // Two declared exceptions, joined by ':'. The source line that follows belongs to makeSJP.
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.OracleDBConnector",
                        "", "",
                        "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "void"),
                378);

        // An initializer signature takes only the modifiers and the declaring type. "8" is the
        // static bit (0x8).
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.OracleDBConnector"), 58);

        // A constructor signature has no name and no return type. Its arguments are the modifiers,
        // the declaring type, the parameter types, the parameter names and the exceptions. "1" is
        // the public bit (0x1), and the empty last string means no declared exceptions.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.OracleDBConnector",
                        "branobex.object.Application", "application",
                        ""), 169);

        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getConnectorType",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.lang.String"), 176);

        // Four declared exception types, all fully qualified and joined by ':'.
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getObject", "branobex.connector.OracleDBConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException",
                "branobex.object.ResourceObject"), 180);

        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "discoverSchema",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.util.Map",
                        "objectType:options", "branobex.connector.ConnectorException",
                        "branobex.object.Schema"), 240);

        // Every type string is fully qualified, including this return type from the
        // branobex.connector.oracledb package.
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "get_currOpType",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "branobex.connector.oracledb.ExceptionOperationTypes"), 317);
    }
}
