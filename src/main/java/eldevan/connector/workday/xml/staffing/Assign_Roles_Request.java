/*
 * Wraps an Assign_Roles_RequestType in a bsvc:Assign_Roles_Request element. The element's
 * bsvc:version attribute comes from the inner object's localVersion field, or from the literal
 * v32.1 when that field or the inner object is null. toXml writes the opening tag, appends the
 * inner object's own XML, and then closes the element, so the inner object supplies the body and
 * this class supplies only the envelope. The constructor, the accessors and toXml report entry,
 * exit and any throwable to a ConnectorTracingAspect held in a static field. The static
 * initializer creates that aspect after building the join-point descriptors.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Assign_Roles_Request implements XmlRequest{
	/**
	 * Null until setAssign_Roles_Request is called; in that state toXml still emits a complete
	 * element with the default version and an empty body.
	 */
	protected Assign_Roles_RequestType localAssign_Roles_Request;

	/**
	 * Static descriptors for the constructor (0), getter (1), setter (2), toXml (3) and static
	 * initialization (4), filled in by ajc$preClinit before the aspect is created.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;

	public Assign_Roles_RequestType getAssign_Roles_Request(){
		// The JoinPoint is built before the try, so a failure inside makeJP is not reported
		// through traceMethodThrow.
		JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
			Assign_Roles_RequestType result = localAssign_Roles_Request;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
			return result;
		} catch (Throwable throwable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
			// Rethrowing a Throwable compiles without a throws clause because the try body can
			// raise only unchecked exceptions, and the caller receives the same exception object
			// after it is traced.
			throw throwable;
		}
	}

	public void setAssign_Roles_Request(Assign_Roles_RequestType param){
		JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
			// The reference is stored as given, so later changes made through param show up in the
			// next toXml call.
			this.localAssign_Roles_Request = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
		} catch (Throwable throwable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
			throw throwable;
		}
	}
	@Override
	public String toXml(){
		JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
			// With no inner object the result is an opening tag with bsvc:version="v32.1", a
			// newline, and the closing tag.
			StringBuilder xml = new StringBuilder();
			// Use the request's version if set, otherwise fall back to the default version
			if (localAssign_Roles_Request != null && localAssign_Roles_Request.localVersion != null) {
				// The version is escaped because it sits inside a double-quoted attribute, so 1"2
				// becomes 1&quot;2. MessageFormat reads a single quote in the pattern as a quote
				// mark, so any apostrophe added to the pattern text must be doubled. Arguments are
				// not affected.
				xml.append(MessageFormat.format("<bsvc:Assign_Roles_Request bsvc:version=\"{0}\">\n", escapeXml(localAssign_Roles_Request.localVersion)));
			} else {
				// The default goes through neither escapeXml nor any other escaping, so it must
				// stay free of XML special characters.
				xml.append(MessageFormat.format("<bsvc:Assign_Roles_Request bsvc:version=\"{0}\">\n", "v32.1"));
			}
			if (localAssign_Roles_Request != null){
				// The inner object writes only child elements; its version appears solely in the
				// attribute written above.
				xml.append(localAssign_Roles_Request.toXml());
			}
			xml.append("</bsvc:Assign_Roles_Request>\n");
			String result = xml.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
			return result;
		} catch (Throwable throwable) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
			throw throwable;
		}
	}
	/**
	 * Replaces the five predefined XML entity characters, so a<b&'c becomes a&lt;b&amp;&apos;c.
	 * value must not be null. The initial capacity is only a hint and grows as entities lengthen
	 * the text.
	 */
	private static String escapeXml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Assigned once during class initialization; every traced member reads it through the accessor
	 * below.
	 */
	private static ConnectorTracingAspect tracingAspectInstance;
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
	{
		return tracingAspectInstance;
	}
	static {
		// ajc$preClinit has to run first, because initLogger on the next line receives ajc$tjp_4
		// and each makeJP call needs its static part, all of which are null before it runs.
		ajc$preClinit();
		// The aspect instance is created with this class's fully qualified name.
		tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Assign_Roles_Request");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
	}

    private static void ajc$preClinit()
    {
        // The Factory records the source file name and the class that every static part below
        // describes.
        Factory factory = new Factory("Assign_Roles_Request.java", Assign_Roles_Request.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Assign_Roles_Request", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAssign_Roles_Request", "eldevan.connector.workday.xml.staffing.Assign_Roles_Request", "", "", "", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType"), 22);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAssign_Roles_Request", "eldevan.connector.workday.xml.staffing.Assign_Roles_Request", "eldevan.connector.workday.xml.staffing.Assign_Roles_RequestType", "param", "", "void"), 32);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Assign_Roles_Request", "", "", "", "java.lang.String"), 36);
        ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Assign_Roles_Request"), 0);
    }

    /**
     * Fields keep their default null; the constructor only reports entry and exit to the aspect.
     */
    public Assign_Roles_Request()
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
