/*
 * Holds the body of an Assign_Roles request: business-process parameters, event data and a version
 * string. toXml concatenates the XML of the two child objects in a fixed order and skips any that
 * are null. It never writes the version. Instead, the enclosing Assign_Roles_Request reads
 * localVersion directly and places it in its bsvc:version attribute. Each getter and setter is a
 * plain field access wrapped in trace calls to a ConnectorTracingAspect instance, which the static
 * initializer creates after building the join-point descriptors.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Assign_Roles_RequestType implements XmlRequest{
    /**
     * Written first by toXml; when null it is left out of the output.
     */
    protected Business_Process_ParametersType localBusiness_Process_Parameters;
    /**
     * Written after the business-process parameters by toXml; when null it is left out of the
     * output.
     */
    protected Assign_Roles_Event_DataType localAssign_Roles_Event_Data;
    /**
     * Not part of this object's XML; Assign_Roles_Request escapes it into its bsvc:version
     * attribute and uses v32.1 instead when it is null.
     */
    protected  String localVersion;

    /**
     * Descriptors for the constructor (0), the six accessors (1 to 6), toXml (7) and static
     * initialization (8), assigned in that order by ajc$preClinit.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;

    public Business_Process_ParametersType getBusiness_Process_Parameters(){
        // makeJP runs outside the try, so an error while building the JoinPoint skips
        // traceMethodThrow.
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            Business_Process_ParametersType result = localBusiness_Process_Parameters;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            // Precise rethrow lets this Throwable pass without a throws clause, since the try body
            // can raise only unchecked exceptions.
            throw throwable;
        }
    }

    public void setBusiness_Process_Parameters(Business_Process_ParametersType param){
        // The argument is handed to makeJP so the aspect can see the incoming value on entry.
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // There is no null check, so passing null clears the parameters and toXml then omits
            // them.
            this.localBusiness_Process_Parameters = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    public Assign_Roles_Event_DataType getAssign_Roles_Event_Data(){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            Assign_Roles_Event_DataType result = localAssign_Roles_Event_Data;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    public void setAssign_Roles_Event_Data(Assign_Roles_Event_DataType param) {
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // Stored as given; null clears the event data and toXml then omits it.
            this.localAssign_Roles_Event_Data = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }
    public String getVersion(){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // A null result means the wrapper will fall back to its default version.
            String result = localVersion;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    public void setVersion(String param) {
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // The value is stored raw and escaped only when the wrapper writes the attribute, so
            // 1&2 is kept as typed here and written as 1&amp;2.
            this.localVersion = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    @Override
    public String toXml(){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // If only event data is set, the result is exactly that object's XML; if neither child
            // is set, it is the empty string, which the wrapper places between its tags.
            StringBuilder xml = new StringBuilder();
            // The order of these two blocks fixes the order of the child elements in the output;
            // swapping them swaps the elements.
            if (localBusiness_Process_Parameters != null){
                xml.append(localBusiness_Process_Parameters.toXml());
            }
            if (localAssign_Roles_Event_Data != null){
                xml.append(localAssign_Roles_Event_Data.toXml());
            }

            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }
    /**
     * Assigned once in the static block below; the accessor returns it for every traced call.
     */
    private static ConnectorTracingAspect tracingAspectInstance;
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return tracingAspectInstance;
    }
    static {
        // ajc$preClinit must run before initLogger, which receives ajc$tjp_8, and before any
        // instance is created, since every makeJP call needs its static part.
        ajc$preClinit();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }

    private static void ajc$preClinit()
    {
        // The Factory records the source file name and class that the static parts below describe.
        Factory factory = new Factory("Assign_Roles_RequestType.java", Assign_Roles_RequestType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "", "", ""), 8);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBusiness_Process_Parameters", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "", "", "", "eldevan.connector.workday.xml.staffing.Business_Process_ParametersType"), 30);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setBusiness_Process_Parameters", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "eldevan.connector.workday.xml.staffing.Business_Process_ParametersType", "param", "", "void"), 38);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAssign_Roles_Event_Data", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "", "", "", "eldevan.connector.workday.xml.staffing.Assign_Roles_Event_DataType"), 47);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAssign_Roles_Event_Data", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "eldevan.connector.workday.xml.staffing.Assign_Roles_Event_DataType", "param", "", "void"), 55);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVersion", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "", "", "", "java.lang.String"), 64);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVersion", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "java.lang.String", "param", "", "void"), 72);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "", "", "", "java.lang.String"), 77);
        ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType"), 0);
    }

    /**
     * Leaves all three fields null; the constructor only reports entry and exit to the aspect.
     */
    public Assign_Roles_RequestType()
    {
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(ajc$this_joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(ajc$this_joinPoint);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

}
