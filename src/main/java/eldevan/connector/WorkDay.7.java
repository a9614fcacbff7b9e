package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.tools.Message;

public class WorkDay extends AbstractConnector {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);
    
    private String _workerTypeID;
    
	@Override
    public Result update(final String id, final List<Item> items)
	throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(id);

		final Result result = new Result();

		Date effectiveDatePrvPol = null;
		
		List<Item> updateItems = new ArrayList<Item>();
		
		Map<String, Object> addSetItemListMap = new HashMap<String, Object>();
		
		Map<String, Object> existAccMap = null;
		
		List<String> refIDList = new ArrayList<String>();
		
		// Reference ID types to fetch before updating
		refIDList.add("Phone_Device_Type_ID");
		
		existAccMap = this.read(id);
		
		// Get Reference IDs for Reference values
		fetchReferenceIDsFromMS(refIDList);
		
		// preping Header values 
		prepareHeaders(false);
		
		final boolean autoComplete = config.getBoolean("autoComplete");
		
		if(existAccMap != null){
			String userName  = (String)existAccMap.get("WORKER_NAME");
			LOGGER.debug(() -> "Worker type before updating "+this._workerTypeID);
			Map<String, Object> provItemMap = eldevan.Util.getMapFromItemsList(items);
			try {
				addSetItemListMap = checkAddSetOperation(items);
				if (!Util.isEmpty(addSetItemListMap)) {
					if(provItemMap.containsKey("Effective_Date_For_Contact_Update")){
						// One effective date is used for every Add and Set group in this call.
						effectiveDatePrvPol = (Date)provItemMap.get("Effective_Date_For_Contact_Update");
					}
					for (Map.Entry<String, Object> entry : addSetItemListMap.entrySet()) {
						updateItems = (List<Item>) entry.getValue();
						if(!Util.isEmpty(updateItems)) {
							this.updateWorkerData(id, updateItems, this._workerTypeID, existAccMap, effectiveDatePrvPol, autoComplete);
						}
					}
				} else {
					throw new ConnectorException(new Message("err_workday_empty_items_list_map").toString(), null, null);
				}
			} catch (final Exception e) { 
				LoggerUtil.unsetNativeIdentity();
				LOGGER.error(() -> "Error : " + e.getMessage());
				result.setStatus(Result.Status.Failed);
				WorkDayExceptionHandler.exceptionBucketing(e, result);
				List<String> resultList = result.getMessages();
				// This relies on exceptionBucketing having added at least one message. The first
				// message gets the user name and id as a prefix, for example "For user
				// <name>(<id>):<message>".
				String resultString = resultList.get(0);
				resultString = "For user "+userName+"("+id+")"+ ":" +resultString;
				resultList.set(0, resultString);
				result.setMessages(resultList);
			}
		} else{
			// This sits outside the try, so a missing account is thrown to the caller rather than
			// returned as a Failed Result.
			WorkDayExceptionHandler.throwObjectNotFound(id, objectType);
		}

		LoggerUtil.unsetNativeIdentity();
		return result;
	}

	private Map<String, Object> checkAddSetOperation(List<Item> items) {
		
		/*
		 * @Description : This method segregates items in the itemsList on basis of Add/Set operation
		 * */
		
		List<Item> addOperationItemList = new ArrayList<Item> ();
		
		List<Item> setOperationItemList = new ArrayList<Item> ();
		
		Map<String, Object> addSetItemMap = new HashMap<String, Object>();
		
		if(!Util.isEmpty(items)){
			for(Item singleItem : items){
				if(singleItem != null){
					Item.Operation operation= singleItem.getOperation();
					Object value = singleItem.getValue();
					String name = singleItem.getName();
					
					if(value !=null){
						// Contact attributes may arrive as a single String; wrapping it in a
						// one-element list gives later handlers one shape to read. This changes
						// the caller's Item in place.
						if(WorkDayConstants.validUpdateAttr.contains(name) && value instanceof String){
							List<String> stringValueList = new ArrayList<String>();
							stringValueList.add((String)value);
							singleItem.setValue(stringValueList);
						}
						
						// An item whose value is not null and whose operation is neither Add nor
						// Set lands in neither list and is never applied.
						if(operation.equals(Item.Operation.Add)){
							addOperationItemList.add(singleItem);
						}else if(operation.equals(Item.Operation.Set)){
							setOperationItemList.add(singleItem);
						}
					}else{
						// A null phone or email value counts as a delete request and goes into Set
						// whatever its operation, so segregateItemList can route it to a delete
						// list. Any other attribute with a null value is only logged and dropped.
						if(WorkDayConstants.validPhoneAttrList.contains(name) || WorkDayConstants.validEmailAttrList.contains(name)){
							setOperationItemList.add(singleItem);
						}
						else{
							LOGGER.warn(() -> new Message("err_workday_null_value_in_update_attr").toString() + " : " + name);
						}
					}
				}
			}
		}
		// Keys exist only for non-empty lists, so the map can hold zero, one or two entries. A
		// HashMap does not fix whether Add or Set runs first.
		if(!Util.isEmpty(addOperationItemList)){
			addSetItemMap.put("Add", addOperationItemList);
		} else {
			LOGGER.warn(() -> new Message("err_workday_empty_add_list").toString());
		}
		if(!Util.isEmpty(setOperationItemList)){
			addSetItemMap.put("Set", setOperationItemList);
		} else {
			LOGGER.warn(() -> new Message("err_workday_empty_set_list").toString());
		}
		
		return addSetItemMap;
	}

	/**
	 * Applies the item changes to the worker account, grouped by kind of attribute.
	 * 
	 * @param id
	 *            id for the worker account to modify.
	 * @param items
	 *            list of items containing attrs, values, and operations.
	 * @param workerType
	 *            worker type.
	 * @param existingAccount
	 *            existing account map.
	 * @param effectiveDateForUpdate
	 * 			  effective date for the update
	 * @param autoComplete
	 *            whether the update is auto completed.
	 * @throws ConnectorException
	 * @throws MalformedURLException 
	 */
	public void updateWorkerData(String id, List<Item> items, String workerType, Map<String, Object> existingAccount, Date effectiveDateForUpdate, boolean autoComplete)
			throws ConnectorException, MalformedURLException {
		LOGGER.debug(() -> "Updating id (Worker)" + id);
		
        Map<String,List<Item>> segregatedItemMaps = new HashMap<String,List<Item>>();		
		
        segregateItemList(segregatedItemMaps, items);
        
        // The order is fixed: phone deletes, then email deletes, then contact updates, custom
        // attributes and the user id.
        if(segregatedItemMaps.containsKey(WorkDayConstants.DELETE_PHONE_LIST)){
        	List<Item> deleteItemList = segregatedItemMaps.get(WorkDayConstants.DELETE_PHONE_LIST);
        	deleteWorkerPhone(id, deleteItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }
        
        if(segregatedItemMaps.containsKey(WorkDayConstants.DELETE_EMAIL_LIST)){
        	List<Item> deleteItemList = segregatedItemMaps.get(WorkDayConstants.DELETE_EMAIL_LIST);
        	deleteWorkerEmail(id, deleteItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }

        if(segregatedItemMaps.containsKey(WorkDayConstants.CONTACT_LIST)){
        	List<Item> contactItemList = segregatedItemMaps.get(WorkDayConstants.CONTACT_LIST);
        	updateWorkerPhoneAndEmail(id, contactItemList, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
        }
        
        if(segregatedItemMaps.containsKey(WorkDayConstants.CUSTOM_ATTR_LIST)){
			List<Item> customAttrItemList = segregatedItemMaps.get(WorkDayConstants.CUSTOM_ATTR_LIST);
			
			boolean restEnabled = getConfig().getBoolean("isRestConfigEnabled");
			
			// Without REST config, only the custom-attribute items are marked failed. Earlier
			// groups have already been applied, and the user id still is.
			if(!restEnabled){
				Exception e = new Exception(new Message("err_workday_rest_config_not_enabled").toString());
				setItemResult(customAttrItemList, e);
			}else{
				LOGGER.debug(() -> "REST config is enabled. Proceeding to update custom objects, if any.");
				this.updateCustomAttribute(customAttrItemList, existingAccount);
			}
		}
	    
        if(segregatedItemMaps.containsKey("userIdAttrList")){
			List<Item> userIdAttrList = segregatedItemMaps.get("userIdAttrList");
        	updateWorkerUserID(id, userIdAttrList, workerType);	
        }
	}	
	
	/**
	 * Splits items into buckets keyed by attribute kind. Names that match no bucket get a Failed
	 * result on the item itself, so the other items still proceed.
	 */
	private void segregateItemList(Map<String,List<Item>> segregatedItemMaps, List<Item> items) {
		
		for(Item item : items){
			
			String itemName = item.getName();
			Object value = item.getValue();
			
			// This test runs first, so a contact attribute whose name ends in "__c" is still
			// treated as contact data.
			if(WorkDayConstants.validUpdateAttr.contains(itemName)){

				if(value != null){
					
					List<Item> contactItems = segregatedItemMaps.get(WorkDayConstants.CONTACT_LIST);
					
					if(contactItems == null){
						contactItems = new ArrayList<Item>();
						segregatedItemMaps.put(WorkDayConstants.CONTACT_LIST, contactItems);
					}
					
					contactItems.add(item);
				} else {
					
					List<Item> deleteItems = segregatedItemMaps.get(WorkDayConstants.DELETE_PHONE_LIST);
					
					// A null-valued name listed as both phone and email is added to both delete
					// lists.
					if(WorkDayConstants.validPhoneAttrList.contains(itemName)){
						
						if(deleteItems == null){
							deleteItems = new ArrayList<Item>();
							segregatedItemMaps.put(WorkDayConstants.DELETE_PHONE_LIST, deleteItems);
						}
						
						deleteItems.add(item);
						
					}
					
					List<Item> deleteEmailItems = segregatedItemMaps.get(WorkDayConstants.DELETE_EMAIL_LIST);
					
					if(WorkDayConstants.validEmailAttrList.contains(itemName)){
						
						if(deleteEmailItems == null){
							deleteEmailItems = new ArrayList<Item>();
							segregatedItemMaps.put(WorkDayConstants.DELETE_EMAIL_LIST, deleteEmailItems);
						}
						
						deleteEmailItems.add(item);
						
					}
					
				}
			
			}else if(itemName.toLowerCase().endsWith("__c")){
				
				List<Item> customAttrItemsList = segregatedItemMaps.get(WorkDayConstants.CUSTOM_ATTR_LIST);
				
				if(customAttrItemsList == null){
					customAttrItemsList = new ArrayList<Item>();
					segregatedItemMaps.put(WorkDayConstants.CUSTOM_ATTR_LIST, customAttrItemsList);
				}
				
				customAttrItemsList.add(item);
				
			}else if("USERID".equals(itemName)){
				List<Item> userIdAttrList = segregatedItemMaps.get("userIdAttrList");
				
				if(userIdAttrList == null){
					userIdAttrList = new ArrayList<Item>();
					segregatedItemMaps.put("userIdAttrList", userIdAttrList);
				}
				
				userIdAttrList.add(item);
			}else{				
				final String msg = new Message("err_workday_invalid_schema_update_attr").toString() + " " + itemName;
				LOGGER.error(() -> msg);
				List<String> messages = new ArrayList<String>();
				messages.add(msg);
				Result result = new Result(Result.Status.Failed);
				result.setMessages(messages);
				item.setResult(result);
			}
		}	
	}
}
