/*
 * Wraps one optional Workday_Account_for_Worker_AddType and renders it through toXML, which
 * returns the wrapped object's own XML, or an empty string when nothing is set. The constructor,
 * the getter, the setter and toXML each report entry and exit, or the throwable raised, to a
 * ConnectorTracingAspect instance held in a static field. The static initializer first builds the
 * join-point static parts, then creates that instance, then hands it the static-init part, so the
 * tracing calls rely on that order having completed.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("all")
public class Workday_Account_for_Worker_Add implements WorkdayAccountsXMLRequest {
	/**
	 * The only state. It stays null until the setter runs, and while it is null toXML yields an
	 * empty string.
	 */
	protected Workday_Account_for_Worker_AddType localWorkday_Account_for_Worker_Add;
	
	
	
	public Workday_Account_for_Worker_Add(){
		// The join point pairs the static part built in ajc$preClinit with this instance, so the
		// aspect can tell which member and which object a trace line belongs to.
		JoinPoint point = Factory.makeJP(tjpConstructor, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// Rethrows the same throwable after it is reported, so callers see the original
			// exception. The try body throws nothing checked, so no throws clause is needed.
			throw e;
		}
	}
	
	
	/**
	   * Getter method
	   * @return Workday_Account_for_Worker_AddType
	*/
	public  Workday_Account_for_Worker_AddType getWorkday_Account_for_Worker_Add(){
		JoinPoint point = Factory.makeJP(tjpGetWorkday_Account_for_Worker_Add, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			Workday_Account_for_Worker_AddType result = localWorkday_Account_for_Worker_Add;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	
	
	   /**
	    * Setter method
	   * @param param Workday_Account_for_Worker_Add
	    */
	   public  void setWorkday_Account_for_Worker_Add(Workday_Account_for_Worker_AddType param){
		   // The new value is passed as the join point's argument, so the entry trace can show
		   // what is being stored.
		   JoinPoint point = Factory.makeJP(tjpSetWorkday_Account_for_Worker_Add, this, this, param);
		   try {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			   this.localWorkday_Account_for_Worker_Add=param;
			   // A void method has no result, so null is reported as the exit value.
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		   } catch (Throwable e) {
			   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			   throw e;
		   }
	   }
	   

   public  String toXML(){
	   JoinPoint point = Factory.makeJP(tjpToXML, this, this);
	   try {
		   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		   StringBuilder xml = new StringBuilder();
		   // No wrapping element is added here, so the output is exactly the inner object's XML;
		   // with the field null the result is an empty string.
		   if (localWorkday_Account_for_Worker_Add!=null){
			   xml.append(localWorkday_Account_for_Worker_Add.toXML());
		   }
		   String result = xml.toString();
		   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
		   return result;
	   } catch (Throwable e) {
		   ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
		   throw e;
	   }
   }
	
	/**
	 * Declared before the static block, so its null initializer runs first and the block's
	 * assignment is the value that stays.
	 */
	private static transient ConnectorTracingAspect ajc$perSingletonInstance = null;
		
	static {
			// Must run before the aspect is used, since initLogger below reads tjpStaticInit and
			// only ajc$preClinit assigns it.
			ajc$preClinit();
			ajc$perSingletonInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add");
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(Workday_Account_for_Worker_Add.tjpStaticInit);
	}

	/**
	 * Returns the shared aspect that every traced member calls; it is null until the static block
	 * has assigned it.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
			return ajc$perSingletonInstance;
	}
		
		
		/**
		 * These fields carry no initializer. Because they are declared after the static block, an
		 * initializer would run after ajc$preClinit and reset them to null.
		 */
		@SuppressWarnings({ "rawtypes", "unused" })
		private static JoinPoint.StaticPart 
				tjpStaticInit,
				tjpConstructor,
				tjpGetWorkday_Account_for_Worker_Add,
				tjpSetWorkday_Account_for_Worker_Add,
				tjpToXML;
		
		
	
	
				// Static join points are created in the order that fixes their ids
				private static void ajc$preClinit() {
					// The Factory takes the source file name and class, and each makeSJP call
					// below records one member's kind and signature for the traces.
					Factory factory = new Factory("Workday_Account_for_Worker_Add.java", Workday_Account_for_Worker_Add.class);
					tjpConstructor = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add", "", "", ""), 3);
					tjpGetWorkday_Account_for_Worker_Add = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWorkday_Account_for_Worker_Add", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add", "", "", "", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType"), 8);
					tjpSetWorkday_Account_for_Worker_Add = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWorkday_Account_for_Worker_Add", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_AddType", "param", "", "void"), 12);
					tjpToXML = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add", "", "", "", "java.lang.String"), 18);
					tjpStaticInit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add"), 0);
				}
		
				
	}
