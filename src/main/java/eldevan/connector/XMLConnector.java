package eldevan.connector;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.parser.XSOMParser;

import connector.common.logging.ConnectorLogger;
import connector.common.transport.FTPFileTransport;
import connector.common.transport.FileTransport;
import connector.common.transport.SCPFileTransport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read-only connector that aggregates accounts and groups from one or more XML data files.
 * The data files are read with a StAX parser, one record at a time, and can optionally be
 * validated against an XML Schema (XSD) or a DTD. Files can be local or fetched via ftp/scp.
 */
public class XMLConnector extends AbstractConnector {
	
	XMLParser xmlAccAggr;
	XMLParser xmlGrpAggr;

	public final String ATTR_PASSWORD = "Password";
	private final String ELEMENT = "ELEMENT";
	
	private static ConnectorLogger log = ConnectorLogger.getLogger(XMLConnector.class);
	//Atribute Passphrase For PrivateKey
	private static final String ATTR_PASSPHRASE_PRIVATE_KEY = "PassphraseForPrivateKey";
	//Atribute Private Key File Path
	private static final String ATTR_PRIVATE_KEY_FILE_PATH = "PrivateKeyFilePath";
    //SSH Login Timeout
    private static final String ATTR_SSH_LOGIN_TIMEOUT = "SSHLoginTimeout";

	private Iterator<Map<String, Object>> it;
	//** For Account ****//
	private Map<String, Map<String,Object>> accounts;
	//** For Group ****//
	private Map<String, Map<String,Object>> groups;
	
	XMLFileDownload filedwnld;
	
	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	
	private int m_nUserPage;
	private int m_nGroupPage;
	  
	  /**
	   * Constructor.
	   */
	  public XMLConnector() {
			it =null;
			xmlAccAggr = null;
			xmlGrpAggr = null;
			accounts = new HashMap<String, Map<String,Object>>();
			groups = new HashMap<String, Map<String,Object>>();
			m_bMoreUsers = true;
			m_bMoreGroups = true;
			m_nUserPage = 1;
			m_nGroupPage = 1;
			xmlAccAggr = new XMLParser("account");
			xmlGrpAggr = new XMLParser("group");
			filedwnld = new XMLFileDownload();
		}
	  
	/**
	 * Constructor with Parameters.
	 */
	public XMLConnector(ConnectorConfig config, Log log) {
		super(config, log);
		it =null;
		xmlAccAggr = null;
		xmlGrpAggr = null;
		accounts = new HashMap<String, Map<String,Object>>();
		groups = new HashMap<String, Map<String,Object>>();
		m_bMoreUsers = true;
		m_bMoreGroups = true;
		m_nUserPage = 1;
		m_nGroupPage = 1;
		xmlAccAggr = new XMLParser("account");
		xmlGrpAggr = new XMLParser("group");
		filedwnld = new XMLFileDownload();
		
		
	}
	
	/**
	 * Accepts a create request. Nothing is written to the XML data.
	 * @param	nativeIdentifier 	the value of the identity attribute for the object
	 * @param	items				a list of the object attributes and the values
	 * 
	 * @throws	ConnectorException 			indicates a configuration error
	 */
	public Result create(String nativeIdentifier, List<Item> items) 
			throws ConnectorException, ObjectAlreadyExistsException {
		Result result = new Result(Result.Status.Committed);
		  	try {
		  		if ("account".equals(objectType)) {
		  			log.debug(() -> "Calling createAccount() for :" + nativeIdentifier);
		  		} else if ("group".equals(objectType)) {
		  			
		  		}
			} catch (ConnectorException createConnEx) {
				throw createConnEx;
			} 
		  
		  return result;
	}

	/**
	 * Connect to the target and validate the connection.
	 * 
	 * @throws 	ConnectorException 	indicates that the connection failed
	 */
	public void testConnection() throws ConnectorException {
		
		String filetransport = config.getString("filetransport");
		String xmlValidation = config.getString("xmlValidation");
		String dataXML = config.getString("file");
		String [] dataXMLArray = null;
		String attrDefFile = "";	
		int index = 0;
		boolean dataFileDownloadSuccess = false;
		boolean attrDefFileDownloadSuccess = false;
		
		if (dataXML == null) {
			throw new ConnectorException("Specify XML Data file.");
		} if (filetransport == null) {
			throw new ConnectorException("Specify File Transport.");
		} else if (filetransport.equals("ftp") || filetransport.equals("scp")) {
			if (config.getString("host") == null || config.getString("host").trim().length() == 0 ) {
				throw new ConnectorException("Host is blank. Please check.");				
			} if (config.getString("transportUser") == null || config.getString("transportUser").trim().length() == 0 ) {
				throw new ConnectorException("Username is blank. Please check.");				
			}
		}
		
		attrDefFile = config.getString("attrDefinition");
		if(attrDefFile != null) {
			if (filetransport.equals("local") && (!new File(attrDefFile).exists())) {
				throw new ConnectorException("Test Connection failed. File does not exist: " + attrDefFile);
			}
			attrDefFile = attrDefFile.trim();
		} else {
			// Without a schema/DTD file there is nothing to validate against, so validation is
			// forced off.
			xmlValidation = "false";
		}

		//** Check whether multiple files are specified. If yes, handle it
		dataXMLArray = dataXML.split(";");
		for (index = 0; index < dataXMLArray.length; index++) {
			dataXMLArray[index] = dataXMLArray[index].trim();
		}
		index = 0;
		
		// If local file transport. Check if all files exists. If not then throw error
		if (filetransport.equals("local")) {
			for (index = 0; index < dataXMLArray.length ; index++) {
				if (!new File(dataXMLArray[index]).exists())
					throw new ConnectorException("Test Connection failed. File does not exist: " + dataXMLArray[index]);
			}
		}
		
		try {
			if (!(filetransport.equals("local"))) {
				try {
					//** Download all data files to temp location and update the respective array ****//
					dataXMLArray = downloadFiles(dataXMLArray);
					// These flags record which temp copies exist, so the finally block deletes
					// only files that were actually downloaded.
					dataFileDownloadSuccess = true;
					//** Download the attrDefinition file ****//
					if (attrDefFile != null) {
						attrDefFile = downloadFile(attrDefFile);
					}
					attrDefFileDownloadSuccess = true;
				} catch (Exception e) {
					throw new ConnectorException("Test Connection failed. ",e);
				}
			}
			
			//Check for DTD or XML schema
			boolean attrFileDTD = false;
			
			// A path ending in "dtd" (case-sensitive) selects DTD handling; anything else is
			// treated as XSD. A path shorter than three characters makes substring throw.
			if ((attrDefFile != null) && (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd"))) {
				attrFileDTD = true;
			} else {
				attrFileDTD = false;
			}

			
			//If we use dtd file as schema, then we will have to validate all the data files.
			if (attrFileDTD) {
				try {
					// Validation runs only when the config value is exactly "true". Here it must
					// be non-null whenever attrDefinition is set.
					if(xmlValidation.equals("true")) {
						validateDTD(dataXMLArray,attrDefFile);
					}
				} catch (SAXException e) {
					throw new ConnectorException("Test Connection failed during DTD validation. Exception- SAXException: " , e);
				} catch (ParserConfigurationException e) {
					throw new ConnectorException("Test Connection failed during DTD validation. Exception- ParserConfigurationException: " , e);
				} catch (IOException e) {
					throw new ConnectorException("Test Connection failed during DTD validation. Exception- IOException: " , e);
				}
			} else {
				if(xmlValidation.equals("true")) {
					//The method validates all the files.
					validateXMLSchema(attrDefFile, dataXMLArray);
				}
			}
			
		} finally {
			// Deleting All temp dwnlded files 
			if (!filetransport.equals("local")) {
				if (dataFileDownloadSuccess) {
					index = 0;
					while (index < dataXMLArray.length ){
						new File(dataXMLArray[index++]).delete();
					}
				}	
				if (attrDefFileDownloadSuccess && attrDefFile != null) {
					new File(attrDefFile).delete();
				}
			}
		}		
	}
	
	/**
	 * Return a list of the features that are supported by this connector. This 
	 * method can be used to determine if the connector supports a feature.  The 
	 * consumer still needs to check if a feature is supported by the AttributeRequest.
	 * 
	 * @return	a list of all features.
	 */
	@Override
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		// Every Feature value is returned, whatever the object type.
		return Arrays.asList(Connector.Feature.values());
	}
	
	/**
	 * Return a list of the object types supported by this connector.
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		List<String> supported = super.getSupportedObjectTypes();
		supported.add("group");
		
		return supported; 
	}
	
	/**
	 * Returns the next page of objects of the current object type. Each page holds
	 * at most one record read from the XML stream.
	 */
	private Map<String, Map<String,Object>> getObjectsMap() throws ConnectorException {
		// Each call reads at most one record. The returned map holds zero or one entry, keyed by
		// the identity value. When the stream is exhausted, the parser is released, which also
		// deletes temp copies, and the map is left empty.
		if ("account".equals(objectType)) {
			//Aggregation Flow
			if (!xmlAccAggr.isInitDone()) {
				//** Initialize Internal data structures
				try {
					xmlAccAggr.init();
				} catch (Exception e) {
					throw new ConnectorException("Aggregation failed.", e);
				}
			}
			//** Fetch the next user record from the XML stream **//
			if (m_bMoreUsers) {
				accounts.clear();
				AggrObject aggObj = xmlAccAggr.getObject();
				if (aggObj == null) {
					log.debug(() -> {return "No more Users in target syatem";});
					m_bMoreUsers = false;
					try {
						xmlAccAggr.release();
					} catch (IOException e) {
						log.error(() -> {return "Failed to release resources after Aggregation.";},e);
					} catch (XMLStreamException e) {
						log.error(() -> {return "Failed to release resources after Aggregation.";},e);
					}
				} else {
				    accounts.put(aggObj.identityAttr, aggObj.attMap);
					log.debug(() -> {return "Account retrieved: " + aggObj.identityAttr;});
				}
				m_nUserPage++;
			}
			return accounts;			
		} else if ("group".equals(objectType)) {
			if (!xmlGrpAggr.isInitDone()) {
				//** Initialize Internal data structures
				try {
					xmlGrpAggr.init();
				} catch (Exception e) {
					throw new ConnectorException("Aggregation failed. ",e);
				}
			}
			//** Fetch the next group record from the XML stream **//
			if (m_bMoreGroups) {
				groups.clear();
				AggrObject aggObj = xmlGrpAggr.getObject();
				if (aggObj == null) {
					log.debug(() -> {return "No more groups in target syatem";});
					m_bMoreGroups = false;
					try {
						xmlGrpAggr.release();
					} catch (IOException e) {
						log.error(() -> {return "Failed to release resources after Aggregation.";},e);
					} catch (XMLStreamException e) {
						log.error(() -> {return "Failed to release resources after Aggregation.";},e);
					}
				} else {
					groups.put(aggObj.identityAttr, aggObj.attMap);
					log.debug(() -> {return "Group retrieved: " + aggObj.identityAttr;});
				}
				m_nGroupPage++;
				return groups;
			}
		}
		
		return null;
	}

	
	Map<String, Object> getAccount(String nativeIdentifier) {
		Map<String, Object> attMap = null;
		return attMap;
	}
	
	Map<String, Object> getGroup(String nativeIdentifier) {
		Map<String, Object> attMap = null;
		return attMap;
	}

	/**
	 * Fetch an object from the target. Single-object reads are not supported,
	 * so this always returns null.
	 * 
	 * @param	nativeIdentifier	the unique identifier for the object.  This can be the name if
	 * 								the unique id was not returned in the Schema
	 * 
	 * @throws 	ConnectorException	indicates a configuration error
	 */
	public Map<String, Object> read(String nativeIdentifier) 
			throws ConnectorException, IllegalArgumentException {
		
		Map<String, Object> obj = null;
		return obj;
	}
	
	/**
	 * forUpdate returns the stored map itself; otherwise a shallow copy is returned. The lookup
	 * covers only the current one-record page.
	 */
	private Map<String, Object> read(String nativeIdentifier, boolean forUpdate) 
			throws ConnectorException, IllegalArgumentException {
		if (nativeIdentifier == null)
			throw new IllegalArgumentException("nativeIdentitifier is required");
		
		Map<String, Object> obj = getObjectsMap().get(nativeIdentifier);

		// Make a copy of the object unless it is being loaded for an update
		return (forUpdate) ? obj : copy(obj);
	}
	
	private Map<String, Object> copy(Map<String, Object> obj) {
		return (obj != null) ? new HashMap<String, Object>(obj) : null;
	}
	
	/**
	 * Initialize a Iterator over the objects.  The Object types
	 * to be iterated are expected to be set on the Connector using
	 * the setObjectType method.   
	 * 
	 * @throws 	ConnectorException	indicates a configuration error	
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
				
		m_nUserPage = 1;
		m_nGroupPage = 1;
		m_bMoreUsers = true;
		m_bMoreGroups = true;
		// The first page is copied into a list, so removals made by PagingIterator.next touch only
		// the copy.
		it = new ArrayList<>(getObjectsMap().values()).iterator();
		return new PagingIterator(it);		
	}
	
	/**
	 * Gives the next one-record page. When the records are exhausted, it returns the already
	 * drained iterator, so hasNext is false and paging stops. The page iterator here is over the
	 * live accounts/groups map, so removal through it changes that map.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

		if ("account".equals(objectType)) {
			if (!m_bMoreUsers) {
			  m_nUserPage = 1; // start at first user page
			} else {
			  it = getObjectsMap().values().iterator();
			}
			  
		  } else if ("group".equals(objectType)) {
			  if (!m_bMoreGroups) {
				  m_nGroupPage = 1; // start at first group page
			  } else {
				  it = getObjectsMap().values().iterator();
			  }
		  } 
			return it;
		}

	
	public Result update(String nativeIdentifier, List<Item> items) 
			throws ConnectorException, ObjectNotFoundException {
		
		Result result = null;
		
		return result; 
	}

	public Result delete(String nativeIdentifier, Map<String, Object> options) 
			throws ConnectorException, ObjectNotFoundException {
		
		Result result = null;
		
		return result; 
	}
	
	public Result enable(String nativeIdentifier, Map<String, Object> options) 
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		
		
		return result; 
	}

	public Result disable(String nativeIdentifier, Map<String, Object> options) 
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);

		
		return result; 
	}

	public Result unlock(String nativeIdentifier, Map<String, Object> options) 
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		return result; 
	}
	
	public Result setPassword(String nativeIdentifier, String newPassword, 
			String currentPassword, Date expiration, Map<String, Object> options) 
				throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);		
		return result; 
	}
	
	/**
	 * Build the schema of the current object type from the configured
	 * XML Schema (XSD) or DTD file.
	 */
	public Schema discoverSchema() throws ConnectorException {

		String nativeObjectType = "";
		Schema schema = new Schema();
		//Location of the XML schema or DTD file
		String attrDefFile = config.getString("attrDefinition");
		boolean attrDefFileDownloadSuccess = false;
		
		//** Trim the filePath **//
		if(attrDefFile != null) {
			attrDefFile = attrDefFile.trim();
		}
		if (attrDefFile == null || attrDefFile.trim().length() == 0) {
			throw new ConnectorException("Discover Schema failed. Specify XML schema/DTD file path.");
		}
		String filetransport = config.getString("filetransport");
		if (filetransport == null || filetransport.trim().length() == 0) {
			throw new ConnectorException("Discover Schema failed. Specify File Transport.");
		}else {
			//Download the schema/DTD file if it is remote
			if (!(filetransport.equals("local"))) {
				try {
					attrDefFile = downloadFile(attrDefFile);
					attrDefFileDownloadSuccess = true;
				} catch (Exception e) {
					throw new ConnectorException("Discover Schema failed. ", e);
				}
			}
		}	
		
		//Check for Schema or DTD
		boolean isFileDTD;
		// Chooses DTD or XSD parsing in the same way as testConnection. A path shorter than three
		// characters makes substring throw.
		if (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd")) {
			isFileDTD = true;
		} else {
			isFileDTD = false;
		}
		if (objectType.equals("account")) {
			nativeObjectType = config.getString("accountElement");
			if (nativeObjectType != null) {
				nativeObjectType = nativeObjectType.trim();
			}
			if (nativeObjectType == null) {
				throw new ConnectorException("Error: Specify XML ELEMENT for Account in application configuration.");
			}
			
		} else if (objectType.equals("group")) {
			nativeObjectType = config.getString("groupElement");
			if (nativeObjectType != null) {
				nativeObjectType = nativeObjectType.trim();
			}
			if (nativeObjectType == null) {
				throw new ConnectorException("Error: Specify XML ELEMENT for Account Group in application configuration.");
			}
		}
		
		if (isFileDTD) {
			DTDParser mydtd = new DTDParser(nativeObjectType,attrDefFile);
			try {
				schema = mydtd.getSchema();
			} catch (IOException e) {
				throw new ConnectorException("Discover Schema failed. Error: "+e.getMessage(),e);
			}
		} else {
			XMLSchema xmlschema = new XMLSchema(nativeObjectType, attrDefFile);		
			try {
				schema = xmlschema.getSchema();
			} catch (Exception e) {
				throw new ConnectorException("Discover Schema failed. Error: "+e.getMessage(),e);
			}
		}	
			
		// Only a successfully downloaded remote copy is deleted, after the schema has been built.
		if (attrDefFileDownloadSuccess) {
			//Delete the local file if the file was downloaded remotely
			if (!filetransport.equals("local")) {
				new File(attrDefFile).delete();
			}
		}	
		
		return schema;
	}
	
	/**
	 * Downloads the given remote files to the temp directory and returns the local paths.
	 */
    String[] downloadFiles(String[] sourceFiles) throws Exception {
    	
    	String filetransport = config.getString("filetransport");
    	int fileCount = sourceFiles.length;
    	String [] destPath = new String[fileCount];
    	int index = 0;
    	
    	while (index < fileCount) {
    		File file = new File(sourceFiles[index]);
    		String fileName = file.getName();
	    	// Example: index 0, a millisecond value of 1234, and "users.xml" give
	    	// <tmpdir>/0_1234users.xml. The index prefix keeps same-named files from different
	    	// directories apart within one call.
	    	destPath[index] = System.getProperty("java.io.tmpdir") + "/" + index + "_"+ System.currentTimeMillis()+fileName;
	    	
	    	if (filetransport.equals("ftp")) {
	    		// Only "ftp" and "scp" download anything. For any other transport, the returned
	    		// paths point to files that were never written.
	    		filedwnld.ftpFileDownload(sourceFiles[index], destPath[index]);
	    	} else if (filetransport.equals("scp")) {
	    		filedwnld.scpFileDownload(sourceFiles[index], destPath[index]);
	    	}
	    	index++;
    	} 
    	return destPath;
	}
    
    String downloadFile(String sourceFile) throws Exception {  	
    	String destPath = new String();
    	File file = new File(sourceFile);
		String fileName = file.getName();
		// The file name alone is used, so a second download of a same-named file overwrites the
		// first.
		destPath = System.getProperty("java.io.tmpdir") + "/" + fileName;

		String filetransport = config.getString("filetransport");
    	if (filetransport.equals("ftp")) {
    		filedwnld.ftpFileDownload(sourceFile, destPath);
    	} else if (filetransport.equals("scp")) {
    		filedwnld.scpFileDownload(sourceFile, destPath);
    	}

    	return destPath;
    }

    public Map<String,Object> authenticate(String identity, String password) 
    		throws ConnectorException, ObjectNotFoundException, 
    			AuthenticationFailedException, ExpiredPasswordException {
    	
		// Loads the object and compares the password if there is one.
		Map<String,Object> obj = read(identity);
		if (obj == null)
			throw new ObjectNotFoundException(identity);
		
		String actualPassword = (String)obj.get(ATTR_PASSWORD);
		if (actualPassword == null || !actualPassword.equals(password))
			throw new AuthenticationFailedException();

		return obj;
	}
    
    
	public static void dump() {}
	
	@Override
	public void close() {
    	
    	// Releases only the parser for the current object type. The other one keeps any open
    	// stream.
    	try {
    		if ("account".equals(objectType)) {
    			xmlAccAggr.release();
    		} else if ("group".equals(objectType)) {
    			xmlGrpAggr.release();
    			
    		}
    	}catch (IOException e) {
			 log.error(() -> {return "Failed to release resources." + "Error- " + e.getMessage();});
		} catch (XMLStreamException e) {
			log.error(() -> {return "Failed to release resources." + "Error- " + e.getMessage();});
		}
	}
    
	/**
	 * 
	 * @param xsdPath
	 * @param dataXMLArray
	 * @return failure/success
	 */
	 public boolean validateXMLSchema(String xsdPath, String [] dataXMLArray) {
		 int index = 0;
	     try {
			SchemaFactory factory = 
					SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			javax.xml.validation.Schema schema = factory.newSchema(new File(xsdPath));
			Validator validator = schema.newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			while ( index < dataXMLArray.length ) {
				validator.validate(new StreamSource(new File(dataXMLArray[index++])));
			}
		} catch (IOException e) {
			throw new ConnectorException("XML Schema validation failed.",e);
		} catch (SAXException e) {
			throw new ConnectorException("XML Schema validation failed.",e);
		}
	     return true;
	 }
	
	 /**
	  * method validates all XML files against the DTD file
	  * @param dataXMLArray
	  * @param dtdLocalFilepath
	  * @return boolean
	  * @throws ParserConfigurationException
	  * @throws SAXException
	  * @throws IOException
	  */
	 public boolean validateDTD(String [] dataXMLArray, String dtdLocalFilepath) throws ParserConfigurationException, SAXException, IOException {
		
		 int index = 0;
		 
		 InputStream iStreamXML = null;
		
		 // Validating and namespace-aware, with external general and parameter entities disabled.
		 // The DTD itself is supplied by ParseErrorHandler2.resolveEntity.
		 SAXParserFactory spf = SAXParserFactory.newInstance();
		 spf.setNamespaceAware(true);		
		 spf.setValidating(true);
		 spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 SAXParser saxParser = spf.newSAXParser();
		 DefaultHandler errHandler = new ParseErrorHandler2(dtdLocalFilepath);
		 try {
			 while ( index < dataXMLArray.length ) {
				 iStreamXML = new FileInputStream(dataXMLArray[index++]);
				 saxParser.parse(iStreamXML, errHandler);
				 // Each stream is closed after its parse. The finally block closes the last one if
				 // a parse throws midway.
				 if (iStreamXML != null) {
					 iStreamXML.close();
				 }
			 }
		 } finally {
			 if (iStreamXML != null) {
			   iStreamXML.close();
			 }
		 }	 
		 return true;
	 }
	 
	 /**
	  * One aggregated record: its identity value and its attribute map.
	  */
	 class AggrObject {
		 String identityAttr;
		 Map<String, Object> attMap;
	 }
	
	/**
	 * Streams the records of one object type ("account" or "group") from all configured data files
	 * in order.
	 */
	class XMLParser {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		XMLEventReader eventReader;
		private boolean bInitStatus;
		private String m_entityType;
		//Map that keeps the SchemaObject attributes and their multi property.
		//Use this map to compare the record attributes.
		Map<String, Boolean> schemaAttr = new HashMap<String, Boolean>();
		boolean bRecordExist;
		//Identity name of the Identity_attribute in the Schema
		String identityAttr;
		String nativeObjectType;
		//Schema for the given schema type -account or group
		Schema objSchema;
		List<Schema.Attribute> schemaAttrs;
		Iterator<Schema.Attribute> schemaAttrsIter;
		InputStream inStream;
		
		//Array of String of file locations
		String [] dataXMLArray;
		String attrDefFile;
		int noFileToAgg;
		int fileAggrCount;
		boolean attrDefDownloaded;
		String filetransport; 
		
		XMLParser(String entityType) {
			m_entityType = entityType;
			bRecordExist = false;
			identityAttr = null;
			nativeObjectType = "";
			inStream = null;
			eventReader = null;
			dataXMLArray = null;
			attrDefFile = null;
			noFileToAgg = 0;
			fileAggrCount = 0;
			filetransport = "";
		}
		
		boolean isInitDone() {
			return bInitStatus;
		}
		
		/**
		 * Reads configuration, downloads remote files, checks the schema, and opens the first data
		 * file. The config values "xmlValidation", "file" and "filetransport" must be non-null
		 * here, because they are dereferenced without a check. Only XSD validation runs here; DTD
		 * validation happens only in testConnection.
		 */
		void init() throws Exception {
			int index = 0;
			fileAggrCount = 0;
			boolean xmlValidation = true;
			boolean found = false;
			String strValidation = config.getString("xmlValidation");
			if (!strValidation.equals("true")) {
				xmlValidation = false;
			}
			String dataXML = config.getString("file");
			attrDefFile = config.getString("attrDefinition");
			if (attrDefFile == null) {
				xmlValidation = false;
			} else {
				attrDefFile = attrDefFile.trim();
			}
			//** Split the list of data files **//
			dataXMLArray = dataXML.split(";");
			noFileToAgg = dataXMLArray.length;
			//** Trim multiple files **//
			while ( index < noFileToAgg ) {
				dataXMLArray[index] = dataXMLArray[index++].trim();
			}
			//** Download files if file transport is ftp or scp**//
			filetransport = config.getString("filetransport");
			if (!(filetransport.equals("local"))) {
				try {
					dataXMLArray = downloadFiles(dataXMLArray);
					if (xmlValidation) {
						attrDefFile = downloadFile(attrDefFile);
						attrDefDownloaded = true;
					}
				} catch (Exception e) {
					throw new ConnectorException("Unable to download files.",e);
				}
			}
			//get account/group schema
			if (m_entityType.equals("account")) {
				objSchema = config.getSchema("account");
				nativeObjectType = config.getString("accountElement");
				if (nativeObjectType != null)
					nativeObjectType = nativeObjectType.trim();
				if (nativeObjectType == null || nativeObjectType.length() == 0)
					throw new ConnectorException("Aggregation failed. Error: XML ELEMENT for "+
							"Account is not set in application");
			} else if (m_entityType.equals("group")) {
				objSchema = config.getSchema("group");
				nativeObjectType = config.getString("groupElement");
				if (nativeObjectType != null)
					nativeObjectType = nativeObjectType.trim();
				if (nativeObjectType == null || nativeObjectType.length() == 0)
					throw new ConnectorException("Aggregation failed. Error: XML ELEMENT for "+
							"Account Group is not set in application");
			}
			
			if (objSchema != null) {
				identityAttr = objSchema.getIdentityAttribute();
				if (identityAttr != null && identityAttr.trim().length() != 0) {
					//Validate all the files if XML validation is set to TRUE and file type is of type schema 
					boolean attrFileDTD = false;
					if ((attrDefFile != null) && (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd"))) {
						attrFileDTD = true;
					} else {
						attrFileDTD = false;
					}
					if (!attrFileDTD && xmlValidation)
						validateXMLSchema(attrDefFile,dataXMLArray);
				} else {
					throw new ConnectorException("Aggregation failed. Error: Identity Attribute is not set in Schema");
				}
			} else {
				throw new ConnectorException("Reason: Missing account schema");
			}
			// schemaAttr maps each schema attribute name to its multi flag. getNextRecord uses it
			// to filter and shape values. The identity attribute must be one of these names.
			Schema.Attribute attribute = null;
			schemaAttrs = objSchema.getAttributes();
			schemaAttrsIter = schemaAttrs.iterator();
			while (schemaAttrsIter.hasNext()) {
				attribute = schemaAttrsIter.next();
				if (attribute.getName().compareTo(identityAttr) == 0) {
					found = true;
				}
				schemaAttr.put(attribute.getName(),attribute.isMulti());
			}
			if (!found) {
				throw new ConnectorException("Aggregation failed - Invalid identiy attribute");
			}
			
			//** loadNextXML will set up the XML stream for aggregation
			loadNextXML();
			bInitStatus = true;
		}
		
		/**
		 * Closes the previous reader and stream before opening the next file. fileAggrCount is the
		 * count of files already opened, so fileAggrCount - 1 in the error messages names the file
		 * that was open.
		 */
		void loadNextXML() {
			try {
				if (eventReader != null) {
					eventReader.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				throw new ConnectorException("Aggregation failed. "
						+ "Failed to close Input Stream for file- "+dataXMLArray[fileAggrCount - 1],e);
			} catch (XMLStreamException e) {
				throw new ConnectorException("Aggregation failed. "
						+ "Failed to close XML Stream for file- "+dataXMLArray[fileAggrCount - 1],e);
			}
			try {
				//** Open the next data file **//
				inStream = new FileInputStream(dataXMLArray[fileAggrCount++]);
				inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.TRUE);
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				eventReader = inputFactory.createXMLEventReader(new StringBuilder("file:///").append(attrDefFile).toString(), inStream);
			} catch (FileNotFoundException e) {
				throw new ConnectorException("Aggregation failed.",e);
			} catch (XMLStreamException e) {
				throw new ConnectorException("Aggregation failed. ",e);
			}	
		}
		
		/**
		 * Moves through the data files in order until one of them gives a record. A file with no
		 * records is skipped by opening the next one. Null means every file has been read.
		 */
		AggrObject getObject() {
			AggrObject aggrObject = null;
			aggrObject = getNextRecord();
			while (aggrObject == null && (fileAggrCount < noFileToAgg)) {
				loadNextXML();
				aggrObject = getNextRecord(); 
			}
			//** return null only when all of the files have been aggregated
			return aggrObject;
		}
		
		/**
		 * Pulls events until one complete record has been read and returns it; later calls resume
		 * from the same stream position. A record begins at any start element whose local name
		 * equals nativeObjectType, and it ends at the matching end element. Namespaces are
		 * ignored. Returns null when the stream ends before another complete record is found.
		 */
		AggrObject getNextRecord() {
			AggrObject aggObj = null;
			Map<String, Object> attMap = null;
			//Flag which marks the start of the record
			boolean objAttribute = false;
			boolean identityAttrFound = false;
			XMLEvent event = null;
			StartElement startElement = null;
			EndElement endElement = null;
			try {
				//While loop until we find our account. This loop will fetch only one at a time
				while (eventReader.hasNext()) {
					event = eventReader.nextEvent();
					if (event.isStartElement()) {
						startElement = event.asStartElement();
						if (startElement.getName().getLocalPart().equals(nativeObjectType)) {
							aggObj = new AggrObject();
							attMap = new HashMap<String,Object>();
							objAttribute = true;
							continue;
						} else if (event.isStartElement() && objAttribute) {
							String curAttr = event.asStartElement().getName().getLocalPart();
							event = eventReader.nextEvent();
							if (schemaAttr.containsKey(curAttr) && event.isCharacters()) {
								String attrValue = event.asCharacters().getData();
								if (curAttr.equals(identityAttr)) {
									aggObj.identityAttr = attrValue;
									identityAttrFound = true;
								}
								//hold the multi property in this
								if (schemaAttr.get(curAttr).booleanValue()) {
									//** to check if the value exists**//
									if (attMap.containsKey(curAttr)) {
										Object value = attMap.get(curAttr); 
										if (value instanceof ArrayList) {
											((ArrayList)value).add(attrValue);
											attMap.put(curAttr, value);
										}
									} else {
										ArrayList<String> value = new ArrayList<String>();
										value.add(attrValue);
										attMap.put(curAttr, value);
									}
								} else {
									attMap.put(curAttr, attrValue);
								}
							}
							continue;
						}
					} 
					//** Check for end element for the given object TYPE
					if (event.isEndElement()) {
						endElement = event.asEndElement();
						// When the record closes, it must contain the identity attribute or
						// aggregation fails. The identity value becomes the map key in
						// getObjectsMap.
						if (endElement.getName().getLocalPart().equals(nativeObjectType)) {
							//** Throw exception when Identity attribute is not found within the account record
							if (identityAttrFound) {
								aggObj.attMap = attMap;
							} else {
								throw new ConnectorException("Aggregation failed. Error: Identity "
										+ "Attribute ["+identityAttr+"] not found");
							}
							return aggObj;
						}
					}
				}
			} catch (XMLStreamException e) {
				//Stream need to be turned off in case of error.
				try {
					release();
				} catch (IOException e2) {
					log.error(() -> {return "Failed to release resources after Aggregation.";},e2);
				} catch (XMLStreamException e2) {
					log.error(() -> {return "Failed to release resources after Aggregation.";},e2);
				}
				throw new ConnectorException("Aggregation failed.",e);
			}
			
			return aggObj;
		}
		
		/**
		 * Besides closing the streams, this deletes every downloaded data file and the schema/DTD
		 * path when the transport is not local.
		 */
		void release() throws IOException, XMLStreamException {
			int index = 0;
			bInitStatus = false;
			if (eventReader != null) {
				eventReader.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			// Deleting All temp dwnlded files after Aggregation Done
			if (!filetransport.equals("local")) {
				while (index < noFileToAgg) {
					new File(dataXMLArray[index++]).delete();
				}
				if (attrDefDownloaded && attrDefFile != null) {
					new File(attrDefFile).delete();
					attrDefDownloaded = false;
				}
			}
		}  
	} 
	
	private class PagingIterator implements Iterator<Map<String,Object>> {

		private Iterator<Map<String,Object>> itc;

		Map<String,Object> obj;
		
		public PagingIterator(Iterator<Map<String,Object>> it) {
			itc = XMLConnector.this.it;
		}
		
		/*
		 * If there are more entries in the current iterator return true, 
		 * otherwise fetching the next page from account/group aggregation.
		 */
		@Override
		public boolean hasNext() {
			if (!it.hasNext()) {
				it = IterateNextPage(null);
				return it.hasNext();
			} else
				return it.hasNext();
		}

		/* 
		 * Return the next element in the iterator.
		 */
		@Override
		public Map<String,Object> next() {
			
			// Call the iterator in the current page
			obj = it.next();

			// Remove it from the list
			if (obj != null)
				remove();			
			
			return obj;
		}

		/**
		 * Remove the last element returned by next.
		 */
		@Override
		public void remove() {
			it.remove();
			
		}

	}
	
	/**
	 * Internal class used to walk the XML and build the
	 * schema object.
	 */
	class XMLSchema  {

		String nativeObjectType;
		
		String parsingStage;
		String childNode;
		
		Schema schema;
		
		XSSchemaSet schemaSet;
		XSSchema xsSchema;
		boolean nativeObjElement;
		boolean attrEventDone;
		//Keep track of depth of nativeObjectType Parsing 
		int parseDepth;
		//Set the error code once/when a particular error is raised
		int errorCode;
	    
		String xsdFilepath;

		public XMLSchema(String nativeObjectType, String xsdFilepath) {
			this.nativeObjectType = nativeObjectType;
			parsingStage = "";
			nativeObjElement = false;
			attrEventDone = false;
			parseDepth = 0;
			errorCode = 0;
			this.xsdFilepath = xsdFilepath;
			
			// Start with an empty schema.
			schema = new Schema();
		}
		
		public void parse(File file) {
			
			try {
				XSOMParser parser = new XSOMParser();
				parser.setErrorHandler(new ParseErrorHandler());
				parser.parse(file);
				schemaSet = parser.getResult();
				xsSchema = schemaSet.getSchema(1);
			}
			catch (Exception e) {
				throw new ConnectorException("XML Schema parsing error- ",e);
			}
		}
		
		public Schema getSchema() throws Exception {
			//Step 1: Parse the XSD file.
        	File file = new File(xsdFilepath);
        	parse(file);
        	//Step 2: Explore the parsed elements
        	exploreElements();

        	//Step 3: Return a blank schema in case of error else return the valid schema
        	if (errorCode != 0) {
        		schema = new Schema();
        	}
        	return this.schema;        	
		}

		private void exploreElements() throws Exception {
			//Enumerate all global elements.
			Iterator<XSElementDecl> itrElements = schemaSet.iterateElementDecls();
			while (itrElements.hasNext()) {
				XSElementDecl xsElementDecl = itrElements.next();

				if (xsElementDecl.getName().equals(nativeObjectType)) {
					nativeObjElement = true;
				}
				exploreElement(xsElementDecl,1);
        	}
			//errorCode 2 means nativeObjectType element was not found as global Element
			//errorCode 3 means nativeObjectType element is not a ComplexType
			//But code 2 and 3 will never co-exist
			if (!nativeObjElement && (errorCode == 0))
				errorCode = 2;
        	// errorCode 1: nested complex element in the record; 2: record element not declared;
        	// 3: record element not a complex type.
        	if (errorCode == 2) 
        		throw new Exception("Error: nativeObjectType not found " +
        							"or not defined as Element- "+nativeObjectType);
        	else if (errorCode == 1)
        		throw new Exception("Error: Elements of nativeObjectType are defined as ComplexType.");
        	else if (errorCode == 3) {
        		throw new Exception("Error: nativeObjectType element is not a ComplexType");
        	}
        		
		}
		//recursive method parsing schema until we find complex types and then Inside the complex types
		//parse the elements to check their types
		//if nativeObjectType is defined as element while parsing schema mark the flag that we found the 
		//nativeObjectType
		private void exploreElement(XSElementDecl element, int maxOccur) {
			
			if (element.getName().equals(nativeObjectType)) {
				nativeObjElement = true;
			}
				
			//nativeObjectType is declared as an element but its type is not a complex type
			if (element.getName().equals(nativeObjectType) && (!element.getType().isComplexType())) {
				errorCode = 3;
			}
			//handle nested CMP types 
			if(element.getType().isComplexType() && !attrEventDone) {
				if (nativeObjElement)
					parseDepth++;
				exploreComplexType(element.getType().asComplexType());
			} 
			if ((parseDepth == 1) && !element.getType().isComplexType() && nativeObjElement) {
				// Once the first attribute is recorded, attrEventDone stops any later complex type
				// from being descended into.
				attrEventDone = true;
				String propertyName = element.getName();
				boolean multi = false;
				// XSOM reports maxOccurs="unbounded" as -1. Examples: maxOccurs="unbounded" gives
				// -1 and is multi; maxOccurs="3" is multi; the default of 1 is single-valued.
				if (maxOccur > 1 || -1 == maxOccur) {
					multi = true;
				}
				boolean finalMulti = multi;
				log.debug(()->{return "Attribute- "+propertyName+" Multi- "+finalMulti;});
				schema.addAttribute(propertyName,Schema.Type.STRING,multi);
			} 
			if (!nativeObjElement) {
				parseDepth = 0;
			}
			//parseDepth > 1 - means there are complext elements embedded in the ELEMENT
			if ((parseDepth > 1) && nativeObjElement) {
				errorCode = 1;
				return;
			}
		}
		// ComplexType needs to be supported inside the ELEMENT element 
		private void exploreComplexType(XSComplexType complexType) {
			XSParticle particle = complexType.getContentType().asParticle();
			if (particle != null) {
				exploreParticle(particle);
			}	

		}
		
		private void exploreParticle(XSParticle particle) {
			
			XSTerm term = particle.getTerm();

			if (term.isModelGroup())
				exploreGroup(term.asModelGroup());
			else if (term.isModelGroupDecl())
				exploreGroupDecl(term.asModelGroupDecl());
			else if (term.isElementDecl()) {
				//Check if there is a limit on the occurence of the elements
				
				exploreElement(term.asElementDecl(),particle.getMaxOccurs().intValue());
			}

		}
		
		private void exploreGroup(XSModelGroup modelGroup) {

			XSParticle[] children = modelGroup.getChildren();

			for (XSParticle particle : children) {
				// Stops at the first error so that a later particle cannot overwrite errorCode.
				if (errorCode != 0)
					return;
				exploreParticle(particle);
			}
		}
		
		private void exploreGroupDecl(XSModelGroupDecl modelGroupDecl) {
			exploreGroup(modelGroupDecl.getModelGroup());
		}

	}
	
	class DTDParser {
		String nativeObjectType;
		Schema schema;
		String dtdFilepath;
		
		DTDParser(String nativeObjectType, String dtdFilepath) {
			
			this.nativeObjectType = nativeObjectType;
			this.dtdFilepath = dtdFilepath;
			schema = new Schema();
			
		}
		
		/**
		 * Reads the DTD line by line. Each declaration must sit on one line that starts with "<!".
		 * Only the first ELEMENT declaration for nativeObjectType is used.
		 */
		public Schema getSchema() throws IOException {
			
			File fDTDFile;
			FileReader fileReader;
			BufferedReader br;

			String text;
			String[] tokens;

			fDTDFile = new File(dtdFilepath);
			fileReader = new FileReader(fDTDFile);
			br = new BufferedReader(fileReader);
			try {
				while((text = br.readLine()) != null){
					
					//skip lines too short to hold a declaration
					if (text.length() < 2) {
						continue;
					}
					//trim <! from the input Line 
					text = text.substring(2);
					//split the line with delimeters [<!(,)> ] -there is one space after )
					tokens = text.split("[<!(,)> ]+",0);
					//check for ELEMENT and nativeObjectType check whether plus or var sign present
					if (("ELEMENT").equals(tokens[0])){
						if (nativeObjectType.equals(tokens[1])){
							for(int i = 2; i<tokens.length;i++){
								if ((tokens[i].endsWith("*")) || (tokens[i].endsWith("+"))) {
									String [] value = tokens[i].split("[*+]");
									schema.addAttribute(value[0],Schema.Type.STRING,true);
								} else {
									String [] value = tokens[i].split("[?]");
									schema.addAttribute(value[0],Schema.Type.STRING,false);
								}
							}
							break;
						}
					}
	
				} 
			} finally {
				if (br != null) {
					br.close();
				}
				if (fileReader != null) {
					fileReader.close();
				}
			}
			
			return schema;
		}
		

	
	}
	
	class XMLFileDownload {
		
		void ftpFileDownload(String source, String dest) throws Exception {
			
			FileTransport ftp = null;
			String port = "21";
			boolean result = true;
			
			ftp = new FTPFileTransport();
			Map<String,Object> connectMap = new HashMap<String,Object>();
			connectMap.put("host", config.getString("host").trim());
			connectMap.put("user", config.getString("transportUser").trim());
			connectMap.put("password", config.getString("transportUserPassword"));
			port = config.getString("port");
			// Defaults to 21 when no port is configured. The port is passed on as a string.
			if (port == null) {port = "21";}
			connectMap.put("port", port);
			
			try{
				result = ftp.connect(connectMap);
				if (!result) {
					throw new Exception("unable to connect to the ftp server.");
				}
				ftp.downloadFile(source,dest);
				ftp.completeDownload();
			} finally{
				if (ftp != null) {
					ftp.disconnect();
				}
			}
		}	
		
		
		void scpFileDownload(String source, String dest) throws Exception {
			
			InputStream stream = null;
			FileTransport scp = null;
			String port = "22";
				
			try{
				scp = new SCPFileTransport();
				Map<String,Object> connectMap = new HashMap<String,Object>();
				connectMap.put("host", config.getString("host").trim());
				connectMap.put("user", config.getString("transportUser").trim());
				connectMap.put("password", config.getString("transportUserPassword"));
				connectMap.put(ATTR_PASSPHRASE_PRIVATE_KEY,config.getString(ATTR_PASSPHRASE_PRIVATE_KEY));
				connectMap.put(ATTR_PRIVATE_KEY_FILE_PATH,config.getString(ATTR_PRIVATE_KEY_FILE_PATH));
				connectMap.put(ATTR_SSH_LOGIN_TIMEOUT,config.getString(ATTR_SSH_LOGIN_TIMEOUT));
				
				port = config.getString("port");
				// Defaults to 22 when no port is configured. The key passphrase, key path and
				// login timeout are passed through as configured, even if null.
				if (port == null) {port = "22";}
				connectMap.put("port", port);
				boolean result = scp.connect(connectMap);
				if (!result) {
					throw new Exception("Unable to connect via scp.");
				}
				scp.downloadFile(source,dest);
				scp.completeDownload();
				
			} finally{
				if (stream != null) {
					stream.close();
				}
				if (scp != null) {
					scp.disconnect();
				}
			}
		}	
	}
	
	private class ParseErrorHandler2 extends DefaultHandler {
		
		private String dtdLocalFile;
		
		ParseErrorHandler2(String dtdLocalFile) {
			this.dtdLocalFile = dtdLocalFile;
		}
		
		@Override
		public void warning(SAXParseException e) throws SAXException {
			handleException(e);
		}
		
		@Override
		public void error(SAXParseException e) throws SAXException {
			handleException(e);
		}
		
		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			handleException(e);
		}
		
		/**
		 * Warnings are rethrown as well, so any parser message fails validation.
		 */
		private void handleException(SAXParseException e) throws SAXParseException {
			//** Consider this as bad XML and throw an exception to alert user **//
			log.warn(()->{return "   Public ID: "+e.getPublicId();});
			log.warn(()->{return "   System ID: "+e.getSystemId();});
			log.warn(()->{return "   Line number: "+e.getLineNumber();});
			log.warn(()->{return "   Column number: "+e.getColumnNumber();});
			log.warn(()->{return "   Message: "+e.getMessage();});
			throw e;
		}
		
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
	        return new InputSource(new StringBuilder("file:///").append(dtdLocalFile).toString());
	    }
	}

	class ParseErrorHandler implements ErrorHandler {

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException {
			handleException(exception);
		}

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
		 */
		@Override
		public void error(SAXParseException exception) throws SAXException {
			handleException(exception);
		}

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
		 */
		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			handleException(exception);
		}
		
		private void handleException(SAXParseException e) throws SAXParseException {
			log.warn(()->{return "   Public ID: "+e.getPublicId();});
			log.warn(()->{return "   System ID: "+e.getSystemId();});
			log.warn(()->{return "   Line number: "+e.getLineNumber();});
			log.warn(()->{return "   Column number: "+e.getColumnNumber();});
			log.warn(()->{return "   Message: "+e.getMessage();});
            throw e;
		}
	}
	
}
