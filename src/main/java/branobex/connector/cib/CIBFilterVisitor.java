package branobex.connector.cib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Filter;
import branobex.object.Filter.BaseFilterVisitor;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.tools.GeneralException;

public class CIBFilterVisitor extends BaseFilterVisitor {
	private static Log log = LogFactory.getLog(CIBFilterVisitor.class);

	/**
	 * StringBuilder to hold our operators and all the values.
	 */
	private StringBuilder sb = new StringBuilder();

	
	//builds filter expressions to provide in the url query
	public CIBFilterVisitor() {
		super();
	}

	/**
	 * The builder is never cleared, so every visit appends to earlier output; use one visitor per
	 * filter.
	 */
	public String getStringValue() {
		return this.sb.toString();
	}

	//composite filter types AND, OR, NOT

	@Override
	public void visitAnd(CompositeFilter filter) throws GeneralException {
		visitComposite(filter, " and ");
	}

	@Override
	public void visitOr(CompositeFilter filter) throws GeneralException {
		visitComposite(filter, " or ");
	}

	@Override
	public void visitNot(CompositeFilter filter) throws GeneralException {
		// " ( not (x ) )": the gateway trims the filter and reads " not " only between spaces
		sb.append(" ( not");
		visitComposite(filter, " not ");
		sb.append(" )");
	}

	// wraps the children in parentheses, joined by the operator
	private void visitComposite(CompositeFilter filter, String op)
			throws GeneralException {

		boolean firstCondition = true;

		sb.append(" (");
		// The operator is written only between children, so an AND of x and y gives " (x and y )".
		for (Filter f : filter.getChildren()) {
			if (!firstCondition) {
				sb.append(op);
			}
			f.accept(this);
			firstCondition = false;
		}
		sb.append(" )");
	}

	
	//comparison filters
	@Override
	public void visitEQ(LeafFilter filter) {
		visitComparison(filter, "eq");
	}

	@Override
	public void visitNE(LeafFilter filter) {
		visitComparison(filter, "nq");
	}

	@Override
	public void visitLT(LeafFilter filter) {
		visitComparison(filter, "lt");
	}

	@Override
	public void visitGT(LeafFilter filter) {
		visitComparison(filter, "gt");
	}

	@Override
	public void visitLE(LeafFilter filter) {
		visitComparison(filter, "le");
	}

	@Override
	public void visitGE(LeafFilter filter) {
		visitComparison(filter, "ge");
	}

	
	//for comparison type filter
	private void visitComparison(LeafFilter filter, String op) {
		String property = filter.getProperty();
		Object val = filter.getValue();

		
		
		try {
			// The value must be a String; null or any other type throws here instead of being
			// written. It is trimmed, then URL-encoded, so " a b " is written as "a+b" inside the
			// quotes.
			sb.append(property).append(" ").append(op).append(" \"")
					.append(URLEncoder.encode(((String) val).trim(), "UTF-8")).append("\" ");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			log.error("Unsupported encoding exception :-" + e.getMessage());
		}
	}

	@Override
	public void visitIn(LeafFilter filter) throws GeneralException {

		String property = filter.getProperty();
	
		Object val = filter.getValue();
		// Only collections and arrays are accepted, and each element must be a String, as in
		// visitComparison.
		if (!(val instanceof Iterable) && !(val instanceof Object[])) {
			throw new GeneralException(
					"An 'in' filter must have an array or collection value.");
		}

		// url-query filter like property in ("a", "b", ...)
		sb.append(property).append(" in (\"");

		// Empty before the first value, then closing quote, comma and opening quote, so values a
		// and b are written as a", "b.
		String sep = "";
		if (val instanceof Iterable) {
			

			for (Object current : ((Iterable<String>) val)) {
				sb.append(sep);
				try {
					
					sb.append(URLEncoder.encode(((String) current).trim(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding exception :-" + e.getMessage());
				}
				sep = "\", \"";
			}

		} else if (val instanceof Object[]) {
			

			for (Object current : ((Object[]) val)) {
				sb.append(sep);
				try {
					
					sb.append(URLEncoder.encode(((String) current).trim(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding exception :-" + e.getMessage());
				}
				sep = "\", \"";
			}
		}

		sb.append("\")");
	}

	@Override
	public void visitLike(LeafFilter filter) {
		String property = filter.getProperty();
		Object val = filter.getValue();
		//for like operator -- starts with operation which is sw in rest url query

		sb.append(property).append(" sw \"")
				;
		try {
			sb.append(URLEncoder.encode(((String) val).trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error("Unsupported encoding exception :-" + e.getMessage());
		}
		sb.append("\" ");
	}

	@Override
	public void visitIsNull(LeafFilter filter) {
		// url-query filter: property em same as is null
		sb.append(filter.getProperty()).append(" em");

	}

	@Override
	public void visitNotNull(LeafFilter filter) {
		// url-query filter: property pr same as not null
		sb.append(filter.getProperty()).append(" pr");

	}
}
