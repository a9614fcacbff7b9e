/*
 * Reads OS/400 user and group profiles through the IBM Toolbox classes and turns each into a
 * ResourceObject, and checks a user's password against the system. Every operation opens its own
 * AS400 connection with getConnection, which validates the sign-on at once, and releases it with
 * closeConnection when done. The one exception is iterateObjects, which hands its connection to an
 * OS400ObjectIterator that keeps it until the caller closes the iterator. A profile becomes a
 * ResourceObject in buildObject, which reflectively calls a getter named after each schema
 * attribute. As a result, attribute names in the schemas must match the getters on User or
 * UserGroup.
 */
package branobex.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserGroup;
import com.ibm.as400.access.UserList;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * The OS/400 Connector reads IBM OS/400 user profiles as accounts.
 * OS/400 group profiles can be read separately as group objects.
 *
 */
public class OS400Connector extends AbstractConnector
{
    /** The log. */
    private static Log log = LogFactory.getLog(OS400Connector.class);
    /**
     * Name returned by getConnectorType for display.
     */
    public static final String CONNECTOR_TYPE = "OS400 Connector";
    
    /**
     * Application attribute keys read in getConnection; getDefaultAttributes offers them, together
     * with host, user and password, when a new application is set up.
     */
    public static final String CONFIG_PROXY = "proxyServer";
    public static final String CONFIG_USE_SSL = "useSSL";

  	/**
  	 * Each ATTR_ value is both a schema attribute name and, once capitalized and prefixed with
  	 * "get", the name of the User or UserGroup getter that callGetter invokes. For example,
  	 * "CCSID" resolves to getCCSID. Renaming a value changes the getter that is looked up, and a
  	 * name with no matching getter simply yields no value.
  	 */
  	public static final String ATTR_ACCOUNT_CODE = "accountingCode";
  	public static final String ATTR_ASSISTANCE_LEVEL = "assistanceLevel";
    public static final String ATTR_ATTENTION_KEY_HANDLING_PROGRAM = "attentionKeyHandlingProgram";
    public static final String ATTR_CHARACTER_CODE_SET_ID = "CCSID";
    public static final String ATTR_CHARACTER_IDENTIFIER_CONTROL = "CHRIDControl";
    public static final String ATTR_COUNTRY_ID = "countryID";
    public static final String ATTR_CURRENT_LIBRARY_NAME = "currentLibraryName";
    public static final String ATTR_SET_PASSWORD_TO_EXPIRE = "daysUntilPasswordExpire";
    public static final String ATTR_DESCRIPTION = "Description";

    public static final String ATTR_DISPLAY_SIGN_ON_INFORMATIN = "displaySignOnInformation";
    public static final String ATTR_GROUP_AUTHORITY = "groupAuthority";
    public static final String ATTR_GROUP_AUTHORITY_TYPE = "groupAuthorityType";
    public static final String ATTR_GROUP_ID = "groupID";
    public static final String ATTR_GROUP_ID_NUMBER = "groupIDNumber";
    public static final String ATTR_GROUP_PROFILE_NAME = "groupProfileName";
    public static final String ATTR_HIGHEST_SCHEDULEING_PRIRORITY = "highestSchedulingPriority";
    public static final String ATTR_HOME_DIR = "homeDirectory";
    public static final String ATTR_IASP_NAMES = "IASPNames";
    public static final String ATTR_INITIAL_MENU = "initialMenu";
    public static final String ATTR_INITIAL_PROGRAM = "initialProgram";
    public static final String ATTR_JOB_DESCRIPTION = "jobDescription";
    public static final String ATTR_KEYBOARD_BUFFERING = "keyboardBuffering";
    public static final String ATTR_LANGUAGE_ID = "languageID";
    public static final String ATTR_LIMIT_CAPABILITIES= "limitCapabilities";
    public static final String ATTR_LIMIT_DEVICE_SESSIONS = "limitDeviceSessions";
  
    public static final String ATTR_LOCALE_JOB_ATTRIBUTE =  "localeJobAttributes";
    public static final String ATTR_LOCALE =  "localePathName";
    public static final String ATTR_MAX_STORAGE = "maximumStorageAllowed";
    public static final String ATTR_MESSAGE_QUEUE = "messageQueue";
    public static final String ATTR_MESSAGE_QUEUE_DELIVERY = "messageQueueDeliveryMethod";
    public static final String ATTR_MESSAGE_QUEUE_SEVERITY = "messageQueueSeverity";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_OBJECT_AUDITING_VALUE = "objectAuditingValue";
    public static final String ATTR_MESSAGE_OUTPUT_QUEUE = "outputQueue";
    public static final String ATTR_OWNER = "owner";
    public static final String ATTR_PASSWORD_CHANGE_BLOCK = "passwordChangeBlock";
    public static final String ATTR_PASSWORD_EXPIRATION_INTERVAL = "passwordExpirationInterval";
    public static final String ATTR_PASSWORD_EXPIRATION_DATE = "passwordExpireDate";
    public static final String ATTR_PASSWORD_LAST_CHANGE_DATE = "passwordLastChangedDate";
    public static final String ATTR_PREVIOUS_SIGNON_DATE = "previousSignedOnDate";
    public static final String ATTR_PRINT_DEVICE = "printDevice";
    public static final String ATTR_FAILED_SIGNONS = "signedOnAttemptsNotValid";
    public static final String ATTR_SORT_SEQUENCE_TABLE = "sortSequenceTable";
    public static final String ATTR_SPECIAL_AUTHORITIES = "specialAuthority";
    public static final String ATTR_SPECIAL_ENVIRONMENT = "specialEnvironment";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_STORAGE_USED = "storageUsed";
    public static final String ATTR_SUPPLEMENTAL_GROUPS = "supplementalGroups";
    public static final String ATTR_USER_AUDIT_LEVEL = "userActionAuditLevel";
    public static final String ATTR_USER_CLASS = "userClassName";
    public static final String ATTR_USER_ID = "userID";
    public static final String ATTR_USER_OPTIONS = "userOptions";
    public static final String ATTR_USER_PROFILE = "userProfileName";
    /**
     * These three keys are read from the schema config in OS400ObjectIterator.prepare, not from
     * the application, and they choose the UserList selection, group filter and profile filter.
     */
    public static final String CONFIG_USER_INFO = "userInfo";
    public static final String CONFIG_GROUP_INFO = "groupInfo";
    public static final String CONFIG_PROFILE_INFO = "userProfile";

    //In com.ibm.as400.access.UserGroup, group membership data is only available for groups
    public static final String ATTR_GROUP_MEMBERS = "members";
    
	/**
	 * Constructor.
	 * @param app The BranoBex application definition associated with this
	 * AS400 connector.
	 */
    public OS400Connector(Application app)
	{
		// The application passed here is where the get*Attribute calls in getConnection find host,
		// user, password, proxy and SSL settings.
		super(app);
	}

    /**
     * Returns the user facing name of the connector type
     * @return String The type of connector
     */
    public String getConnectorType()
	{
		return CONNECTOR_TYPE;
	}
    
    /**
     * Creates the schema for User objects
     * @return Schema The actual schema.
     */
    public Schema getUserSchema()
    {
        // Accounts are keyed on "name" (read through getName) and shown by "userID" (read through
        // getUserID), and buildObject reads both before any other attribute.
        Schema schema = new Schema("account", "account");
        schema.setIdentityAttribute(ATTR_NAME);
        schema.setDisplayAttribute(ATTR_USER_ID);

        schema.addAttributeDefinition(ATTR_ACCOUNT_CODE, AttributeDefinition.TYPE_STRING, ATTR_ACCOUNT_CODE);
        schema.addAttributeDefinition(ATTR_ASSISTANCE_LEVEL, AttributeDefinition.TYPE_STRING, ATTR_ASSISTANCE_LEVEL);
        schema.addAttributeDefinition(ATTR_ATTENTION_KEY_HANDLING_PROGRAM, AttributeDefinition.TYPE_STRING, ATTR_ATTENTION_KEY_HANDLING_PROGRAM);
        schema.addAttributeDefinition(ATTR_CHARACTER_CODE_SET_ID, AttributeDefinition.TYPE_STRING, ATTR_CHARACTER_CODE_SET_ID);
        schema.addAttributeDefinition(ATTR_CHARACTER_IDENTIFIER_CONTROL, AttributeDefinition.TYPE_STRING, ATTR_CHARACTER_IDENTIFIER_CONTROL);
        schema.addAttributeDefinition(ATTR_COUNTRY_ID, AttributeDefinition.TYPE_STRING, ATTR_COUNTRY_ID);
        schema.addAttributeDefinition(ATTR_CURRENT_LIBRARY_NAME, AttributeDefinition.TYPE_STRING, ATTR_CURRENT_LIBRARY_NAME);
        schema.addAttributeDefinition(ATTR_SET_PASSWORD_TO_EXPIRE, AttributeDefinition.TYPE_STRING, ATTR_SET_PASSWORD_TO_EXPIRE);
        schema.addAttributeDefinition(ATTR_DESCRIPTION, AttributeDefinition.TYPE_STRING, ATTR_DESCRIPTION);
        schema.addAttributeDefinition(ATTR_DISPLAY_SIGN_ON_INFORMATIN, AttributeDefinition.TYPE_STRING, ATTR_DISPLAY_SIGN_ON_INFORMATIN);
        schema.addAttributeDefinition(ATTR_GROUP_AUTHORITY, AttributeDefinition.TYPE_STRING, ATTR_GROUP_AUTHORITY);
        schema.addAttributeDefinition(ATTR_GROUP_AUTHORITY_TYPE, AttributeDefinition.TYPE_STRING, ATTR_GROUP_AUTHORITY_TYPE);
        schema.addAttributeDefinition(ATTR_GROUP_PROFILE_NAME, AttributeDefinition.TYPE_STRING, ATTR_GROUP_PROFILE_NAME);
        schema.addAttributeDefinition(ATTR_HIGHEST_SCHEDULEING_PRIRORITY, AttributeDefinition.TYPE_STRING, ATTR_HIGHEST_SCHEDULEING_PRIRORITY);
        schema.addAttributeDefinition(ATTR_HOME_DIR, AttributeDefinition.TYPE_STRING, ATTR_HOME_DIR);
        // The multi-valued definitions are the attributes whose getters are expected to return
        // arrays; buildObject turns an array result into a List.
        schema.addMultiValuedAttributeDefinition(ATTR_IASP_NAMES, AttributeDefinition.TYPE_STRING, ATTR_IASP_NAMES);
        schema.addAttributeDefinition(ATTR_INITIAL_MENU, AttributeDefinition.TYPE_STRING, ATTR_INITIAL_MENU);
        schema.addAttributeDefinition(ATTR_INITIAL_PROGRAM, AttributeDefinition.TYPE_STRING, ATTR_INITIAL_PROGRAM);
        schema.addAttributeDefinition(ATTR_JOB_DESCRIPTION, AttributeDefinition.TYPE_STRING, ATTR_JOB_DESCRIPTION);
        schema.addAttributeDefinition(ATTR_KEYBOARD_BUFFERING, AttributeDefinition.TYPE_STRING, ATTR_KEYBOARD_BUFFERING);
        schema.addAttributeDefinition(ATTR_LANGUAGE_ID, AttributeDefinition.TYPE_STRING, ATTR_LANGUAGE_ID);
        schema.addAttributeDefinition(ATTR_LIMIT_CAPABILITIES, AttributeDefinition.TYPE_STRING, ATTR_LIMIT_CAPABILITIES);
        schema.addAttributeDefinition(ATTR_LIMIT_DEVICE_SESSIONS, AttributeDefinition.TYPE_STRING, ATTR_LIMIT_DEVICE_SESSIONS);
        schema.addMultiValuedAttributeDefinition(ATTR_LOCALE_JOB_ATTRIBUTE, AttributeDefinition.TYPE_STRING, ATTR_LOCALE_JOB_ATTRIBUTE);
        schema.addAttributeDefinition(ATTR_LOCALE, AttributeDefinition.TYPE_STRING, ATTR_LOCALE);
        schema.addAttributeDefinition(ATTR_MAX_STORAGE, AttributeDefinition.TYPE_STRING, ATTR_MAX_STORAGE);
        schema.addAttributeDefinition(ATTR_MESSAGE_QUEUE, AttributeDefinition.TYPE_STRING, ATTR_MESSAGE_QUEUE);
        schema.addAttributeDefinition(ATTR_MESSAGE_QUEUE_DELIVERY, AttributeDefinition.TYPE_STRING, ATTR_MESSAGE_QUEUE_DELIVERY);
        schema.addAttributeDefinition(ATTR_MESSAGE_QUEUE_SEVERITY, AttributeDefinition.TYPE_STRING, ATTR_MESSAGE_QUEUE_SEVERITY);
        schema.addAttributeDefinition(ATTR_NAME, AttributeDefinition.TYPE_STRING, ATTR_NAME);
        schema.addAttributeDefinition(ATTR_OBJECT_AUDITING_VALUE, AttributeDefinition.TYPE_STRING, ATTR_OBJECT_AUDITING_VALUE);
        schema.addAttributeDefinition(ATTR_MESSAGE_OUTPUT_QUEUE, AttributeDefinition.TYPE_STRING, ATTR_MESSAGE_OUTPUT_QUEUE);
        schema.addAttributeDefinition(ATTR_OWNER, AttributeDefinition.TYPE_STRING, ATTR_OWNER);
        schema.addAttributeDefinition(ATTR_PASSWORD_CHANGE_BLOCK, AttributeDefinition.TYPE_STRING, ATTR_PASSWORD_CHANGE_BLOCK);
        schema.addAttributeDefinition(ATTR_PASSWORD_EXPIRATION_INTERVAL, AttributeDefinition.TYPE_STRING, ATTR_PASSWORD_EXPIRATION_INTERVAL);
        schema.addAttributeDefinition(ATTR_PASSWORD_EXPIRATION_DATE, AttributeDefinition.TYPE_STRING, ATTR_PASSWORD_EXPIRATION_DATE);
        schema.addAttributeDefinition(ATTR_PASSWORD_LAST_CHANGE_DATE, AttributeDefinition.TYPE_STRING, ATTR_PASSWORD_LAST_CHANGE_DATE);
        schema.addAttributeDefinition(ATTR_PREVIOUS_SIGNON_DATE, AttributeDefinition.TYPE_STRING, ATTR_PREVIOUS_SIGNON_DATE);
        schema.addAttributeDefinition(ATTR_PRINT_DEVICE, AttributeDefinition.TYPE_STRING, ATTR_PRINT_DEVICE);
        schema.addAttributeDefinition(ATTR_FAILED_SIGNONS, AttributeDefinition.TYPE_STRING, ATTR_FAILED_SIGNONS);
        schema.addAttributeDefinition(ATTR_SORT_SEQUENCE_TABLE, AttributeDefinition.TYPE_STRING, ATTR_SORT_SEQUENCE_TABLE);
        schema.addMultiValuedAttributeDefinition(ATTR_SPECIAL_AUTHORITIES,  AttributeDefinition.TYPE_STRING, ATTR_SPECIAL_AUTHORITIES);
        schema.addAttributeDefinition(ATTR_SPECIAL_ENVIRONMENT, AttributeDefinition.TYPE_STRING, ATTR_SPECIAL_ENVIRONMENT);
        schema.addAttributeDefinition(ATTR_STATUS, AttributeDefinition.TYPE_STRING, ATTR_STATUS);
        schema.addAttributeDefinition(ATTR_STORAGE_USED, AttributeDefinition.TYPE_STRING, ATTR_STORAGE_USED);
        schema.addMultiValuedAttributeDefinition(ATTR_SUPPLEMENTAL_GROUPS, AttributeDefinition.TYPE_STRING, ATTR_SUPPLEMENTAL_GROUPS);
        schema.addMultiValuedAttributeDefinition(ATTR_USER_AUDIT_LEVEL, AttributeDefinition.TYPE_STRING, ATTR_USER_AUDIT_LEVEL);
        schema.addAttributeDefinition(ATTR_USER_CLASS, AttributeDefinition.TYPE_STRING, ATTR_USER_CLASS);
        schema.addAttributeDefinition(ATTR_USER_ID, AttributeDefinition.TYPE_STRING, ATTR_USER_ID);
        schema.addMultiValuedAttributeDefinition(ATTR_USER_OPTIONS, AttributeDefinition.TYPE_STRING, ATTR_USER_OPTIONS);
        schema.addAttributeDefinition(ATTR_USER_PROFILE, AttributeDefinition.TYPE_STRING, ATTR_USER_PROFILE);

        // getDefaultSchemas builds the group schema from this method as well, so any attribute
        // added here also appears on groups.
        return schema;
    }
 
    /**
     * The connector creates two schemas by default: Account and Group.
     * @return A list of the default schemas
     */
    @Override
    public List<Schema> getDefaultSchemas()
    {
        // A fresh call to getUserSchema is made for each schema, so changing the group schema
        // cannot alter the account schema already in the list.
        List<Schema> schemas = new ArrayList<Schema>();
        Schema schema = getUserSchema();
        schemas.add(schema);

        //  Create the group schema.
    	schema = getUserSchema();
        // The group schema keeps every account attribute and adds the ones only UserGroup answers.
        // For a plain User the getter for "members" is not found, so that attribute never appears
        // on accounts.
        schema.setObjectType("group");
        schema.addMultiValuedAttributeDefinition(ATTR_GROUP_MEMBERS, AttributeDefinition.TYPE_STRING, ATTR_GROUP_MEMBERS);
        schema.addAttributeDefinition(ATTR_GROUP_ID, AttributeDefinition.TYPE_STRING, ATTR_GROUP_ID);
        // Group objects are keyed on the profile name, as accounts are, so getObject finds a group
        // by the identity that an aggregation gave it.
        schema.setIdentityAttribute(ATTR_NAME);
        // Along with the object type, this native type is presumably what isGroup inspects when
        // getObject and the iterator decide between UserGroup and User and between *GROUP and
        // *USER.
        schema.setNativeObjectType("group");
        schemas.add(schema);
        return schemas;
    }
    
    /**
     * Returns the default configuration attributes for a new application.
     * @return A list of attribute definitions
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> attrs = new ArrayList<AttributeDefinition>();
        // These keys must match the lookups in getConnection: host and user are fetched there as
        // required attributes, and password is read with getEncryptedAttribute.
        attrs.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "Host", true));
        attrs.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, 
                                          "The user profile name to use to authenticate to the system. If " +
                                          "running on i5/OS, *CURRENT may be used to specify the current user ID.", true));
        attrs.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, 
                                          "The user profile password to use to authenticate to the system. If " +
                                          "running on i5/OS, *CURRENT may be used to specify the current user ID."));
        attrs.add(new AttributeDefinition(CONFIG_PROXY, AttributeDefinition.TYPE_STRING, 
                                          "The name and port of the proxy server in the format serverName[:port]. If no port " +
                                          "is specified, a default will be used"));
        attrs.add(new AttributeDefinition(CONFIG_USE_SSL, AttributeDefinition.TYPE_BOOLEAN, 
                                          "Use SSL during communications. This function requires an SSL capable system at " +
                                          "release V4R4 or later."));
        return attrs;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // FEATURE SUPPORT
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Return a list of supported features
     * @return List of supported features
     */
    public List<Application.Feature> getSupportedFeatures()
    {
        // Only authentication is listed; reading works through getObject and iterateObjects, with
        // no provisioning operations here.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.AUTHENTICATE);
        return features;
    }

    
    ///////////////////////////////////////////////////////////////////////////
    //
    // OPERATIONS
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get a single object (User or UserGroup) given an object type (account or group) and
     * an identity
     * @param objectType account or group
     * @param identity Identity of the object you're looking for
     * @param options Map of options passed in to the getObject call.
     * @return The object you're looking for
     */
    @Override
    public ResourceObject getObject(String objectType, String identity,
            Map<String,Object> options)
    	throws SchemaNotDefinedException,
    	ObjectNotFoundException,
    	ConnectionFailedException,
    	ConnectorException
    {
        User user = null;
        ResourceObject ro = null;
        // The schema is looked up before the try block, so a SchemaNotDefinedException reaches the
        // caller unwrapped and no connection is opened.
        Schema schema = getSchema(objectType);
        AS400 system = null;
        try {
    		system = getConnection();
            // A group schema constructs a UserGroup so that group-only getters such as getMembers
            // can be found by reflection; any other schema gets a plain User.
            if (isGroup(schema)){
                user = new UserGroup(system, identity);
            } else {
            	user = new User(system, identity);
            }
            
            // exists() asks the server, so a missing profile becomes an ObjectNotFoundException
            // and not an empty object.
            if ((user == null) || (user.exists() == false)) {
	            throw new ObjectNotFoundException(" object [" + identity + 
	    					"] not found.");
            }
            ro = buildObject(schema,user);
        } 
        catch (ObjectNotFoundException oe) {
            // This rethrow keeps a not-found result from being caught by the general handler below
            // and wrapped as a ConnectorException.
            throw oe;
        }
        catch (Exception e) {
            // Anything else, including connection failures already wrapped by getConnection and
            // reflection errors from buildObject, is reported as a ConnectorException.
            throw new ConnectorException(e);
        }
        finally {
        	// Runs on success and on every failure, so each getObject call leaves no services
        	// connected, whatever happened.
        	closeConnection(system);
        	system = null;
        }
        return ro;

	}// getObject

    /**
     * An iterator over a filtered set of objects. 
     * 
     * @param objectType account or group
     * @param filter A filter to apply
     * @param options Map of options 
     * @return A closeable iterator
     */
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, 
			Filter filter, Map<String,Object> options)
		throws ConnectorException
	{
	    CloseableIterator<ResourceObject> it = null;
        Schema schema = getSchema(objectType);
		// Ownership of this connection passes to the iterator, which disconnects it in close. It
		// is closed here only when building the iterator fails, because the caller then receives
		// no iterator to close.
		AS400 system = getConnection();
		
		try {
			it = new OS400ObjectIterator(schema, system, options);
		}
		catch (ConnectorException e) {
			closeConnection(system);
			throw e;
		}
		catch (RuntimeException e) {
			closeConnection(system);
			throw e;
		}
        // The caller must call close on the returned iterator; otherwise the AS400 connection
        // stays connected.
        return it;

	}//iterateObject

	/**
	 * An inner class represents an object iterator. 
	 */
    protected class OS400ObjectIterator extends AbstractObjectIterator {
    	/**
    	 * Lazily yields the User or UserGroup entries returned by _userList.getUsers(). It is set
    	 * to null in close, which makes hasNext report false afterwards.
    	 */
    	private Enumeration _userEnum;
    	private AS400 _system;
    	private UserList _userList;
    	private Map<String, Object> _options = null;
    	
        /**
         * Constructor
         * @param schema The schema of the object type
         * @param system The IBM AS400 object
         * @param options Map of options
         */
        public OS400ObjectIterator(Schema schema, AS400 system, Map<String,Object> options) 
        	throws ConnectorException
        {
        	super(schema);
        	_options = options;
        	_system = system;
        	prepare();
        }
        
        /**
         * Turns the schema type and three optional schema config values into the UserList
         * arguments. For example, a group schema with userInfo "MEMBER" and groupInfo "SALES"
         * gives UserList(system, "*MEMBER", "SALES", "*ALL").
         */
        private void prepare()
        	throws ConnectorException
        {
            // Default selection depends only on the schema. The userInfo config below can override
            // it, even to *USER on a group schema.
            String selection = "*USER";
            
        	if (OS400Connector.this.isGroup(_schema)){
        		selection = "*GROUP";
        	}
        	
	        String sel = (String) getSchemaConfig(_schema, CONFIG_USER_INFO);
	        if (Util.getString(sel) != null) {
	        	// The matches use compareTo, so they are case-sensitive: "all" matches none of
	        	// them and the default from the schema stays in force. An unrecognised userInfo
	        	// value is likewise ignored.
	        	if ("ALL".compareTo(sel) == 0) {
	        		selection = "*ALL";
	        	}
	        	else if ("USER".compareTo(sel) == 0) {
	        		selection = "*USER";
	        	}
	        	else if ("GROUP".compareTo(sel) == 0) {
	        		selection = "*GROUP";
	        	}
	        	else if ("MEMBER".compareTo(sel) == 0) {
	        		selection = "*MEMBER";
	        	}
	        }
	        String groupInfo = "*NONE";
	        sel = (String) getSchemaConfig(_schema, CONFIG_GROUP_INFO);
	        if (Util.getString(sel) != null) {
	        	if ("NONE".compareTo(sel) == 0) {
	        		groupInfo = "*NONE";
	        	}
	        	else if ("NOGROUP".compareTo(sel) == 0) {
	        		groupInfo = "*NOGROUP";
	        	}
	        	else {
	        		// Any groupInfo value other than NONE or NOGROUP is passed through unchanged
	        		// as the group filter.
	        		groupInfo = sel;
	        	}
	        }
	        
	        String userProfile = "*ALL";
	        sel = (String) getSchemaConfig(_schema, CONFIG_PROFILE_INFO);
	        if (Util.getString(sel) != null) {
	        	if ("ALL".compareTo(sel) == 0) {
	        		userProfile = "*ALL";
	        	}
	        	else {
	        		// Any profile value other than ALL is passed through as the profile filter,
	        		// for instance a single profile name.
	        		userProfile = sel;
	        	}
	        }

			_userList = new UserList(_system, selection, groupInfo, 
					userProfile);
			try {
				// getUsers is where the list is retrieved from the server, so server and security
				// errors surface here. They are wrapped as ConnectorException, which
				// iterateObjects catches to close the connection.
				_userEnum = _userList.getUsers();
			}
			catch(Exception e) {
				throw new ConnectorException(e);
			}
        }
        
        /**
         * Returns true if the iteration has more elements. (In other words, 
         * returns true if next would return an element rather than throwing 
         * an exception.)
         * @return True if the iteration has more elements
         */
        public boolean hasNext() {
        	boolean b = false;
        	// After close the enumeration is null, so this returns false and never touches a
        	// discarded list.
        	if (_userEnum != null) {
        		try {
        			b = _userEnum.hasMoreElements();
        		}
        		catch(Exception e) {
        			// The iterator methods cannot declare checked exceptions, so enumeration
        			// failures are rethrown unchecked.
        			throw new RuntimeException(e);
        		}
        	}
        	return b;
        }
        
        /**
         * Returns the next element in the interation. 
         * Throws java.util.NoSuchElementException - iteration has no more elements.
         * @return the next element in the iteration
         */
        public ResourceObject next() {
        	ResourceObject obj = null;
        	try {
        		// Each element is cast to User. UserGroup entries pass this cast as well, and
        		// buildObject then reads them with the same reflective getters.
        		User user = (User) _userEnum.nextElement();
        		if (user != null)
        			obj = buildObject(getSchema(), user);
        	}
        	catch(Exception e) {
        		// Failures from the enumeration or from buildObject, including a missing identity
        		// value, reach the caller as a RuntimeException wrapping the cause.
        		throw new RuntimeException(e);
        	}
        	if (obj == null)
        		throw new NoSuchElementException("No more matching elements");

        	return obj;
		}// next
        
        
        /**
         * Method to close an iterator
         */
        public void close()
        {
			// Closes the list first and then, in the finally block, always disconnects the AS400
			// connection, even if closing the list throws. Calling close a second time is harmless
			// because both fields are null by then and closeConnection ignores null.
			try {
				if (_userList != null) {
					_userList.close();
					_userList = null;
				}
				if (_userEnum != null) {
					_userEnum = null;
				}
			}
			catch(Exception e){
				// A failure while closing is only logged; it does not stop the connection from
				// being released or propagate to the caller.
				if (log.isWarnEnabled())  
					log.warn("Error closing iterator." +e.getMessage(), e);
			}
			finally {
	        	closeConnection(_system);
	        	_system = null;
			}
        }

	}//class OS400ObjectIterator



    /**
     * Authenticates the given user against OS400.
     * @param userName The user profile name
     * @param password The user profile password
     * @return The ResourceObject built for the user
     * @throws ConnectorException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     */
    public ResourceObject authenticate(String userName, String password) 
    	throws ConnectorException, 
    	ObjectNotFoundException,
    	AuthenticationFailedException, 
    	ExpiredPasswordException
    {
        AS400 system = null;
        ResourceObject ro = null;
        try {
	    	// The connection signs on with the configured service profile, not with userName; the
	    	// user's own password is checked only by system.authenticate below.
	    	system = getConnection();
	        // Looking up the profile first means an unknown name is reported as
	        // ObjectNotFoundException and not as a failed password.
	        User user = new User(system, userName);
            if ((user == null) || (user.exists() == false)) {
	            throw new ObjectNotFoundException("OS400 user [" + userName + 
	    					"] not found."); 
            }
            // The object is built before the password check so that it is already available if
            // authenticate signals an expired password. ExpiredPasswordException carries this
            // object to the caller.
            ro = buildObject(getSchema("account"), user);
            
	        // A false result means the password was rejected without an exception and is reported
	        // as AuthenticationFailedException.
	        boolean b = system.authenticate(userName, password);
	        if ( b == false) {
	            throw new AuthenticationFailedException(
	           		"Unable to authenticate user [" +userName +"]."); 
	        }
        }
        catch (AS400SecurityException e) {
    	   // Return code 7 from the security exception is the one case this method maps to
    	   // ExpiredPasswordException; every other security return code becomes a plain
    	   // authentication failure.
    	   if (e.getReturnCode() == 7) {
    		   throw new ExpiredPasswordException(userName, ro);
    	   }
    	   else{
	       		throw new AuthenticationFailedException(
	          		"Unable to authenticate user [" +userName +"]." +e.toString());
    	    }
        }
        catch (IOException e) {
      		throw new 
       			AuthenticationFailedException("Unable to authenticate user [" 
       					+userName +"]." +e.toString());
        }
        catch (ObjectDoesNotExistException e) {          
            throw new ObjectNotFoundException("OS400 user [" + userName + 
					"] not found.");
        }
        catch (InterruptedException e) {
           		throw new 
	       			AuthenticationFailedException("Unable to authenticate user [" 
	       					+userName +"]." +e.toString());
        }
        catch (ErrorCompletingRequestException e) {
       		throw new 
  			AuthenticationFailedException("Unable to authenticate user [" 
   					+userName +"]." +e.toString());
        }
        finally {
        	// The service connection is disconnected whether authentication succeeded, failed or
        	// was cut short by an exception.
        	closeConnection(system);
        	system = null;
        }
        return ro;
    }
    
    /**
     * Test Configuration method to make sure that the configuration is valid.
     */
    @Override
    public void testConfiguration() 
    	throws ConnectionFailedException, ConnectorException
    {
        AS400 system = null;
        try{
            // A valid configuration needs both a resolvable account schema and a connection whose
            // sign-on validates. Either failure propagates, and any opened connection is closed in
            // finally.
            getSchema("account");
            system = getConnection();
        }
        finally {
        	closeConnection(system);
        	system = null;
        }        
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // HELPER METHODS
    //
    ///////////////////////////////////////////////////////////////////////////
	       
    protected ResourceObject buildObject(Schema schema, User user)
		throws ConnectorException
	{
        // The identity is mandatory: if its getter is missing or returns null, no ResourceObject
        // is produced. The display name, read next, may be null.
        String attrname = schema.getIdentityAttribute();
        Object o = callGetter(user, attrname);
        String id = null;
        if (o == null) {
            throw new ConnectorException("Identity attribute [" +attrname +"] " +
                 "cannot be null.");
        }
        else{
            id = o.toString();
        }
        attrname = schema.getDisplayAttribute();
        o = callGetter(user, attrname);

        String name = null;
        if (o != null) {
            name = o.toString();
        }
        
        // The ResourceObject takes the identity string, for example the profile name, plus the
        // optional display name and the schema's object type.
        ResourceObject obj = new ResourceObject(id, name, schema.getObjectType());

        List<AttributeDefinition> attrs = schema.getAttributes();
        // Each schema attribute is read with its own getter call, so an object costs one
        // reflective call per attribute in addition to the identity and display lookups.
        for(AttributeDefinition def : attrs){
            // The same name is used to find the getter and to store the value, so an internal name
            // on a definition must match a getter, not only the display name.
            attrname = def.getInternalOrName();
            o = callGetter(user, attrname);
            // Null means either no such getter or a null value. Such attributes are left off the
            // object entirely and not set to null.
            if (o == null){
                continue;
            }
            if (o.getClass().isArray()) {
                if (log.isDebugEnabled()){
                    log.debug("Attribute [" +attrname +"] is an array.");
                }
                ArrayList<Object> values = new ArrayList<Object>();
                // An array result is copied element by element into an ArrayList. An empty array
                // adds nothing, so multi-valued attributes are present only when they have at
                // least one value.
                Object[] arr = (Object[])o;
                if (arr != null) {
                	for(Object v : arr){
                		values.add(v);
                	}
                }
                if (Util.size(values) > 0){
                    obj.setAttribute(attrname, values);
                }
            }
            else {
                // Single values pass through coerceValue with their definition before being
                // stored, and a null coerced value is skipped like a missing one.
                o = coerceValue(def, o);
                if (o != null) {
                    obj.setAttribute(attrname, o);
                }
            }
        }
        return obj;
	}//buildObject
	
    /**
     * Returns the value for the provided attribute
     * @param user The User object whose attribute we're looking for
     * @param attributeName The attribute name
     * @return The attribute value
     * @throws ConnectorException
     */
    private Object callGetter(User user, String attributeName) 
        throws ConnectorException
    {
        Object o = null;
        Method method = null;
        try{
            // A getter that cannot be resolved returns null here instead of failing, so schema
            // attributes the profile class does not support are silently skipped.
            method = getMethod(user, attributeName);
            if (method != null) {
            	// Only no-argument getters are looked up, so the call passes an empty argument
            	// array.
            	Object[] paramsObj = {};
                o = method.invoke(user, paramsObj);
            }
            else {
            	if (log.isDebugEnabled())  
            		log.debug("Method for [" +attributeName +"] not found. " +
            				"Skipping ...");
            }
        }
        catch(Exception e) {
            // An exception thrown while invoking a getter, such as a server error inside a Toolbox
            // getter, aborts building the whole object as a ConnectorException.
            throw new ConnectorException(e);
        }
        return o;
    }//callGetter
    
    /**
     * Attempts to resolve the method that returns a value for the given 
     * attribute name.
     * 
     * @param user - The User object that should contain the method.
     * @param attributeName - The name of the attribute we're looking up.
     * @return The reflected method, or null if it could not be resolved.
     */
    private Method getMethod(User user, String attributeName)
    {
        Method method = null;
        try{
            Class[] params = {};
            // The runtime class is used, so for a UserGroup the lookup also finds group-only
            // getters like getMembers. Class.getMethod sees public methods, including inherited
            // ones.
            Class<?> clazz = user.getClass();
            // if this is a UserGroup object.
            if (user instanceof UserGroup){
                UserGroup ug = (UserGroup)user;
                clazz = ug.getClass();
            }
            // Builds the getter name from the attribute: "storageUsed" becomes getStorageUsed and
            // "name" becomes getName.
            String methodName = "get" +Util.capitalize(attributeName);
            if (log.isDebugEnabled()){
                log.debug("Looking for method named [" +methodName +"]");
            }
            method = clazz.getMethod(methodName, params);
        }
        catch(Exception e){
           if (log.isWarnEnabled()) {
                log.warn("Problem resolving method for attribute ["
                        + attributeName +"]", e);
            }
        }
        return method;
    }//getMethod
    
    /**
     * Helper method that opens up a connection to OS400.
     * @return The connected AS400 system object
     * @throws ConnectorException
     */
    private AS400 getConnection() throws ConnectorException
    {
        AS400 system =null;
        try{
            // host and user must be configured. Proxy and SSL are optional, and a null proxy
            // selects the constructors without a proxy argument.
            String host = getRequiredStringAttribute("host");
            String user = getRequiredStringAttribute("user");
            String password = getEncryptedAttribute("password");
            String proxy = getStringAttribute(CONFIG_PROXY);
	        boolean useSSL = getBooleanAttribute(CONFIG_USE_SSL);
	
	        // The four branches cover every combination: SSL picks SecureAS400 and plain AS400
	        // otherwise, and in each case a proxy adds the proxy-server argument.
	        if (useSSL){
	            if (proxy != null){
	                system = new SecureAS400(host, user, password, proxy);
	            }
	            else{
	                system = new SecureAS400(host, user, password);
	            }
	        }
	        else{
	            if (proxy != null){
	                system = new AS400(host, user, password, proxy);
	            }
	            else{
	                system = new AS400(host, user, password);
	            }
	        }
	        if (system != null) {
		        // Turning the GUI off keeps the Toolbox from opening sign-on or password prompts
		        // when credentials fail; it then raises an exception, which is caught below.
		        if (system.isGuiAvailable()){
		            disableGui(system);
		        }
	        	// At this point, the object AS400 has been created but we
	        	// have not effectively established a connection yet.
	        	// The validate command allows  us to validate the user
	        	// sign-on with the servers and occurs immediately.
		        system.validateSignon();
	        }
	        else {
		        throw new GeneralException("Unable to get system system object.");
	        }
	    }
        catch (Exception e) {
        	// A partly set-up object is disconnected before the failure is wrapped, so a failed
        	// sign-on does not leave services connected; the caller then receives no connection to
        	// close.
        	closeConnection(system);
        	system = null;
	        throw new ConnectorException(e);
        }
        return system;
    }//getConnection
    
    /**
     * Disables the gui for the provided connection. We don't want any kind of 
     * user interaction when accessing the OS400 resource
     * @param system The connection to disable
     * @throws PropertyVetoException
     */
    private void disableGui(AS400 system) throws PropertyVetoException{
        try{
            // A listener may veto this property change. The veto is rethrown so that getConnection
            // aborts, and does not go on with prompts enabled.
            system.setGuiAvailable(false);
        }
        catch(PropertyVetoException e){
            if (log.isDebugEnabled()) {
                log.debug("Unable to disable gui interaction because a " + 
                		"registered listener has rejected." +e.getMessage());
            }
            throw e;
        }
    }//disableGui
    
    /**
     * Closes the current connection to OS400 server
     * @param system The connection that needs to be closed
     */
    void closeConnection(AS400 system) {
        if (system != null) {
        	// Disconnects every service the AS400 object opened. A null argument is ignored, which
        	// lets finally blocks call this even when getConnection failed before assigning a
        	// connection.
        	system.disconnectAllServices();
        }
    }
    
    
}//OS400Connector
