/*
 * Holds one BigDecimal session timeout in minutes and renders it as a bsvc:Session_Timeout_Minutes
 * XML element for a request. The setter stores a value only when it lies below an upper bound:
 * convertToStandardDecimalNotation builds that bound from an exponent string, and compare checks
 * the value against it in double arithmetic. Any other value throws. toXML writes the element only
 * once a value has been stored. Apart from toString and the two static tracing helpers, every
 * member builds a JoinPoint from a static part and reports entry, exit or a throw to one
 * ConnectorTracingAspect instance shared by the class, so the static block must finish before any
 * of them run.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class Session_Timeout_Minutes_type3 implements WorkdayAccountsXMLRequest
{
    /**
     * Null until the setter succeeds. While it is null, toXML returns an empty string and toString
     * returns "null".
     */
    protected BigDecimal localSession_Timeout_Minutes_type2;
    /**
     * Assigned once in the static block and read only through the accessor below, which every
     * traced method uses.
     */
    private static transient ConnectorTracingAspect tracingAspectInstance;
    /**
     * Each static part describes one traced member and is filled by initJoinPoints before first
     * use. At each call, Factory.makeJP pairs it with the current object and arguments.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart constructorJp;
    private static org.aspectj.lang.JoinPoint.StaticPart getterJp;
    private static org.aspectj.lang.JoinPoint.StaticPart setterJp;
    private static org.aspectj.lang.JoinPoint.StaticPart convertJp;
    private static org.aspectj.lang.JoinPoint.StaticPart compareJp;
    private static org.aspectj.lang.JoinPoint.StaticPart toXmlJp;
    private static org.aspectj.lang.JoinPoint.StaticPart initJp;

    public Session_Timeout_Minutes_type3()
    {
        // Entry and exit are reported back to back because the constructor has no other work, so
        // the catch can only see a failure raised by the tracing calls themselves.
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

    public BigDecimal getSession_Timeout_Minutes_type2()
    {
        JoinPoint joinPoint = Factory.makeJP(getterJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            BigDecimal bigDecimal = this.localSession_Timeout_Minutes_type2;
            // The exit trace receives the same reference the caller gets, including null when
            // nothing has been set.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, bigDecimal);
            return bigDecimal;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public void setSession_Timeout_Minutes_type2(BigDecimal bigDecimal)
    {
        // The argument goes into the JoinPoint, so the entry trace records the requested value
        // even when it is rejected.
        JoinPoint joinPoint = Factory.makeJP(setterJp, this, this, bigDecimal);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);

            // The bound is written as a power-of-ten exponent. convertToStandardDecimalNotation
            // turns "3" into 10^3, BigDecimal 1000.0, whose plain string is "1000.0".
            String maxExclusive = "3";
            maxExclusive = convertToStandardDecimalNotation(maxExclusive).toPlainString();

            // compare returns value minus bound, so only values strictly below 1000.0 are stored.
            // For example, 999.5 gives -0.5 and is kept, while 1000 gives 0 and is rejected. A
            // null argument throws NullPointerException inside compare and leaves the field
            // unchanged.
            if (compare(bigDecimal, maxExclusive) < 0)
            {
                this.localSession_Timeout_Minutes_type2 = bigDecimal;
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
                return;
            }

            else
            {
                // The field keeps its previous value. The catch below traces this exception and
                // rethrows it unchanged.
                throw new RuntimeException("Input values do not follow defined XSD restrictions");
            }

        }

        catch(Throwable throwable)
        {
            // The rejection above, failures inside compare and failures in the tracing calls all
            // pass through here before being rethrown.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    @Override
    public String toString()
    {
        // Not traced. BigDecimal.toString may use exponent notation such as 1E+3, unlike the plain
        // string that toXML writes.
        return String.valueOf(localSession_Timeout_Minutes_type2);
    }

    public static BigDecimal convertToStandardDecimalNotation(String input)
    {
        // Static, so the JoinPoint has no this or target, only the input string.
        JoinPoint joinPoint = Factory.makeJP(convertJp, null, null, input);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            BigDecimal bigDecimal = null;
            // Null or empty input yields null instead of an exception. The setter calls
            // toPlainString on the result, so it depends on a non-empty bound string.
            if (input != null && !(input.equals("")))
            {
                // A leading plus sign is removed before parsing.
                if (input.startsWith("+"))
                {
                    input = input.substring(1);
                }

                // The input is read as an integer exponent: "2" gives 100.0, "-1" gives 0.1, and
                // "1.5" makes Integer.parseInt throw NumberFormatException. BigDecimal.valueOf
                // uses the Double.toString form, so 1000.0 keeps one fraction digit.
                bigDecimal = BigDecimal.valueOf(Math.pow(10, Integer.parseInt(input)));
            }

            BigDecimal traceJpObject = bigDecimal;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public static double compare(BigDecimal input1, String input2)
    {
        JoinPoint joinPoint = Factory.makeJP(compareJp, null, null, input1, input2);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Both sides are compared as doubles, so digits beyond double precision are lost. For
            // example, 999.99999999999999999 rounds to 1000.0 and gives a difference of 0. A null
            // input1 or input2 throws NullPointerException, and non-numeric input2 throws
            // NumberFormatException.
            double tempValue1 = input1.doubleValue();
            double tempValue2 = Double.parseDouble(input2);
            double difference = tempValue1 - tempValue2;
            double traceJpObject = difference;
            // Conversions.doubleObject boxes the primitive result because the exit trace takes an
            // Object.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.doubleObject(traceJpObject));
            return traceJpObject;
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

            // With no value set, the result is an empty string, so the element is omitted instead
            // of written empty.
            if (localSession_Timeout_Minutes_type2 != null)
            {
                // The BigDecimal is passed to MessageFormat as its plain string, so the text keeps
                // every fraction digit and uses no locale separators. Each element ends with CRLF.
                retval.append(MessageFormat.format("<bsvc:Session_Timeout_Minutes>{0}</bsvc:Session_Timeout_Minutes>\r\n", this.localSession_Timeout_Minutes_type2.toPlainString()));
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
     * Returns whatever the static block stored. Each traced method fetches the aspect here on
     * every call.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return tracingAspectInstance;
    }

    private static void initJoinPoints()
    {
        // The Factory is bound to this class and its source file name. Each makeSJP call records a
        // join-point kind plus a signature (modifiers, member name, declaring type, parameter
        // types and names, return type) for trace output.
        Factory factory = new Factory("Session_Timeout_Minutes_type3.java", Session_Timeout_Minutes_type3.class);
        constructorJp = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "", "", ""), 6);
        getterJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSession_Timeout_Minutes_type2", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "", "", "", "java.math.BigDecimal"), 10);
        setterJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSession_Timeout_Minutes_type2", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "java.math.BigDecimal", "param", "", "void"), 18);
        convertJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "convertToStandardDecimalNotation", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "java.lang.String", "s", "", "java.math.BigDecimal"), 34);
        compareJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "compare", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "java.math.BigDecimal:java.lang.String", "binBigDecimal:value", "", "double"), 44);
        toXmlJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3", "", "", "", "java.lang.String"), 50);
        // No method uses this static part. It is passed to initLogger in the static block.
        initJp = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3"), 0);
    }

    static
    {
        // Order matters. initJp must exist before initLogger receives it, and the aspect must be
        // stored before the accessor is used on the next line or by any constructor or method.
        initJoinPoints();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Session_Timeout_Minutes_type3");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJp);
    }

}
