/*
 * Pairs one identifier string with an identifier type and writes them as XML for a request. The
 * two setters store their parts independently. toXML produces output only when both parts are set:
 * it places the type's own XML directly before the XML-escaped value and closes with a bsvc:ID end
 * tag. Apart from toString, escapeXml and the static tracing helpers, every member reports entry,
 * exit and throws to a ConnectorTracingAspect instance. The static initializer creates that
 * instance once for the class, together with the join-point static parts, so that block runs
 * before any of these members.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Unique_IdentifierObjectIDType implements WorkdayAccountsXMLRequest
{
    /**
     * Holds the raw, unescaped value. Escaping happens only when toXML writes it.
     */
    protected String localString;
    /**
     * Supplies the XML placed before the value. While it is null, toXML writes nothing even if
     * localString is set.
     */
    protected Unique_IdentifierReferenceEnumeration localType;
    private static transient ConnectorTracingAspect tracingAspectInstance;
    private static org.aspectj.lang.JoinPoint.StaticPart constructorJp;
    private static org.aspectj.lang.JoinPoint.StaticPart getStringJp;
    private static org.aspectj.lang.JoinPoint.StaticPart setStringJp;
    private static org.aspectj.lang.JoinPoint.StaticPart getTypeJp;
    private static org.aspectj.lang.JoinPoint.StaticPart setTypeJp;
    private static org.aspectj.lang.JoinPoint.StaticPart toXmlJp;
    private static org.aspectj.lang.JoinPoint.StaticPart initJp;

    public Unique_IdentifierObjectIDType()
    {
        // The constructor body holds only tracing, so the catch can see only failures from the
        // aspect calls.
        JoinPoint joinPoint = Factory.makeJP(constructorJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public String getString()
    {
        JoinPoint joinPoint = Factory.makeJP(getStringJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);

            // Returns the stored reference as it is, including null.
            String traceJpObject = localString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public void setString(String param)
    {
        JoinPoint joinPoint = Factory.makeJP(setStringJp, this, this, param);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // No validation or escaping happens here. Any string, including null or one containing
            // markup characters, is stored.
            this.localString = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    @Override
    public String toString()
    {
        // Not traced. It shows only the raw value ("null" when unset) and ignores localType.
        return String.valueOf(localString);
    }

    public Unique_IdentifierReferenceEnumeration getType()
    {
        JoinPoint joinPoint = Factory.makeJP(getTypeJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);

            Unique_IdentifierReferenceEnumeration traceJpObject = localType;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public void setType(Unique_IdentifierReferenceEnumeration param)
    {
        JoinPoint joinPoint = Factory.makeJP(setTypeJp, this, this, param);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Stored as given. A null type is allowed and suppresses toXML output.
            this.localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    @Override
    public String toXML()
    {
        JoinPoint joinPoint = Factory.makeJP(toXmlJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            StringBuilder retval = new StringBuilder();

            // Both parts are required. An object with only one of them set contributes an empty
            // string to the enclosing XML.
            if (localString != null && localType != null)
            {
                // Whatever localType.toXML() returns is placed directly before the value. This
                // method itself writes only the escaped value, the closing </bsvc:ID> tag and
                // CRLF.
                retval.append(localType.toXML());
                // The escaped text is a MessageFormat argument, not part of the pattern, so braces
                // or apostrophes in it are copied literally. For example, the value R&D becomes
                // R&amp;D</bsvc:ID> followed by CRLF.
                retval.append(MessageFormat.format("{0}</bsvc:ID>\r\n", escapeXml(this.localString)));
            }

            String traceJpObject = retval.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    /**
     * Replaces the five XML predefined entities, for example a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Existing entities are escaped again: &amp; becomes &amp;amp;. A
     * null value throws NullPointerException, so callers check first.
     */
    private static String escapeXml(String value)
    {
        // Capacity starts at the input length, and the builder grows when entities lengthen the
        // text.
        StringBuilder escaped = new StringBuilder(value.length());

        // Works one UTF-16 char at a time. Surrogate pairs and all other characters except the
        // five listed pass through unchanged.
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Returns the instance stored by the static block. Every traced method calls this on each
     * invocation.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return tracingAspectInstance;
    }

    private static void initJoinPoints()
    {
        // The Factory is bound to this class and its source file name. Each signature lists
        // modifiers, member name, declaring type, parameter types and names, and return type for
        // trace output.
        Factory factory = new Factory("Unique_IdentifierObjectIDType.java", Unique_IdentifierObjectIDType.class);
        constructorJp = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "", "", ""), 5);
        getStringJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "", "", "", "java.lang.String"), 11);
        setStringJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "java.lang.String", "param", "", "void"), 15);
        getTypeJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "", "", "", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration"), 23);
        setTypeJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration", "param", "", "void"), 27);
        toXmlJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "", "", "", "java.lang.String"), 32);
        initJp = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType"), 0);
    }

    static
    {
        // initJoinPoints runs first because initLogger needs initJp. The aspect is stored before
        // the accessor is called on the next line.
        initJoinPoints();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJp);
    }

}
