/*
 * Calls a public method by name on any object, after the caller stages parameter types with
 * types() and values with args(). invoke() checks both staged lists have the same length, copies
 * them into arrays and clears them, looks the Method up in a per-instance cache, calls it and
 * wraps reflection failures in ConnectorException. Because the staged lists are instance state,
 * each types/args/invoke sequence on one instance must finish before the next starts, and setLog
 * must be called first since invoke uses the log without a null check.
 */
package eldevan.connector.peoplesoft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import eldevan.ConnectorException;
import eldevan.Log;

/**
 *
 * JavaReflection is core class to support automate invocation /set /get data through java reflection
 */
public class JavaReflection {

	/**
	 * Logger to write log of application
	 */
	private Log log;

	private LinkedList<Class> listMethodArgumentTypes;
	private LinkedList<Object> listMethodParameters;

	private HashMap<String, Method> hMap;

	public JavaReflection() {
		super();
		listMethodArgumentTypes = new LinkedList<Class>();
		listMethodParameters = new LinkedList<Object>();
		hMap = new HashMap();
	}

	public void setLog(Log log) {
		this.log = log;

	}

	/**
	 * Set Parameters of method
	 *
	 * @param methodParams list of method parameters
	 * @return this instance
	 */
	public JavaReflection args(Object... methodParams) {
		listMethodParameters.clear();

		if (methodParams != null) {
			for (Object obj : methodParams) {
				listMethodParameters.add(obj);
			}
		}

		return this;
	}

	/**
	 * Set Type of parameter
	 * @param methodArgTypes list of method parameter types
	 * @return this instance
	 */
	public JavaReflection types(Class... methodArgTypes) {
		listMethodArgumentTypes.clear();

		if (methodArgTypes != null) {
			for (Class obj : methodArgTypes) {
				listMethodArgumentTypes.add(obj);
			}
		}

		return this;
	}

	/**
	 * Invoke a given method with a argument reference with an object
	 * @param methodName Name of method
	 * @param methodObject Instance
	 * @return Returns an object
	 * @throws ConnectorException
	 */
	public Object invoke(String methodName, Object methodObject) throws ConnectorException {

		Method method = null;
		Object retObj = null;
		Class[] methodArgumentTypes = null;
		Object[] methodParametersList = null;
		int typeSize = listMethodArgumentTypes.size();
		int paramSize = listMethodParameters.size();

		// A mismatch throws before the lists are cleared, so the staged values stay until the next
		// types or args call replaces them.
		if (typeSize != paramSize) {
			throw new ConnectorException("Number of arguments and parameters are not same");
		}

		Class clazz = methodObject.getClass();
		// With nothing staged both arrays stay null; getMethod treats null types as no parameters
		// and Method.invoke accepts null arguments for a no-argument method, so getters work
		// without calling types or args.
		if (!listMethodArgumentTypes.isEmpty()) {
			methodArgumentTypes = new Class[typeSize];
			methodParametersList = new Object[paramSize];

			listMethodArgumentTypes.toArray(methodArgumentTypes);
			methodParametersList = listMethodParameters.toArray();
			listMethodArgumentTypes.clear();
			listMethodParameters.clear();
		}
		try {

			// The key joins the class's toString with the method name, e.g. "class a.B" + "get"
			// gives "class a.Bget"; parameter types are not in it, so later calls with the same
			// name on the same class reuse the Method found first.
			String key = clazz + methodName;

			method = hMap.get(key);
			if (method == null) {
				// Finds public methods, including those inherited from superclasses.
				method = clazz.getMethod(methodName, methodArgumentTypes);
				hMap.put(key, method);

			}
		} catch (NoSuchMethodException e) {
			String msg = new StringBuilder("NoSuchMethodException : No method ").append(methodName)
					.append(" exist for Class : ").append(clazz).toString();
			log.error(msg);

			throw new ConnectorException(msg, e);
		}

		if (method != null) {
			try {
				if (log.isDebugEnabled()) {
					String paramsString = "";
					if (methodParametersList != null) {

						List params = Arrays.asList(methodParametersList);
						paramsString = params.toString();
						// The list's toString wraps values in brackets, e.g. "[Password, secret]";
						// dropping the first and last character leaves "Password, secret", which
						// the check below matches.
						if (paramsString.length() > 1) {
							paramsString = paramsString.substring(1, paramsString.length() - 1);
						}
					}
					// Only setPropertyByName calls are logged, and when the rendered arguments
					// start with "ConfirmPassword" or "Password," the values are replaced by
					// asterisks.
					if (log.isDebugEnabled() && method.getName().equalsIgnoreCase("setPropertyByName")) {
						if (paramsString.startsWith("ConfirmPassword") || paramsString.startsWith("Password,")) {
							log.debug(new StringBuilder("Invoking method : ").append(clazz).append(".")
									.append(method.getName()).append("(Password, ********)").toString());

						} else {
							log.debug(new StringBuilder("Invoking method : ").append(clazz).append(".")
									.append(method.getName()).append("(").append(paramsString).append(")").toString());

						}

					}

				}
				retObj = method.invoke(methodObject, methodParametersList);

			} catch (IllegalAccessException e) {
				String msg = new StringBuilder("IllegalAccessException : Method ").append(method.getName())
						.append(" for Class : ").append(methodObject.getClass().getName())
						.append(" is not accessible").toString();
				log.error(msg);
				throw new ConnectorException(msg, e);
			} catch (InvocationTargetException e) {

				String msg = new StringBuilder("InvocationTargetException : Method ").append(method.getName())
						.append("for Class : ").append(methodObject.getClass().getName())
						.append(" not able to invoke ").toString();
				log.error(msg);
				throw new ConnectorException(msg, e);
			}
		}

		return retObj;
	}

}
