/*
 * Models one IAM role as Gson reads and writes it: name, title, description, the list of included
 * permission strings, a stage and a deleted flag, each under the JSON key given in its annotation.
 * Three URL constants give base paths for role endpoints; one of them is a format string that
 * needs a parent resource. Each getter and setter does a single field read or write, wrapped in
 * entry, exit and, on failure, throw reports to the aspect instance this class creates at load
 * time. The static initializer must finish setting up that instance and the join point static
 * parts before any instance is created.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * IamRole
 * <p>
 * An IAM role
 */
public class IamRole extends BaseModel {
	/**
	 * Has no placeholder and no trailing slash, so it needs no formatting, unlike
	 * IAM_ROLE_RESOURCE_URL below.
	 */
	public static final String IAM_ROLE_BASE_URL = "https://iam.googleapis.com/v1/roles";
	/**
	 * Its single %s takes the parent path: String.format with projects/p1 puts that text between
	 * the version segment and /roles. Calling String.format with no argument throws
	 * MissingFormatArgumentException.
	 */
	public static final String IAM_ROLE_RESOURCE_URL = "https://iam.googleapis.com/v1/%s/roles";
	/**
	 * Ends with a slash, so a relative name joined to it needs no leading slash; for example,
	 * adding projects/p1/roles/r1 places that name directly after the version segment.
	 */
	public static final String IAM_BASE_URL = "https://iam.googleapis.com/v1/";

	/**
	 * Maps to the JSON key name; it stays null until set or read from JSON, since the constructor
	 * assigns nothing.
	 */
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("title")
	@Expose
	private String title;

	@SerializedName("description")
	@Expose
	private String description;
	/**
	 * Kept as a raw list of permission strings. The setter stores the caller's list by reference
	 * and the getter hands back that same list, so changes made through either side show up in
	 * later serialization.
	 */
	@SerializedName("includedPermissions")
	@Expose
	private List<String> includedPermissions;
	@SerializedName("stage")
	@Expose
	private String stage;
	/**
	 * A primitive, so an absent deleted key leaves it false rather than null, and Gson writes
	 * false explicitly when serializing.
	 */
	@SerializedName("deleted")
	@Expose
	private boolean deleted;

    /**
     * Static and transient, so Gson never serializes it; every traced call in this class reaches
     * the aspect through this one field.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Each static part describes one constructor, one method or the static initializer. They are
     * filled by ajc$preClinit and only read afterwards, and their numbering follows that method
     * rather than the order of the declarations here.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;

    static {
        // Order matters: the static parts come first because initLogger reads ajc$tjp_13, and the
        // aspect instance must exist before localAspectOf is called on the following line.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.gcp.model.v1.IamRole");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_13);
    }

    /**
     * Assigns no fields, so every String and list starts null and deleted starts false; only entry
     * and exit are reported.
     */
    public IamRole() {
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
     * The name of the IamRole
     *
     * @return The name
     */
    public String getName() {
        // Factory.makeJP binds the prepared static part to this call, with this as both the
        // executing object and the target.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            String result = this.name;
            // The value is read before the exit report, so the trace carries exactly what is
            // returned.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The name of the IamRole
     *
     * @param name The name
     */
    public void setName(String name) {
        // The new value goes into the join point arguments, so the entry trace records it before
        // the field changes.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, name);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            this.name = name;
            // Exit is reported with null because a void method has no result to trace.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            // Any Throwable, checked or not, is reported and then rethrown unchanged. The rethrow
            // compiles without a throws clause because the try body can throw no checked
            // exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The title of the IamRole
     *
     * @return The title
     */
    public String getTitle() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            String result = this.title;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The title of the IamRole
     *
     * @param title The title
     */
    public void setTitle(String title) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_4, this, this, title);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // No trimming or validation is done, so null and empty titles are stored as given.
            this.title = title;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The description of the IamRole
     *
     * @return The description
     */
    public String getDescription() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            String result = this.description;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The description of the IamRole
     *
     * @param description The description
     */
    public void setDescription(String description) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_6, this, this, description);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Stored without checks, so Gson writes out a null description only if the Gson
            // instance is set to serialize nulls.
            this.description = description;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The includedPermissions of the IamRole
     *
     * @return The includedPermissions
     */
    public List<String> getIncludedPermissions() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Returns the stored list itself, which is null when no includedPermissions key was
            // read.
            List<String> result = this.includedPermissions;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The includedPermissions of the IamRole
     *
     * @param includedPermissions The includedPermissions
     */
    public void setIncludedPermissions(List<String> includedPermissions) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_8, this, this, includedPermissions);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Replacing the list drops the old reference entirely; it is not merged with the
            // permissions already held.
            this.includedPermissions = includedPermissions;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * The stage of the IamRole
     *
     * @return The stage
     */
    public String getStage() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_9, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            String result = this.stage;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * stage
     *
     * @param stage The stage
     */
    public void setStage(String stage) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_10, this, this, stage);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // stage is free text here, and no value is checked against a fixed set.
            this.stage = stage;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public boolean isDeleted() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_11, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            boolean result = this.deleted;
            // The boolean is boxed through Conversions.booleanObject because the exit trace takes
            // an Object result.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public void setDeleted(boolean deleted) {
        // The argument is boxed the same way so it can sit in the join point's Object argument
        // array.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_12, this, this, Conversions.booleanObject(deleted));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            this.deleted = deleted;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Returns the field set in the static initializer. If called before that initializer finishes,
     * it would return null and the traced call would throw NullPointerException.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        // The factory ties every static part to this class and the given file name. Each makeSJP
        // call pairs a kind of join point with a signature built from the member name, declaring
        // type, parameter types, parameter names and return type.
        Factory factory = new Factory("IamRole.java", IamRole.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.gcp.model.v1.IamRole", "", "", ""), 11);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getName", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "java.lang.String"), 42);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setName", "eldevan.connector.gcp.model.v1.IamRole", "java.lang.String", "name", "", "void"), 46);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getTitle", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "java.lang.String"), 50);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setTitle", "eldevan.connector.gcp.model.v1.IamRole", "java.lang.String", "title", "", "void"), 54);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescription", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "java.lang.String"), 58);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescription", "eldevan.connector.gcp.model.v1.IamRole", "java.lang.String", "description", "", "void"), 62);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIncludedPermissions", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "java.util.List"), 66);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setIncludedPermissions", "eldevan.connector.gcp.model.v1.IamRole", "java.util.List", "includedPermissions", "", "void"), 70);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getStage", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "java.lang.String"), 74);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setStage", "eldevan.connector.gcp.model.v1.IamRole", "java.lang.String", "stage", "", "void"), 78);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isDeleted", "eldevan.connector.gcp.model.v1.IamRole", "", "", "", "boolean"), 82);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDeleted", "eldevan.connector.gcp.model.v1.IamRole", "boolean", "deleted", "", "void"), 86);
        // This static part describes the class initializer itself and is the one handed to
        // initLogger.
        ajc$tjp_13 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.gcp.model.v1.IamRole"), 0);
    }
}
