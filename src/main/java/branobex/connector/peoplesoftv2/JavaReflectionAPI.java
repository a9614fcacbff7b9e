/*
 * Calls a named method on a given object through reflection. Callers set the parameter types with
 * types() and the values with args(), both chainable and each replacing what it held before, then
 * call invoke(). invoke() checks that both lists have the same length, looks the method up by
 * class and name, and reuses an earlier lookup when one is held. A non-empty pair of lists is
 * cleared by invoke(), so each call needs its own types() and args(). setLog() must come first,
 * because invoke() logs without a null check.
 */
package branobex.connector.peoplesoftv2;

import connector.common.logging.AggregateLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

import branobex.connector.ConnectorException;

/**
 * Class is used for invoking methods using JavaReflectionAPI
 * 
 */
@AggregateLogging
public class JavaReflectionAPI {

	/**
	 * Log for logging messages.
	 **/
	private Log log;

	/**
	 * LinkedList to store method arguments types
	 */
	private LinkedList<Class> listMethodArgumentTypes;

	/**
	 * LinkedList to store method parameters
	 */
	private LinkedList<Object> listMethodParameters;

	/**
	 * Cache of looked-up methods, keyed by class and method name.
	 **/
	private HashMap<String, Method> hMap;

	/**
	 * Constructor
	 */
	public JavaReflectionAPI() {
		super();
		// The lists hold the pending call's types and values until invoke() uses them.
		listMethodArgumentTypes = new LinkedList<Class>();
		listMethodParameters = new LinkedList<Object>();
		hMap = new HashMap<String, Method>();
	}

	/**
	 * Setting up Logger
	 * @param log
	 *            the log to set
	 */
	public void setLog(final Log log) {
		this.log = log;
	}

	/**
	 * @param methodParams
	 *            method parameters
	 * @return JavaReflectionAPI
	 */
	public JavaReflectionAPI args(final Object... methodParams) {
		// A null varargs array leaves the list empty, which invoke() treats as a call with no
		// arguments.
		listMethodParameters.clear();
		if (methodParams != null) {
			for (Object arg : methodParams) {
				listMethodParameters.add(arg);
			}
		}
		return this;
	}

	/**
	 * @param methodArgTypes
	 *            method arguments types
	 * @return JavaReflectionAPI
	 */
	public JavaReflectionAPI types(final Class... methodArgTypes) {
		listMethodArgumentTypes.clear();
		if (methodArgTypes != null) {
			for (Class arg : methodArgTypes) {
				listMethodArgumentTypes.add(arg);
			}
		}
		return this;
	}

	/**
	 * Invoke the method passed
	 * @param methodName
	 *            Name of the method to be invoked
	 * @param methodObject
	 *            The invoking object
	 * @return Object
	 * @throws ConnectorException
	 *             If any exception while invoking
	 */
	public Object invoke(final String methodName, final Object methodObject)
	throws ConnectorException {
		log.debug("JavaReflectionAPI :: invoke() : START");
		Method method = null;
		Object retObj = null;
		Class[] methodArgumentTypes = null;
		Object[] methodParametersList = null;
		Class clazz;
		int typeSize = listMethodArgumentTypes.size();
		int paramSize = listMethodParameters.size();
		// For example, types(String.class) followed by args() gives 1 against 0 and throws before
		// any lookup.
		if (typeSize != paramSize) {
			throw new ConnectorException(
					"Number of arguments and parameters are not same");
		}
		// A null methodObject fails here with a NullPointerException.
		clazz = methodObject.getClass();
		// When no types are set, both arrays stay null, and reflection then looks up and calls a
		// method with no parameters.
		if (!listMethodArgumentTypes.isEmpty()) {
			methodArgumentTypes = new Class[typeSize];
			methodParametersList = new Object[paramSize];
			listMethodArgumentTypes.toArray(methodArgumentTypes);
			methodParametersList = listMethodParameters.toArray();
			listMethodArgumentTypes.clear();
			listMethodParameters.clear();
		}
		try {
			// The key joins the class's toString with the name, so class a.B with getName gives
			// "class a.BgetName". Parameter types are not part of the key.
			final String key = clazz + methodName;
			method = hMap.get(key);
			if (method == null) {
				// getDeclaredMethod finds only methods declared on the object's own class, not
				// inherited ones.
				method = clazz.getDeclaredMethod(methodName,
						methodArgumentTypes);
				hMap.put(key, method);
			}
		} catch (NoSuchMethodException e) {
			String msg = new StringBuilder().append(
					"NoSuchMethodException : No method ").append(methodName)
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
						// This strips the surrounding brackets, so "[a, b]" becomes "a, b". An
						// empty list gives "[]", which becomes "".
						if (paramsString.length() > 1) {
							paramsString = paramsString.substring(1,
									(paramsString.length() - 1));
						}
					}
					log.debug(new StringBuilder().append(
							"Invoking method : ").append(clazz).append("."
							).append(method.getName()).append("(").append(
							paramsString).append(")").toString());
				}
				retObj = method.invoke(methodObject, methodParametersList);
			} catch (IllegalAccessException e) {
				String msg = new StringBuilder().append(
						"IllegalAccessException : Method ").append(
						method.getName()).append(" for Class : ").append(
						methodObject.getClass().getName())
						.append(" is not accessible").toString();
				log.error(msg);
				throw new ConnectorException(msg, e);
			} catch (InvocationTargetException e) {
				String msg = new StringBuilder().append(
						"InvocationTargetException : Method ").append(
						method.getName()).append(" for Class : ").append(
						methodObject.getClass().getName()).append(
						" not able to invoke ").toString();
				log.error(msg);
				throw new ConnectorException(msg, e);
			}
		}
		log.trace("JavaReflectionAPI :: invoke() : END");
		return retObj;
	}

}
