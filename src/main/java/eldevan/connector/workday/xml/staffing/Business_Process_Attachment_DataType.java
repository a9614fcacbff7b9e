/*
 * Holds the parts of one attachment for a staffing business-process request: a file name, a
 * description, a category reference, the file content as a DataHandler and a content type. These
 * sit in five mutable fields that are reached through getter and setter pairs, and the setters
 * store references as given, null included. Every constructor and method body runs between calls
 * on one class-wide ConnectorTracingAspect instance. It builds a JoinPoint from a static part
 * prepared at class load, reports entry, does its single read or write, then reports exit with the
 * returned value, or reports the Throwable and rethrows it. The static initializer must run
 * ajc$preClinit before it creates the aspect, because every static part is null until then.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Business_Process_Attachment_DataType implements XmlRequest
{
    /**
     * The getters hand back these references as stored, so a caller that changes a returned object
     * also changes this instance's state.
     */
    protected File_Name_type1 localFile_Name;
    protected String localEvent_Attachment_Description;
    protected Event_Attachment_CategoryObjectType localEvent_Attachment_Category_Reference;
    /**
     * The DataHandler holds the attachment content; only the reference is kept, and the bytes are
     * not read or copied here.
     */
    protected javax.activation.DataHandler localFile;
    protected Content_Type_type1 localContent_Type;

    /**
     * One tracing aspect instance is shared by every instance of this class and by every traced
     * member; it is created once, in the static initializer.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * These are static join point parts, one per traced member: tjp_0 is the constructor, tjp_1 to
     * tjp_10 are the accessors in declaration order (getter then setter), tjp_11 is toXml and
     * tjp_12 is the static initializer.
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
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;

    static
    {
        // This must come first: it fills every ajc$tjp field, and initLogger below is handed
        // ajc$tjp_12.
        ajc$preClinit();
        // The aspect instance is created from this class's fully qualified name and then given the
        // static-initialization part to set up its logger.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType");
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.initLogger(ajc$tjp_12);
    }

    /**
     * The constructor sets no fields, so all five payload fields start null; it only reports entry
     * and exit.
     */
    public Business_Process_Attachment_DataType()
    {
        // Factory.makeJP pairs the prepared static part with this object as both the executing
        // object and the target; the getters pass no arguments.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorExit(joinPoint);
        }
        catch (Throwable throwable)
        {
            // A Throwable raised inside the try is reported to the aspect and then rethrown
            // unchanged, so the caller still sees it.
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Every getter follows this pattern: the field is read into result first, so the exit trace
     * logs exactly the value that is returned.
     */
    public File_Name_type1 getFile_Name()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            File_Name_type1 result = this.localFile_Name;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public void setFile_Name(File_Name_type1 param)
    {
        // The setters pass param to makeJP, so the entry trace can see the new value before it is
        // stored.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localFile_Name = param;
            // The exit is traced with null as its result because the method is void.
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public String getEvent_Attachment_Description()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            String result = this.localEvent_Attachment_Description;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public void setEvent_Attachment_Description(String param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localEvent_Attachment_Description = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public Event_Attachment_CategoryObjectType getEvent_Attachment_Category_Reference()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            Event_Attachment_CategoryObjectType result = this.localEvent_Attachment_Category_Reference;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public void setEvent_Attachment_Category_Reference(Event_Attachment_CategoryObjectType param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_6, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localEvent_Attachment_Category_Reference = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * The DataHandler reference is returned as stored, not copied.
     */
    public javax.activation.DataHandler getFile()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            javax.activation.DataHandler result = this.localFile;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * The DataHandler is stored as given; passing null clears the file content.
     */
    public void setFile(javax.activation.DataHandler param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_8, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localFile = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public Content_Type_type1 getContent_Type()
    {
        JoinPoint joinPoint =Factory.makeJP(ajc$tjp_9, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            Content_Type_type1 result = this.localContent_Type;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public void setContent_Type(Content_Type_type1 param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_10, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localContent_Type = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * This satisfies XmlRequest. Like the accessors, it passes result to traceMethodExit before
     * returning it, and it reads none of the five payload fields.
     */
    @Override
    public String toXml()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            String result = null;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * This gives outside code the same per-class aspect instance that the static initializer
     * created and that every traced member here calls.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds one static part per traced member from a Factory bound to this class and its source
     * file name. Each signature lists the member name, its declaring type, its parameter types and
     * names, and its return type, so traces can name the member.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("Business_Process_Attachment_DataType.java", Business_Process_Attachment_DataType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", ""), 8);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getFile_Name", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "eldevan.connector.workday.xml.staffing.File_Name_type1"), 39);
        // The assignment order here does not matter, because no static part is read until
        // ajc$preClinit returns.
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setContent_Type", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "eldevan.connector.workday.xml.staffing.Content_Type_type1", "param", "", "void"), 115);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "java.lang.String"), 121);
        // This staticinitialization part is the one the static block passes to initLogger.
        ajc$tjp_12 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType"), 0);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setFile_Name", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "eldevan.connector.workday.xml.staffing.File_Name_type1", "param", "", "void"), 47);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getEvent_Attachment_Description", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "java.lang.String"), 55);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setEvent_Attachment_Description", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "java.lang.String", "param", "", "void"), 63);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getEvent_Attachment_Category_Reference", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "eldevan.connector.workday.xml.staffing.Event_Attachment_CategoryObjectType"), 72);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setEvent_Attachment_Category_Reference", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "eldevan.connector.workday.xml.staffing.Event_Attachment_CategoryObjectType", "param", "", "void"), 80);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getFile", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "javax.activation.DataHandler"), 90);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setFile", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "javax.activation.DataHandler", "param", "", "void"), 98);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContent_Type", "eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType", "", "", "", "eldevan.connector.workday.xml.staffing.Content_Type_type1"), 107);
    }
}
