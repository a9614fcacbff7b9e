/*
 * Builds a bsvc:Subscriber_Reference element that wraps any number of SubscriberObjectIDType
 * entries, each of which writes its own bsvc:ID child. Callers fill the ID array either all at
 * once with setID or one element at a time with addID. toXML walks the array in order and lets
 * each child produce its own markup. A descriptor string is also kept, with its own getter and
 * setter. Constructors and instance methods report entry, exit and throwables to a static
 * ConnectorTracingAspect instance, which the static initializer sets up before first use.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubscriberObjectType implements WorkdayXMLRequest
{
    //
    // Local objects
    //
    
    /**
     * field for ID
     */
    private SubscriberObjectIDType[] localID;

    /**
     * field for Descriptor
     */
    private String localDescriptor;

    //
    // Aspects
    //
    private static transient ConnectorTracingAspect aspectInstance;

    static
    {
        // Same order as in the sibling classes: join-point fields first, then the aspect instance,
        // then initLogger. The initLogger call gets ajc$tjp_8 through a class-qualified name
        // because that field is declared later in the file.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.SubscriberObjectType");
        SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(SubscriberObjectType.ajc$tjp_8);
    }
    
    //
    // Constructor
    //

    /**
     * Constructor.
     */
    public SubscriberObjectType()
    {
        // If the body throws, the throwable is reported to the aspect and then rethrown unchanged.
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            // The array starts as null, which is different from an empty array. toXML writes only
            // the wrapper tags in either case, and addID replaces null with an empty array before
            // adding.
            this.localID = null;
            this.localDescriptor = null;
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }

    //
    // Getters and Setters.
    //

    /**
     * Getter method
     * @return eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType[]
     */
    public SubscriberObjectIDType[] getID()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the live array, not a copy. Writing into it changes the next toXML output
            // without going through setID or addID.
            final eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType[] methodReturn = this.localID;
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    /**
     * validate the array for ID
     * @param param SubscriberObjectIDType[]
     */
    private void validateID(final SubscriberObjectIDType[] param)
    {
        // The casts to Object select the makeJP overload that takes one argument object. This
        // records the whole array as a single argument instead of treating it as the Object[]
        // argument list.
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    /**
     * Setter method
     * @param param SubscriberObjectIDType[]
     */
    public void setID(final SubscriberObjectIDType[] param)
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // validateID runs before the assignment, so if it throws, the field keeps its previous
            // array.
            this.validateID(param);
            // Stores the caller's array itself. Later changes the caller makes to that array show
            // up in toXML.
            this.localID = param;
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    /**
     * Add method for the array for convenience.
     * @param param SubscriberObjectIDType
     */
    public void addID(final SubscriberObjectIDType param)
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_4, this, this, param);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // ConverterUtil.toList receives an empty array instead of null, so the first call
            // starts from zero elements.
            if (this.localID == null)
            {
                this.localID = new SubscriberObjectIDType[] {};
            }

            final List list = ConverterUtil.toList(this.localID);
            list.add(param);
            // The array is rebuilt on each call. With two IDs stored, adding a third creates a new
            // three-element array and the field points to it. An array obtained earlier from getID
            // does not gain the new entry. A null param is accepted here, but it makes toXML throw
            // NullPointerException when it reaches that slot.
            this.localID = (SubscriberObjectIDType[])list.toArray(new SubscriberObjectIDType[list.size()]);
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    /**
     * Getter method
     * @return java.lang.String
     */
    public String getDescriptor()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the stored descriptor, or null if it was never set. toXML does not read this
            // field.
            final java.lang.String methodReturn = this.localDescriptor;
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    /**
     * Setter method
     * @param param String
     */
    public void setDescriptor(final String param)
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_6, this, this, param);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Stores the reference as given, with no check on null or empty text.
            this.localDescriptor = param;
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    /*
     * (non-Javadoc)
     * @see eldevan.connector.workday.xml.WorkdayXMLRequest#toXML()
     */
    @Override
    public String toXML()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // The wrapper tags are always written, so the result is never an empty string.
            final StringBuilder subscriberObjectTypeString = new StringBuilder();
    
            // Create Subscriber Reference Object XML
            subscriberObjectTypeString.append("<bsvc:Subscriber_Reference >\r\n");
    
            // With a null or empty array, only the opening and closing Subscriber_Reference lines
            // are produced. With two IDs, the output is the opening tag, then each child's bsvc:ID
            // line in array order, then the closing tag, and each line ends in CRLF.
            if (this.localID != null)
            {
                // Append each ID
                final SubscriberObjectIDType[] ids = this.localID;
                final int length = ids.length;
                for (int i = 0; i < length; i++)
                {
                    final SubscriberObjectIDType segmentObj = ids[i];
                    // Every element must be non-null. A null entry throws NullPointerException
                    // here, which the catch block reports and rethrows.
                    subscriberObjectTypeString.append(segmentObj.toXML());
                }
            }
    
            // Close tag
            subscriberObjectTypeString.append("</bsvc:Subscriber_Reference>\r\n");
    
            // Building the string once keeps the traced exit value and the returned value
            // identical.
            final java.lang.String methodReturn = subscriberObjectTypeString.toString();
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
     /**
      * Returns the instance assigned in the static initializer. It returns null only if it is
      * called before that assignment.
      */
     public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
     {
          return aspectInstance;
     }
    
    /**
     * Builds the static join-point parts for the constructor and each traced method, including
     * ajc$tjp_2 for the private validateID. The fields declared below must stay without
     * initializers, or they would overwrite these values after the static block runs.
     */
    private static void ajc$preClinit() {
    	Factory factory = new Factory("SubscriberObjectType.java", SubscriberObjectType.class);
    	ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "", "", ""), 17);
    	ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "", "", "", "[Leldevan.connector.workday.xml.humanResource.SubscriberObjectIDType;"), 29);
    	ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateID", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "[Leldevan.connector.workday.xml.humanResource.SubscriberObjectIDType;", "param", "", "void"), 36);
    	ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "[Leldevan.connector.workday.xml.humanResource.SubscriberObjectIDType;", "param", "", "void"), 45);
    	ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "param", "", "void"), 56);
    	ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "", "", "", "java.lang.String"), 73);
    	ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "java.lang.String", "param", "", "void"), 83);
    	ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "", "", "", "java.lang.String"), 88);
    	ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType"), 0);
    }
    
    /**
     * join point for the static initializer
     */
    private static JoinPoint.StaticPart ajc$tjp_8;
    
    /**
     * join point for the constructor
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * join point for getID
     */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * join point for validateID
     */
    private static JoinPoint.StaticPart ajc$tjp_2;

    /**
     * join point for setID
     */
    private static JoinPoint.StaticPart ajc$tjp_3;

    /**
     * join point for addID
     */
    private static JoinPoint.StaticPart ajc$tjp_4;

    /**
     * join point for getDescriptor
     */
    private static JoinPoint.StaticPart ajc$tjp_5;

    /**
     * join point for setDescriptor
     */
    private static JoinPoint.StaticPart ajc$tjp_6;

    /**
     * join point for toXML
     */
    private static JoinPoint.StaticPart ajc$tjp_7;
}
