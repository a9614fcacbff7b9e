package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.tools.GeneralException;

public class LotusDomino extends AbstractIQserviceConnector {
 	private String serverName;
 	private String indxDb;
 	private Session session;
	private Database database;
 	private String formula;
	private Vector<String> vectorFullName = new Vector<>();
	private static ConnectorLogger log = ConnectorLogger.getLogger(LotusDomino.class);
	/**
	 * Escapes backslashes before quotes so the backslashes added for quotes are not doubled, e.g.
	 * a"b becomes a\"b. Null gives an empty string.
	 */
	private static String formulaText(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
  	/**
  	 * Makes the group list the target membership: missing groups are added, and groups found for
  	 * any name in vectorFullName but not listed are removed. The caller's groupList is modified in
  	 * place.
  	 */
  	private void handleSetRequest(String nativeIdentifier,List<String> groupList) throws GeneralException {
		try{
 			List <String> groupConnected=new ArrayList<>(); 
  			Name name = null;
			Document docGroup=null;
 			DocumentCollection dcTemp = null;
 			Vector items=null;
			Vector member=null;
 			String nameAbbreviated= null;
			for(int i=0;i<vectorFullName.size();i++)
			{
 				name = session.createName(vectorFullName.get(i));
     		    nameAbbreviated=name.getAbbreviated();
 			if(indxDb.equalsIgnoreCase("N"))
 			{
 				log.debug(()->
 				{
	 				return "Before search"; 
 				}); 
				// The "N" path searches by canonical name, while the "Y" path searches by
				// abbreviated name.
				dcTemp = database.search("Select Type = \"Group\" & Members = \""+formulaText(name.getCanonical())+"\"");
 				log.debug(()->
				{
					return "After search"; 
 				}); 
			}
			else if(indxDb.equalsIgnoreCase("Y"))
			{
 				formula = "[Type] = \"Group\"" +" & "+"[Members] = \""+formulaText(nameAbbreviated)+"\"";
 				log.debug(()->
				{
					return "Before getFTSearch"; 
 				}); 
				dcTemp = getFTSearch();
 				log.debug(()->
				{
					return "After getFTSearch"; 
 				});
 			}
 			// Copies into final locals because the logging lambda can only capture effectively
 			// final values.
 			final int intDCTemp=dcTemp.getCount();
			final String str=nameAbbreviated;
 			log.debug(()->
			{
				return "Number of groups connected to the user "+str+" are - "+intDCTemp; 
 			});
  			docGroup = dcTemp.getFirstDocument(); 
  			while(docGroup!=null)
			{
  				items = docGroup.getItems();
  				// Only the first ListName item of each group document is taken
  				for(int j=0;j<items.size();j++)
				{
 					Item item =(Item)items.get(j);
  					if(item.getName().equalsIgnoreCase("ListName")){
   						groupConnected.add(item.getValueString());
   						break;
  					}
 				}
  				docGroup=dcTemp.getNextDocument();
  			} 
 		}
 		// With an empty groupList nothing is added, and every connected group is removed below.
 		if(groupList.size()>0)
		{
 			 List <String> groupTemp=new ArrayList<String>(groupConnected);
 			 groupTemp.retainAll(groupList);
  		    /* Retaining groups that do not needs to be provisioned*/
 			 if(groupTemp.size()>0){
 			 groupList.removeAll(groupTemp);
 			 groupConnected.removeAll(groupTemp);
 			 }//end if
 			 for(int x=0;x<groupList.size();x++)
			 {
 				 AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
  				 log.debug(()->
					{
						return "AdministrationProcess created successfully"; 
  					});  
 				   member = new Vector<>();
  			  	   member.add(nativeIdentifier);
 				   //Verifying whether the group is empty or not
 				   if(!groupList.get(x).equalsIgnoreCase(""))
				   {
 					   //Connecting the group to the user
  					  	adminProcess.addGroupMembers(groupList.get(x),member);
   					   log.debug(()->
						{
						   return "After adminProcess.addGroupMembers"; 
 						});   
                   }
				   else
					{
  					  log.debug(()->
					   {
	  					  return "groupList value is empty."; 
 					   });  
 				    }
 			 } 
 	}//end if
  		// Several names can match the same group, so duplicates are dropped to remove each group
  		// only once. Order is not kept.
  		HashSet<String> hash = new HashSet<String>();
 		hash.addAll(groupConnected);
 		groupConnected.clear();
 		groupConnected.addAll(hash);
  		for(int x=0;x<groupConnected.size();x++)
		{
 			removeConnection(groupConnected.get(x)); 
  		}
 	}//end try
 		catch(NotesException e)
		{
			log.error(()->
			{
 				return "Notes Exception occurred for handleSetRequest() "+e.text; 
			});
 			throw new GeneralException(e.text);
 		}
		catch(Exception e)
		{
			log.error(()->
			{
 				return "Exception occurred for handleSetRequest() "+e; 
			});
 			throw new GeneralException(e);
 		}
	} 
}
