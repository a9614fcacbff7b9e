/*
 * Holds the parts of one account-add request element and renders them to XML: an optional version
 * attribute, a worker reference, a non-worker role reference and the account data. Each part is
 * set through its setter and is left out of the output while null. toXML writes the opening tag,
 * appends each present child's own toXML in a fixed order, then writes the closing tag, with CRLF
 * line ends. As in the wrapper class, the constructor, every accessor and toXML report entry, exit
 * or the thrown error to a ConnectorTracingAspect instance. The static initializer must have run
 * its three steps in order before any traced call.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("all")
public class Workday_Account_for_Worker_AddType implements WorkdayAccountsXMLRequest {
	
	/**
	 * Rendered first among the children. Nothing checks it against localNon_Worker_Reference, so
	 * when both are set, both appear in the output.
	 */
	protected Worker_ReferenceType localWorker_Reference;
	
	/**
	 * Rendered second, after the worker reference and before the account data.
	 */
	protected RoleObjectType localNon_Worker_Reference;
	
	/**
	 * Rendered last, just before the closing tag.
	 */
	protected Workday_Account_for_Worker_DataType localWorkday_Account_for_Worker_Data;
	
	/**
	 * Written into the opening tag's version attribute when non-null; when it is null, the tag
	 * carries no attribute at all.
	 */
	protected String localVersion;
	
	
	/**
	   * Getter method
	   * @return Worker_ReferenceType
	*/
	public  Worker_ReferenceType getWorker_Reference(){
		// Pairs the static part from ajc$preClinit with this instance, so the trace names both the
		// getter and the object it was called on.
		JoinPoint point = Factory.makeJP(tjpGetWorker_Reference, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			Worker_ReferenceType result = localWorker_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			// Rethrows the reported throwable unchanged. The try body throws nothing checked, so
			// no throws clause is needed.
			throw e;
		}
	}
	
	public Workday_Account_for_Worker_AddType(){
		// All fields start null, so a freshly built object renders only an opening tag without a
		// version and a closing tag.
		JoinPoint point = Factory.makeJP(tjpConstructor, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	
	
	   /**
	    * Setter method
	   * @param param Worker_Reference
	    */
	   public  void setWorker_Reference(Worker_ReferenceType param){
		   // The new value rides on the join point as its argument, so the entry trace can show
		   // it.
		   JoinPoint point = Factory.makeJP(tjpSetWorker_Reference, this, this, param);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   this.localWorker_Reference=param;
			   // The reported exit value is null because a setter returns nothing.
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	   

       
	/**
	   * Getter method
	   * @return RoleObjectType
	*/
	public  RoleObjectType getNon_Worker_Reference(){
		JoinPoint point = Factory.makeJP(tjpGetNon_Worker_Reference, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			RoleObjectType result = localNon_Worker_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	

	
	
	   /**
	    * Setter method
	   * @param param Non_Worker_Reference
	    */
	   public  void setNon_Worker_Reference(RoleObjectType param){
		   JoinPoint point = Factory.makeJP(tjpSetNon_Worker_Reference, this, this, param);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   this.localNon_Worker_Reference=param;
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	   

       
	/**
	   * Getter method
	   * @return Workday_Account_for_Worker_DataType
	*/
	public  Workday_Account_for_Worker_DataType getWorkday_Account_for_Worker_Data(){
		JoinPoint point = Factory.makeJP(tjpGetWorkday_Account_for_Worker_Data, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			Workday_Account_for_Worker_DataType result = localWorkday_Account_for_Worker_Data;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	

	
	
	   /**
	    * Setter method
	   * @param param Workday_Account_for_Worker_Data
	    */
	   public  void setWorkday_Account_for_Worker_Data(Workday_Account_for_Worker_DataType param){
		   JoinPoint point = Factory.makeJP(tjpSetWorkday_Account_for_Worker_Data, this, this, param);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   this.localWorkday_Account_for_Worker_Data=param;
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	   

       
	/**
	   * Getter method
	   * @return String
	*/
	public  String getVersion(){
		JoinPoint point = Factory.makeJP(tjpGetVersion, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String result = localVersion;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	

	
	
	   /**
	    * Setter method
	   * @param param version
	    */
	   public  void setVersion(String param){
		   // The string is stored as given, with no checks, and toXML later uses it as it stands.
		   JoinPoint point = Factory.makeJP(tjpSetVersion, this, this, param);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   this.localVersion=param;
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	   
	

		public String toXML(){
		   JoinPoint point = Factory.makeJP(tjpToXML, this, this);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   StringBuilder xml = new StringBuilder();
			   // Example: version "v1" gives <bsvc:Workday_Account_for_Worker_Add
			   // bsvc:version="v1"> followed by CRLF, while null gives the same tag without the
			   // attribute.
			   if (localVersion != null){
				   // MessageFormat replaces {0} with the version string as it stands. The pattern
				   // holds no single quotes, which MessageFormat would otherwise treat as quoting.
				   xml.append(MessageFormat.format("<bsvc:Workday_Account_for_Worker_Add bsvc:version=\"{0}\">\r\n", localVersion));
			   } else {
				   xml.append("<bsvc:Workday_Account_for_Worker_Add>\r\n");
			   }
			   // Children follow in a fixed order (worker reference, non-worker reference, then
			   // data), and each is appended only when it is non-null.
			   if(localWorker_Reference!=null){
				   xml.append(localWorker_Reference.toXML());
			   }
			   
			   if(localNon_Worker_Reference!=null){
				   xml.append(localNon_Worker_Reference.toXML());
			   }
			   
			   if(localWorkday_Account_for_Worker_Data!=null){
				   xml.append(localWorkday_Account_for_Worker_Data.toXML());
			   }
			   
			   // The closing tag is always written, so with every field null the result is just
			   // the two tag lines.
			   xml.append("</bsvc:Workday_Account_for_Worker_Add>\r\n");
			   String result = xml.toString();
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			   return result;
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	


    @SuppressWarnings({ "rawtypes", "unused" })
	private static transient ConnectorTracingAspect ajc$perSingletonInstance = null;
	
	static {
		// Runs first because initLogger below needs tjpStaticInit, which only ajc$preClinit
		// assigns. The aspect is then created before localAspectOf is called, so that call does
		// not return null.
		ajc$preClinit();
		ajc$perSingletonInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(Workday_Account_for_Worker_AddType.tjpStaticInit);
	}

    @SuppressWarnings({ "rawtypes", "unused" })
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$perSingletonInstance;
	}
	
	
	
	/**
	 * No initializers here: these fields are declared after the static block, so an initializer
	 * would run after ajc$preClinit and overwrite the parts it built with null.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private static JoinPoint.StaticPart 
	tjpStaticInit,
	tjpConstructor,
	tjpGetWorker_Reference,
	tjpSetWorker_Reference,
	tjpGetNon_Worker_Reference,
	tjpSetNon_Worker_Reference,
	tjpGetWorkday_Account_for_Worker_Data,
	tjpSetWorkday_Account_for_Worker_Data,
	tjpGetVersion,
	tjpSetVersion,
	tjpToXML;
	
	

    @SuppressWarnings({ "unused", "unchecked" })
	private static void ajc$preClinit() {
		//Create all the static join points
		Factory factory = new Factory("Workday_Account_for_Worker_AddType.java", Workday_Account_for_Worker_AddType.class);
		// Each makeSJP call pairs a member's kind with its signature. The field it fills is the
		// one that member passes to Factory.makeJP when it is traced.
		tjpConstructor = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", ""), 8);
		tjpGetWorker_Reference = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWorker_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", "", "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType"), 17);
		// The static-init part is built here along with the member parts, ready for the static
		// block to pass it to initLogger once the aspect exists.
		tjpStaticInit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType"), 0);
		tjpSetWorker_Reference = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWorker_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType", "param", "", "void"),21);
		tjpGetNon_Worker_Reference = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNon_Worker_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", "", "eldevan.connector.workdayaccounts.xml.RoleObjectType"),25);
		tjpSetNon_Worker_Reference = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNon_Worker_Reference", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "eldevan.connector.workdayaccounts.xml.RoleObjectType", "param", "", "void"),29);
		tjpGetWorkday_Account_for_Worker_Data = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWorkday_Account_for_Worker_Data", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", "", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType"),33);
		tjpSetWorkday_Account_for_Worker_Data = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWorkday_Account_for_Worker_Data", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType", "param", "", "void"),37);
		tjpGetVersion = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVersion", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", "", "java.lang.String"),41);
		tjpSetVersion = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVersion", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "java.lang.String", "param", "", "void"),45);
		tjpToXML = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "", "", "", "java.lang.String"),51);
	}

			
}
