package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

public class LotusDomino  extends AbstractIQserviceConnector
{ 
	private static ConnectorLogger log;
	
	 private Map<String,Map<String,Object>> groups;
	 private String serverName;
	 private Session session;
	 private Database database;
	 private DocumentCollection dc;
	 private String userFullName; 
	 private int memberSize;

	   private void handleGroupRequest(ProvisioningPlan.AccountRequest accountReq) throws Exception
	   {
		   
		   List attrReq;
		   ListIterator iter;
		   ProvisioningPlan.AttributeRequest req = null;
		   Document doc;
		   
		   if(accountReq!=null)
		   {
			   
			   attrReq = accountReq.getAttributeRequests();
			   iter = attrReq.listIterator();
			   
			   // Checked before any request is read, so an account request without a full name
			   // fails even if it holds no Groups request.
			   if(Util.isNullOrEmpty(userFullName))
				{
					log.debug(()->{
						return "User's Full Name is null.  Could not add entitlement";
					});
					throw new ConnectorException("User's Full Name is null.  Could not add entitlement");
				}
			   
			   while(iter.hasNext())
			   {
				   req = (ProvisioningPlan.AttributeRequest)iter.next();
				   if(req.getOp().equals(ProvisioningPlan.Operation.Add) && req.getName().equalsIgnoreCase("Groups"))
				   {
					   Object group = req.getValue();
					   List groupList =  new ArrayList();
					   if(group instanceof java.util.List)
						    groupList = (List)group;
						   else
						    groupList.add(group);
					   
					   // checks that each group exists and that its Members attribute can take one more member
					   if(memberSize>0)
					   {
						   
						   // Only runs when memberSize is positive. Zero or less skips both the
						   // lookup and the size check, and the add is sent unchecked.
						   for(int i=0; i<groupList.size(); i++)
						   { 
							   log.debug(()->{
									return "Before search";
								});
							   StringBuilder str = new StringBuilder("");
							   str.append("ListName = \"").append(groupList.get(i)).append("\"");
							   dc = database.search(str.toString());
							   log.debug(()->{
									return "After search";
								});
							   // Only the first matching document is inspected.
							   doc = dc.getFirstDocument();
							   String num_members;
							   Vector items = null;
							   Vector members = null;
							   int j=0;
							   
							  
							   if(doc!=null)
							   {
								   items = doc.getItems();
								   while(j<items.size())
								   {
									    Item item = (Item)items.get(j);
									    if(item.getName().equalsIgnoreCase("Members"))
									    {
									        members= item.getValues();
									        break; //break after Members attribute is found
									    }
									    
									    j++;
								   }
								   
								// A group with no Members item, or an empty one, passes without a
								// size check.
								if(members!=null && !members.isEmpty())
								{
									   num_members = members.toString();
									   num_members = num_members + userFullName;
									   byte [] b = num_members.getBytes("UTF-8");	

									   //getting the member attribute size of group
										final int memberLength = b.length;
										log.debug(()->{
											return "group Members attribute size is - "+memberLength;
										});

									
									   // Size is the UTF-8 byte length of the member list's
									   // bracketed text plus the new name. For example, ["A", "B"]
									   // gives "[A, B]" (6 bytes), plus "Joe" makes 9, so
									   // memberSize 9 rejects the add.
									   if(memberLength >= memberSize)
									   {
										   log.debug(()->{
												return "Member cannot be added to group, group size too large";
											});
										   throw new ConnectorException("Member cannot be added to group, group size too large.");
									   }
									}
								}
								else
								{
									log.debug(()->{
										return "Group "+group+" not found";
									});
									   
									// The message shows the whole request value, which may be a
									// list, not only the missing name.
									throw new ConnectorException("Group "+group+" not found");
								}
							   
						   }
					   }

					   log.debug(()->{
							return "Inside Add connection, before add account to group";
						});
						AdministrationProcess ap = session.createAdministrationProcess(serverName);
						 log.debug(()->{
							return "AdministrationProcess created successfully";
						});
						Vector members = new Vector();
						members.add(userFullName);
						log.debug(()->{
							return "Adding user to groups";
						});
						// Adds start only after every group passed the check, so one failure adds
						// the user to none of this request's groups.
						for(int i=0; i<groupList.size(); i++)
						{
							ap.addGroupMembers((String)groupList.get(i), members);
							final String displaygroup = (String)groupList.get(i);
							log.debug(()->{
								return "Added user to group - "+displaygroup;
						  });
						}
						log.debug(()->{
							return "After add account to group";
						});
					
					   // Takes the handled request out of the list returned by
					   // getAttributeRequests.
					   iter.remove();
					   
					 }
				   else if(req.getOp().equals(ProvisioningPlan.Operation.Remove) && req.getName().equalsIgnoreCase("Groups"))
				   {
					    log.debug(()->{
							return "Inside Remove connection, before remove account from group";
						});
						Object group = req.getValue(); 
						List groupList =  new ArrayList();
						
						if(group!=null)
						{ 
							if(group instanceof java.util.List)
							  groupList = (List)group;
							else
							  groupList.add((String)group);
							
							Iterator itr = groupList.iterator();
							while(itr.hasNext())
							{
								final String groups = (String)itr.next();
								removeConnection(groups);
							    log.debug(()->{
									return "Removed user to group - "+groups; 
								});
							}
							log.debug(()->{
								return "After remove account from group";
							});
						}
						// Removed from the list even when its value is null and no group was
						// touched.
						iter.remove();
				   }

			   }	 
		   }
	   }
	    
}
