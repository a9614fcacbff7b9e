package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Webex extends AbstractConnector {

	private Iterator<Map<String, Object>> it;

	private Filter _filter;
	private static ConnectorLogger log;

	private Map<String, String> actAttrMapping;

	private static String FIRST_NAME;
	private static String LAST_NAME;
	private static String CATEGORY_ID;
	private static String EMAIL;
	private static String ACTIVE;
	private static String TIMEZONE_ID;

	private static String DESCRIPTION;
	private static String COMPANY;
	private static String WEBEXID;

	private static String PERSONAL_URL;
	private static String EXPIRATION_DATE;
	private static String TIME_ZONE;
	private static String TIME_ZONE_WITH_DST;
	private static String SERVICE;
	private static String REGISTRATION_DATE;

	private static String MEETING_TYPE;

	/**
	 * Iterates the page held in the outer field it. When that page runs out, hasNext replaces the
	 * field with the next page, so paging state lives in the connector, not in this object.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> savedIterator;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> pageIterator) {
			// The pageIterator argument is not read; the outer field it supplies the state.
			savedIterator = it;
		}

		@Override
		public boolean hasNext() {
			if (!it.hasNext()) {
				// Current page exhausted: fetch the next one
				it = IterateNextPage(null);
				return it.hasNext();
			} else {
				return it.hasNext();
			}

		}

		@Override
		public Map<String, Object> next() {
			// Each returned object is also removed from the page list. Because iterate copies the
			// values into a new list, the map from getObjectsMap is left unchanged.
			obj = it.next();
			if (obj != null) {
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			it.remove();

		}

	}

	/**
	 * Returns "?" when the element is null or its first child is not text, as with an empty
	 * element.
	 */
	public static String getCharacterDataFromElement(Element e) {
		if (e != null) {
			Node child = e.getFirstChild();
			if (child instanceof CharacterData) {
				CharacterData cd = (CharacterData) child;
				return cd.getData();
			}
		}
		return "?";
	}

	public Iterator<Map<String, Object>> iterate(Filter filter) {
		_filter = filter;
		// Copying the values lets the paging iterator remove entries without altering the objects
		// map.
		this.it = new ArrayList<>(getObjectsMap().values()).iterator();
		PagingIterator pagingiter = new PagingIterator(it);
		return pagingiter;
	}

	public Result update(String nativeIdentifier1, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Failed);

		String nativeIdentifier = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(() -> "Unsupported Encoding ", e);
			return new Result(Result.Status.Failed);
		}
		Map<String, Object> identifierMap = read(nativeIdentifier);

		List<String> existingGroups = (List) identifierMap.get(MEETING_TYPE);
		if (existingGroups == null) {
			existingGroups = new ArrayList<>();
		}

		if (items != null) {
			String name = "";
			Object value = null;
			Item.Operation op = null;

			for (Item item : items) {
				name = item.getName();
				value = item.getValue();
				op = item.getOperation();
				// Keeps password values out of the debug log.
				if (!name.equals("*password*")) {
					final Object effectiveFinalValue = value;
					final String effectiveFinalName = name;
					log.debug(() -> "item name " + effectiveFinalName + " value " + effectiveFinalValue);
				}

				// Items with a null value are dropped for every operation and attribute.
				if (value != null) {
					if (name.equalsIgnoreCase(MEETING_TYPE)) {
						switch (op) {

						// Set replaces the whole list. An empty string or an empty list leaves it
						// empty.
						case Set:
							existingGroups.clear();
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								existingGroups.add((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								existingGroups.addAll(groupList);
							}
							break;

						// Add does not check for duplicates, so a value already present is added
						// again.
						case Add:
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								existingGroups.add((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								for (String group : groupList) {
									if (Util.isEmpty(group) == false)
										existingGroups.add(group);
								}
							}
							break;

						case Remove:
							if ((value instanceof String) && Util.isEmpty(value.toString()) == false) {
								// A single string removes only its first occurrence, while
								// removeAll drops every occurrence of each listed value.
								existingGroups.remove((String) value);
							} else if (value instanceof List) {
								List<String> groupList = new ArrayList((List<String>) value);
								existingGroups.removeAll(groupList);
							}
							break;
						default:
							break;

						}
					} else {
						attrMap.put(name, value);
					}
				}
			}
		}

		// Runs even when no meeting-type item was given, sending the unchanged list. If attrMap is
		// non-empty, the account update's result replaces this one.
		result = updateConnectionDetails(nativeIdentifier, existingGroups);

		if (Util.isEmpty(attrMap) == false) {
			result = updateAccountDetails(nativeIdentifier, attrMap);
		}
		
		// Re-reading means the returned result carries the state after both updates.
		if (Util.isEmpty(nativeIdentifier) == false) {
			Map<String, Object> resultMap = read(nativeIdentifier);
			if (Util.isEmpty(resultMap) == false) {
				result.setObject(resultMap);
			}

		}
		return result;

	}

	private void getActAttrMapping() {
		actAttrMapping = createDefaultUpdateAttributeMap();
		// Mappings from the configuration override the defaults
		Map<String, String> updateActAttrMap = (Map<String, String>) config.getAttribute("accountAttributeMapping");
		if (Util.isEmpty(updateActAttrMap) == false) {
			// Configured entries replace defaults with the same key, and all other defaults are
			// kept.
			actAttrMapping.putAll(updateActAttrMap);
		}

		log.debug(() -> "Final Endpoint Map " + actAttrMapping.toString());
	}

	private Map<String, String> createDefaultUpdateAttributeMap() {
		Map<String, String> defaultActAttribute = new HashMap<String, String>();
		// Keys are account attribute names and values are endpoint names. Entries such as "title"
		// map to themselves.
		defaultActAttribute.put("FirstName", FIRST_NAME);
		defaultActAttribute.put("LastName", LAST_NAME);
		defaultActAttribute.put("title", "title");
		defaultActAttribute.put("CategoryID", CATEGORY_ID);
		defaultActAttribute.put("Email", EMAIL);
		defaultActAttribute.put("Active", ACTIVE);
		defaultActAttribute.put("Company", COMPANY);
		defaultActAttribute.put("Description", DESCRIPTION);
		defaultActAttribute.put("WebexID", WEBEXID);
		defaultActAttribute.put("PersonalURL", PERSONAL_URL);
		defaultActAttribute.put("ExpirationDate", EXPIRATION_DATE);
		defaultActAttribute.put("TimezoneID", TIMEZONE_ID);
		defaultActAttribute.put("TimeZone", TIME_ZONE);
		defaultActAttribute.put("TimeZoneWithDST", TIME_ZONE_WITH_DST);
		defaultActAttribute.put("Service", SERVICE);
		defaultActAttribute.put("language", "language");
		defaultActAttribute.put("locale", "locale");
		defaultActAttribute.put("languageID", "languageID");
		defaultActAttribute.put("visitCount", "visitCount");
		defaultActAttribute.put("userId", "userId");
		defaultActAttribute.put("passwordExpires", "passwordExpires");
		defaultActAttribute.put("passwordDaysLeft", "passwordDaysLeft");
		defaultActAttribute.put("RegistrationDate", REGISTRATION_DATE);
		return defaultActAttribute;
	}
}
