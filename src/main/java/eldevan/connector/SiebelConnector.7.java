package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Helpers for Siebel multi-value group (MVG) attributes on user accounts: removing values, adding
 * values, and refusing to remove the primary group. Each method reports entry, exit and any
 * throwable to ConnectorTracingAspect.
 */
public class SiebelConnector extends AbstractConnector {

	/**
	 * Per-attribute MVG details are held as instance state and read by both the add and remove
	 * methods after getMVGBusinessObjectDetails(name).
	 */
	String curMvgAttrib;
	String mvgBusComp;
	String curSrchAttr;

    /**
     * Deletes each value of the item from the account's MVG component found through curMvgAttrib.
     * A single value is matched through curSrchAttr. Listed error codes are only logged, and other
     * Siebel errors end the method.
     */
    @SuppressWarnings("unchecked")
    public void removeMultivalAttrfromAccount(SiebelBusComp busComp, Item item,
			String nativeIdentifier) throws SiebelException, Exception {
    	// method execution is traced through the connector tracing aspect
    	JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this, new Object[] {busComp, item, nativeIdentifier});
    	try {
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	String name = item.getName();
	    Object value = item.getValue();  
	    SiebelBusComp busCompRemAtt = null;


	    try
	    {
		      getMVGBusinessObjectDetails(name);
		      busCompRemAtt = busComp.getMVGBusComp(this.curMvgAttrib);
		      ArrayList mulValList = new ArrayList();
		     // Only an ArrayList or a String value is collected. A null value or any other type
		     // leaves the list empty, and nothing is removed. A list element that is not a String
		     // fails the cast below with a ClassCastException, which reaches the generic Exception
		     // handler.
		     if (value != null && value instanceof ArrayList)
		    	 mulValList.addAll((ArrayList)value);
		     else if (value != null && value instanceof String)
		    	 mulValList.add(value.toString());

		      for (Iterator mulValIter = mulValList.iterator(); mulValIter.hasNext(); )
		      {
		        // The query is cleared for each value, so the previous value's search spec does
		        // not carry over.
		        busCompRemAtt.clearToQuery();
		        busCompRemAtt.setViewMode(3);
		        busCompRemAtt.setSearchSpec(this.curSrchAttr, 
		        		(String)mulValIter.next());
		        busCompRemAtt.executeQuery2(true, false);
		        // The loop body runs at most once, because record is set to false after the first
		        // pass. So only the first record matching each value is deleted.
		        for (boolean record = busCompRemAtt.firstRecord(); record; record = false)
		        {
		          try
		          {
		            busCompRemAtt.deleteRecord();
		          }
		          catch (SiebelException remEx)
		          {
		        	  // Codes in errCodeInvalidRecordList only produce warnings, and the loop
		        	  // continues with the next value. Any other code is logged and rethrown,
		        	  // which stops the remaining removals.
		        	  if (errCodeInvalidRecordList.contains(remEx.getErrorCode())){
		  	            //RecordNotFound or RecordUnknownAttribute
		  	        	log.warn(()->{
		  	        		JoinPoint logPoint = Factory.makeJP(ajc$tjp_93, this, this, remEx);
		  	        		try {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		  	        			String message = new StringBuilder("Record not found or unknown attribute '").append(this.curSrchAttr).append("'. Error code: ").append(remEx.getErrorCode()).toString();
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		  	        			return message;
		  	        		} catch (Throwable t) {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		  	        			throw t;
		  	        		}
		  	        	});
		    			log.warn(()->{
		    				JoinPoint logPoint = Factory.makeJP(ajc$tjp_94, null, null, new Object[] {name, value, nativeIdentifier});
		    				try {
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    					// The message shows the whole item value, not just the element
		    					// that failed.
		    					String message = new StringBuilder("Can not remove Primary ").append(name).append(" ").append(value.toString()).append(" from user account: ").append(nativeIdentifier).toString();
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    					return message;
		    				} catch (Throwable t) {
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    					throw t;
		    				}
		    			});
		  	          }
		  	          else{
		  	        	log.error(()->{
		  	        		JoinPoint logPoint = Factory.makeJP(ajc$tjp_95, null, null, remEx);
		  	        		try {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		  	        			String message = new StringBuilder("Error occurred while deleting record. Error code: ").append(remEx.getErrorCode()).append(" , Error: ").append(remEx.getMessage()).toString();
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		  	        			return message;
		  	        		} catch (Throwable t) {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		  	        			throw t;
		  	        		}
		  	        	},remEx);
		  	            // The rethrown exception is caught again by the outer SiebelException
		  	            // handler. It is logged there a second time before leaving the method.
		  	            throw remEx;
		  	         }
		          }
		        }

		      }

		    }
		    catch (SiebelException remEx)
		    {
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_96, null, null, name, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},remEx);
		    	throw remEx;
		    }
		    catch (Exception ex)
		    {
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_97, null, null, name, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;
		    }
		    finally
		    {
		      // busCompRemAtt is null only if an exception occurred before getMVGBusComp returned.
		      if (busCompRemAtt != null) {
		        busCompRemAtt.release();
		      }
		    }
	    // Reached only when no exception escaped the removal loop.
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}
	/**
	 * Adds each value of the item to the account's MVG. Each value is either associated from the
	 * associated component or written to curSrchAttr when no matching record exists there. Listed
	 * error codes skip the value, and other errors are rethrown.
	 */
	@SuppressWarnings("unchecked")
    public void addMultivalAttrToAccount(SiebelBusComp busComp, Item item)
			throws SiebelException, Exception {
 JoinPoint point = Factory.makeJP(ajc$tjp_26, this, this, busComp, item);
 try {
 ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
 String name = item.getName();
    SiebelBusComp busCompMulti = null;
    SiebelBusComp busCompAddMulti = null;
    Object value = item.getValue();
    ArrayList mulvalList = new ArrayList();
    
       // This call sits outside the inner try. A failure here skips the finally block, which is
       // harmless because no business component has been obtained yet.
       getMVGBusinessObjectDetails(name);

    try
    {
    	
        busCompMulti = busComp.getMVGBusComp(this.mvgBusComp);
        // Candidate values are looked up on the associated component. A value that is found there
        // is linked through associate rather than written as a field.
        busCompAddMulti = busCompMulti.getAssocBusComp();
    	if (value != null && value instanceof ArrayList)
    		mulvalList.addAll((ArrayList)value);
    	else if (value != null && value instanceof String)
    		mulvalList.add(value.toString());

      for (Iterator mulValIter = mulvalList.iterator(); mulValIter.hasNext(); ){
  
    	  // Values are trimmed before the search. The remove path searches with the value
    	  // untrimmed.
    	  String respToAdd = ((String)mulValIter.next()).toString().trim();

        busCompAddMulti.clearToQuery();
        busCompAddMulti.setViewMode(3);
        busCompAddMulti.setSearchSpec(this.curSrchAttr, 
        		respToAdd);
        busCompAddMulti.executeQuery(true);
        
        // an associated or skipped value is not set on the MVG field
        if (busCompAddMulti.firstRecord())
        {
          try
          {
        	  // After a successful associate, continue skips setFieldValue for this value.
        	  busCompAddMulti.associate(((boolean) true));
        	  continue;
          }
          catch (SiebelException assoEx)
          {
        	  if (errCodeInvalidRecordList.contains(assoEx.getErrorCode())){
        		  //RecordNotFound or RecordUnknownAttribute
        		  log.warn(()->{
        			  JoinPoint logPoint = Factory.makeJP(ajc$tjp_98, this, this, assoEx);
        			  try {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				  String message = new StringBuilder("Record not found or unknown attribute '").append(this.curSrchAttr).append("'. Error code: ").append(assoEx.getErrorCode()).toString();
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				  return message;
        			  } catch (Throwable t) {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				  throw t;
        			  }
        		  },assoEx);
        		  // A value whose error code is listed is skipped with a warning. It is neither
        		  // associated nor set on the MVG field.
        		  continue;
        	  }
        	  else if (errCodeInvalidRecordList.contains(assoEx.getErrorCode())){
        		log.error(()->{
        			JoinPoint logPoint = Factory.makeJP(ajc$tjp_99, null, null, respToAdd, assoEx);
        			try {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				String message = new StringBuilder("No Record or Unknown attribute ID: ").append(respToAdd).append(". Error code: ").append(assoEx.getErrorCode()).toString();
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				return message;
        			} catch (Throwable t) {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				throw t;
        			}
        		},assoEx);    		  
        		log.error(()->{
        			JoinPoint logPoint = Factory.makeJP(ajc$tjp_100, null, null);
        			try {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				String message = "Please verify if you have provided valid value in one of the List fileds";
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				return message;
        			} catch (Throwable t) {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				throw t;
        			}
        		});
        		throw new ConnectorException("Siebel Exception: Please verify if you have provided valid value in one of the List fileds" + assoEx.getMessage(),assoEx);
        	  }
        	  else
        	  { 
        		  log.error(()->{
        			  JoinPoint logPoint = Factory.makeJP(ajc$tjp_101, null, null, assoEx);
        			  try {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				  String message = new StringBuilder("Error occurred. ").append(assoEx.getErrorCode()).toString();
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				  return message;
        			  } catch (Throwable t) {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				  throw t;
        			  }
        		  },assoEx);
        		  throw assoEx;
        	  }            
          }
        }

        // This is reached only when the query on the associated component finds no record for the
        // value.
        busCompMulti.setFieldValue(this.curSrchAttr, 
        		respToAdd);
      }

    }
    catch (SiebelException respEx)
    {
      throw respEx;
    }
    catch (Exception ex)
    {
      throw ex;
    }
    finally
    {
      // Components are released in reverse order of acquisition: the associated component first,
      // then the MVG component.
      if (busCompAddMulti != null) {
        busCompAddMulti.release();
      }
      if (busCompMulti != null) {
        busCompMulti.release();
      }
    }
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
 } catch (Throwable e) {
	 ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
	 throw e;
 }
	}
	  /**
	   * Returns true only when the user's "Primary Position Id" appears in a Remove item for the
	   * group attribute. In that case result is marked failed and "Aborting task operation" is
	   * added. The method returns false when the user is not found, has no primary position, or no
	   * Remove item names it.
	   */
	  public Boolean isPrimaryGroupInRemove(SiebelDataBean dataBean,String nativeIdentifier, 
			  List<Item> items,Result result) throws SiebelException, Exception{
		  JoinPoint point = Factory.makeJP(ajc$tjp_27, this, this, new Object[] {dataBean, nativeIdentifier, items, result});
		  try {
		    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		    boolean primaryRemoved = false;
		    SiebelBusObject busObjPG = null;
	        SiebelBusComp busCompPG = null;
			try{
				busObjPG = dataBean.getBusObject(config.getString("bo"));
				busCompPG = busObjPG.getBusComp(config.getString("bc"));
				
				String idAttr = schema.getIdentityAttribute();
				String groupAttr = getGroupAttribute();
				String primgrp = null;
				// Both fields are activated before executeQuery, so that getFieldValue can read
				// them from the returned record.
				busCompPG.activateField("Primary Position Id");
				busCompPG.activateField(idAttr);
				busCompPG.setViewMode(3);
				busCompPG.setSearchSpec(idAttr, nativeIdentifier);
				busCompPG.executeQuery(true);
				if (busCompPG.firstRecord()) {
					try{
						// If the error code is listed, primgrp stays null, so the primary check
						// below is skipped and the method returns false. Any other code is
						// rethrown.
						primgrp = busCompPG.getFieldValue("Primary Position Id");
					}catch(SiebelException ex){		
						if (errCodeInvalidRecordList.contains(ex.getErrorCode())){
							log.warn(()->{
								JoinPoint logPoint = Factory.makeJP(ajc$tjp_102, this, this, ex);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
									String message = new StringBuilder("Failed to retrieve value of the attribute 'Primary Position Id'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
									throw t;
								}
							});
						}else{
							log.error(()->{
								JoinPoint logPoint = Factory.makeJP(ajc$tjp_103, this, this, ex);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
									String message = new StringBuilder("Failed to retrieve value of the attribute 'Primary Position Id'. Error code ").append(ex.getErrorCode()).toString();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
									throw t;
								}
							},ex);
							throw ex;
						}
					}
					// "No Match Row Id" means the user has no primary position
					if(primgrp != null && primgrp.equalsIgnoreCase("No Match Row Id")){
						primgrp=null;
					}

				}
				// Both components are released here, before the items loop, and the finally block
				// releases them again if they are non-null.
				if(busCompPG != null)busCompPG.release();
				if(busObjPG != null)busObjPG.release();
				
				if(primgrp!=null){
				for (Item pitem : items){
					// The operation is compared case-insensitively through its string form, but
					// the attribute name must match exactly.
					if (pitem.getOperation().toString().equalsIgnoreCase("Remove") && pitem.getName().equals(groupAttr)) {
						Object value = pitem.getValue();
						 ArrayList mulValList = new ArrayList();
				    	 if (value != null && value instanceof ArrayList)
				    		 mulValList.addAll((ArrayList)value);
				    	 else if (value != null && value instanceof String)
				    		 mulValList.add(value.toString());
					// List.contains uses equals, so only an exact, case-sensitive String match
					// with the primary id blocks the removal.
					if (mulValList.contains(primgrp)){
				    	 result.fail(new StringBuilder("Can not remove primary ").append(groupAttr).append(" ").append(primgrp).append(" from User Account ").append(nativeIdentifier).toString());
				    	 result.add("Aborting task operation");
						 primaryRemoved = true;		    	 
                  		// The first match stops the scan, so at most one failure message is added
                  		// to the result.
                  		break;
					  }
					}
				}
				}
			}catch(SiebelException ex)
			{
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_104, null, null, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Failed to remove primary group attribute from user ").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;
			}catch(Exception ex)
			{
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_105, null, null, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Failed to remove primary group attribute from user ").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;		    	
			}
			finally
			{
		      if (busCompPG != null) {
		        busCompPG.release();
		      }
		      if (busObjPG != null) {
		    	  busObjPG.release();
		      }

			}
			// primaryRemoved is boxed here so that the traced exit value and the return value are
			// the same object.
			Boolean removed = primaryRemoved;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, removed);
			return removed;
		  } catch (Throwable e) {
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			  throw e;
		  }
	    }

	/**
	 * The error codes that the handlers treat as record not found or unknown attribute.
	 */
	private List<Integer> errCodeInvalidRecordList;
	private static ConnectorLogger log;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;	
	 private static JoinPoint.StaticPart ajc$tjp_93;
	 private static JoinPoint.StaticPart ajc$tjp_94;
	 private static JoinPoint.StaticPart ajc$tjp_95;
	 private static JoinPoint.StaticPart ajc$tjp_96;
	 private static JoinPoint.StaticPart ajc$tjp_97;
	 private static JoinPoint.StaticPart ajc$tjp_98;
	 private static JoinPoint.StaticPart ajc$tjp_99;
	 private static JoinPoint.StaticPart ajc$tjp_100;
	 private static JoinPoint.StaticPart ajc$tjp_101;
	 private static JoinPoint.StaticPart ajc$tjp_102;
	 private static JoinPoint.StaticPart ajc$tjp_103;
	 private static JoinPoint.StaticPart ajc$tjp_104;
	 private static JoinPoint.StaticPart ajc$tjp_105;	 
}
