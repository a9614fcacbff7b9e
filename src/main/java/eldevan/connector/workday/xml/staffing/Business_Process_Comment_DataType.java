/*
 * Renders the comment element of a staffing business-process request from an optional comment
 * string and an optional worker reference. Callers set the values through the accessors, and toXml
 * later reads both fields: it escapes the comment and passes the worker part to
 * WorkerObjectType.toXml. Every constructor and method reports entry, then either exit with its
 * result or a thrown Throwable, to one class-wide ConnectorTracingAspect instance. The static join
 * point parts it uses must be filled by ajc$preClinit before that aspect's logger is initialized.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Business_Process_Comment_DataType implements XmlRequest
{
    /**
     * Both fields are optional. A null field leaves its element out of toXml, and when both are
     * null the output is just "<bsvc:Comment_Data>\n</bsvc:Comment_Data>\n".
     */
    protected String localComment;
    protected WorkerObjectType localWorker_Reference;

    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * The static parts map as follows: tjp_0 is the constructor, tjp_1 to tjp_4 are the getter and
     * setter pairs in declaration order, tjp_5 is toXml and tjp_6 is the static initializer.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    static {
        // This runs before the aspect is created so that ajc$tjp_6 is already set when initLogger
        // receives it.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType");
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.initLogger(ajc$tjp_6);
    }

    /**
     * The constructor sets no fields, so both start null and toXml would write only the empty
     * wrapper.
     */
    public Business_Process_Comment_DataType()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorExit(joinPoint);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceConstructorThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * The getter returns the raw text as stored, not the escaped form that toXml writes.
     */
    public String getComment()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            String result = this.localComment;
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
     * The text is stored unescaped; escaping happens only when toXml runs, so setting "a<b" and
     * reading it back yields "a<b".
     */
    public void setComment(String param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localComment = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public WorkerObjectType getWorker_Reference()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            WorkerObjectType result = this.localWorker_Reference;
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
     * Storing null here drops the worker element from later toXml output.
     */
    public void setWorker_Reference(WorkerObjectType param)
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            this.localWorker_Reference = param;
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    @Override
    public String toXml()
    {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodEntry(joinPoint);
            // Output order: the wrapper opens, then the escaped comment if any, then the worker reference
            // if any, then the wrapper closes. Each tag written here ends with a newline.
            StringBuilder sb =new StringBuilder();
            sb.append("<bsvc:Comment_Data>\n");
            // The comment is escaped before formatting so that markup in it stays text; for
            // example "a<b & c" becomes "a&lt;b &amp; c". The pattern holds no single quotes, so
            // MessageFormat inserts the argument literally.
            if (this.localComment != null)
            {
                sb.append(MessageFormat.format("<bsvc:Comment>{0}</bsvc:Comment>\n", escapeXml(this.localComment)));
            }
            if (this.localWorker_Reference != null)
            {
                // The worker markup is inserted as returned, with no escaping here, and it carries
                // whatever line endings WorkerObjectType.toXml produces.
                sb.append(this.localWorker_Reference.toXml());
            }
            sb.append("</bsvc:Comment_Data>\n");
            String result = sb.toString();
            // The exit trace receives the complete XML string that is returned.
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodExit(joinPoint, result);
            return result;
        }
        catch (Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance.traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    // Escapes XML markup characters in element text; null is passed through unchanged.
    private static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The initial capacity is the input length, and escapes only make the text longer: for
        // example "a&b" (3 chars) becomes "a&amp;b" (7 chars), which simply grows the builder.
        StringBuilder sb = new StringBuilder(text.length());
        // The loop walks UTF-16 units one at a time; surrogate halves never match a case, so
        // characters outside the BMP are copied through intact.
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Both quote kinds are replaced as well, so the escaped text is also valid inside
                // a quoted attribute value.
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the per-class aspect instance that the static initializer created and that every
     * traced member in this class calls.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds one static part per traced member, each with a signature naming the member, its
     * declaring type, its parameter types and names, and its return type; all of them must exist
     * before any JoinPoint is made.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("Business_Process_Comment_DataType.java", Business_Process_Comment_DataType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getComment", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "", "", "", "java.lang.String"), 26);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setComment", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "java.lang.String", "param", "", "void"), 34);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWorker_Reference", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "", "", "", "eldevan.connector.workday.xml.staffing.WorkerObjectType"), 43);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWorker_Reference", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "eldevan.connector.workday.xml.staffing.WorkerObjectType", "param", "", "void"), 51);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType", "", "", "", "java.lang.String"), 57);
        // This part describes the static initializer and is passed to initLogger.
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType"), 0);
    }
}
