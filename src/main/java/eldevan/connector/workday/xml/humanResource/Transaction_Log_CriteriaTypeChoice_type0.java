/*
 * Produces the XML fragment for the criteria choice that Transaction_Log_CriteriaType embeds. The
 * fragment is built from two optional references: transaction-type references and a subscriber
 * reference. No wrapping tags are written; toXML just joins the toXML output of whichever
 * references are set, type references first, and returns an empty string when neither is set. The
 * same per-member tracing applies: each body reports entry, exit with the result, or a thrown
 * exception to one tracer created when the class loads.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Transaction_Log_CriteriaTypeChoice_type0 bean class
 */

public class Transaction_Log_CriteriaTypeChoice_type0 implements WorkdayXMLRequest {
	// Join points traced for each member of this class, and the tracer bound to this type
	private static final JoinPoint.StaticPart constructorPoint;
	private static final JoinPoint.StaticPart getTransactionTypeReferencesPoint;
	private static final JoinPoint.StaticPart setTransactionTypeReferencesPoint;
	private static final JoinPoint.StaticPart getSubscriberReferencePoint;
	private static final JoinPoint.StaticPart setSubscriberReferencePoint;
	private static final JoinPoint.StaticPart toXMLPoint;
	private static final JoinPoint.StaticPart staticInitPoint;
	private static final ConnectorTracingAspect tracer;

	static {
		// All static join points are built here once, before the tracer is created and
		// initialised, so every constructor and method finds them already present.
		Factory factory = new Factory("Transaction_Log_CriteriaTypeChoice_type0.java",
				Transaction_Log_CriteriaTypeChoice_type0.class);
		constructorPoint = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0", "", "",
				""), 17);
		getTransactionTypeReferencesPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getTransaction_Type_References",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0", "", "",
				"", "eldevan.connector.workday.xml.humanResource.Transaction_Type_ReferencesType"), 29);
		setTransactionTypeReferencesPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setTransaction_Type_References",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0",
				"eldevan.connector.workday.xml.humanResource.Transaction_Type_ReferencesType", "param", "",
				"void"), 39);
		getSubscriberReferencePoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSubscriber_Reference",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0", "", "",
				"", "eldevan.connector.workday.xml.humanResource.SubscriberObjectType"), 49);
		setSubscriberReferencePoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setSubscriber_Reference",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0",
				"eldevan.connector.workday.xml.humanResource.SubscriberObjectType", "param", "", "void"), 59);
		toXMLPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0", "", "",
				"", "java.lang.String"), 64);
		staticInitPoint = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8",
				"eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0"), 0);
		tracer = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_Log_CriteriaTypeChoice_type0");
		tracer.initLogger(staticInitPoint);
	}

	/**
	 * Both references start unset, so toXML on a fresh instance returns "".
	 */
	public Transaction_Log_CriteriaTypeChoice_type0() {
		JoinPoint point = Factory.makeJP(constructorPoint, this, this);
		try {
			tracer.traceConstructorEntry(point);
			localTransaction_Type_References = null;
			localSubscriber_Reference = null;
			tracer.traceConstructorExit(point);
		} catch (Throwable e) {
			tracer.traceConstructorThrow(point, e);
			throw e;
		}
	}


	/**
	 * Optional transaction-type references; null keeps them out of the fragment.
	 */
	private  Transaction_Type_ReferencesType localTransaction_Type_References;

	public Transaction_Type_ReferencesType getTransaction_Type_References() {
		JoinPoint point = Factory.makeJP(getTransactionTypeReferencesPoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			Transaction_Type_ReferencesType result = localTransaction_Type_References;
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Keeps the caller's object itself rather than a copy; null clears this reference.
	 */
	public void setTransaction_Type_References(Transaction_Type_ReferencesType param) {
		JoinPoint point = Factory.makeJP(setTransactionTypeReferencesPoint, this, this, param);
		try {
			tracer.traceMethodEntry(point);
			this.localTransaction_Type_References = param;
			tracer.traceMethodExit(point, null);
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Optional subscriber reference, written after the type references when set.
	 */
	private  SubscriberObjectType localSubscriber_Reference;

	public SubscriberObjectType getSubscriber_Reference() {
		JoinPoint point = Factory.makeJP(getSubscriberReferencePoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			SubscriberObjectType result = localSubscriber_Reference;
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * The two setters are independent and neither clears the other, so both references can be set
	 * at once; toXML then emits both.
	 */
	public void setSubscriber_Reference(SubscriberObjectType param) {
		JoinPoint point = Factory.makeJP(setSubscriberReferencePoint, this, this, param);
		try {
			tracer.traceMethodEntry(point);
			this.localSubscriber_Reference = param;
			tracer.traceMethodExit(point, null);
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * No enclosing element is added, so the caller supplies the context. For example, with only
	 * the subscriber set, the result is exactly that subscriber's toXML output.
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(toXMLPoint, this, this);
		try {
			tracer.traceMethodEntry(point);
			StringBuilder transaction_Log_CriteriaTypeChoice_typeString0 = new StringBuilder();
			// The order of these checks fixes the output order: with both references set, the type
			// references' XML comes first, then the subscriber's.
			if (localTransaction_Type_References != null)
			transaction_Log_CriteriaTypeChoice_typeString0.append(localTransaction_Type_References.toXML());
			if (localSubscriber_Reference != null)
			transaction_Log_CriteriaTypeChoice_typeString0.append(localSubscriber_Reference.toXML());
			// The fragment is handed to the tracer as the result before it is returned, so the
			// trace shows exactly what the parent element embeds.
			String result = transaction_Log_CriteriaTypeChoice_typeString0.toString();
			tracer.traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			tracer.traceMethodThrow(point, e);
			throw e;
		}
	}
}
