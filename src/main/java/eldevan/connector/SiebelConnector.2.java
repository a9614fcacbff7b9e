package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Result;
import eldevan.Schema;

/**
 * Connector implementation between the Open-Connector platform and Siebel.
 *
 */

public class SiebelConnector extends AbstractConnector {

    private static ConnectorLogger log;
    String curBusObj,curBusComp,internalID;
    private List<Integer> errCodeInvalidRecordList;


    /**
     * Create the account or group in Siebel application.
     *
     * @param nativeIdentifier
     *            identifier of the object to create
     * @param items
     *            list of items to be set as attribute while creating.
     *
     * @return Result  Return object describing the Result of the create
     * @throws ConnectorException
     */

    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        SiebelDataBean dataBean = new SiebelDataBean();
        Result result = new Result(Result.Status.Committed);
        Boolean isSiebelAPIInitialized = false;

        try {
            isSiebelAPIInitialized = siebelLogin(dataBean);

            if(isSiebelAPIInitialized) {
                try {
                    // An objectType other than account or group creates nothing and still returns
                    // a Committed result.
                    if ( "account".equals(objectType)) {
                        result = createAccount(nativeIdentifier,items, dataBean);
                    } else {
                        if ( "group".equals(objectType)) {
                            result = createGroup(nativeIdentifier, items, dataBean);
                        }
                    }
                } catch(ConnectorException createConnEx) {
                    // Rethrown unchanged so the outer handler logs it once and passes it on
                    // without wrapping.
                    throw createConnEx;
                }
            }
        } catch(ConnectorException connEx) {
            log.error(() -> "Failed to create the " + objectType + " : " + nativeIdentifier + ". ",
                    connEx);
            throw connEx;
        }  catch(Exception e){
            log.error(() -> "Failed to create the " + objectType + " : " + nativeIdentifier + ". "+ e.getMessage(),
                    e);
            // Any other failure, including from login, is wrapped so callers only see
            // ConnectorException.
            throw new ConnectorException("Failed to create the " + objectType + " : " + nativeIdentifier + ". " + e.getMessage(), null, e);
        } finally {
            // Logoff runs only when siebelLogin returned true. A logoff failure is only logged, so
            // it never replaces the create outcome or the exception already thrown.
            if(isSiebelAPIInitialized) {
                try {
                    dataBean.logoff();
                } catch(SiebelException logoffEx) {
                    log.warn(()-> "Failed to logOff dataBean object. Error: " + logoffEx.getErrorMessage());
                }
            }
        }

        // This read runs after the session above has been logged off. A read failure is only
        // logged, so the result stays Committed and carries no object.
        try {
            // Get the post CREATE operation details and set it in the result object
            if("account".equals(objectType)) {
                Map<String, Object> attMap = this.read(nativeIdentifier);
                if (attMap != null) {
                    result.setObject(attMap);
                }
            }
        } catch(ConnectorException e){
            log.warn(()-> "Failed to retrieve the '" + nativeIdentifier + "' post create operation. Error: " + e.getMessage(), e);
        }
        return result;
    }



    /**
     * Creates a group record in Siebel.
     *
     * @param groupName
     * 	            name of the group
     * @param items
     *	            list of items to be set as attribute while creating.
     * @param dataBean
     *	            logged-in Siebel data bean
     * @return Result
     * 		    Return object describing the Result of the create
     * @throws ConnectorException
     *
     */
    public Result createGroup(String groupName, List<Item> items, SiebelDataBean dataBean)throws ConnectorException {
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        Result result = new Result(Result.Status.Committed);
        Schema schema = config.getSchema("account");
        String groupName_Attr = getGroupAttribute();
        try {
            // curBusObj and curBusComp are read from fields right after this call.
            getMVGBusinessObjectDetails(groupName_Attr);
            busObj = dataBean.getBusObject(this.curBusObj);
            busComp = busObj.getBusComp(this.curBusComp);		
            try {		
                busComp.newRecord(true);		
                for (Item item : items) {		
                    // Items with a null value or a non-String name are skipped, not rejected.
                    if((item.getValue() == null) || (!(item.getName() instanceof String))){
                        continue;
                    }

                    String name = (String) item.getName();
                    String value = item.getValue().toString().trim();
                    if(item.getValue().toString().length() == 0) continue;

                    busComp.setFieldValue(name, value);
                }

                busComp.writeRecord();
                // read back the group's identity attribute from the new record
                Schema objGrpSchema = config.getSchema("group");
                try {
                    // internalID is an instance field, so each group create overwrites it.
                    internalID = busComp.getFieldValue(objGrpSchema.getIdentityAttribute());
                } catch (SiebelException e) {
                    // For listed error codes the create still succeeds and internalID keeps its
                    // earlier value. Any other code fails the create.
                    if (this.errCodeInvalidRecordList.contains(e.getErrorCode())) {
                        log.warn(() -> "Record not found or unknown attribute '" + objGrpSchema.getIdentityAttribute() +
                                "'. Error code: " + e.getErrorCode());

                    } else {
                        log.error(() -> "Error occurred while calling getFieldValue for " + objGrpSchema.getIdentityAttribute() +
                                ". Error code: " + e.getErrorCode(), e);
                        throw e;
                    }
                }
            } catch (SiebelException busEx) {
                throw busEx;
            } catch(Exception ex){
                throw ex;
            } finally{
                // Released in reverse order of acquisition, whether the write succeeded or not.
                if(busComp != null) {
                    busComp.release();
                }
                if(busObj != null) {
                    busObj.release();
                }
            }
        }catch (SiebelException e) {
            log.error(()->"Failed to create the group " + groupName +". ",e);
            // Siebel errors and all other errors are both wrapped in ConnectorException with the
            // group name.
            throw new ConnectorException("Failed to create the group " + groupName + ". " + e.getMessage(),e);
        }  catch(Exception e){
            log.error(()->"Error while Creating User Group " + groupName + ". ",e);
            throw new ConnectorException("Error while Creating User Group " + groupName + ". " + e.getMessage(),e);
        }

        return result;
    }

}
