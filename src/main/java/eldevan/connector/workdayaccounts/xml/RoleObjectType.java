/*
 * Collects role identifiers and renders them inside one Non_Worker_Reference element, passing each
 * ID element to RoleObjectIDType.toXML. The IDs are kept in an array that setID replaces whole and
 * addID grows by one entry at a time, copying through the static toList helper. Each traced member
 * reports entry, exit and any throwable through a per-class tracing aspect instance. The static
 * setup runs in a fixed order: join point descriptors first, then the aspect instance, then its
 * logger.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The wrapper element is written even when there are no IDs.
 */
public class RoleObjectType implements WorkdayAccountsXMLRequest
    {
	
    private static ConnectorTracingAspect tracingAspectInstance;
    
    public RoleObjectType() {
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
     * Null until setID or addID runs; null and an empty array both render an empty wrapper.
     */
    protected RoleObjectIDType localID[] ;


    public RoleObjectIDType[] getID()
    {
    	JoinPoint point = Factory.makeJP(joinPoint1, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		// Returns the held array itself, not a copy, so changing its elements changes what
    		// toXML writes.
    		RoleObjectIDType[] ret = this.localID;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

    protected void validateID (RoleObjectIDType[] param)
    {
    	JoinPoint point = Factory.makeJP(joinPoint2, (Object) this, (Object) this, (Object) param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}

    }

    /**
     * The array is kept by reference as given, and null is accepted and clears the IDs; validateID
     * runs before the field is written, so a throw from it leaves the old array in place.
     */
    public void setID (RoleObjectIDType[] param)
    {
    	JoinPoint point = Factory.makeJP(joinPoint3, (Object) this, (Object) this, (Object) param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		validateID(param);

    		this.localID = param;
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}

    }

    public void addID (RoleObjectIDType param)
    {
    	JoinPoint point = Factory.makeJP(joinPoint4, this, this, param);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	
    		// Starting from an empty array lets the copy below work the same way for the first ID
    		// as for later ones.
    		if (localID == null) {
    			localID = new RoleObjectIDType[] {};
    		}

        
    		// toList returns a new ArrayList, so adding to it leaves the old array untouched; for
    		// example, with two IDs held the list grows to three entries and a new three-element
    		// array replaces the field.
    		List list =
    			RoleObjectType.toList(localID);
    		list.add(param);
    		// An array of exactly the list's size is filled and returned by toArray, which keeps
    		// the cast valid; an array handed out earlier by getID keeps its old contents, and a
    		// null param becomes a null element.
    		localID = (RoleObjectIDType[])list.toArray(
    				new RoleObjectIDType[list.size()]);
        
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

     /**
      * Static, so its join point passes null for this and target and carries the array as its only
      * argument. It returns a new, mutable raw ArrayList holding the array's elements in order, or
      * an empty one when the array is null.
      */
     public static List toList(Object[] array) {
    	JoinPoint point = Factory.makeJP(joinPoint5, (Object) null, (Object) null, (Object) array);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	 
    		java.util.List ret;
    	
    		if(array != null){
    			ArrayList list = new ArrayList();
    			for (int i = 0;i<array.length;i++){
    				list.add(array[i]);
    			}
    			ret = list;
    		}else{
    			ret = new ArrayList();
    		}
    	
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}

    }
   

     @Override
     public String toXML() {
    	JoinPoint point = Factory.makeJP(joinPoint6, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
     	
    		// Produces e.g.
    		//<bsvc:Non_Worker_Reference>
    		//<bsvc:ID bsvc:type="Role_ID">SF Basic User</bsvc:ID>
    		//</bsvc:Non_Worker_Reference>
    		StringBuilder roleObjectTypeString = new StringBuilder();
    		// The wrapper tags end with CRLF, as each ID element does.
    		roleObjectTypeString.append("<bsvc:Non_Worker_Reference>\r\n");
    		if (this.localID != null){
     		
    			// IDs are rendered in array order; each element must be non-null because toXML is
    			// called on it, and an element missing its value or type adds nothing.
    			for (RoleObjectIDType roleObjectIDType : this.localID)
    			{
    				roleObjectTypeString.append(roleObjectIDType.toXML());	
    			}
     		
    		}
    		roleObjectTypeString.append("</bsvc:Non_Worker_Reference>\r\n");
     	
    		String ret = roleObjectTypeString.toString();
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ret);
    		return ret;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
     }
     

    /**
     * Descriptors for the seven traced members, namely the constructor, getID, validateID, setID,
     * addID, toList and toXML, plus joinPoint7 for the static initializer, which is used only for
     * logger setup.
     */
    private static JoinPoint.StaticPart joinPoint0;
    private static JoinPoint.StaticPart joinPoint1;
    private static JoinPoint.StaticPart joinPoint2;
    private static JoinPoint.StaticPart joinPoint3;
    private static JoinPoint.StaticPart joinPoint4;
    private static JoinPoint.StaticPart joinPoint5;
    private static JoinPoint.StaticPart joinPoint6;
    private static JoinPoint.StaticPart joinPoint7;

	static {
    	// This runs before the aspect instance is created and before initLogger reads joinPoint7,
    	// which would still be null otherwise.
    	initJoinPoints();
    	tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.RoleObjectType");
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint7);
}

	// Looked up by name by the per-type tracing aspect
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
	{
    		return tracingAspectInstance ;
	}
	private static void initJoinPoints()
	{
    	// Each descriptor pairs a join point kind with a signature holding the member name,
    	// declaring type, parameter types and names, and return type; array types are given in JVM
    	// descriptor form.
    	Factory factory = new Factory("RoleObjectType.java", RoleObjectType.class);
    	joinPoint0 = factory.makeSJP("constructor-execution" , factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "", "", ""),7);
    	joinPoint1 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "getID", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "", "", "", "[Leldevan.connector.workdayaccounts.xml.RoleObjectIDType;"),11);
    	joinPoint2 = factory.makeSJP("method-execution" , factory.makeMethodSig("4", "validateID", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "[Leldevan.connector.workdayaccounts.xml.RoleObjectIDType;", "param", "", "void"),15);
    	joinPoint3 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "setID", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "[Leldevan.connector.workdayaccounts.xml.RoleObjectIDType;", "param", "", "void"),18);
    	joinPoint4 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "addID", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "eldevan.connector.workdayaccounts.xml.RoleObjectIDType", "param", "", "void"),23);
    	joinPoint5 = factory.makeSJP("method-execution" , factory.makeMethodSig("9", "toList", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "[Ljava.lang.Object;", "array", "", "java.util.List"),39);
    	joinPoint6 = factory.makeSJP("method-execution" , factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "", "", "", "java.lang.String"),52);
    	joinPoint7 = factory.makeSJP("staticinitialization" , factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.RoleObjectType"),0);
	}
}
