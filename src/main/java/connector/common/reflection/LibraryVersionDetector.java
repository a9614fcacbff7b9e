package connector.common.reflection;

import connector.common.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Reflection helpers that look up methods, constructors and classes, falling back to
 *  alternative names or parameter types when the first choice is not available.
 */
public class LibraryVersionDetector {
	private static Log lvdLogs = LogFactory.getLog(LibraryVersionDetector.class);

	/** Get the public method to be invoked from the framework assembly 
	 * @param baseClass The class that declares or inherits the method
	 * @param methodName The method name
	 * @param paramClasses Method's parameter class types. 
	 * @param alternateParamClasses The alternative Method's parameter class types.
	 * @return The method to be invoked.
	 */
	public static Method getJarMethod(Class baseClass, String methodName, Class[] paramClasses, Class[] 
			alternateParamClasses) throws NoSuchMethodException {
		Method method=null;
		try {
			// Only public methods match, inherited ones included. If the alternative also fails,
			// its exception propagates and the first one is dropped.
			method = baseClass.getMethod(methodName, paramClasses); 
		} catch (NoSuchMethodException e) {	
	    	//Retry the method with alternative parameters.
			method = baseClass.getMethod(methodName, alternateParamClasses);
		}	
		return method;
	}
	
	/** Get the declared method to be invoked from the framework assembly 
     * @param baseClass The base class
     * @param methodName The target method name
	 * @param alternateMethodName The alternative method name
	 * @param paramClasses Method's parameter class types. 
	 * @param alternateParamClasses The alternative Method's parameter class types.
	 * @return The method to be invoked.
	 */
	public static Method getJarMethod(Class baseClass, String methodName, String alternateMethodName, Class[] paramClasses, Class[] 
			alternateParamClasses) throws NoSuchMethodException{
		Method method=null;
		try {
			// Only methods declared on baseClass itself match, of any access; inherited methods
			// are not found.
			method = baseClass.getDeclaredMethod(methodName, paramClasses); 
		} catch (NoSuchMethodException e) {	
			lvdLogs.debug("Method not found " + e.getMessage());
	    	//Retry with the alternative method name and parameters.
			lvdLogs.debug("Retrying with alternative");
			method = baseClass.getDeclaredMethod(alternateMethodName, alternateParamClasses);
		}	
		return method;
	}	

    /** Get the constructor to be invoked from the framework assembly 
     * @param baseClass The base class
     * @param paramClasses Constructor's parameter class types. 
     * @param alternateParamClasses The alternative constructor parameter class types.
     * @return The constructor to be invoked.
     */
    public static Constructor getConstructor(Class baseClass, Class[] paramClasses, Class[] 
            alternateParamClasses) throws NoSuchMethodException {
        Constructor constructor=null;
        try {
            constructor = baseClass.getConstructor(paramClasses); 
        } catch (NoSuchMethodException e) {
            //Retry the constructor with alternative parameters.
            constructor = baseClass.getConstructor(alternateParamClasses);
        }   
        return constructor;
    }
    
    /**
     * Loads a class by name, falling back to the alternate name, and returns a new instance made
     * by its public no-argument constructor. A nested class needs its binary name, as in
     * pkg.Outer$Inner.
     */
    public static Object getStaticNestedClass(String strInnerClass, String strAlternateInnerClass) throws ReflectiveOperationException {
    	//Get the inner class
    	Class innerClass = null;
	 	// try to get the current inner class first
	 	if (Util.isNotNullOrEmpty(strInnerClass)) {
	 		try {
				innerClass = Class.forName(strInnerClass);
			} catch (ClassNotFoundException e) {
				// A missing primary class is only logged, so the alternate name can still be
				// tried.
				lvdLogs.debug("Class not found " + e.getMessage());
				lvdLogs.debug("Retrying with alternate");
			}
	 	}

	 	//then if needed, the alternate inner class if not already found
		if (innerClass == null && Util.isNotNullOrEmpty(strAlternateInnerClass)) {
			try {
			 	innerClass = Class.forName(strAlternateInnerClass);
			} catch (ClassNotFoundException e) {
			 	// The alternate is the last choice, so its failure is rethrown.
			 	lvdLogs.error("Class not found " + e.getMessage());
			 	throw e;
			}
		}

		if (innerClass == null) {
			throw new ClassNotFoundException(strInnerClass);
		}

		Constructor innerConstructor=null;
		Object innerInstance = null;
		try {
			innerConstructor = innerClass.getConstructor();
		} catch (NoSuchMethodException | SecurityException e) {
			lvdLogs.error("Method not found " + e.getMessage());
			throw e;
		}

		try {
			// An exception thrown by the constructor itself arrives wrapped in
			// InvocationTargetException.
			innerInstance = innerConstructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			lvdLogs.error("Cannot instantiate " + e.getMessage());
			throw e;
		}

    	return innerInstance;
    }
}
