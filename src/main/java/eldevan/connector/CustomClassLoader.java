/*
 * A class loader kept one per application name. It searches its own URL list before the system
 * class loader, and its parent is null. setClassPath fills that list with the WEB-INF/classes
 * directory found beside this class's code source, plus either the WEB-INF/lib archives or the jar
 * paths the caller passes. loadClass first applies one-shot overrides set per class name. For
 * selected names it then reuses a copy already loaded by the loader of this class, then searches
 * its own URLs, and falls back to the system loader. getResource follows the same
 * own-URLs-then-system order.
 */
package eldevan.connector;

import connector.common.logging.Untraced;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads classes from the configured jars or from the system class loader,
 * based on the loading options set per class name.
 */
@Untraced
public class CustomClassLoader extends URLClassLoader {

	/***************************************************************** 
	 *              User Provided Variables 
	 * 
	 */
	
	private boolean _includeLibJars = false;

	/*****************************************************************
	 *              Internal Variables 
	 * 
	 */
	private Map<String, LoadingOptions> _customLoading = 
		new HashMap<String, LoadingOptions>();

	/**
	 * The system class loader, the last fallback for both classes and resources; each use is
	 * guarded by a null check.
	 */
	private ClassLoader _system;
	
	private boolean _debug;
	
	/**
	 * The loader that loaded this class; loadClass asks it reflectively for classes it already
	 * holds.
	 */
	private ClassLoader _webInf;

	/**
	 * Cache of loaders keyed by application name; the only access shown is inside the synchronized
	 * getInstance.
	 */
	private static HashMap<String, CustomClassLoader> _loaderStore = 
		new HashMap<String, CustomClassLoader>(); 

    public enum LoadingOptions {
        LOAD_FROM_SYSTEM, LOAD_FROM_JARS
    };

	/**
	 * The debug flag takes effect only when a loader is created; a cached loader keeps its own
	 * flag until setDebug is called.
	 */
	public static synchronized CustomClassLoader getInstance(String appName, boolean debug) {
		CustomClassLoader classLoader = null;

		if ( _loaderStore.get(appName) != null ) {
			classLoader = _loaderStore.get(appName);
		} else {
			classLoader = new CustomClassLoader(debug); 
			_loaderStore.put(appName, classLoader);
		}
		
		return classLoader;
	}
	
    private CustomClassLoader(boolean debug) {
        // Starts with no URLs and a null parent, so nothing is found in jars until setClassPath
        // runs.
        super(new URL[0], null);
        
        _webInf = CustomClassLoader.class.getClassLoader();
        
        _debug = debug;
        
        _system = getSystemClassLoader();
    }

    public void setDebug(boolean debug) {
    	_debug = debug;
    }
    
    public boolean isDebug() {return _debug;}
    
    private void debugPrint(Object o) {
    	if ( _debug ) System.err.println(o);
    }
    
    /**
     * This function sets the classpth to the values passed.
     */
    public void setClassPath(Object ... listOfJars) {
    	
        boolean exception = false;
    	
    	// With no arguments, WEB-INF/classes and the WEB-INF/lib archives are added. A String[]
    	// passed as the whole array adds WEB-INF/classes and those jars. Separate arguments arrive
    	// in an Object[] built for the varargs call, so the cast below throws and the lib archives
    	// are used instead.
    	if ( listOfJars.length > 0 ) {

    		String[] jarList = null;
    		
    		try {
    			jarList = (String[])listOfJars;
    		} catch (Exception e) {
    			_includeLibJars = true;
    			initClassPath();
    			exception = true;
                debugPrint(new StringBuilder("Casting exception , ").append(e.getMessage()));
    		}
    		
    		if ( ! exception ) {
    			// Cleared so that initClassPath adds only WEB-INF/classes; the given jars replace
    			// the lib directory.
    			_includeLibJars = false;
    			initClassPath();
    			
                try
                {
                    for (String pathToJar : jarList) {
                        // A malformed path stops the loop; URLs already added stay in place.
                        super.addURL(new File(pathToJar).toURI().toURL());
                    }
                    
                    return;
                }
                catch (IOException e)
                {
            		if ( _debug ) e.printStackTrace();    
                }
    		}
    		
    	} else {
    		_includeLibJars = true;
    		initClassPath();
    	}
    	
    }

    /**
     * This function will add the default paths (WEB-INF/classes/ && WEB-INF/lib/)
     */
    private void initClassPath() {
        // Location of the jar or directory this class was loaded from, used as the anchor for the
        // WEB-INF paths.
        URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
        // For any other protocol no path is added at all, not even WEB-INF/classes.
        if (!url.getProtocol().equals("file")) {
            debugPrint(url + " is not a file URL.");
            return;
        }

        // Add WEB-INF/classes
       String urlBase="";
        // Example: a location of file:/srv/app/WEB-INF/lib/c.jar gives urlBase file:/srv/app/ and
        // the URL file:/srv/app/WEB-INF/classes/. If WEB-INF is absent or at index 0, urlBase
        // stays empty, and the relative URL below fails and is only reported.
        int i =  url.toString().indexOf("WEB-INF");
        if ( i > 0 ) {
            urlBase = url.toString();
            urlBase = urlBase.substring(0, i);   
        }
        
        debugPrint(new StringBuilder("urlBase = ").append(urlBase));
        
        // getPath yields the still percent-encoded path without the protocol; when WEB-INF is not
        // found the whole path is kept.
        String filePathBase = url.getPath();
        i = filePathBase.indexOf("WEB-INF");
        if ( i > 0 ) {
            filePathBase = filePathBase.substring(0, i);
        }

        debugPrint(new StringBuilder("filePathBase = ").append(filePathBase));
        
        
        try {
            URL u = new URL(new StringBuilder(urlBase).append("WEB-INF/classes/").toString());
            super.addURL(u);
            
            debugPrint(new StringBuilder("classes = ").append(u));
            
        } catch (MalformedURLException e) {
            System.err.println("Unable create URL for WEB-INF/classes.");
        }
        
        if (_includeLibJars)
        {
            // The path is decoded as UTF-8, the encoding of file URLs. If that is unsupported
            // the path is used undecoded.
            String fileEncoding = "UTF-8";
            debugPrint(new StringBuilder("Using encoding ").append(fileEncoding).append(" to decode URL."));
            
            String filePath = new StringBuilder(filePathBase).append("WEB-INF/lib").toString();
            debugPrint(new StringBuilder("WEB-INF/lib before decode = ").append(filePath));
            try
            {
                // Plus signs are escaped first because URLDecoder turns '+' into a space. Example:
                // /srv/my%20app+1/WEB-INF/lib becomes /srv/my app+1/WEB-INF/lib.
                filePath = URLDecoder.decode(filePath.replace("+", "%2B"), fileEncoding);
            }
            catch (UnsupportedEncodingException e)
            {
                System.err.println(new StringBuilder("Encoding ").append(fileEncoding).append(" unsupported.  Using UTF-8"));

                try
                {
                    filePath = URLDecoder.decode(filePath, "UTF-8");
                }
                catch (UnsupportedEncodingException e1)
                {
                    System.err.println("UTF-8 encoding not supported. No decoding will be performed.");
                    // Not going to try any other encodings
                }
            }

            debugPrint(new StringBuilder("WEB-INF/lib after decode = ").append(filePath));
            File webInfLib = new File(filePath);
            // A missing directory is only reported; listFiles then returns null and the check
            // below skips the loop.
            if (!webInfLib.exists()) {
                System.err.println( new StringBuilder(filePath).append(" does not exist."));
            }

            File[] jarFiles = webInfLib.listFiles(new JarFilter());
            debugPrint("jarFiles = ");
            if (jarFiles != null) {
                for (File jar : jarFiles) {
                    debugPrint(new StringBuilder("  ").append(jar.getAbsolutePath()));
                    try {
                        super.addURL(jar.toURI().toURL());
                    } catch (MalformedURLException e) {
                        System.err.println(
                            new StringBuilder("Unable to create URL for '").append(jar.getAbsolutePath()).append("'."));
                    }
                }
            }
        }
        
    }

    /**
     * Sets whether the named class is to be loaded from the system or from the jars.
     */
    public void setCustomloadingOption(String name, LoadingOptions option) {
        // A later call for the same name replaces the earlier option; the option is removed once
        // it has produced a class.
        _customLoading.put(name, option);
        debugPrint(new StringBuilder("Option set for the class : ").append(name)
                .append(" : ").append(option));
    }

    /**
     * This function looks for the custom loading option specified to be looked for.
     */
    public Class<?> checkForCustomLoading(String name) throws ClassNotFoundException {
    	Class<?> clazz = null;

        // Removing the entry inside the loop is followed at once by break, so the iterator is
        // never advanced after the map changes.
        Iterator<?> entries = _customLoading.entrySet().iterator();
        while (entries.hasNext()) {
        	Map.Entry<String, LoadingOptions> thisEntry = (Map.Entry<String, LoadingOptions>) entries.next();
            String key = thisEntry.getKey();

            if (name.equals(key)) {
            	LoadingOptions option = _customLoading.get(key);
                if (option.equals(LoadingOptions.LOAD_FROM_SYSTEM)) {
                    // Without a system loader the entry is kept and null is returned; keys are
                    // unique, so the loop then ends.
                    if ( _system == null ) continue; 
                    
                    // A ClassNotFoundException here propagates before removal, so the option stays
                    // for the next attempt.
                    clazz = _system.loadClass(name);
                    debugPrint(new StringBuilder("Loaded from System : ").append(name));
                    
                    _customLoading.remove(name);
                    break;
                }

                if (option.equals(LoadingOptions.LOAD_FROM_JARS)) {
                    // Searches only this loader's URLs; if the class is absent the exception
                    // propagates and the option is kept.
                    clazz = findClass(name);
                    debugPrint(new StringBuilder("Loaded from Jar : ").append(name));

                    _customLoading.remove(name);
                    break;
                }
            }
        }

        return clazz;
    }

    /**
     * Overridden function to load the class defined. looks to load the class in the following order
     * 1) Check for Custom loading
     * 2) Check for classes already loaded by the WEB-INF class loader
     * 3) Check for the class in Jar's 
     * 4) Check for the class in System
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        // A class this loader already defined is reused, so each name is defined at most once
        // here.
        Class<?> clazz = findLoadedClass(name);
        
        debugPrint(new StringBuilder("Trying to load class : ").append(name));
        
        // Moving towards parent last loading
        if (clazz == null) {
            try{
                
                // Custom loading overrides everything
            	if ( _customLoading.size() > 0 ) {
	            	// A ClassNotFoundException from a LOAD_FROM_JARS option reaches the catch
	            	// below, so the class can still come from the system loader.
	            	Class<?> c = checkForCustomLoading(name);
	            	if ( c != null ) {
		                if ( resolve ) resolveClass(c);            		
	            		return c;
            		}
            	}
                
                // For these names, a public findAlreadyLoadedClass(String) is looked up on the
                // runtime class of that loader. If it is missing or fails, the exception is
                // swallowed and the search goes on in the jars.
                if ( name.startsWith("branobex") 
                        || name.startsWith("eldevan")
                        || name.contains("log4j")) {
                    try {
                        Method m = _webInf.getClass().getMethod("findAlreadyLoadedClass",
                                new Class[]{String.class});
                        
                        clazz = (Class<?>)m.invoke(_webInf, new Object[]{name});
                    } catch (Exception e) {
                        if ( _debug ) e.printStackTrace();
                    }
                    
                    if ( clazz != null ) {
                        debugPrint(new StringBuilder("Class loaded by webInfClassLoader already : ")
                                            .append(name));
                        if ( resolve ) resolveClass(clazz);
                        
                        return clazz;
                    }
                }
                
                // Defines the class in this loader from its own URLs, ahead of the system loader.
                clazz = findClass(name);            	
            	
            	debugPrint(new StringBuilder("Found in Jar : ").append(name));
            } catch (ClassNotFoundException ex) {
            	// Without a system loader the jar lookup failure is final.
            	if ( _system == null ) {
            		debugPrint(new StringBuilder("Class '").append(name).append("' not found."));
            		throw ex;
            	}
            	
            	// A failure here propagates to the caller as ClassNotFoundException.
            	clazz = _system.loadClass(name);
            	debugPrint(new StringBuilder("Found in System : ").append(name));
            }
        }
        if (resolve) {
            resolveClass(clazz); 

        }
        
        return clazz;
    }

    /**
     * Looks up the resource in the jars first, then in the system class loader.
     * Returns null if it is found in neither.
     */
    @Override
    public final URL getResource(String name) {
    	// Own URLs come first with no parent lookup; the method is final, so subclasses keep this
    	// order.
    	URL resource = findResource(name);
    	
    	if ( resource == null && _system != null ) {
    		resource = _system.getResource(name);    		
    	}
    	
        return resource;
    }

    /**
     * Accepts .jar and .zip files.
     */
    @Untraced
    private static class JarFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // The match ignores case, so LIB.JAR and a.Zip are accepted; only the name is tested,
            // not whether the entry is a file.
            for (String extension : new String [] {".jar", ".zip"}) {
                if (name.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            
            return false;
        }
    } 
    
}
