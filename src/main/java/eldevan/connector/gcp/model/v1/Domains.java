/*
 * Holds the list of domains read from a GCP JSON response, mapped by Gson through the domains key.
 * Every constructor and accessor runs inside the same tracing pattern. It builds a join point from
 * a static part prepared at class load and reports entry to the shared ConnectorTracingAspect
 * instance. It then does its one read or assignment and reports exit, or, on any Throwable,
 * reports the throw and rethrows it unchanged.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * json model for gcp domains
 */
public class Domains extends BaseModel {
	/**
	 * Only this field carries a JSON key; Gson skips the static and transient tracing fields below
	 * by its default exclusion of static and transient fields.
	 */
	@SerializedName("domains")
	@Expose
	private List<Domain> domains;

    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;

    static {
        // Must run first because it fills the join point static parts, and initLogger two lines
        // down reads ajc$tjp_3, which would otherwise still be null.
        ajc$preClinit();
        // The aspect instance is created here, before any constructor or accessor can run, because
        // localAspectOf only returns this field and every traced call dereferences the result.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.gcp.model.v1.Domains");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_3);
    }

    public Domains() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            // Leaves the list null, not empty, so callers of getDomains must handle null when the
            // JSON had no domains key or the object was built by hand.
            this.domains = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, e);
            throw e;
        }
    }

    public List<Domain> getDomains() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            List<Domain> result = this.domains;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public void setDomains(List<Domain> domains) {
        // The argument goes into the join point so the entry trace can see the new list. The list
        // is stored by reference, so later changes made by the caller show through getDomains.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, domains);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            this.domains = domains;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("Domains.java", Domains.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.gcp.model.v1.Domains", "", "", ""), 11);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomains", "eldevan.connector.gcp.model.v1.Domains", "", "", "", "java.util.List"), 13);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDomains", "eldevan.connector.gcp.model.v1.Domains", "java.util.List", "domains", "", "void"), 17);
        ajc$tjp_3 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.gcp.model.v1.Domains"), 0);
    }
}
