/*
 * Wraps an IamRole together with the roleId under which it is to be created, so that Gson produces
 * a body with a roleId string and a nested role object. Its accessors each set or read one field.
 * They wrap that step in the same entry, exit and throw reports to the tracing aspect that the
 * other models use. The aspect instance and the join point static parts are prepared once, when
 * the class loads.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * json request model for gcp iamRole creates
 */
public class IamRoleRequest extends BaseModel {
	/**
	 * Maps to the JSON key roleId; the constructor leaves both this field and role null, and they
	 * stay null until set.
	 */
	@SerializedName("roleId")
	@Expose
	private String roleId;
	@SerializedName("role")
	@Expose
	private IamRole role;

    /**
     * Static and transient, so Gson's defaults keep it out of the request body.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;

    static {
        // Static parts are prepared before initLogger reads ajc$tjp_5 and before the aspect
        // instance is looked up.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.gcp.model.v1.IamRoleRequest");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_5);
    }

    /**
     * Reports entry and exit only; no field is initialized here.
     */
    public IamRoleRequest() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * @return The role
     */
    public IamRole getRole() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Returns the same IamRole held by this request, so edits to the returned object
            // change what will be serialized.
            IamRole result = this.role;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * @param role The role
     */
    public void setRole(IamRole role) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, role);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Stores the reference as given; a null role leaves the nested object out when Gson
            // skips nulls, as it does by default.
            this.role = role;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * @return The roleId
     */
    public String getRoleId() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            String result = this.roleId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * @param roleId The roleId
     */
    public void setRoleId(String roleId) {
        // roleId is placed in the join point arguments so the entry trace shows the identifier
        // being set.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_4, this, this, roleId);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Nothing ties roleId to the role's name field; the two are set independently.
            this.roleId = roleId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Each class keeps its own aspect field, so this returns the instance created for
     * IamRoleRequest, not the one held by IamRole.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("IamRoleRequest.java", IamRoleRequest.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.gcp.model.v1.IamRoleRequest", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRole", "eldevan.connector.gcp.model.v1.IamRoleRequest", "", "", "", "eldevan.connector.gcp.model.v1.IamRole"), 21);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRole", "eldevan.connector.gcp.model.v1.IamRoleRequest", "eldevan.connector.gcp.model.v1.IamRole", "role", "", "void"), 25);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRoleId", "eldevan.connector.gcp.model.v1.IamRoleRequest", "", "", "", "java.lang.String"), 29);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRoleId", "eldevan.connector.gcp.model.v1.IamRoleRequest", "java.lang.String", "roleId", "", "void"), 33);
        // The static initializer's own static part, used only for initLogger.
        ajc$tjp_5 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.gcp.model.v1.IamRoleRequest"), 0);
    }
}
