/*
 * Holds an IAM policy as Gson reads it from JSON: an integer under "version" and a list of Binding
 * entries under "bindings". The constructor and all four accessors report entry, then either exit
 * with their result or the thrown error, to a ConnectorTracingAspect instance that the static
 * block creates for this class. ajc$preClinit fills the six static parts before that instance is
 * created, and the tracing calls in every member depend on both being set.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class Policy
{
	/**
	 * A missing "version" key leaves the int at its default of 0, which looks the same as an
	 * explicit 0.
	 */
	@SerializedName("version")
	@Expose
	private int version;

	/**
	 * If "bindings" is absent from the JSON, this stays null rather than becoming an empty list.
	 */
	@SerializedName("bindings")
	@Expose
	private List<Binding> bindings = null;
	   private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	   private static JoinPoint.StaticPart ajc$tjp_0;
	   private static JoinPoint.StaticPart ajc$tjp_1;
	   private static JoinPoint.StaticPart ajc$tjp_2;
	   private static JoinPoint.StaticPart ajc$tjp_3;
	   private static JoinPoint.StaticPart ajc$tjp_4;
	   private static JoinPoint.StaticPart ajc$tjp_5;


	   private static void ajc$preClinit() {
	      Factory factory = new Factory("Policy.java", Policy.class);
	      ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.gcp.model.v1.Policy", "", "", ""), 7);
	      ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVersion", "eldevan.connector.gcp.model.v1.Policy", "", "", "", "int"), 17);
	      ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVersion", "eldevan.connector.gcp.model.v1.Policy", "int", "version", "", "void"), 21);
	      ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBindings", "eldevan.connector.gcp.model.v1.Policy", "", "", "", "java.util.List"), 25);
	      ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setBindings", "eldevan.connector.gcp.model.v1.Policy", "java.util.List", "bindings", "", "void"), 29);
	      // This last part describes static initialisation itself and is passed to initLogger once
	      // the aspect instance exists.
	      ajc$tjp_5 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.gcp.model.v1.Policy"), 0);
	   }
	/**
	 * Constructor
	 *
	 */
	public Policy ()
	{
		   // Policy declares no superclass, so the tracing covers the whole constructor body.
		   JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, throwable);
		      throw throwable;
		   }
	}

	/**
	 * 
	 * 
	 * @return the version
	 */
	public int getVersion ()
	{
		   JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);

		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      int version = this.version;
		      // The aspect takes Object values, so the int is boxed only for tracing and the
		      // unboxed value is returned.
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.intObject(version));
		      return version;
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
	}

	/**
	 * 
	 * 
	 * @param version
	 */
	public void setVersion (int version)
	{
		// The argument is boxed so the join point carries it as its only arg; for example,
		// setVersion(3) records an Integer 3.
		JoinPoint point = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) Conversions.intObject(version)); try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      this.version = version;
		      // Void methods report exit with null as their result.
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
	}

	/**
	 * 
	 * 
	 * @return the bindings
	 */
	public List<Binding> getBindings ()
	{
		   JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);

		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      List<Binding> bindings = this.bindings;
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, bindings);
		      // Returns the stored list itself, so a caller that changes it changes this policy.
		      return bindings;
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
	}

	/**
	 * 
	 * 
	 * @param bindings
	 */
	public void setBindings (List<Binding> bindings)
	{
		   JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, bindings);

		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      // Keeps the caller's reference, null included, so later changes to that list are
		      // seen here.
		      this.bindings = bindings;
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
	}

	/**
	 * Returns null if it is called before the static block has assigned the instance.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	      return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	   }
	   // Builds the join points and binds this class's tracing aspect instance.
	   static {
	      ajc$preClinit();
	      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.gcp.model.v1.Policy");
	      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_5);
	   }
}
