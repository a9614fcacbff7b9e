package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;
import connector.common.logging.ConnectorLogger;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Partition;

/**
 * Connector for IBM i systems.
 */
public class IBMiConnector extends AbstractConnector {
	 /** Log for the connector */
    private static ConnectorLogger log;
    
    private Iterator<Map<String, Object>> it;
    private String host;
    private String user;
    private String password;
    private Boolean useSSL;
    private String proxyServer;
    private HashMap<String, Object> _partitionMap;
    
    AS400  _system;
    Map<String, List<String>> authorizationListDetails;
    private class PagingIterator implements Iterator<Map<String, Object>> {
        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> iterator) {
            // The constructor argument is not stored; hasNext, next and remove all work on the
            // outer field it, which iterate sets just before constructing this object.
            itc = it;
        }

        /**
         * When the current page runs out, the outer it is replaced by IterateNextPage(null) and
         * checked once, so an empty next page ends iteration.
         */
        public boolean hasNext() {
            if (!it.hasNext()) {
                it = IterateNextPage(null);
                return it.hasNext();
            }
            return it.hasNext();
        }

        public Map<String, Object> next() {
            obj = it.next();
            // Each returned element is removed from the backing iterator
            if (obj != null)
                remove();
            return obj;
        }
        public void remove() {it.remove();}
      
    }
    
    /**
     * The finally block closes the connection even on success, so a test never leaves services
     * open.
     */
    public void testConnection() throws ConnectorException {     
        try {
        	getConnection(); 
        } catch (ConnectorException e) {
        	log.error(() -> "TestConnection failed. ", e);
            throw new ConnectorException("TestConnection failed for host: "+ e.getMessage()); 
        } catch (Exception e) {
        	log.error(() -> "TestConnection failed for host: ", e);
            throw new ConnectorException("TestConnection failed for host: "+ e.getMessage());
        } finally {
        	closeConnection();
        }
    }
    
    private void getConnection() throws ConnectorException {
        try {
        	host = (String)config.getString("host");
        	user = (String)config.getString("user");
        	password = (String)config.getString("password");
        	proxyServer = (String)config.getString("proxyServer");
        	useSSL = (Boolean)config.getBoolean("useSSL");
        	if (host == null || user == null || password == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Host/User/Password is null");
            }
            // the checks for partition statements
        	Object partitionObject = config.getAttribute("partitionStatements");
        	List partitionList = (List) partitionObject;
        	int i = 0;
        	List tempList = new ArrayList();
        	if (partitionList != null) {
        		for (String tempStmt : (List<String>) partitionList) {
        			char c =tempStmt.charAt(0);        			
        			if (Character.isDigit(c)) {
        				throw new ConnectorException("Statement: "+tempStmt+" Statement starts with number!");
        			}        			
        			// Duplicates are compared on the untrimmed text, so "HR" and "HR " both pass
        			// this check; the first statement is added without a lookup.
        			if(i == 0){
        				tempList.add(tempStmt);
        				i++;
        			}else {
        				i++;
        				if(tempList.contains(tempStmt)){
        					throw new ConnectorException("Duplicate values in partition!");
        				}else{
        					tempList.add(tempStmt);
        				 }
        			}        			
        			
        		}
        	}
        	// Second pass over the same list, on trimmed text. Without "*", only letters, digits
        	// and '_' are allowed. A "*" must be the last character: "HR*" passes, "H*R" fails.
        	// Any inner space fails.
        	List tempPartitionList = (List)partitionObject;
        	if (tempPartitionList!= null) {
	        	for (String tempStmt : (List<String>) tempPartitionList) {
	        		tempStmt = tempStmt.trim();
	        		String effFinalTempStmt = tempStmt;
	        		int index = tempStmt.indexOf("*");
	        		int len = tempStmt.length();
	        		if (index == -1) {
	        			for (int j = 0 ; j < tempStmt.length(); j++) {
	        				char c = tempStmt.charAt(j);
	        				if(!(Character.isDigit(c)  || Character.isLetter(c) || c == '_')) { 
	        				log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        				throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        				}
	        			}
	        		} 
	        		if(index != -1 && len != (index+1)) {
	        			log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        			throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        		} else if (tempStmt.indexOf(" ") != -1) {
	        			log.debug(() -> "Invalid Partitioning Statement "+effFinalTempStmt);
	        			throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	        		}
	        	}
        	}
            // SSL selects SecureAS400. The proxy server is passed only when one is configured,
            // giving four constructor variants.
            if (useSSL) {
                if (proxyServer != null) {
                  _system = new SecureAS400(host, user, password, proxyServer);
                } else {
                  _system = new SecureAS400(host, user, password);
                }
              } else {
                if (proxyServer != null) {
          
                  _system = new AS400(host, user, password, proxyServer);
                } else {
                  _system= new AS400(host, user, password);
                }
              } 
              if (_system == null) {
                log.error(() -> "Host/User/Password is null");
                throw new ConnectorException("Unable to get system object.");
              } 
          
              // Turning off the GUI means sign-on problems come back as exceptions rather than
              // prompts, which a server-side connector cannot answer.
              if (_system.isGuiAvailable()) {
                disableGui();
              }
              // This is the first call that contacts the host, so bad credentials or an
              // unreachable host fail here.
              _system.validateSignon();
            } catch (IOException e) {
            	log.error(() -> "TestConnection failed. ", e);
                throw new ConnectorException("Connect Failed "+e.getMessage()); 
            } catch (Exception e) {
              closeConnection();
              _system = null;
          
              throw new ConnectorException(e.getMessage());
            } 
      }
    
    	private void disableGui() throws PropertyVetoException {
            try {
               _system.setGuiAvailable(false);
            }
            catch (PropertyVetoException e) {
              log.debug(() -> "Unable to disable gui interaction because a registered  listener has rejected." + e.getMessage());
              throw e;		
            }
       }
    
    	/**
    	 * Does nothing when _system is null. It disconnects services and drops the cached
    	 * authorization list details, but keeps the _system reference.
    	 */
    	void closeConnection() {		
    		if (_system !=null){
    			_system.disconnectAllServices();
    			if(authorizationListDetails != null){
    				authorizationListDetails = null;
    			}
    				log.debug(() -> "Closing all connections");
    	      }
    	}
	public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException, UnsupportedOperationException {
		log.debug(() -> "iterate Partition (partition) method called.....");
		String objectType = partition.getObjectType();
		
		try {
				if (objectType == null) {
					objectType = "account";
				}
				_partitionMap = new HashMap();
				_partitionMap.put("partition", partition);
				if (_partitionMap!=null) {
					log.debug(() -> "Partition is enabled for IBMiConnector");
					partition = (Partition)_partitionMap.get("partition");
					if (partition != null) {
						String partitionStmt = (String)partition.getAttribute("partitionStatements");
						log.debug(() -> "Partition statement created is:  "+partitionStmt);
						// The partition must carry a non-null "partitionStatements" attribute,
						// otherwise a ConnectorException is thrown. The objects returned come from
						// getObjectsMap() either way.
						if (partitionStmt != null) {
				      // The values are copied into a new list, so the removals done by
				      // PagingIterator.next affect only the copy, not the map.
				      it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();
				      return new PagingIterator(it);
				}				
						throw new ConnectorException("\n\n Error while creating partition \n\n");
			}			
		  }
	    } catch (Exception e) {
	        log.error(() -> "Error occurred is:", e);
	        throw new ConnectorException(e.getMessage());
	     }
		return it;
		
	 }
	
	/**
	 * @see eldevan.AbstractConnector#iterate(eldevan.Filter)
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
		return new PagingIterator(it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator());
	  }
}
