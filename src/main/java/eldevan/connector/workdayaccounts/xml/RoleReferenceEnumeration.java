/*
 * Holds the type name of a role identifier and renders the opening ID tag, with that name escaped
 * into its type attribute. RoleObjectIDType.toXML appends the value and the closing tag directly
 * after this output. The constructor and accessors are traced through a per-class aspect instance,
 * with the same static setup order as the other request types.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Holds one free string; nothing here limits which type names are accepted.
 */
public class RoleReferenceEnumeration implements WorkdayAccountsXMLRequest
    {
    private static ConnectorTracingAspect tracingAspectInstance;

    public RoleReferenceEnumeration () {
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
     * The raw type name, escaped only when toXML writes it.
     */
    protected String localRoleReferenceEnumeration;

    public String getRoleReferenceEnumeration()
    {
    	JoinPoint point = Factory.makeJP(joinPoint1, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		String ret = this.localRoleReferenceEnumeration;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

    public void setRoleReferenceEnumeration(String param)
    {
    	// The new name is carried in the join point so the entry trace can record it.
    	JoinPoint point = Factory.makeJP(joinPoint2, this, this, param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		this.localRoleReferenceEnumeration = param;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

    /**
     * Not traced; a null name yields the text "null".
     */
    public String toString() {
    	return String.valueOf(this.localRoleReferenceEnumeration);
    }

     public String toXML() {
    		JoinPoint point = Factory.makeJP(joinPoint3, this, this);
    		try {
    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	 
    			StringBuilder roleReferenceEnumerationString = new StringBuilder();
    			// With no name set, the result is an empty string.
    			if (this.localRoleReferenceEnumeration != null){
    				// A double quote in the name is written as &quot;, so it cannot end the
    				// attribute. A single quote added to this pattern would be taken as
    				// MessageFormat quoting and dropped.
    				roleReferenceEnumerationString.append (
	    					MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", 
	    							escapeXml(this.localRoleReferenceEnumeration))
	    			);
    			}	
    		
    			String ret = roleReferenceEnumerationString.toString();
    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    			return ret;
    		} catch (Throwable e) {
    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    			throw e;
    		}
     }
     
    /**
     * Uses the same mapping as RoleObjectIDType.escapeXml; for example, R"&1 becomes
     * R&quot;&amp;1, which gives <bsvc:ID bsvc:type="R&quot;&amp;1">. The value must not be null,
     * and toXML checks this before calling.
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
     * Descriptors for the constructor, the getter, the setter and toXML, plus joinPoint4 for the
     * static initializer, which is used only to set up the logger.
     */
    private static JoinPoint.StaticPart joinPoint0;
    private static JoinPoint.StaticPart joinPoint1;
    private static JoinPoint.StaticPart joinPoint2;
    private static JoinPoint.StaticPart joinPoint3;
    private static JoinPoint.StaticPart joinPoint4;

    static {
    	// This must come first, because initLogger reads joinPoint4 and is reached through
    	// tracingAspectInstance, and both are null until these two lines run.
    	initJoinPoints();
    	tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration");
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint4);
}
    
    // Looked up by name by the per-type tracing aspect
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
	{
    		return tracingAspectInstance ;
	}
    
	private static void initJoinPoints()
	{
    	// The factory stamps each descriptor below with this source file name and class.
    	Factory factory = new Factory("RoleReferenceEnumeration.java", RoleReferenceEnumeration.class);
    	joinPoint0 = factory.makeSJP("constructor-execution" , factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration", "", "", ""),5);
    	joinPoint1 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "getRoleReferenceEnumeration", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration", "", "", "", "java.lang.String"),9);
    	joinPoint2 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "setRoleReferenceEnumeration", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration", "java.lang.String", "param", "", "void"),13);
    	joinPoint3 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration", "", "", "", "java.lang.String"),23);
    	joinPoint4 = factory.makeSJP("staticinitialization" , factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.RoleReferenceEnumeration"),0);
	}
}
