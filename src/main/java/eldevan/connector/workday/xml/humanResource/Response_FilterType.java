/*
 * Holds optional filter values (effective date, entry date-time, page and count) and turns them
 * into a bsvc:Response_Filter XML element. Callers set the fields, either through the setters or
 * directly because they are public, and then call toXML. toXML writes a child element only for
 * values that differ from their defaults of null or zero. Dates become text through Axis2's
 * ConverterUtil and integers through String.valueOf before MessageFormat places them in element
 * templates. Each member reports entry, exit and thrown exceptions to a per-class
 * ConnectorTracingAspect, whose join point descriptions are built in the static initializers.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;
import java.util.Calendar;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Filter object whose XML form comes from toXML, the WorkdayXMLRequest method it overrides.
 */
public class Response_FilterType implements WorkdayXMLRequest {
	/**
	 * Public, so code can assign it without going through the setter or its tracing; null means
	 * toXML omits the element.
	 */
	public Calendar localAs_Of_Effective_Date;
	public Calendar localAs_Of_Entry_DateTime;
	/**
	 * Page number; 0 is the unset value that toXML skips, while any other value, negative ones
	 * included, is written.
	 */
	public int localPage;
	/**
	 * Count; like the page, 0 means unset and the element is left out, while any other value is
	 * written.
	 */
	public int localCount;
	/**
	 * One tracing aspect shared by all instances, assigned in the second static block.
	 */
	private static ConnectorTracingAspect aspectInstance;
	/**
	 * One static join point description per traced member, built once and reused on every call.
	 */
	private static final JoinPoint.StaticPart tjpConstructor;
	private static final JoinPoint.StaticPart tjpGetEffectiveDate;
	private static final JoinPoint.StaticPart tjpSetEffectiveDate;
	private static final JoinPoint.StaticPart tjpGetEntryDateTime;
	private static final JoinPoint.StaticPart tjpSetEntryDateTime;
	private static final JoinPoint.StaticPart tjpGetPage;
	private static final JoinPoint.StaticPart tjpSetPage;
	private static final JoinPoint.StaticPart tjpGetCount;
	private static final JoinPoint.StaticPart tjpSetCount;
	private static final JoinPoint.StaticPart tjpToXML;
	private static final JoinPoint.StaticPart tjpInit;

	static {
		// The factory ties every join point description below to this class.
		Factory localFactory = new Factory("Response_FilterType.java",
				Response_FilterType.class);
		tjpConstructor = localFactory.makeSJP("constructor-execution", localFactory.makeConstructorSig("1",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "",
				""), 21);
		tjpGetEffectiveDate = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "getAs_Of_Effective_Date",
						"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "", "",
						"java.util.Calendar"),
				43);
		tjpSetEffectiveDate = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "setAs_Of_Effective_Date",
						"eldevan.connector.workday.xml.humanResource.Response_FilterType",
						"java.util.Calendar", "param", "", "void"),
				53);
		tjpGetEntryDateTime = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "getAs_Of_Entry_DateTime",
						"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "", "",
						"java.util.Calendar"),
				62);
		tjpSetEntryDateTime = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "setAs_Of_Entry_DateTime",
						"eldevan.connector.workday.xml.humanResource.Response_FilterType",
						"java.util.Calendar", "param", "", "void"),
				72);
		tjpGetPage = localFactory.makeSJP("method-execution", localFactory.makeMethodSig("1", "getPage",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "", "", "int"), 81);
		tjpSetPage = localFactory.makeSJP("method-execution", localFactory.makeMethodSig("1", "setPage",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "int", "localPage", "", "void"),
				91);
		tjpGetCount = localFactory.makeSJP("method-execution", localFactory.makeMethodSig("1", "getCount",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "", "", "int"), 100);
		tjpSetCount = localFactory.makeSJP("method-execution", localFactory.makeMethodSig("1", "setCount",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "int", "localCount", "", "void"),
				109);
		tjpToXML = localFactory.makeSJP("method-execution", localFactory.makeMethodSig("1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Response_FilterType", "", "", "", "java.lang.String"),
				114);
		tjpInit = localFactory.makeSJP("staticinitialization",
				localFactory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Response_FilterType"), 0);
	}

	static {
		// Must follow the block above, because initLogger reads tjpInit, which is only assigned
		// there.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Response_FilterType");
		aspectInstance.initLogger(tjpInit);
	}

	/**
	 * Sets every field to its default, so a new filter serializes to
	 * <bsvc:Response_Filter></bsvc:Response_Filter> followed by a CRLF.
	 */
	public Response_FilterType() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpConstructor, this, this);
		try {
			aspectInstance.traceConstructorEntry(localJoinPoint);
			this.localAs_Of_Effective_Date = null;
			this.localAs_Of_Entry_DateTime = null;
			this.localPage = 0;
			this.localCount = 0;
			aspectInstance.traceConstructorExit(localJoinPoint);
		} catch (Throwable localThrowable) {
			aspectInstance.traceConstructorThrow(localJoinPoint, localThrowable);
			// Rethrown unchanged after logging, so callers see the same failure they would without
			// tracing.
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return Calendar
	 */
	public Calendar getAs_Of_Effective_Date() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpGetEffectiveDate, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			Calendar localObject = this.localAs_Of_Effective_Date;
			aspectInstance.traceMethodExit(localJoinPoint, localObject);
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            As_Of_Effective_Date
	 */
	public void setAs_Of_Effective_Date(Calendar param) {
		// There is no null check, so passing null clears the date and toXML then omits its
		// element.
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetEffectiveDate, this, this, param);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			this.localAs_Of_Effective_Date = param;
			aspectInstance.traceMethodExit(localJoinPoint, null);
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return Calendar
	 */
	public Calendar getAs_Of_Entry_DateTime() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpGetEntryDateTime, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			Calendar localObject = this.localAs_Of_Entry_DateTime;
			aspectInstance.traceMethodExit(localJoinPoint, localObject);
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            As_Of_Entry_DateTime
	 */
	public void setAs_Of_Entry_DateTime(Calendar param) {
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetEntryDateTime, this, this, param);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			this.localAs_Of_Entry_DateTime = param;
			aspectInstance.traceMethodExit(localJoinPoint, null);
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return int
	 */
	public int getPage() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpGetPage, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			int localObject = this.localPage;
			// Conversions.intObject boxes the int so the aspect, which takes an Object, can log
			// the returned value.
			aspectInstance.traceMethodExit(localJoinPoint, Conversions.intObject(localObject));
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            Page
	 */
	public void setPage(int param) {
		// The int argument is boxed because a join point records its arguments as Objects.
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetPage, this, this, Conversions.intObject(param));
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			this.localPage = param;
			aspectInstance.traceMethodExit(localJoinPoint, null);
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return int
	 */
	public int getCount() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpGetCount, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			int localObject = this.localCount;
			aspectInstance.traceMethodExit(localJoinPoint, Conversions.intObject(localObject));
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            Count
	 */
	public void setCount(int param) {
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetCount, this, this, Conversions.intObject(param));
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			this.localCount = param;
			aspectInstance.traceMethodExit(localJoinPoint, null);
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Writes the children in a fixed order: effective date, entry date-time, page, count. For page
	 * 2, count 100 and no dates the result is
	 * <bsvc:Response_Filter><bsvc:Page>2</bsvc:Page><bsvc:Count>100</bsvc:Count></bsvc:Response_Filter>
	 * followed by a CRLF.
	 */
	@Override
	public String toXML() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpToXML, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			StringBuilder responseFilterBuilder = new StringBuilder();
			// One template variable is reused; each branch assigns it just before formatting.
			String elementTemplate = null;

			responseFilterBuilder.append("<bsvc:Response_Filter>");

			if (localAs_Of_Effective_Date != null) {
				elementTemplate = "<bsvc:As_Of_Effective_Date>{0}</bsvc:As_Of_Effective_Date>";
				// ConverterUtil.convertToString renders the Calendar as XML Schema date-time text,
				// which MessageFormat then inserts for {0}.
				responseFilterBuilder.append(MessageFormat.format(elementTemplate,
						ConverterUtil.convertToString(localAs_Of_Effective_Date)));
			}

			if (localAs_Of_Entry_DateTime != null) {
				elementTemplate = "<bsvc:As_Of_Entry_DateTime>{0}</bsvc:As_Of_Entry_DateTime>";
				responseFilterBuilder.append(MessageFormat.format(elementTemplate,
						ConverterUtil.convertToString(localAs_Of_Entry_DateTime)));
			}

			// Zero counts as unset, so a page of 0 can never be sent explicitly.
			if (localPage != 0) {
				elementTemplate = "<bsvc:Page>{0}</bsvc:Page>";
				// Converting to a String first matters. Given an int, MessageFormat would apply
				// the locale's number grouping and could turn 1500 into 1,500. A String argument
				// is inserted exactly as it is.
				responseFilterBuilder.append(MessageFormat.format(elementTemplate, String.valueOf(localPage)));
			}

			// Same rule as the page: a count of 0 produces no Count element.
			if (localCount != 0) {
				elementTemplate = "<bsvc:Count>{0}</bsvc:Count>";
				responseFilterBuilder.append(MessageFormat.format(elementTemplate, String.valueOf(localCount)));
			}

			// The closing tag is followed by a CRLF, so text appended after this element starts on
			// a new line.
			responseFilterBuilder.append("</bsvc:Response_Filter>\r\n");

			String str = responseFilterBuilder.toString();
			aspectInstance.traceMethodExit(localJoinPoint, str);
			return str;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			// The exception is passed on after logging, so tracing does not change how failures
			// reach the caller.
			throw localThrowable;
		}
	}

	// Per-type accessor for the tracing aspect instance of this class
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		// Hands out the same aspect instance that every traced member of this class reports to.
		return aspectInstance;
	}
}
