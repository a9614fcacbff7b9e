package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class LotusDomino  
    extends AbstractIQserviceConnector {
			private Session session;
			private Database database;
			private DocumentCollection dc;
			private static ConnectorLogger log;

			/**
			 * Escapes backslashes before quotes so the value can sit inside a double-quoted
			 * formula literal; reversing the order would double the backslashes added for quotes.
			 * For example, a"b becomes a\"b, and null becomes an empty string.
			 */
			private static String formulaLiteral(String value) {
				if (value == null) {
					return "";
				}
				return value.replace("\\", "\\\\").replace("\"", "\\\"");
			}
			 
		
			 /**
			     * Return a Branobex object for a target system account, looked up by its full name.
			     * 
			     * @param objectType 
			 *                 Object type; only "account" is looked up, any other type yields null.
			 * @param identity 
			 *                 Full name of the user to get.
			 * @param options
			 * 				Not used.
			     * 
			     * @return A ResourceObject instance, or null for object types other than account.
			     * 
			 * @exception ObjectNotFoundException
			 *                 Item was not found in Lotus Domino
			 * @exception ConnectorException
			 *                 There was a problem reading from Lotus Domino
			 */
			 private ResourceObject getObjectFullName(String objectType, 
			     String identity, Map<String,Object> options)
			   throws SchemaNotDefinedException, ObjectNotFoundException, 
			   	ConnectionFailedException, ConnectorException {
			    ResourceObject obj = null;
			    Item item = null;
			    boolean intializeFlag = false;
			    try {
			    	// A session that already exists is reused and left open; only a session opened
			    	// here is recycled in the finally block.
			    	if(session == null){
			    		log.debug(() -> "Before init");
			    		init(); 
			    		// We know connection is initialized now.
			    		intializeFlag = true;
			    	}
			     Schema schema = getSchema(objectType);
			     List groupNames = new ArrayList();
			
			     AttributeDefinition arrtDef = null;
			     // Object types other than account skip the lookup and return null.
			     if(objectType.equalsIgnoreCase("account")) {
				     log.debug(() -> "Identity attribute - " + identity);
				     log.debug(() -> "Before search");
				     Name name = session.createName(identity); 
					 // Matches on the canonical form of the name and uses only the first matching
					 // document.
					 dc = database.search("FullName = \"" + formulaLiteral(name.getCanonical()) + "\""); 
					 log.debug(() -> "After search"); 
					 
					 Document doc = dc.getFirstDocument(); 
					      
					 if(doc != null) { 
					  log.debug(() -> "After doc != null"); 
					  Vector items = null; 
					   
					  Map<String,Object> account = new HashMap(); 
					  
					   items = doc.getItems(); 
					   for(int i = 0; i < items.size(); i++) {  
					    item = (Item)items.get(i); 
					    try {
						    if(item.getName().equalsIgnoreCase("FullName")){ 
						     
						     // Stores the identity as passed in, not the value held in the
						     // document.
						     account.put(item.getName(), identity); 
						     account = populateUserName(schema, item, account);
						     
						       //check user is disabled/enabled 
						    DocumentCollection dcTemp = null; 
						    log.debug(() -> "Before search"); 
						    name = session.createName(identity);
						    // Any group of GroupType "3" that lists this canonical name marks the
						    // account IIQDisabled.
						    dcTemp = database.search("Select GroupType = \"3\" & Members = \"" + formulaLiteral(name.getCanonical()) + "\"");
						    log.debug(() -> "After search"); 
						    groupNames = item.getValues(); 
						    if(dcTemp.getCount() > 0) {   
						     account.put("IIQDisabled",true); 
						     log.debug(() -> "User is disabled"); 
						    } 
						      
						   } 
						    else if(!item.getName().equalsIgnoreCase("CheckPassword")){ 
						      
						     account = populateAttributeDetails(schema, item, account); 
						    } 
						    else{ 
						     // The CheckPassword item is validated and then populated like any
						     // other attribute.
						     account = validateCheckPassword(schema, item, account); 
						    	account = populateAttributeDetails(schema, item, account); 
						    } 
					    } catch (NotesException e) {
					    	// A failure on one item skips only that attribute; the other items are
					    	// still read.
					    	final String itemName = item.getName();
					    	//if any field content is invalid, we will not count it as a failure. We will skip it. 
							log.error(() -> "Exception occurred while fetching the details of the attribute " + itemName
									+ ". Skipping this attribute. " + e.getMessage());
					    }
					   } 
						      
					   arrtDef = schema.getAttributeDefinition("Groups"); 
					   if(arrtDef != null && !groupNames.isEmpty()){ 
					    account = populateAccountGroups(account, groupNames, true);
					   } 
					   
					   // An empty attribute map is reported as not found.
					   if(account.size() > 0){ 
						    // The note ID serves as both the NOTEID attribute and the object UUID.
						    account.put("NOTEID",doc.getNoteID());
						    obj = defaultTransformObject(schema, account); 
						    obj.setUuid(doc.getNoteID());  
						    }  
					    else{
					    	throw new ObjectNotFoundException(); 
					    } 
					} 
					  else{ 
						  throw new ObjectNotFoundException(); 
					  } 
				} 
			 } catch (NotesException e) {
				log.error(() -> "Notes Exception occurred." + e.text);
				throw new ConnectorException(e.text); 
				    
			  } catch (ObjectNotFoundException e) {
				  final String message = e.getMessage();
				  log.error(() -> "Notes Exception occurred for Object Not found " + message);
				  // Rethrown separately so a missing account is not turned into a generic
				  // ConnectorException by the catch below.
				  throw new ObjectNotFoundException(e); 
			  } catch (Exception e) {
				  log.error(() -> "Exception occurred getObject" + e);
				  throw new ConnectorException(e); 
			  } finally { 
				  //terminate session only if it is initialized by this call.
			   try {
			    if(intializeFlag==true && session != null){
			     session.recycle();
			     log.debug(() -> "Session closed successfully"); 
			    } 
			  } catch (NotesException e) {
				  final String message = e.getMessage();
				  log.error(() -> "Notes Exception occurred while closing session " + message);
			  } 
			  catch (Exception e) {
				  log.error(() -> "Exception occurred while closing session " + e);
			  }
		     }
			 
			 return obj;
			 	} 
			}
