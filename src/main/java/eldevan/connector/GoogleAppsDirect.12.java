package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

public class GoogleAppsDirect extends AbstractConnector {

        private String _domainName;
        /**
         * Shared by every paged loop in this class. It must be null or empty on entry, or the
         * first request resumes from that stale page.
         */
        private String _nextPageToken;
        /** Map<email Address of user, list of group object ids> **/
        private Map<String,List<String>> _groupMembership;
        
        private String lastDeltaTimeStamp;
        /**
         * Read right after each processReadRequest call as that request's response.
         */
        private Map _jsonObject;

        private static ConnectorLogger _logger;

        private Set<String> _membershipChangeObjects;


        
        /**
         * Function to return the users deleted since the last delta timestamp,
         * keyed by primary email with the object id as value.
         * @return Map<String, String>
         */
        
        public Map<String, String> getDeletedUserWithObjectID()
        {
               _logger.debug(() -> "Retrieving deleted users");

                init();

                Map response = new HashMap();
                StringBuffer urlBuffer = null;

                Map emailObjectIDMap = new HashMap();
                
                // A null lastDeltaTimeStamp throws NullPointerException here.
                String startTimeStamp = lastDeltaTimeStamp.replace("T",  " ");
                startTimeStamp = startTimeStamp.replace("Z",  "");
                
                // Seconds and any fraction after the last colon are replaced by ":00.000", so the
                // window starts at the whole minute. For example, "10:15:42Z" becomes
                // "10:15:00.000", and a deletion at 10:15:10 is still included.
                startTimeStamp = startTimeStamp.substring(0,  startTimeStamp.lastIndexOf(":")) + ":00.000";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date startDate;
                
                try
                {
                        do{
                                startDate = sdf.parse(startTimeStamp);
                                
                                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true");
                                if(!Util.isNullOrEmpty(_nextPageToken)){
                                        urlBuffer.append("&pageToken=" + _nextPageToken);
                                }
                                processReadRequest(urlBuffer.toString(), false);
                                response = _jsonObject;
                                _nextPageToken = (String)response.get("nextPageToken");
                                
                                List objectList = null;
                                
                                objectList = (List)response.get("users");
                                // A continue in a do-while jumps to the token check, so an empty
                                // page still fetches the next page when a token was returned.
                                if (Util.isEmpty(objectList))
                                {
                                       continue;
                                }
                                
                                for(Map m : (List<Map>)objectList){
                                
                                        String objectId = (String)((Map)m).get("id");
                                        String email = (String)((Map)m).get("primaryEmail");
                                        String deletionTime = (String)((Map)m).get("deletionTime");
                                        // Parsed with the same pattern, so deletionTime must carry
                                        // milliseconds. A user without deletionTime throws
                                        // NullPointerException here.
                                        Date deletionDate = sdf.parse(deletionTime.replace("T",  " ").replace("Z",  ""));
                                        // Inclusive: deletions at exactly the start minute are
                                        // kept. A repeated email keeps the last object id seen.
                                        if(startDate.compareTo(deletionDate) <= 0)
                                        {
                                                emailObjectIDMap.put(email, objectId);
                                        }
                                }
                        
                        }while(_nextPageToken != null);
      
                }
                catch (IOException ioe)
                {
                       _logger.error(() -> "Exception occurred  in getDeletedUserWithObjectID ", ioe);
                        // IO failures on any page abort the whole scan.
                        throw new ConnectorException(ioe);
                }
                catch (ParseException parse) {
                    _logger.error(() -> "Exception occurred  in getDeletedUserWithObjectID while date parsing ", parse);
                    throw new ConnectorException(parse);
        }
                // An empty result is treated as a failure and throws rather than returning an
                // empty map.
                if(Util.isEmpty(emailObjectIDMap))
                {
                       _logger.error(()->"Retrieve users deleted in last 5 days Failed. emailObjectIDMap map is null");
                    throw new ConnectorException("Exception occurred. Error message - No response received in fetching deleted accounts");
                }
                return emailObjectIDMap;
        }
        
        
        /**
         * This method prepares the map of group memberships for the users in _membershipChangeObjects.
         */
        
        public void prepareMembershipMap()
        {
                // An existing map is kept, so results from earlier calls stay and are merged with
                // this call's entries.
                if(Util.isEmpty(_groupMembership)){
                        _groupMembership = new HashMap();
                }

                init();
                Map response = new HashMap();
                StringBuffer urlBuffer = null;

                for (String userEmail : _membershipChangeObjects)
                {
                    try
                    {
                         
                         // The loop ends only when the token is null, so each following user
                         // starts without a page token.
                         do
                         {
                                    urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/groups?userKey");
                
                                    urlBuffer.append("=");
                                    urlBuffer.append(checkSpecialCharacter(userEmail));
                                    
                                    if(!Util.isNullOrEmpty(_nextPageToken)){
                                            urlBuffer.append("&pageToken=" + _nextPageToken);
                                    }
                                    
                                    processReadRequest(urlBuffer.toString(), false);
                                    response = _jsonObject;
                                    
                                    _nextPageToken = (String)response.get("nextPageToken");
                                    
                                    List objectList = null;
                                    
                                    objectList = (List)response.get("groups");
                                    
                                    // Re-read on every page, so groups from later pages are
                                    // appended to the same list.
                                    List<String> lstGroupObjectIDs = _groupMembership.get(userEmail);
                
                                    // When no groups come back, no entry is put, so a user with no
                                    // groups gets no key unless one already existed.
                                    if (Util.isEmpty(objectList))
                                    {
                                        continue;
                                    }
                                    
                                    for(Map m : (List<Map>)objectList){
                                    
                                            String groupObjectId = (String)((Map)m).get("id");
                                            String groupEmail = (String)((Map)m).get("email");
                                            
                                            if(Util.isEmpty(lstGroupObjectIDs)){
                                                    lstGroupObjectIDs = new ArrayList();
                                            }
                                            // Only groups whose email domain equals _domainName,
                                            // ignoring case, are kept. An email without '@' is
                                            // compared whole.
                                            if(Util.isNotNullOrEmpty(_domainName)){
                                                    String emailDomain = groupEmail.substring(groupEmail.indexOf('@')+1, groupEmail.length());
                                                    if (emailDomain.equalsIgnoreCase(_domainName)){
                                                            lstGroupObjectIDs.add(groupObjectId);
                                                    }
                                            }
                                            else{
                                                    lstGroupObjectIDs.add(groupObjectId);
                                            }
                                    }
                                    _groupMembership.put(userEmail, lstGroupObjectIDs);
                            
                            }while(_nextPageToken != null);
                            
                    }
                    catch (IOException ioe){
                            _logger.error(() -> "Exception occurred  in prepareMembershipMap ", ioe);
                            throw new ConnectorException(ioe);
                    }
                }
                
                _logger.debug(() -> "Membership Map: " + _groupMembership);
        }

        
        String getEmail(String identity, String apiType, String emailType) throws IOException
        {

                _logger.debug(()->"getEmail for " + identity + " of email type " + emailType );

                Map response = new HashMap();
                StringBuffer urlBuffer = new StringBuffer();
                
                // The identity is appended directly, so apiType must already end with the
                // separator the URL needs.
                urlBuffer.append(apiType);
                urlBuffer.append(identity);

                processReadRequest(urlBuffer.toString(), false);
                response = _jsonObject;
                // Null when the response lacks the emailType field.
                String email = (String)(response).get(emailType);
                
                return email;
        }
        
        private String getPartitionName(String type, int currentPartition, int total, String filter)
        {
               _logger.debug(() -> "Inside getPartitionName");

                // currentPartition is zero-based. For example, ("users", 0, 4, f) gives "Users
                // partition 1 of 4. Filter retrieved = f".
                String partitionName = capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter retrieved = " + filter;

                return partitionName;
        }

       public String capitalize(final String tempString)
       {
              _logger.debug(() -> "Inside capitalize for " + tempString); 
               String localTempString = tempString;
               // An empty string throws StringIndexOutOfBoundsException. Only the first character
               // is changed.
               char first = tempString.charAt(0);
               if(Character.isLowerCase(first))
               {
                   localTempString= Character.toUpperCase(first) + localTempString.substring(1);
               }
               return localTempString;
        }
       }
