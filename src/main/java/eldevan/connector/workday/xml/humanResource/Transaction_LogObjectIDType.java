/*
 * Holds one typed identifier, a string value plus a Transaction_LogReferenceEnumeration that
 * supplies its type, and renders it as one XML fragment. toXML asks the enumeration for the
 * opening element with its type attribute, then appends the escaped value and the closing tag, so
 * both parts must be set or nothing is written. Each constructor and accessor reports entry, exit
 * and any thrown error to a ConnectorTracingAspect through a JoinPoint built from a static part
 * prepared in the static initializer. The aspect instance and those static parts are shared by all
 * instances of the class.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  Transaction_LogObjectIDType bean class
 */
@SuppressWarnings("all")
public class Transaction_LogObjectIDType implements WorkdayXMLRequest {

        /**
        * field for String
        */

        private String localString;

        /**
         * Tracing aspect shared by every instance; it holds null until the static initializer
         * below assigns it, and each traced method reaches it through the localAspectOf accessor
         * rather than reading the field directly.
         */
        private static transient ConnectorTracingAspect aspectInstance;

                    /**
                    * Auto generated getter method
                    * @return String
                    */
                    public  String getString() {
                            // Every traced method follows the same pattern: build a JoinPoint from
                            // its static part plus this object, report entry, do the work, report
                            // exit with the result, and on any Throwable report it and rethrow the
                            // same object. The rethrow compiles without a throws clause because
                            // the try body can only throw unchecked exceptions.
                            JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                                String result = localString;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
                                return result;
                            } catch (Throwable e) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                                throw e;
                            }
                           }



                        /**
                               * Auto generated setter method
                               * @param param String
                               */
                               public void setString(String param){
                            // The argument is given to makeJP as well, so the tracing aspect sees
                            // the new value on entry; exit is reported with null because a setter
                            // has no result.
                            JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                                           this.localString=param;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
                            } catch (Throwable e) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                                throw e;
                            }
                               }


		/**
		 * The constructor sets no fields, so a new instance has a null value and a null type and
		 * renders as an empty string until both setters have been called.
		 */
		public Transaction_LogObjectIDType() {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			try {
				// Constructors use their own entry and exit calls, which take no result, unlike
				// traceMethodExit.
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
			} catch (Throwable e) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
				throw e;
			}
		}

        /**
        * field for Type
        */

        private Transaction_LogReferenceEnumeration localType;


                    /**
                    * Auto generated getter method
                    * @return Transaction_LogReferenceEnumeration
                    */
                    public  Transaction_LogReferenceEnumeration getType(){
                            JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                                // Returns the enumeration object itself, so changes made through
                                // it after this call show up in later toXML output of this ID.
                                Transaction_LogReferenceEnumeration result = localType;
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
                               public void setType(Transaction_LogReferenceEnumeration param){
                            JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                                           // The same enumeration object may be shared by several
                                           // IDs; each one renders whatever type string that
                                           // object holds at the moment its toXML runs.
                                           this.localType=param;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
                            } catch (Throwable e) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                                throw e;
                            }
                               }


     /**
     *
     * @return the typed ID element with its value, or an empty string when the value or the type is unset
     */
    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

            // Starting empty means the method returns an empty string when the check below fails,
            // so a parent that concatenates several IDs simply adds nothing for this one.
            StringBuilder builder = new StringBuilder();


            // Both parts are required: writing only the type would leave the opening tag with no
            // text or closing tag, and writing only the value would give a closing tag with no
            // opening one.
            if (null != localString && null != localType) {
                // Opens the element; its text and closing tag come from the next append, so these
                // two calls must stay in this order.
                builder.append(localType.toXML());
                // The value is escaped before formatting so markup characters cannot end the
                // element early. With type T and value a&b, the output is <bsvc:ID
                // bsvc:type="T">a&amp;b</bsvc:ID> followed by CR LF. MessageFormat treats an
                // apostrophe in the pattern as a quote, so any literal apostrophe added here must
                // be doubled.
                builder.append(MessageFormat.format("{0}</bsvc:ID>\r\n", escapeXml(this.localString)));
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
	 * Replaces the five characters XML reserves in text and attribute values and copies every
	 * other character as is. For example, 1<2 & 'x' becomes 1&lt;2 &amp; &apos;x&apos;. The value
	 * must be non-null; toXML checks this before calling.
	 */
	private static String escapeXml(String value) {
		// Capacity starts at the input length, the exact size when nothing needs escaping; each
		// replaced character adds three to five more, for example A&B (3 chars) becomes A&amp;B (7
		// chars).
		StringBuilder escaped = new StringBuilder(value.length());
		// Works one UTF-16 char at a time; surrogate halves and control characters fall through to
		// the default branch and are copied unchanged.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Ampersand is escaped on its own, so entity text already in the input, such as
				// &lt;, comes out as &amp;lt; and reads back as the literal characters.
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
	 * Returns the field as is and creates nothing; the traced methods call it on every entry, exit
	 * and throw.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return aspectInstance;
	}

	/**
	 * Static parts for each traced join point: 0 the constructor, 1 to 5 getString, setString,
	 * getType, setType and toXML, and 6 the static initializer passed to initLogger.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_5;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_6;

	// join points must exist before the per-type tracing aspect is created and its logger initialised
	static {
		ajc$preClinit();
		// The aspect instance is created for the fully qualified class name, so trace output for
		// this type is kept apart from other types.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType");
		aspectInstance
				.initLogger(ajc$tjp_6);
	}

	private static void ajc$preClinit() {
		// The Factory ties every static part below to this source file name and class, so trace
		// output can name where each join point belongs.
		Factory factory = new Factory(
				"Transaction_LogObjectIDType.java",
				Transaction_LogObjectIDType.class);
		// Each static part pairs a join-point kind with a signature built from modifiers,
		// declaring type, parameter types, parameter names, exception types and return type; these
		// strings must be edited by hand if a method is renamed or its parameters change, or
		// traces will describe a stale signature.
		ajc$tjp_0 = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1",
						"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
						"", "", ""), 20);

		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "getString",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
				"", "", "", "java.lang.String"), 32);

		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "setString",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
				"java.lang.String", "param", "", "void"), 42);

		ajc$tjp_3 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getType",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
										"",
										"",
										"",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration"),
						51);

		ajc$tjp_4 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setType",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogReferenceEnumeration",
										"param", "", "void"), 61);

		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
				"", "", "", "java.lang.String"), 66);

		// Static-initialization part; the static block hands it to initLogger instead of using it
		// to trace a method.
		ajc$tjp_6 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8",
						"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType"), 0);
	}

} // end of class
