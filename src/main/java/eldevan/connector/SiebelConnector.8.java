package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

/**
 * Writes updates and deletes to Siebel through a data bean. objectType chooses the account or
 * group branch. Any other type only logs off and returns the Committed result.
 */
public class SiebelConnector extends AbstractConnector {

	String curBusObj;

	String curBusComp;

	private static ConnectorLogger log;

	@Override
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {

		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		SiebelPropertySet properties = null;
		Result result = new Result(Result.Status.Committed);

		Boolean isDataBeanLoggedIn = false;

		try {
			isDataBeanLoggedIn = siebelLogin(dataBean);
			if (!isDataBeanLoggedIn)
				return result;

			if ("account".equals(objectType)) {

				try {
					// When this returns true, none of the items are applied.
					if (isPrimaryGroupInRemove(dataBean, nativeIdentifier,
							items, result))
						return result;
					if (items != null) {
						for (Item item : items) {
							String attrName = item.getName();
							Object value = item.getValue();
							String siebelAttr = this.schema
									.getIdentityAttribute();

							// The bus object and component are fetched again for each item because
							// they are released at the end of every iteration.
							busObj = dataBean.getBusObject(this.config
									.getString("bo"));
							busComp = busObj.getBusComp(this.config
									.getString("bc"));
							busComp.activateField(attrName);
							busComp.setViewMode(3);
							busComp.setSearchSpec(siebelAttr, nativeIdentifier);

							busComp.executeQuery(true);
							Item.Operation op = item.getOperation();

							// Only the first record matching the identity search is changed. No
							// match throws ObjectNotFoundException.
							if (busComp.firstRecord()) {
								switch (op) {
								case Set:
									// A null or empty value clears the field with "". Anything
									// else is trimmed, so "  abc " is stored as "abc".
									if (value != null
											&& !value.toString()
													.equalsIgnoreCase("")) {

										busComp.activateField(attrName);
										busComp.setFieldValue(attrName, value
												.toString().trim());
									} else {
										busComp.activateField(attrName);
										busComp.setFieldValue(attrName, "");
									}
									break;
								case Add:
									// Multivalued attributes are delegated. A single-valued Add
									// behaves exactly like Set.
									if (isMultiAttribute(attrName)) {
										addMultivalAttrToAccount(busComp, item);
										break;
									} else {
										if (value != null
												&& !value.toString()
														.equalsIgnoreCase("")) {
											busComp.activateField(attrName);
											busComp.setFieldValue(attrName,
													value.toString().trim());
										} else {
											busComp.activateField(attrName);
											busComp.setFieldValue(attrName, "");
										}
										break;
									}

								case Remove:
									// A Remove on a single-valued attribute changes nothing, but
									// the record is still written below.
									if (isMultiAttribute(attrName))
										removeMultivalAttrfromAccount(busComp,
												item, nativeIdentifier);
									break;
								default:
									throw new IllegalArgumentException(
											"Unknown operation: " + op);
								}

								// Each item is written as its own record write.
								busComp.writeRecord();

								if (busComp != null)
									busComp.release();
								if (busObj != null)
									busObj.release();
							} else {
								final String siebelFinalAttr = siebelAttr;
								log.error(() -> "User Account record Not found for search attribute "
										+ siebelFinalAttr
										+ " with value "
										+ nativeIdentifier);
								throw new ObjectNotFoundException();
							}
						}
					}
				} catch (SiebelException busEx) {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
					// This branch has no finally block, so handles are released here before
					// rethrowing.
					throw busEx;
				} catch (Exception Ex) {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
					throw Ex;
				}

			} else if ("group".equals(objectType)) {
				this.config.getSchema("account");
				try {
					String grpAttribute = getGroupAttribute();
					getMVGBusinessObjectDetails(grpAttribute);

					// The bus object and component names come from curBusObj and curBusComp, read
					// after getMVGBusinessObjectDetails has run.
					busObj = dataBean.getBusObject(this.curBusObj);
					busComp = busObj.getBusComp(this.curBusComp);

					if (items != null) {
						for (Item item : items) {

							item.getName();
							Object value = item.getValue();

							// Null-valued items are skipped here, but the inner loop of Set still
							// writes them as "".
							if (value == null)
								continue;

							Item.Operation op = item.getOperation();

							switch (op) {
							case Set: {
								final String siebelFinalAttr = this.schema
										.getIdentityAttribute();
								properties = dataBean.newPropertySet();
								busComp.setViewMode(3);
								busComp.setSearchSpec(siebelFinalAttr,
										nativeIdentifier);
								busComp.executeQuery(true);

								if (busComp.firstRecord()) {

									// all items are written to the record in one go
									for (Item item2 : items) {
										if (item2.getValue() != null
												&& item2.getValue().toString()
														.length() != 0) {
											properties.setProperty(
													item2.getName(), item2
															.getValue()
															.toString().trim());
										} else {
											properties.setProperty(
													item2.getName(), "");
										}
									}

									busComp.activateMultipleFields(properties);
									busComp.setMultipleFieldValues(properties);

									busComp.writeRecord();
								} else {
									log.error(() -> "User Account Group record Not found for search attribute "
											+ siebelFinalAttr
											+ " with value "
											+ nativeIdentifier);
									throw new ObjectNotFoundException();
								}
								break;
							}
							// Add and Remove leave a group record unchanged.
							case Add:
							case Remove:
								break;
							default:
								throw new IllegalArgumentException(
										"Unknown operation: " + op);
							}
						}
					}
				} catch (SiebelException busEx) {
					throw busEx;
				} catch (ObjectNotFoundException obj_no) {
					throw obj_no;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}
			}

			// The flag is cleared before logoff, so a failing logoff here is not retried by the
			// catch below.
			isDataBeanLoggedIn = false;
			dataBean.logoff();

		} catch (SiebelException updateEx) {
			// A logoff failure during cleanup is only logged, so the caller sees the original
			// Siebel error.
			if (isDataBeanLoggedIn)
				try {
					dataBean.logoff();
				} catch (SiebelException logoffEx) {
					log.warn(() -> "Failed to logOff dataBean object. Error: "
							+ logoffEx.getErrorMessage());
				}

			log.error(() -> "Update operation failed ", updateEx);
			throw new ConnectorException(
					"Update operation failed with exception "
							+ updateEx.getMessage(), updateEx);
		} catch (ObjectNotFoundException objN) {
			throw objN;
		} catch (Exception updateEx) {
			log.error(() -> "Update operation failed ", updateEx);
			throw new ConnectorException(
					"Update operation failed with exception "
							+ updateEx.getMessage(), updateEx);

		}
		return result;
	}

	@Override
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Result result = new Result(Result.Status.Committed);

		Boolean isDataBeanLoggedIn = false;

		SiebelPropertySet oPsDR_Header = null;
		try {
			isDataBeanLoggedIn = siebelLogin(dataBean);
			if (!isDataBeanLoggedIn)
				return result;

			if ("account".equals(objectType)) {
				busObj = dataBean.getBusObject(this.config.getString("bo"));
				oPsDR_Header = dataBean.newPropertySet();
				busComp = busObj.getBusComp(this.config.getString("bc"));
				try {
					Schema objSchema = this.config.getSchema("account");
					List<Schema.Attribute> mappedAttrs = objSchema
							.getAttributes();
					// Every schema attribute is added with an empty value only so its field is
					// activated before the query.
					for (Schema.Attribute mappedAttr : mappedAttrs) {
						oPsDR_Header.setProperty(mappedAttr.getName(), "");
					}

					final String siebelFinalAttr = this.schema
							.getIdentityAttribute();
					busComp.setViewMode(3);
					busComp.setSearchSpec(siebelFinalAttr, nativeIdentifier);
					busComp.activateMultipleFields(oPsDR_Header);
					busComp.executeQuery(true);

					// Only the first matching record is deleted. No match throws
					// ObjectNotFoundException.
					if (busComp.firstRecord()) {
						busComp.deleteRecord();
					} else {
						throw new ObjectNotFoundException();
					}

				} catch (SiebelException busEx) {
					log.error(() -> "Error while deleting User Account entity ",
							busEx);
					throw busEx;
				} catch (ObjectNotFoundException objN) {
					throw objN;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}

			} else if ("group".equals(objectType)) {
				String grpAttribute = getGroupAttribute();
				getMVGBusinessObjectDetails(grpAttribute);

				busObj = dataBean.getBusObject(this.curBusObj);
				oPsDR_Header = dataBean.newPropertySet();
				busComp = busObj.getBusComp(this.curBusComp);
				Schema objSchema = this.config.getSchema("group");
				try {
					List<Schema.Attribute> mappedAttrs = objSchema
							.getAttributes();
					// The group schema attributes are activated the same way as in the account
					// branch.
					for (Schema.Attribute mappedAttr : mappedAttrs) {
						oPsDR_Header.setProperty(mappedAttr.getName(), "");
					}
					final String siebelFinalAttr = this.schema
							.getIdentityAttribute();
					busComp.setViewMode(3);
					busComp.setSearchSpec(siebelFinalAttr, nativeIdentifier);
					busComp.activateMultipleFields(oPsDR_Header);

					busComp.executeQuery(true);

					if (busComp.firstRecord()) {
						busComp.deleteRecord();
					} else
						throw new ObjectNotFoundException();
				} catch (SiebelException busEx) {
					log.error(
							() -> "Error while deleting User Account Group entity",
							busEx);
					throw busEx;
				} catch (ObjectNotFoundException obj_no) {
					throw obj_no;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}
			}

			isDataBeanLoggedIn = false;
			dataBean.logoff();
		} catch (SiebelException deleteEx) {
			if (isDataBeanLoggedIn)
				try {
					dataBean.logoff();
				} catch (SiebelException logoffEx) {
					log.warn(() -> "Failed to logOff dataBean object. Error: "
							+ logoffEx.getErrorMessage());
				}
			log.error(
					() -> "Error while Deleting an entity in Siebel Server ",
					deleteEx);
			throw new ConnectorException(
					"Error while Deleting an entity in Siebel Server "
							+ deleteEx.getMessage(), deleteEx);

		} catch (ObjectNotFoundException objN) {
			throw objN;
		}

		catch (Exception genEx) {
			log.error(
					() -> "Error while deleting User Account entity on Siebel server ",
					genEx);
			throw new ConnectorException(
					"Error while deleting User Account entity on Siebel server "
							+ genEx.getMessage(), genEx);
		}
		return result;
	}

}
