/*
 * Holds the type name of a subscriber identifier and writes it as the opening bsvc:ID tag, with
 * the name in a bsvc:type attribute. It writes no value and no closing tag; SubscriberObjectIDType
 * adds both after calling toXML here. Its constructor and methods, except toString, are traced
 * through a static ConnectorTracingAspect instance, as in the other request classes.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubscriberReferenceEnumeration implements WorkdayXMLRequest
{
    //
    // Local objects
    //
    
    /**
     * field for SubscriberReferenceEnumeration
     */
    private String localSubscriberReferenceEnumeration;

    //
    // Aspects
    //
    private static transient ConnectorTracingAspect aspectInstance;

    static
    {
        // The join-point fields are filled first, then the aspect instance is stored, and only
        // then does initLogger run. Otherwise localAspectOf would return null during class
        // loading.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration");
        SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(SubscriberReferenceEnumeration.ajc$tjp_4);
    }
    
    //
    // Constructor
    //

    /**
     * Constructor.
     */
    public SubscriberReferenceEnumeration()
    {
        // The single field starts as null, so toXML returns an empty string until a value is set.
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            this.localSubscriberReferenceEnumeration = null;
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        }
        catch (final Throwable t)
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }

    //
    // Getters and Setters.
    //

    /**
     * Getter method
     * @return java.lang.String
     */
    public String getSubscriberReferenceEnumeration()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the stored text unchanged, or null if nothing has been set.
            final java.lang.String methodReturn = this.localSubscriberReferenceEnumeration;
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    /**
     * Setter method
     * @param param String
     */
    public void setSubscriberReferenceEnumeration(final String param)
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_2, this, this, param);
        try
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Stores the value as given. Passing null makes toXML return an empty string again.
            this.localSubscriberReferenceEnumeration = param;
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    //
    // Overrides
    //

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // It is not traced.
        return String.valueOf(this.localSubscriberReferenceEnumeration);
    }

    /*
     * (non-Javadoc)
     * @see eldevan.connector.workday.xml.WorkdayXMLRequest#toXML()
     */
    @Override
    public String toXML()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            final StringBuilder SubscriberReferenceEnumerationString = new StringBuilder();
    
            // Only a non-null value produces output. For example, X gives <bsvc:ID bsvc:type="X">
            // with no line break, so the caller's value follows directly on the same line. The
            // argument is inserted as given. Only an apostrophe added to the pattern itself would
            // need doubling.
            if (this.localSubscriberReferenceEnumeration != null)
            {
                // Add ID Type
                SubscriberReferenceEnumerationString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", new Object[]
                    { this.localSubscriberReferenceEnumeration }));
    
            }
    
            // The result is built once, so the exit trace and the caller see the same string.
            final java.lang.String methodReturn = SubscriberReferenceEnumerationString.toString();
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
     public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
     {
          // Returns the instance set during static initialization, or null if called before that
          // assignment.
          return aspectInstance;
     }
    
    private static void ajc$preClinit() {
    	// Creates the static join-point parts that the constructor and methods pass to
    	// Factory.makeJP. ajc$tjp_4 describes the static initializer and goes to initLogger. The
    	// fields below have no initializers, so these assignments are kept.
    	Factory factory = new Factory("SubscriberReferenceEnumeration.java", SubscriberReferenceEnumeration.class);
    	ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration", "", "", ""), 18);
    	ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSubscriberReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration", "", "", "", "java.lang.String"), 25);
    	ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSubscriberReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration", "java.lang.String", "param", "", "void"), 35);
    	ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration", "", "", "", "java.lang.String"), 44);
    	ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration"), 0);
    }
    
    /**
    * join point for the static initializer
    */
    private static JoinPoint.StaticPart ajc$tjp_4;

    /**
     * join point for the constructor
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * join point for getSubscriberReferenceEnumeration
     */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * join point for setSubscriberReferenceEnumeration
     */
    private static JoinPoint.StaticPart ajc$tjp_2;

    /**
     * join point for toXML
     */
    private static JoinPoint.StaticPart ajc$tjp_3;
}
