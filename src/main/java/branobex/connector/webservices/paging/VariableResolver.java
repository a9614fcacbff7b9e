package branobex.connector.webservices.paging;

/**
 * Base for resolving paging expressions. Subclasses look up the "$name$" tokens; resolve handles
 * the other input kinds.
 */
public abstract class VariableResolver {

	private PaginationInfo paginationInfo;
	
	public VariableResolver(PaginationInfo paginationInfo) {
		this.paginationInfo = paginationInfo;
	}
	
	public PaginationInfo getPaginationInfo() {
		return paginationInfo;
	}
	
	/**
	 * Resolves the key against the variables if not null or if could be
	 * converted to a boolean
	 * @param variable - value to use for resolution
	 * @return Object
	 */
	public final Object resolve(Object variable) {
		Object resolvedValue = variable;
		
		if (variable != null && variable instanceof String) {
			String oprString = variable.toString().trim();
			
			// Blank strings come back unchanged and untrimmed. Values that are not strings also
			// pass through unchanged.
			if (oprString.isEmpty()) {
				return resolvedValue;
			}
			
			// The trimmed token keeps its "$" delimiters when passed on, e.g. "$offset$". A lone
			// "$" also matches.
			if (oprString.startsWith("$") && oprString.endsWith("$")) {
				//
				// It's a variable.. resolve it
				//
				resolvedValue = resolveInternal(oprString);
			}
			else if (oprString.equals("TRUE") || 
					oprString.equals("FALSE")) {
				// Only exact upper-case TRUE/FALSE are turned into a Boolean here. Lower-case
				// "true" stays a String.
				resolvedValue = Boolean.parseBoolean(oprString);
			}			
		}
		
		return resolvedValue;
	}
	
	/**
	 * Resolves the key against the variables if not null
	 * @param variableName - variable to use for resolution
	 * @return Object
	 */
	protected abstract Object resolveInternal(String variableName);
	
}
