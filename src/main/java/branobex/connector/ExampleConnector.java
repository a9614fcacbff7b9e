package branobex.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 *  This is a simple example connector.  It illustrates
 *  how to construct a user and group schema and implement the
 *  getObject and iterateObjects methods using a static datasource
 *  of java maps.
 *  The supported features are authentication and search.
 *  
 *  The connector declares a configuration item named
 *  "Example configuration item" with a default value of "example1".
 *  This value does not impact the behavior of the connector and
 *  serves only as an illustration of how to make use of this feature.
 *
 *  The user objects are stored as "account" objects and the group
 *  objects as "group" objects.
 *  The following is a list of user object user names, passwords
 *  and groups (with their members) defined for use with this
 *  connector:
 *  User: 	fadams 		mbarber 	mgramatica 	tromo 		tnewman 	jjones
 *  Pass: 	fadams 		mbarber 	mgramatica 	tromo 		tnewman 	jjones
 *  
 *  Groups:
 *  offense 		- fadams, mbarber, mgramatica, tromo, jjones
 *  defense 		- tnewman
 *  special teams 	- mbarber, mgramatica, tromo
 */
public class ExampleConnector extends AbstractConnector {

	/** commons logging instance **/
	private static Log log = LogFactory.getLog(ExampleConnector.class);
	/** The description attribute name */
	private static final String ATTR_DESCRIPTION = "description";
	
	/** The email attribute name */
	private static final String ATTR_EMAIL = "email";
	
	/** The first name attribute name */
	private static final String ATTR_FIRSTNAME = "firstName";
	
	/** The id attribute name */
	private static final String ATTR_ID = "id";
	
	/** The last name attribute name */
	private static final String ATTR_LASTNAME = "lastName";
	
	/** The college attribute name */
	private static final String ATTR_COLLEGE = "college";
	
	/** The login id attribute name */
	private static final String ATTR_LOGINID = "loginId";
	
	/** The group members attribute name */
	private static final String ATTR_MEMBERS = "members";
	
	/** The password attribute name */
	private static final String ATTR_PASSWORD = "password";
	
	/** User object type */
	private static final String NATIVE_USER_TYPE = "user";
	
	/** Group object type */
	private static final String NATIVE_GROUP_TYPE = "group";

	/**
	 * static datasource map which will be initialized 
	 * when the connector is constructed.  Maps
	 * the type of the object (i.e. account),
	 * to a map of objects keyed by their identifier.
	 */
	private static volatile Map<String, Map<String, Map<String, Object>>> _dataSource = null;
	
	/**
	 * Inner class which represents a datasource iterator based on
	 * a static map (the datasource).
	 */
	protected class MapDataSourceIterator extends AbstractObjectIterator {
	
		/**
		 * Passed to buildObject for every returned object, so an "attributeNames" entry limits
		 * each result alike.
		 */
		private Map<String, Object>	_options;
		
		/**
		 * internal iterator which cycles through the objects to return
		 */
		private Iterator<Map<String,Object>> _iterator;

		/**
		 * reference to the filter we should apply to the objects to be returned
		 */
		private Filter _filter;
		
		/**
		 * instance of the map matcher we will use
		 */
		private MapMatcher _matcher;
		
		/**
		 * Constructor which takes a schema, the datasource and a filter
		 * @param schema schema used in building the iterator
		 * @param source static datasource which the iterator samples
		 * @param filter filter to apply when returning items from the datasource
		 * @throws ConnectorException
		 */
		@SuppressWarnings("unchecked")
		public MapDataSourceIterator(Schema schema, Map<String, Map<String, Object>> source, Filter filter, Map<String, Object> options) throws ConnectorException {
			super(schema);
			_iterator = null;
			_options =  options;
			_filter = filter;
			_matcher = null;
			
			//no filter is equivalent to applying no filter
			if (_filter != null) {
				//construct a map matcher
				_matcher = new MapMatcher(_filter);
			}
			// The filter runs eagerly here, so matcher errors come out of iterateObjects as
			// ConnectorException rather than during iteration. A null source leaves _iterator
			// null, which gives an empty iteration.
			Collection values = null;
			ArrayList<Map<String,Object>> objectList = null;
			if (source != null) {
				//collect the values from the datasource
				values = source.values();
				if (values != null) {
					//prepare an array list of the entries
					//if we have a filter, do not add all the values
					//to the new iterator.
					if (_matcher != null) {
						//create a list and fill it with items which match the filter
						objectList = new ArrayList<Map<String,Object>>();
						//cycle over the inbound collection of objects
						for (Iterator<Map<String, Object>> i = values.iterator(); i.hasNext();) {
							//get the object
							Map<String, Object> o = i.next();
							//check if matches filter
							if(matchesFilter(o))
								//add the object to the list
								objectList.add(o);	
						}
						//create the iterator based on the filtered list
						_iterator = objectList.iterator();						
					} else {
						//no filter applied, just use inbound iterator
						_iterator = values.iterator();
					}
					
				}				
			}

		}
		
		/**
		 * function which returns a boolean stating whether this object matches our filter
		 * @param userMap - map to match against filter
		 * @return boolean true if matches 
		 * @throws ConnectorException 
		 */
		private boolean matchesFilter(Map<String,Object> userMap) throws ConnectorException {
			// Only called when a filter was given, so _matcher is never null here.
			boolean bRet = false;
			try {
				//apply the map matcher
				bRet = _matcher.matches(userMap);
			} catch (GeneralException e) {
				//throw any errors from the matcher as a connector exception
				throw new ConnectorException(e);
			}
			return bRet;
		}

		/**
		 * Return true if this iterator has more objects.
		 */
		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			if (_iterator != null) {
				try {
					hasNext = _iterator.hasNext();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return hasNext;
		}

		/**
		 * Return the next object from this iterator.
		 */
		@Override
		public ResourceObject next() {
			ResourceObject obj = null;
			try {
				//check for more elements
				if (hasNext()) {
					//retrieve next element
					Map<String, Object> object = _iterator.next();
					//build and return a resource object
					obj = buildObject(getSchema(), object, _options);
					
				}
			} catch(ConnectorException e) {
				// Iterator.next cannot throw checked exceptions, so a ConnectorException from
				// buildObject is wrapped in an unchecked one.
				throw new RuntimeException(e);
			}
			//check if we got a valid object
			if (obj == null)
				//throw an exception which states that the next element does not exist
				throw new NoSuchElementException("No more matching elements");
			
			return obj;
		}
		
		/**
		 * Close our iterator 
		 */
		@Override
		public void close() {
			// After close, hasNext returns false and next throws NoSuchElementException.
			_iterator = null;
		}
		
	}

	/**
	 * Constructor which takes an application and sets the datasource
	 * from which the connector can pull objects
	 * @param application application definition which the connector is associated
	 * 					  with
	 */
	public ExampleConnector(Application application) {
		// The data source is static and shared by all instances. It is built once by the first
		// connector and its maps are never changed after being filled.
		super(application);
		//build datasource
		buildStaticDataSource();
	}
	
	/**
	 * returns the type of connector this is
	 */
	public static final String CONNECTOR_TYPE = "Example Connector";
		
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}
	/**
	 * returns the default schemas for the connectors.  In our case, a user 
	 * and group schema
	 */
	public List<Schema> getDefaultSchemas() {

		List<Schema> schemas = new ArrayList<Schema>();
		
		// The schema object type "account" must equal the _dataSource key, because getObject and
		// iterateObjects use one objectType for both getSchema and the map lookup.
		Schema schema = new Schema("account", NATIVE_USER_TYPE);

		//Attribute used to grab the identity of an object
		schema.setIdentityAttribute(ATTR_EMAIL);
		//Attribute representing the object name.  Typically the 
		//display name of the object.  In this case, we use
		//the login id.
		schema.setDisplayAttribute(ATTR_LOGINID);
		
		//Define a unique id for the user object
		schema.addAttributeDefinition(ATTR_LOGINID, "string", "Login ID");

		//Define an attribute for the users email address
		schema.addAttributeDefinition(ATTR_EMAIL, "string", "email address");
	
		//Define an attribute which is a multi-valued list for groups
		AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups");
		// Multi-valued makes buildAttributes split the stored comma-separated string into a list.
		groups.setMultiValued(true);
		schema.addAttributeDefinition(groups);
				
		//Define an attribute for the users first name
		schema.addAttributeDefinition(ATTR_FIRSTNAME, "string", "first name");

		//Define an attribute for the users last name
		schema.addAttributeDefinition(ATTR_LASTNAME, "string", "last name");

		//Define an attribute for the college the user attended
		schema.addAttributeDefinition(ATTR_COLLEGE, "string", "college attended");

		schemas.add(schema);
		
		schema = new Schema("group", NATIVE_GROUP_TYPE);
		
		schema.setIdentityAttribute(ATTR_EMAIL);
		schema.setDisplayAttribute(ATTR_ID);
		//Define an attribute for groups unique id
		schema.addAttributeDefinition(ATTR_ID, "string", "Group Id");
		
		//Define an attribute for groups email address
		schema.addAttributeDefinition(ATTR_EMAIL, "string", "Group Email address");
		
		//Define an attribute for the groups description
		schema.addAttributeDefinition(ATTR_DESCRIPTION, "string", "Description");
		
		//Define an attribute for the groups members which may contain multiple values
		AttributeDefinition members = new AttributeDefinition(ATTR_MEMBERS, "string", "List of group Members");
		// Multi-valued for the same reason as "groups" in the account schema.
		members.setMultiValued(true);
		schema.addAttributeDefinition(members);
		
		schemas.add(schema);
		return schemas;
	}

	/**
	 * returns the standard configuration properties which can be set for an application.
	 * For this connector, we declare a single configuration item "Example configuration item".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		// Declared so it can be configured; the connector never reads this value.
		config.add(new AttributeDefinition("Example configuration item", "string", "Configuration item", false, "example1"));

		return config;
	}

	/**
	 * returns the supported feature of this connector.  In this case, 
	 * it performs authentication and searching.  It does NOT do 
	 * provisioning.
	 */
	public List<Application.Feature> getSupportedFeatures() {
		// Provisioning is left out, so only authentication and read-only search are offered.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.AUTHENTICATE);
		features.add(Application.Feature.SEARCH);
		return features;
	}

	/**
	 * returns a single object from the datasource.  This object may be an account
	 * or group.
	 */
	@Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
                        throws SchemaNotDefinedException, ObjectNotFoundException,
                                    ConnectionFailedException, ConnectorException {
		//get the correct schema
		Schema schema = getSchema(objectType);
		//get the correct object source
		Map<String, Map<String, Object>> objectSource = _dataSource.get(objectType);
		// Any objectType other than "account" or "group" has no source and ends here.
		if (objectSource == null)
			//any problems here result in connector exception
			throw new ConnectorException("Object source for: " + objectType + " was null.");
		//now get the object which is requested by identity
		Map<String,Object> object = objectSource.get(identity);

		//if we got nothing, throw object not found
		if (object == null) 
		    throw new ObjectNotFoundException("Object of type " + objectType + " and named " + identity + " was not found!" );
		//return a built object
		return buildObject(schema, object, options );
	}
	
	/**
	 * returns an iterator over the objects which match the filter specified from
	 * the appropriate object source
	 */
	@Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		//get the correct schema
		Schema schema = getSchema(objectType);
		//get the correct object source
		Map<String, Map<String, Object>> objectSource = _dataSource.get(objectType);
		
		// Same rule as getObject: only "account" and "group" have a source.
		if (objectSource == null)
			//any problems here result in connector exception
			throw new ConnectorException("Object source for: " + objectType + " was null.");

		//return the iterator
		 return new MapDataSourceIterator(schema, objectSource, filter, options);
	 }
		
	
	/**
	 * performs authentication for an object given a username and password.  This will 
	 * lookup the object specified by username in the account object source and then compare the
	 * password for the object
	 */
	public ResourceObject authenticate(String userName, String password) throws ConnectorException,
			ObjectNotFoundException, AuthenticationFailedException {
		//get the users object source
		Map<String, Map<String, Object>> objectSource = _dataSource.get("account");
		//look up the object by username
		Map<String, Object> object = objectSource.get(userName);
		if (object == null)
			//throw object not found if we cannot find the object
			throw new ObjectNotFoundException("User: " + userName + " was not found");
		//lookup the password defined for the object
		String pass = (String) object.get(ATTR_PASSWORD);
		//compare the password for the account
		if (password.compareTo(pass) != 0)
			//throw authentication exception if passwords did not match
			throw new AuthenticationFailedException("Password was invalid for user: " + userName);
		//get the users schema
		Schema schema = getSchema("account");
		//get the object and return it to the caller
		return buildObject(schema, object, null);
	}

	/**
	 * There is nothing to test for the static datasource.
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
	}
	
	/**
	 * Static function which will build the static data source for the application connector.
	 * Storage is a simple map.  First we map the object type (account & group) to an internal 
	 * map which contains a map for each object in the data source.
	 */
	private static synchronized void buildStaticDataSource() {
		//check if object has been set, otherwise build it.
		if (_dataSource == null) {
			//create the object array
			Map<String, Map<String, Map<String, Object>>> dataSource = new HashMap();
			//create the user list
			Map<String, Map<String, Object>> userMap = new HashMap();
			// add the users
			addToMap(userMap, buildUserMap("fadams", "Flozell", "Adams", "Michigan State", "offense"), ATTR_EMAIL);
			addToMap(userMap, buildUserMap("mbarber", "Marion", "Barber", "Minnesota", "offense,specialteams"), ATTR_EMAIL);
			addToMap(userMap, buildUserMap("mgramatica", "Martin", "Gramatica", "Kansas State", "offense,specialteams"), ATTR_EMAIL);
			addToMap(userMap, buildUserMap("tromo", "Tony", "Romo", "E. Illinois", "offense,specialteams"), ATTR_EMAIL);
			addToMap(userMap, buildUserMap("tnewman", "Terrence", "Newman", "Kansas State", "defense"), ATTR_EMAIL);
			addToMap(userMap, buildUserMap("jjones", "Julius", "Jones", "Notre Dame", "offense"), ATTR_EMAIL);

			//add the user list to the data source
			dataSource.put("account", userMap);
			
			//create the group list
			Map<String, Map<String, Object>> groupMap = new HashMap();
			// Members are one comma-separated string. The multi-valued "members" definition makes
			// buildAttributes split it, so "fadams,mbarber,mgramatica,tromo,jjones" becomes a
			// five-entry list.
			addToMap(groupMap, buildGroupMap("offense", "group for offensive players", "offense@team.example", "fadams,mbarber,mgramatica,tromo,jjones"), ATTR_EMAIL);
			addToMap(groupMap, buildGroupMap("defense", "group for defensive players", "defense@team.example", "tnewman"), ATTR_EMAIL);
			addToMap(groupMap, buildGroupMap("special teams", "group for special teams players", "specialteams@team.example", "mbarber,mgramatica,tromo"), ATTR_EMAIL);
			
			//add the group list to the data source
			dataSource.put(NATIVE_GROUP_TYPE, groupMap);
			_dataSource = dataSource;
		}
	}

	/**
	 * Builds and returns a map object representing a user
	 * @param loginId login id of user
	 * @param firstName first name of user
	 * @param lastName  last name of user
	 * @param college   college user attended
	 * @param groups  list of groups users belong to
	 * @return map representing the user
	 */
	private static Map<String,Object> buildUserMap(	String loginId,
															String firstName, 
															String lastName, 
															String college,
															String groups) {
		//create a temporary map to return
		Map<String,Object> user = new HashMap();
		//add an id
		user.put(ATTR_LOGINID, loginId);
		//add an password which matches login id
		user.put(ATTR_PASSWORD, loginId);
		//add the first name for the user
		user.put(ATTR_FIRSTNAME, firstName);
		//add the last name for the user
		user.put(ATTR_LASTNAME, lastName);
		//create the email address based on the first and last name
		String email = firstName + "." + lastName + "@team.example";
		//add the email address to the user
		user.put(ATTR_EMAIL, email);
		//add the college
		user.put(ATTR_COLLEGE, college);
		//add the comma separated list of groups
		user.put("groups", groups);
		//return the map
		return user;
		
	}
	/**
	 * Builds and returns a map object representing a entitlement group
	 * @param id id of group
	 * @param description description of group
	 * @param email email address for group
	 * @param members list of group members
	 * @return map representing the group
	 */
	private static Map<String,Object> buildGroupMap( String id,
																 String description, 
																 String email, 
																 String members) {
		//create a temporary map to return
		Map<String,Object> user = new HashMap<String,Object>();
		//add an id
		user.put(ATTR_ID, id);
		//add a description
		user.put(ATTR_DESCRIPTION, description);
		//add the email address 
		user.put(ATTR_EMAIL, email);
		//add the comma separated list of members
		user.put(ATTR_MEMBERS, members);
		//return the map
		return user;
		
	}
	
	/**
	 * Function which adds an object to the object source.
	 * @param objectSource map serving as the object source
	 * @param object map object to add into the object source
	 * @param identifier attribute representing the identifier to use when
	 * 					 putting the object into the source
	 */
	private static void addToMap(Map<String,Map<String,Object>> objectSource, Map<String, Object> object, String identifier) {
		//just a simple convenience method to add an object to the object 
		//source and use the identity to store it via.
		objectSource.put((String)object.get(identifier), object);
	}

	/**
	 * builds a resource object based on the map object
	 * @param schema schema info used to build attributes and object info for
	 * @param object map representing the object to retrieve information
	 * @param options set of options which may be used to limit what 
	 * 				  attributes are returned
	 * @return ResourceObject resulting object built from the map.
	 * @throws ConnectorException thrown if error occurs
	 */
	private ResourceObject buildObject(Schema schema, Map<String,Object> object, Map<String,Object> options ) throws ConnectorException {

		//get the unique identifier for the object
		String attName = schema.getIdentityAttribute();
		//use the identifier to lookup the value for the object
		String id = (String) object.get(attName);
		//get the objects display name
		attName = schema.getDisplayAttribute();
		// Display names are loginId for accounts and id for groups. The native type passed next
		// comes from the schema.
		String name = (String) object.get(attName);
		//get the type of the schema
		String nativeType = schema.getObjectType();
		//construct a resource object based on id, name & type
		ResourceObject ro = new ResourceObject(id, name, nativeType);
		//build the objects attributes
		Attributes attrs = buildAttributes(schema, object, options);
		//add attributes to resource object
		ro.setAttributes(attrs);
		//return results to caller
		return ro;
		
	}

	/**
	 * Builds the attributes for a resource object 
	 * @param schema schema info used to build attributes and object info for
	 * @param mapObject map representing the object to retrieve information
	 * @param options set of options which may be used to limit what 
	 * 				  attributes are returned
	 * @return Attributes all the attributes for the object from the schema or 
	 * limited by the options attribute names list
	 * @throws ConnectorException thrown if error occurs
	 */
	@SuppressWarnings("unchecked")
	private Attributes<String, Object> buildAttributes(Schema schema, Map mapObject, Map<String, Object> options) throws ConnectorException {
		//check if options is null, if so, init to empty map
		if (options == null)
		    options = new HashMap<String, Object>();
		
		//get the list of attributes to fetch if any
		List<String> attrNames = null;
		
		// Callers may limit returned attributes by putting a List of names under "attributeNames";
		// a non-List value there fails with ClassCastException. Without it every schema attribute
		// is returned.
		attrNames = (List<String>) options.get("attributeNames");

		//if we got nothing, fetch names from schema
		if (attrNames == null)
		    attrNames = schema.getAttributeInternalOrNames();
		
		Attributes<String, Object> attrs = new Attributes<String, Object>();
		// The loop runs over schema definitions, not attrNames. Names in attributeNames that the
		// schema lacks are ignored, and "password" is never returned because no definition exists
		// for it.
		List<AttributeDefinition> defs = (List<AttributeDefinition>) schema.getAttributes();
		String name = null;
		Object value = null;
		//Loop through the list of attributes in the schema, and retrieve
		//their values for the object.  Each value is coerced to the type
		//of its attribute definition.
		for(AttributeDefinition def : defs) {
			//get the name
		    name = def.getName();

		    //check if the name is in our list of required attributes
		    if (attrNames.contains(name)) {
				if (log.isDebugEnabled())
				    log.debug( "Building attribute [" + name + "]"+ " multi '" + def.isMultiValued() + "'" );
				//get the value from the map
				value = mapObject.get(name);
				//null check the value
				if(null != value) {
				    // List values are coerced one element at a time and skip the multi-value split
				    // below. All values in the static source are Strings, so this branch is not
				    // reached for them.
				    List list = null;
				    if ( value instanceof List) {
						list = new ArrayList();
						for (Object v : (List) value) {
						    list.add(coerceValue(def, v));
						}			
						value = list;
				    } else {
						value = coerceValue(def, value);
						//add the value to the list if this is a 
						//multi value attribute
						if (def.isMultiValued()) {
							//a string is split into a list,
							//anything else is wrapped in a list.
							if (value instanceof String) {
							    // Applies to the comma-separated "groups" and "members" strings,
							    // whose definitions are multi-valued.
							    value = buildStringList((String) value, true);
							} else {
							    value = buildList(value);
							}
						}
				    }
		
				    //add value into the resource objects attributes
				    if (name != null && value != null)
						attrs.put(name, value);
				    
				} else {
				    if (log.isDebugEnabled())					
						log.debug( "Value for [" + name + "] not found!");
				}	
		    } else {
				if (log.isDebugEnabled())
				    log.debug( "filtering attribute [" + name + "]");
		    }
		}
		return attrs;
	}

}
