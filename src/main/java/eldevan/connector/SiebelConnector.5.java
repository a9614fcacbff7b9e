package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.Schema.Attribute;

/**
 * SiebelConnector is a main class which is used to retrieve accounts, groups and entitlements from Siebel.
 */
public class SiebelConnector extends AbstractConnector {



    /**
     * MVG object name in a multi value attribute for the current business component
     */
    String mvgBusComp;

    /**
     * Field name in the MVG business component
     */
    String curSrchAttr;

    /**
     * Siebel error codes that mean the record was not found or the attribute is unknown
     */
    private List<Integer> errCodeInvalidRecordList;

    private static ConnectorLogger log;

    /**
     *
     * @param nativeIdentifier : String which is the unique identifier value of the record to be fetched from Siebel
     * @param dataBean         : SiebelDataBean used to read the record
     * @return Map : map containing the account fields synced from Siebel
     */
    Map<String, Object> getAccount(String nativeIdentifier, SiebelDataBean dataBean)
    {

        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null, busCompPos = null, busCompResp = null;
        SiebelPropertySet oPsDR_Header = null;
        SiebelPropertySet lPS_values = null;
        Map<String, Object> attMap = null;


        try {

            //Retrieving the schema from the EldeVan configuration of target
            Schema objSchema = config.getSchema("account");

            //Getting the attributes from the schema
            List<Attribute> mappedAttrs = objSchema.getAttributes();

            //Getting the group Attribute
            String groupAttr = getGroupAttribute();

            //initializing objects required for setting the attribute list
            busObj = dataBean.getBusObject(config.getString("bo"));
            busComp = busObj.getBusComp(config.getString("bc"));
            // The header property set holds only field names with blank values. lPS_values
            // receives the values under the same names.
            oPsDR_Header = dataBean.newPropertySet();
            lPS_values = dataBean.newPropertySet();

            //Initializing all attributes in the schema to blank in the header PS
            for (Attribute mappedAttr : mappedAttrs)
            {
                //general attributes from the account schema
                oPsDR_Header.setProperty(mappedAttr.getName(), "");

            }

            //Setting the view mode of the business component
            busComp.setViewMode(3);

            //specifying the search specification and executing the query
            busComp.setSearchSpec(schema.getIdentityAttribute(),nativeIdentifier);
            // Fields must be activated before executeQuery, otherwise getMultipleFieldValues
            // cannot return their values.
            busComp.activateMultipleFields(oPsDR_Header);
            busComp.executeQuery(true);



            //Reading the field values of the matching record from Siebel
            if(busComp.firstRecord())
            {
                String idName = schema.getIdentityAttribute();
                attMap = new HashMap<>();

                // One call fills lPS_values for all schema attributes. Single-valued attributes
                // are then read from it without further Siebel calls.
                busComp.getMultipleFieldValues(oPsDR_Header, lPS_values);

                //Clearing the attributeList for mapping the attributes from Siebel
                attMap.clear();

                //Iterating through the list of attributes to map values from Siebel to the attribute list
                for (Iterator<Attribute> iterator1 = mappedAttrs.iterator(); iterator1.hasNext();)
                {
                    Attribute mappedAttr = iterator1.next();
                    idName = mappedAttr.getName();

                    //When the attribute to be synced is the group attribute, special handling
                    //is required to deal with multivalued attributes. For single/simple attributes, this check need not
                    // be done because for single value attributes, the value is directly present in the lPS_values
                    // which we retrieve using the getMultipleFieldsValues
                    if(idName.equalsIgnoreCase(groupAttr))
                    {
                        //getting business Instance details for Positions
                        getMVGBusinessObjectDetails(groupAttr);

                        //As an Employee can be assigned multiple Positions, getting the values for all of them
                        List<String> posList = new ArrayList<>();

                        try
                        {
                            //Getting the Multi Value Group for the Position business component
                            busCompPos = busComp.getMVGBusComp(mvgBusComp);

                            //Setting to the first record in the positions bus component
                            busCompPos.firstRecord();

                            // The do-while reads the current record before testing nextRecord, so
                            // one read is tried even when firstRecord found nothing. An error code
                            // from errCodeInvalidRecordList then ends the loop.
                            do
                            {

                                try
                                {
                                    String namePos = "";

                                    log.debug(() -> "Search key: " + curSrchAttr);

                                    // A null field value is stored as an empty string, so every
                                    // MVG record adds exactly one entry to posList.
                                    if(busCompPos.getFieldValue(curSrchAttr) != null)
                                    {
                                        namePos = busCompPos.getFieldValue(curSrchAttr).toString().trim();
                                    }

                                    posList.add(namePos);

                                }
                                catch (SiebelException e)
                                {
                                    if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                                    {
                                        log.warn(() -> "Record not found or unknown attribute '" + curSrchAttr + "'. Error code: " + e.getErrorCode());
                                        // The break only ends the do-while over MVG records, so
                                        // posList keeps the values read before the error and is
                                        // still stored.
                                        break;
                                    }
                                    log.error(() -> "Failed to retrieve value of the attribute '" + curSrchAttr + "'. Error code " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                                    // Rethrown errors reach the outer SiebelException handler and
                                    // are wrapped in a ConnectorException.
                                    throw e;
                                }

                            }while (busCompPos.nextRecord());
                        }
                        catch (SiebelException e)
                        {
                            if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                            {
                                log.warn(() -> "Record not found or unknown attribute '" + groupAttr + "'. Error code: " + e.getErrorCode());
                                // This break is not inside the do-while, so it leaves the loop
                                // over mapped attributes. The group attribute and every attribute
                                // after it are then left out, and processing goes on to the
                                // account status.
                                break;
                            }

                            log.error(() -> "Error occurred for the attribute: " + groupAttr + " Error code : " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                            throw e;
                        }

                        //Adding the attribute to the attributeMap
                        attMap.put(mappedAttr.getName(), posList);

                        //Moving to the next attribute in the mapped attributes list
                        continue;

                    }
                    else if(this.isMultiAttribute(idName)) {
                        //When the attribute to be synced is a multivalued complex field, special handling is required
                        //getting business Instance details for the attribute
                        getMVGBusinessObjectDetails(idName);

                        //Collecting all values of the multi valued attribute
                        List<String> respList = new ArrayList<>();

                        try
                        {
                            //Getting the Multi Value Group for the attribute
                            busCompResp = busComp.getMVGBusComp(mvgBusComp);


                            //Setting to the first record in the MVG bus component
                            busCompResp.firstRecord();

                        }
                        catch (SiebelException e)
                        {
                            // The lambdas below need an effectively final copy because idName is
                            // reassigned on each pass.
                            String finalidName = idName;

                            if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                            {
                                log.warn(() -> "Record not found or unknown attribute '" + finalidName + "'. Error code: " + e.getErrorCode());
                            }
                            else
                            {
                                log.error(() -> "Error occurred while calling getMVGBusComp() for the attribute: " + finalidName+ " . " +
                                        " Error code: " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                                throw e;
                            }
                        }

                        do
                        {

                            try
                            {
                                String nameResp;


                                nameResp = busCompResp.getFieldValue(curSrchAttr).toString().trim();

                                respList.add(nameResp);

                            }
                            catch (SiebelException e)
                            {
                                if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                                {
                                    log.warn(() -> "Record not found or unknown attribute '" + curSrchAttr + "'. Error code: " + e.getErrorCode());
                                    // The break ends only the do-while. respList keeps the values
                                    // read so far and is still stored under the attribute name.
                                    break;
                                }
                                else
                                {

                                    log.error(() -> "Failed to retrieve value of the attribute '" + curSrchAttr + "'. Error code " + e.getErrorCode(), e);
                                    throw e;
                                }
                            }

                        }while (busCompResp.nextRecord());

                        //For responsibilities we store them in a list and pass it to the attributes map
                        attMap.put(mappedAttr.getName(), respList);
                    }
                    else
                    {

                        //For general single/simple values taking it from the property set to the attribute map
                        String idValue = lPS_values.getProperty(idName);

                        // Empty values and the "No Match Row Id" placeholder are left out of the
                        // map entirely rather than stored as blanks.
                        if (idValue != null && !"".equals(idValue))
                        {
                            //This code is to handle the no match row id which comes from the GET multiple field values sometimes
                            if(!idValue.equalsIgnoreCase("No Match Row Id"))
                            {
                                attMap.put(idName, idValue);
                            }
                        }
                    }

                }

                // Account status: the account is enabled when its Employment Status is Active
                // or is contained in the configured activeStatusList.

                Boolean disabled = true;

                // Without a List-valued activeStatusList, only the exact value "Active" counts as
                // enabled.
                if ((config.getAttribute("activeStatusList") != null) && (config.getAttribute("activeStatusList") instanceof List))
                {
                    // The elements of activeStatusList are assumed to be strings. contains() only
                    // matches equal String values.
                    @SuppressWarnings("unchecked")
                    List<String> activeEmploymentStatusList = (ArrayList<String>) config.getAttribute("activeStatusList");

                    // An Employment Status found in the configured list, or equal to "Active",
                    // enables the account. A missing status property raises NullPointerException,
                    // which is reported as a ConnectorException.
                    if (activeEmploymentStatusList.contains(lPS_values.getProperty("Employment Status")) || lPS_values.getProperty("Employment Status").equals("Active"))
                    {
                        disabled = false;
                    }
                }
                else {
                    if (lPS_values.getProperty("Employment Status").equals("Active"))
                    {
                        disabled = false;
                    }

                }

                // The key is always set when a record is found. It stays true unless the status
                // check above succeeds.
                attMap.put("*disabled*", disabled);


            }
            else
            {
                // This is caught separately below and rethrown as is, so the general Exception
                // handler does not wrap it.
                throw new ObjectNotFoundException();
            }

        }
        catch(NullPointerException ni)
        {
            log.error(() -> "Get account failed ", ni);

            throw new ConnectorException("Get account failed with message : " + ni.getMessage(), ni);
        }
        catch(SiebelException si)
        {
            log.error(() -> "Get account failed ", si);

            throw new ConnectorException("Get account failed with message : " + si.getMessage(), si);
        }
        catch(ObjectNotFoundException obj_no)
        {
            throw obj_no;
        }
        catch(Exception e)
        {
            log.error(() -> "Get account failed ", e);

            throw new ConnectorException("Get account failed with message : " + e.getMessage(), e);
        }
        finally
        {
            //Releasing all objects
            if (busObj != null) busObj.release();
            // The finally block releases the Siebel objects whether the read succeeds or fails.
            // The MVG components are null unless a group or multi-valued attribute was reached.
            if (busComp != null) busComp.release();
            if (busCompPos != null) busCompPos.release();
            if (busCompResp != null) busCompResp.release();

        }

        // attMap is never null here, because the no-record path throws instead of returning.
        return attMap;
    }

}
