package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * Maps Lotus Domino documents to account attributes, including disabled and locked state and group
 * membership.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class LotusDomino extends AbstractIQserviceConnector {
	
	private static ConnectorLogger log;

	private Session session = null;
	private Database database = null;
	private String formula;
		
	private String indxDb;
		
	private List<String> denyMembers = null;
		
	@Override
	public void testConfiguration() throws ConnectorException {
		
		try {
			log.debug(() ->{
				return "Before init";});
			init();
			// Even when init returns without error, the database may still be closed.
			if (!(database.isOpen())) {
				throw new ConnectorException("Could not open database.  Please check connection details.");
			}
			 log.debug(() ->{
				 return "Database open - Test Connection successful";});
			
		} catch (NotesException e) {
			log.error(() ->{
				return "Notes Exception occurred during Test Connection."+e.text;});
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() ->{
				return "Exception occurred during Test Connection."+e;});
			throw new ConnectorException(e);
		}
		finally{
			// Errors here are only logged, so they never replace the exception from the test.
			try{
				if(session!=null){
					session.recycle();
					log.debug(() ->{
						return "Session closed successfully";});
				}
			}
			catch(NotesException e){
				log.error(() ->{
					return "Notes Exception occurred while closing session "+e.text;});
			}
			catch(Exception e){
				log.error(() ->{
					return "Exception occurred while closing session "+e;});
			}
		}
		
	}
	

	private Map<String,Object> populateAttributeDetails(Schema schema,Object obj,  Map<String, Object> colData) throws NotesException{

		String key;
		AttributeDefinition attrDef = null;		
		// Objects that are not items, and items the schema does not define, leave the map
		// unchanged.
		if(obj instanceof Item){		
			key = ((Item) obj).getName();
			attrDef = schema.getAttributeDefinition(key);
			if(attrDef != null){
				if(!attrDef.isMulti()){					
					colData.put(key, ((Item)obj).getValueString());
				}
				else{
					colData.put(key, ((Item)obj).getValues());
				}
			}
		}
		return colData;
		
	}

	private Map<String, Object> populateFullName(Schema schema, Item fullName, Map<String, Object> colDataCollection) throws NotesException{
		
		String key = "FullName";
		String fullNameValue;
		Vector items = new Vector();
		
		items = fullName.getValues();
		fullNameValue = fullName.getValueString();
		
		// An account whose name is on the deny list is reported as disabled
		for(int i=0; i < items.size(); i++)
		{
			 // A match on any one value of FullName is enough. The loop stops at the first hit.
			 if(denyMembers.contains(items.get(i)))
			 {
				log.debug(() ->{
					return fullNameValue + " is disabled";});
				colDataCollection.put("IIQDisabled",true);
				break;
			 }
		}
		// FullName is stored in abbreviated form without consulting the schema, unlike the other
		// attributes.
		Name fullNameObj = session.createName(fullNameValue);
		String fullNameAbb = fullNameObj.getAbbreviated();
		colDataCollection.put(key,fullNameAbb);
		return colDataCollection;
		
	}

	private Map<String, Object> populateUserName(Schema schema, Item userName,  Map<String, Object> colDataCollection) throws NotesException{
		
		String key = "UserName";
		AttributeDefinition attrDef = schema.getAttributeDefinition(key);
		
		if(attrDef != null){
			if( !attrDef.isMulti()){					
				colDataCollection.put(key, userName.getValueString());
			}
			else{
				colDataCollection.put(key, userName.getValues());
			}
		}
		return colDataCollection;
		
	}
	
	private Map<String, Object> validateCheckPassword(Schema schema, Item checkPassword, Map<String, Object> colDataCollection) throws NotesException{
		
		// Only the value "2" marks the account as locked. Any other value leaves IIQLocked unset.
		if(checkPassword.getValueString().equalsIgnoreCase("2"))
		{
			log.debug(() ->{
				return "Account is locked";});
			colDataCollection.put("IIQLocked", true);
		}
		return colDataCollection;
		
	}
	
	private Map<String, Object> populateAccountGroups(Map<String, Object> accountAttributes, List entitlement, boolean isIncremental) throws Exception{
		
		Name decodedUser=null;
		Document docGroup;
		Item groupItem = null;
		// A set, so a group reached through several entitlement entries is reported once.
		Set<String> groups = new HashSet<String>();
		for (Object user : entitlement)
		{
			DocumentCollection dcTemp = null;
			decodedUser = session.createName(user.toString());
			if (decodedUser!=null)
			{
				// An incremental run always uses the formula search on the canonical name, even
				// when the index flag is Y. A full run with flag Y uses the full-text search on
				// the abbreviated name.
				if (indxDb.equalsIgnoreCase("N") || isIncremental)
				{
					String userName = decodedUser.getCanonical();
					log.debug(() ->{
						return "Before Non-Indexed search to get groups for : " + userName;});
					dcTemp= database.search("Select Type = \"Group\" & Members = " + "\"" + decodedUser.getCanonical() + "\"");
					log.debug(() ->{
						return "After search";});
				
				} 
				else if (indxDb.equalsIgnoreCase("Y"))
				{
					String userName = decodedUser.getAbbreviated();
					formula="[Type] = \"Group\" & [Members] = \"" + userName + "\"";
					log.debug(() ->{
						return "Before Indexed Search to get groups for : " + userName;});
					dcTemp= getFTSearch();
					log.debug(() ->{
						return "After FTSearch";});
				}
			}
			// dcTemp stays null on a full run when indxDb is neither N nor Y, and that user then
			// adds no groups.
			if ( dcTemp != null ) {						
				docGroup=dcTemp.getFirstDocument();
				while (docGroup != null) 
				{					
					// Group documents without a ListName item are skipped.
					if (docGroup.getFirstItem("ListName")!=null){
						groupItem=docGroup.getFirstItem("ListName");
						groups.add(groupItem.getValueString());
					}
					docGroup= dcTemp.getNextDocument();
				}
			}
		}
				
		if (!groups.isEmpty()) { 				
			log.debug(() ->{
				return "Number of groups connected to the user are :" + groups.size() + ". Group List :" +groups;});		
			AttributeDefinition attrDef = this.getSchema("account").getAttributeDefinition("Groups");			
			// A single-valued Groups attribute keeps just one group, and HashSet order decides
			// which one.
			if(!attrDef.isMulti())
				accountAttributes.put("Groups", groups.stream().findFirst().get());
			else
				accountAttributes.put("Groups", groups.stream().collect(Collectors.toList()));
		}
		else {
			log.debug(() ->{
				return "No groups connected to the user";});
		}
		return accountAttributes;
		
	}
	

}
