package branobex.connector.oracleebs;

import connector.common.logging.AggregateLogging;

import java.util.LinkedHashMap;
import java.util.Map;

@AggregateLogging
public class MenuDetails {

	/**
	 * Type of Menu Object .
	 */
	private String objectType;

	/**
	 * Name of the Menu object.
	 */
	private String objectName;
	
	/**
	 * Description of the Menu Object.
	 */
	private String objectDescription;

	/**
	 * Access Level, if any, specified for the function in the menu.
	 */
	private String objectGrant;

	/**
	 * Constructor.
	 */
	public MenuDetails() {
	}
	
	/**
	 * To Return the object type
	 * @return objectType
	 **/
	public String getObjectType() {
		return objectType;
	}
	
	/**
	 * To set the object type
	 * @param objectType
	 **/
	public void setObjectType(final String objectType) {
		this.objectType = objectType;
	}
	
	/**
	 * To Return the object name
	 * @return objectName
	 **/
	public String getObjectName() {
		return objectName;
	}

	/**
	 * To set the object name
	 * @param objectName
	 **/
	public void setObjectName(final String objectName) {
		this.objectName = objectName;
	}

	/**
	 * To Return the object description
	 * @return objectDescription
	 **/
	public String getObjectDescription() {
		return objectDescription;
	}

	/**
	 * To set the object description
	 * @param objectDescription
	 **/
	public void setObjectDescription(final String objectDescription) {
		this.objectDescription = objectDescription;
	}

	/**
	 * To Return the access level of the menu
	 * @return objectGrant
	 **/
	public String getObjectGrant() {
		return objectGrant;
	}

	/**
	 * To set the access level of the object grant
	 * @param objectGrant
	 **/
	public void setObjectGrant(final String objectGrant) {
		this.objectGrant = objectGrant;
	}
	
	/**
	 * @return Map with object attributes names as keys and
	 *         respective values as map values
	 **/
	public Map<String, Object> toMap() {
		// Insertion order is kept, so the name key always comes first, then Description, then
		// Grant.
		Map<String, Object> returnMap = new LinkedHashMap<String, Object>();
		// Add Function or Submenu name
		if (objectType.equals("SUB_MENU")) {
			returnMap.put("Submenu", objectName);
		} else {
			returnMap.put("Function", objectName);
		}
		// Add description if exists
		if (objectDescription != null) {
			returnMap.put("Description", objectDescription);
		}
		// Add grant if exists
		if (objectGrant != null) {
			returnMap.put("Grant", objectGrant);
		}
		return returnMap;
	}
}
