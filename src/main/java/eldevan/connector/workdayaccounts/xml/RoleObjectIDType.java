/*
 * Holds one role identifier value and its type, and renders them together as a single ID element
 * for a request body. The type object's toXML writes the opening tag with the escaped type
 * attribute. This class then appends the escaped value and the closing tag, and writes nothing
 * unless both fields are set. The constructor and each method other than toString and escapeXml
 * report entry, exit and any throwable to one tracing aspect instance held in a static field. The
 * static initializer builds the join point descriptors before creating that instance and setting
 * up its logger, because every later trace call uses both.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A mutable bean with no validation in its setters; either field may stay null, and toXML then
 * returns an empty string.
 */
public class RoleObjectIDType implements WorkdayAccountsXMLRequest
{
    /**
     * Set once in the static initializer; every tracing call reaches it through the localAspectOf
     * accessor below.
     */
    private static ConnectorTracingAspect tracingAspectInstance;
    
    public RoleObjectIDType() {
    	// The join point pairs the static constructor descriptor with this instance as both this
    	// and target, so each trace record names the instance it belongs to.
    	JoinPoint point = Factory.makeJP(joinPoint0, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
    		throw e;
    	}
    }

    /**
     * The role ID text, stored raw; escaping happens only when toXML writes it.
     */
    protected String localString;

    public String getString()
    {
    	JoinPoint point = Factory.makeJP(joinPoint1, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		String ret = this.localString;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

    public void setString(String param)
    {
    	// The argument goes into the join point, so the entry trace can carry the new value.
    	JoinPoint point = Factory.makeJP(joinPoint2, this, this, param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		this.localString = param;
        
    		// A void method reports null as its traced result.
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

 
    /**
     * Not traced; a null value yields the text "null" instead of throwing.
     */
    public String toString() {
    	return String.valueOf(localString);
    }


    /**
     * Supplies the opening tag of the ID element that toXML writes.
     */
    protected RoleReferenceEnumeration localType ;

    public RoleReferenceEnumeration getType()
    {
    	JoinPoint point = Factory.makeJP(joinPoint3, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		RoleReferenceEnumeration ret = this.localType;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }
    
    public void setType(RoleReferenceEnumeration param)
    {
    	JoinPoint point = Factory.makeJP(joinPoint4, this, this, param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		this.localType = param;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

    @Override
    public String toXML() {
    	JoinPoint point = Factory.makeJP(joinPoint5, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		StringBuilder roleObjectIDTypeString = new StringBuilder(); 
    		// With either field null the builder stays empty and an empty string is returned.
    		if ((this.localString != null) && (this.localType != null)){
    			// The type renders the opening tag, including its escaped type attribute, and the
    			// value text follows directly after it with no separator.
    			roleObjectIDTypeString.append(this.localType.toXML());
    			// The value is passed as a MessageFormat argument, not put into the pattern, so
    			// braces and quotes in it are not read as format syntax. With type "Role_ID" and
    			// value "A&B" the output is <bsvc:ID bsvc:type="Role_ID">A&amp;B</bsvc:ID>
    			// followed by CRLF.
    			roleObjectIDTypeString.append (
    					MessageFormat.format("{0}</bsvc:ID>\r\n", 
    							escapeXml(this.localString))
    			);
    		}
    	
    		String ret = roleObjectIDTypeString.toString();
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }
    

    /**
     * Replaces the five XML special characters with entities, so the result fits element text or a
     * double-quoted attribute; "a<b" becomes "a&lt;b". The value must not be null, because
     * value.length() runs first; toXML checks before calling.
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
     * Static descriptors for the six traced members, namely the constructor, the four accessors
     * and toXML, plus one for the static initializer; initJoinPoints fills them in, and joinPoint6
     * is used only to set up the logger.
     */
    private static JoinPoint.StaticPart joinPoint0;
    private static JoinPoint.StaticPart joinPoint1;
    private static JoinPoint.StaticPart joinPoint2;
    private static JoinPoint.StaticPart joinPoint3;
    private static JoinPoint.StaticPart joinPoint4;
    private static JoinPoint.StaticPart joinPoint5;
    private static JoinPoint.StaticPart joinPoint6;

	static {
    	// This must run first, because the initLogger call below reads joinPoint6, which stays
    	// null until initJoinPoints runs.
    	initJoinPoints();
    	// The instance has to exist before localAspectOf is called on the next line; swapping the
    	// two lines would call initLogger on null.
    	tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.RoleObjectIDType");
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint6);
}

	// Looked up by name by the per-type tracing aspect
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
	{
    		return tracingAspectInstance ;
	}
	private static void initJoinPoints()
	{
    	// The factory stamps each descriptor with the source file name and class; each makeSJP
    	// call pairs a join point kind with a signature built from the member name, declaring
    	// type, parameter types, parameter names and return type.
    	Factory factory = new Factory("RoleObjectIDType.java", RoleObjectIDType.class);
    	joinPoint0 = factory.makeSJP("constructor-execution" , factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "", "", ""),7);
    	joinPoint1 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "getString", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "", "", "", "java.lang.String"),20);
    	joinPoint2 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "setString", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "java.lang.String", "param", "", "void"),24);
    	joinPoint3 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "getType", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "", "", "", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration"),32);
    	joinPoint4 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "setType", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration", "param", "", "void"),36);
    	joinPoint5 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "", "", "", "java.lang.String"),42);
    	joinPoint6 = factory.makeSJP("staticinitialization" , factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType"),0);
	}
}
