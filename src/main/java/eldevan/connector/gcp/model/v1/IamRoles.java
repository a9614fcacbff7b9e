/*
 * Holds the list of IAM role entries that Gson reads from the JSON key "roles", and reports each
 * constructor, getter and setter call to a ConnectorTracingAspect. Class initialisation builds one
 * join-point static part per traced member, creates this class's aspect instance and hands it the
 * static-initialisation part. Each traced call builds a JoinPoint from its static part, then
 * reports entry and either exit or the thrown error before rethrowing.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class IamRoles extends BaseListsModel
{

	/**
	 * With no "roles" key in the JSON this field stays null, so getRoles can return null.
	 */
	@SerializedName("roles")
	@Expose
	private List<IamRole> roles = null;
	   /**
	    * Assigned only in the static block; before that localAspectOf returns null, so every
	    * traced member relies on class initialisation having finished.
	    */
	   private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	   private static JoinPoint.StaticPart ajc$tjp_0;
	   private static JoinPoint.StaticPart ajc$tjp_1;
	   private static JoinPoint.StaticPart ajc$tjp_2;
	   private static JoinPoint.StaticPart ajc$tjp_3;


	   /**
	    * Must run before the aspect instance is created, because initLogger receives ajc$tjp_3 and
	    * each member reads its own static part when called.
	    */
	   private static void ajc$preClinit() {
	      Factory factory = new Factory("IamRoles.java", IamRoles.class);
	      ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.gcp.model.v1.IamRoles", "", "", ""), 11);
	      ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRoles", "eldevan.connector.gcp.model.v1.IamRoles", "", "", "", "java.util.List"), 17);
	      ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRoles", "eldevan.connector.gcp.model.v1.IamRoles", "java.util.List", "roles", "", "void"), 21);
	      ajc$tjp_3 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.gcp.model.v1.IamRoles"), 0);
	   }
	/**
	 * Constructor
	 *
	 */
	public IamRoles ()
	{
		// The superclass constructor runs before the join point is made, so a failure there is not
		// reported through traceConstructorThrow.
		super ();
		   JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, throwable);
		      // Rethrowing the same throwable leaves the caller's failure unchanged after it has
		      // been traced.
		      throw throwable;
		   }
	}

	/**
	 * 
	 * 
	 * @return the roles
	 */
	public List<IamRole> getRoles ()
	{
		   JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);

		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      // The stored list itself is traced and returned, not a copy, so changes made by the
		      // caller show up in this object.
		      List<IamRole> roles = this.roles;
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, roles);
		      return roles;
		   } catch (Throwable throwable) {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
		
	}

	/**
	 * 
	 * 
	 * @param roles
	 */
	public void setRoles (List<IamRole> roles)
	{
		 JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, roles);
		   try {
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		      // Stores the given reference as it is, null included.
		      this.roles = roles;
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable throwable) { 
		      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, throwable);
		      throw throwable;
		   }
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
	      return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	   }
	   // Builds the join points and binds this class's tracing aspect instance.
	   static {
	      ajc$preClinit();
	      ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.gcp.model.v1.IamRoles");
	      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_3);
	   }
}
