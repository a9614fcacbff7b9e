/*
 * Holds the string type of an identifier and renders it as the opening bsvc:ID tag with a
 * bsvc:type attribute. The tag is left open, because Transaction_LogObjectIDType calls toXML here
 * and then appends the value and the closing tag, so the output is only well formed in that
 * pairing. The getter, setter, constructor and toXML are traced through a shared
 * ConnectorTracingAspect, whose instance and static parts are set up once when the class is
 * initialized.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  Transaction_LogReferenceEnumeration bean class
 */
@SuppressWarnings("all")
public class Transaction_LogReferenceEnumeration implements WorkdayXMLRequest {

        /**
         * Assigned in the static initializer, which runs before any constructor or static method
         * of this class, so traced code always reaches it after setup.
         */
        private static transient ConnectorTracingAspect aspectInstance;

                /**
                * Auto generated getter method
                * @return String
                */
                public String getTransaction_LogReferenceEnumeration() {
                    JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                        // Reads a field declared further down the class; instance fields are
                        // visible throughout the class body, so the order of declarations does not
                        // matter here.
                        String result = localTransaction_LogReferenceEnumeration;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
                        return result;
                    } catch (Throwable e) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                        throw e;
                    }
                           }



                        /**
                        * Auto generated setter method
                        * @param param Transaction_LogReferenceEnumeration
                        */
                        public void setTransaction_LogReferenceEnumeration(String param){
                    JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                                       // No check is made on the value: any non-null string,
                                       // whatever its content, is escaped and written by toXML.
                                       this.localTransaction_LogReferenceEnumeration = param;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
                    } catch (Throwable e) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                        throw e;
                    }
                            }


		/**
		 * A new instance has a null type and renders as an empty string until the setter is
		 * called.
		 */
		public Transaction_LogReferenceEnumeration() {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
				throw e;
			}
		}



        /**
        * field for Transaction_LogReferenceEnumeration
        */

                        private String localTransaction_LogReferenceEnumeration;



     /**
     *
     * @return the opening ID element carrying the type attribute, or an empty string when the type is unset
     */
    @Override
    public String toXML() {
    	JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

        StringBuilder builder = new StringBuilder();
        // When the type is null nothing is written and the method returns an empty string.
        // MessageFormat parses only the pattern, so braces in the escaped value are copied
        // literally, and the pattern itself has no apostrophes for MessageFormat to treat as
        // quotes.
        if (null != localTransaction_LogReferenceEnumeration) {
            // The tag is left open with no text or closing tag, because
            // Transaction_LogObjectIDType appends those. The value is escaped because it sits
            // inside a double-quoted attribute; for example, a"b gives bsvc:type="a&quot;b".
            builder.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", escapeXml(this.localTransaction_LogReferenceEnumeration)));
        }

        String result = builder.toString();
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
        return result;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
    }

	/**
	 * The &quot; case keeps the attribute's quotes balanced. The value must be non-null; toXML
	 * checks this before calling.
	 */
	private static String escapeXml(String value) {
		// Sized to the input length; each escaped character adds three to five more, so a value
		// with many quotes grows the buffer past this start.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Same mapping as the copy in Transaction_LogObjectIDType; changing one without the
			// other would escape the type attribute and the ID text differently.
			switch (c) {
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
	 * Returns the shared aspect to each traced method without creating anything.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return aspectInstance;
	}

	/**
	 * Static parts: 0 the constructor, 1 and 2 the getter and setter, 3 toXML, and 4 the static
	 * initializer given to initLogger.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;

	// join points must exist before the per-type tracing aspect is created and its logger initialised
	static {
		ajc$preClinit();
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration");
		aspectInstance
				.initLogger(ajc$tjp_4);
	}

	private static void ajc$preClinit() {
		// The Factory records this file name and class for the static parts built below.
		Factory factory = new Factory(
				"Transaction_LogReferenceEnumeration.java",
				Transaction_LogReferenceEnumeration.class);
		// The names and type strings in these signatures must be edited by hand if the class or
		// its methods are renamed, or traces will report stale signatures.
		ajc$tjp_0 = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1",
						"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration",
						"", "", ""), 21);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "getTransaction_LogReferenceEnumeration",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration",
				"", "", "", "java.lang.String"), 28);
		ajc$tjp_2 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setTransaction_LogReferenceEnumeration",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration",
										"java.lang.String", "param", "", "void"),
						38);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration",
				"", "", "", "java.lang.String"), 43);
		ajc$tjp_4 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8",
						"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration"), 0);

	}

} // end of class
