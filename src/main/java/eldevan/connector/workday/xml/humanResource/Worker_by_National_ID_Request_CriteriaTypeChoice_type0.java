/*
 * Holds two optional search references, a national ID type and a country, and renders them as XML
 * by joining each set reference's own toXML output. Every constructor, getter, setter and toXML
 * call is wrapped in entry, exit and throw calls on one tracing aspect that all instances share.
 * Each call builds its JoinPoint from a static descriptor, so class initialization must fill the
 * descriptors before any instance is created or traced. The two references are independent:
 * either, both or neither may be set.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * WorkdayXMLRequest bean class
 */
public class Worker_by_National_ID_Request_CriteriaTypeChoice_type0
implements WorkdayXMLRequest {

	/*
	 * Child Elements:
	 * National_ID_TypeObjectType national_ID_Type_Reference
	 * CountryObjectType country_Reference
	 */

	private National_ID_TypeObjectType localNational_ID_Type_Reference;

	/**
	 * Either reference may be null, and toXML then leaves it out.
	 */
	private CountryObjectType localCountry_Reference;

    /**
     * Single aspect used by every instance and every traced call of this class; it is assigned
     * once, in the static initializer.
     */
    private static transient ConnectorTracingAspect tracingAspectInstance;

   /**
    * Static descriptors, one per traced spot: 0 is the constructor, 1 to 4 are the getters and
    * setters, 5 is toXML and 6 is static initialization; ajc$preClinit fills all of them.
    */
   private static JoinPoint.StaticPart ajc$tjp_0;

   private static JoinPoint.StaticPart ajc$tjp_1;

   private static JoinPoint.StaticPart ajc$tjp_2;

   private static JoinPoint.StaticPart ajc$tjp_3;

   private static JoinPoint.StaticPart ajc$tjp_4;

   private static JoinPoint.StaticPart ajc$tjp_5;

   private static JoinPoint.StaticPart ajc$tjp_6;

	static {
		// Has to run first, because initLogger below reads ajc$tjp_6 and every Factory.makeJP call
		// reads the other descriptors.
		ajc$preClinit();
		// The fully qualified class name is passed when the aspect instance is created.
		tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0");
		// The logger is set up with the descriptor for static initialization.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
	}

   /*
    * Default constructor
    */
    public Worker_by_National_ID_Request_CriteriaTypeChoice_type0(){
        // This is passed as both this and target, with no arguments, since the constructor takes
        // none.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);

            // Both references start as null, so a fresh instance serializes to an empty string.
            this.localNational_ID_Type_Reference=null;

            this.localCountry_Reference=null;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        } catch (Throwable e) {
            // Any Throwable is reported to the aspect and then rethrown unchanged, so callers
            // still see the original exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, e);
            throw e;
        }
    }

    /**
     * Getter method
     * @return National_ID_TypeObjectType
     */
    public  National_ID_TypeObjectType getNational_ID_Type_Reference(){
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The stored reference is returned as it is, possibly null, and the exit trace
            // receives that same value.
            National_ID_TypeObjectType toReturn = this.localNational_ID_Type_Reference;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, toReturn);
            return toReturn;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, e);
            throw e;
        }
    }

    /**
     * Setter method
     * @param param National_ID_Type_Reference
     */
    public void setNational_ID_Type_Reference(National_ID_TypeObjectType param){
        // The new value is added to the join point so that entry tracing can see it.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Null is accepted; it clears the reference and removes it from the toXML output.
            this.localNational_ID_Type_Reference = param;
            // Exit is traced with null because the method returns nothing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, e);
            throw e;
        }
    }

    /**
     * Getter method
     * @return CountryObjectType
     */
    public  CountryObjectType getCountry_Reference(){
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            CountryObjectType toReturn = this.localCountry_Reference;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, toReturn);
            return toReturn;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, e);
            throw e;
        }
    }

    /**
     * Setter method
     * @param param Country_Reference
     */
    public void setCountry_Reference(CountryObjectType param){
        // Works the same way as the other setter, but with its own descriptor, ajc$tjp_4.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Passing null clears the country reference.
            this.localCountry_Reference = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, e);
            throw e;
        }
    }

    /**
     * Serializes the set references to XML
     * @return the XML of the non-null references
     */
   @Override
   public String toXML() {
    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
    try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
        // No wrapping element is added, so the result is only the children's XML placed one after
        // the other.
        StringBuilder sb = new StringBuilder();

        // The national ID type always comes before the country. With both set, the result is the
        // national ID type XML followed directly by the country XML.
        if (this.localNational_ID_Type_Reference != null) sb.append(localNational_ID_Type_Reference.toXML());
        if (this.localCountry_Reference != null) sb.append(localCountry_Reference.toXML());
        // If neither reference is set, this is the empty string.
        String toReturn = sb.toString();
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, toReturn);
        return toReturn;
    } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, e);
        // Exceptions from a child's toXML also end up here: they are traced and then passed on.
        throw e;
    }
}

	/**
	 * Returns the shared aspect; every traced call above gets it through this accessor instead of
	 * reading the field.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf(){
		return tracingAspectInstance;
	}

   /**
    * Builds all seven descriptors from one Factory bound to this class. Each descriptor pairs a
    * join point kind with a signature that gives the modifiers, name, declaring type, parameter
    * types, parameter names and return type.
    */
   private static void ajc$preClinit() {
     Factory factory = new Factory("Worker_by_National_ID_Request_CriteriaTypeChoice_type0.java", Worker_by_National_ID_Request_CriteriaTypeChoice_type0.class);
     ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "", "", ""), 16);
     ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNational_ID_Type_Reference", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "", "", "", "eldevan.connector.workday.xml.humanResource.National_ID_TypeObjectType"), 28);
     ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNational_ID_Type_Reference", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "eldevan.connector.workday.xml.humanResource.National_ID_TypeObjectType", "param", "", "void"), 36);
     ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCountry_Reference", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "", "", "", "eldevan.connector.workday.xml.humanResource.CountryObjectType"), 45);
     ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setCountry_Reference", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "eldevan.connector.workday.xml.humanResource.CountryObjectType", "param", "", "void"), 53);
     ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0", "", "", "", "java.lang.String"), 59);
     // This is the descriptor for the static initializer itself, and initLogger uses it.
     ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Worker_by_National_ID_Request_CriteriaTypeChoice_type0"), 0);
   }
}
