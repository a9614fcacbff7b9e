/*
 * Builds the bsvc:Transaction_Log_Criteria_Data XML element for a Workday request from two
 * optional parts: a date-range element and a nested criteria choice object. Callers set either
 * part through its setter and then call toXML, which places whichever parts are non-null between
 * the element's open and close tags, date range first. Every constructor and method body runs
 * inside a trace wrapper. That wrapper reports entry, exit with the result, or the thrown
 * exception to a tracer that is shared by all instances and set up once when the class is loaded.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Transaction_Log_CriteriaType bean class
 */
public class Transaction_Log_CriteriaType implements WorkdayXMLRequest {
	// Join points traced for each member of this class, and the tracer bound to this type
	private static final JoinPoint.StaticPart constructorPoint;
	private static final JoinPoint.StaticPart getTransactionDateRangeDataPoint;
	private static final JoinPoint.StaticPart setTransactionDateRangeDataPoint;
	private static final JoinPoint.StaticPart getCriteriaChoicePoint;
	private static final JoinPoint.StaticPart setCriteriaChoicePoint;
	private static final JoinPoint.StaticPart toXMLPoint;
	private static final JoinPoint.StaticPart staticInitPoint;
	private static final ConnectorTracingAspect tracer;

	static {
		// The factory ties each static join point to this class. All static parts are made here
		// once, so each call only pairs a prebuilt static part with the current instance and
		// arguments.
		Factory factory = new Factory("Transaction_Log_CriteriaType.java", Transaction_Log_CriteriaType.class);
		constructorPoint = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType", "", "", ""), 16);
		getTransactionDateRangeDataPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getTransaction_Date_Range_Data",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType", "", "", "",
				"eldevan.connector.workday.xml.humanResource.Effective_And_Updated_DateTime_DataType"), 27);
		setTransactionDateRangeDataPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setTransaction_Date_Range_Data",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType",
				"eldevan.connector.workday.xml.humanResource.Effective_And_Updated_DateTime_DataType",
				"localTransaction_Date_Range_Data", "", "void"), 35);
		getCriteriaChoicePoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getTransaction_Log_CriteriaTypeChoice_type0",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType", "", "", "",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0"), 44);
		setCriteriaChoicePoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setTransaction_Log_CriteriaTypeChoice_type0",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0",
				"localTransaction_Log_CriteriaTypeChoice_type0", "", "void"), 52);
		toXMLPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType", "", "", "",
				"java.lang.String"), 58);
		staticInitPoint = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType"), 0);
		// The tracer is created after every join point above exists. It is initialised with the
		// static-initialisation point, and class initialisation finishes before any constructor
		// can run, so the tracer is always ready for the first traced call.
		tracer = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaType");
		tracer.initLogger(staticInitPoint);
	}

	/**
	 * Starts with both parts unset, so a fresh instance serialises to an empty wrapper element.
	 */
	public Transaction_Log_CriteriaType() {
		JoinPoint point = Factory.makeJP(constructorPoint, this, this);
		try {
			tracer.traceConstructorEntry(point);
			localTransaction_Date_Range_Data = null;
			localTransaction_Log_CriteriaTypeChoice_type0 = null;
			tracer.traceConstructorExit(point);
		} catch (Throwable e) {
			tracer.traceConstructorThrow(point, e);
			throw e;
		}
	}


	/**
	 * Optional date-range part; null means toXML leaves it out.
	 */
	private  Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data;

	/**
	 * Returns the stored reference as is; the tracer receives the same value before it is
	 * returned.
	 */
	public Effective_And_Updated_DateTime_DataType getTransaction_Date_Range_Data() {
		JoinPoint point = Factory.makeJP(getTransactionDateRangeDataPoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			Effective_And_Updated_DateTime_DataType result = localTransaction_Date_Range_Data;
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Stores the given reference without copying, so later changes to that object show up in the
	 * next toXML call. Passing null removes the part from the output.
	 */
	public void setTransaction_Date_Range_Data(Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data) {
		JoinPoint point = Factory.makeJP(setTransactionDateRangeDataPoint, this, this, localTransaction_Date_Range_Data);
		try {
			tracer.traceMethodEntry(point);
			this.localTransaction_Date_Range_Data = localTransaction_Date_Range_Data;
			tracer.traceMethodExit(point, null);
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Optional nested criteria; its own toXML output goes inside the wrapper, after the date
	 * range.
	 */
	private Transaction_Log_CriteriaTypeChoice_type0  localTransaction_Log_CriteriaTypeChoice_type0;

	public Transaction_Log_CriteriaTypeChoice_type0 getTransaction_Log_CriteriaTypeChoice_type0() {
		JoinPoint point = Factory.makeJP(getCriteriaChoicePoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			Transaction_Log_CriteriaTypeChoice_type0 result = localTransaction_Log_CriteriaTypeChoice_type0;
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setTransaction_Log_CriteriaTypeChoice_type0(Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0) {
		JoinPoint point = Factory.makeJP(setCriteriaChoicePoint, this, this, localTransaction_Log_CriteriaTypeChoice_type0);
		try {
			tracer.traceMethodEntry(point);
			this.localTransaction_Log_CriteriaTypeChoice_type0 = localTransaction_Log_CriteriaTypeChoice_type0;
			tracer.traceMethodExit(point, null);
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * The output is always wrapped in the Transaction_Log_Criteria_Data tags, even with no parts
	 * set. For example, with both parts null it returns
	 * "<bsvc:Transaction_Log_Criteria_Data></bsvc:Transaction_Log_Criteria_Data>". Child output is
	 * appended exactly as the children return it, with no escaping in this method.
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(toXMLPoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			StringBuilder transaction_Log_CriteriaTypeString = new StringBuilder();
			transaction_Log_CriteriaTypeString.append("<bsvc:Transaction_Log_Criteria_Data>");
			// Each part is checked for null on its own, so either, both or neither can appear. The
			// order of these two appends fixes the element order in the request.
			if (localTransaction_Date_Range_Data != null)
			transaction_Log_CriteriaTypeString.append(localTransaction_Date_Range_Data.toXML());
			if (localTransaction_Log_CriteriaTypeChoice_type0 != null)
			transaction_Log_CriteriaTypeString.append(localTransaction_Log_CriteriaTypeChoice_type0.toXML());
			transaction_Log_CriteriaTypeString.append("</bsvc:Transaction_Log_Criteria_Data>");

			String result = transaction_Log_CriteriaTypeString.toString();
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}
}
