package branobex.connector.peoplesoftv2;

import branobex.connector.ConnectorException;

/**
 * Wraps the objects of the PeopleSoft component interface API, which are only reached through
 * reflection, so the connectors can call them by name.
 */
public class PeopleSoftAPI {

	/**
	 * All wrappers share this one stub, so each call sets its types and args immediately before
	 * its invoke.
	 */
	private JavaReflectionAPI stub;

	/**
	 * @param refl
	 *            the reflection stub; its log must be set before the first call
	 */
	public PeopleSoftAPI(JavaReflectionAPI refl) {
		stub = refl;
	}

	/**
	 * Wraps the component interface object returned by the session.
	 */
	public ComponentInterface getComponentInterface(Object o) {
		return new ComponentInterface(o);
	}

	/**
	 * A component interface: its properties are read and set like those of an item.
	 */
	public class ComponentInterface extends Item {

		private ComponentInterface(Object o) {
			super(o);
		}

		/**
		 * Reads the instance whose get keys were set as properties.
		 */
		public boolean get() throws ConnectorException {
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("get", o);
		}

		/**
		 * Starts a new instance with the create keys set as properties.
		 */
		public boolean create() throws ConnectorException {
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("create", o);
		}

		public boolean save() throws ConnectorException {
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("save", o);
		}

		public boolean cancel() throws ConnectorException {
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("cancel", o);
		}

		public PropertyInfo getPropertyInfoByName(String name) throws ConnectorException {
			stub.types(String.class);
			stub.args(name);
			Object val = stub.invoke("getPropertyInfoByName", o);
			if (val == null) {
				throw new ConnectorException("Could not find property info for: " + name);
			}
			return new PropertyInfo(val);
		}

		public DataCollection getCollectionPropertyByName(String name) throws ConnectorException {
			Object val = getPropertyByName(name);
			if (val == null) {
				throw new ConnectorException("Could not find collection: " + name);
			}
			return new DataCollection(val);
		}
	}

	/**
	 * An item of a collection, or the component interface itself.
	 */
	public class Item {

		protected Object o;

		private Item(Object item) {
			o = item;
		}

		public Object getPropertyByName(String name) throws ConnectorException {
			stub.types(String.class);
			stub.args(name);
			return stub.invoke("getPropertyByName", o);
		}

		public void setPropertyByName(String name, Object value) throws ConnectorException {
			stub.types(String.class, Object.class);
			stub.args(name, value);
			stub.invoke("setPropertyByName", o);
		}
	}

	/**
	 * What the component interface tells of one of its properties.
	 */
	public class PropertyInfo {

		private Object propInfo;

		private PropertyInfo(Object o) {
			propInfo = o;
		}

		public boolean isCollection() throws ConnectorException {
			stub.types();
			stub.args();
			// The API names it getIsCollection.
			return (Boolean) stub.invoke("getIsCollection", propInfo);
		}
	}

	/**
	 * A collection property: a list of items.
	 */
	public class DataCollection {

		private Object collection;

		private DataCollection(Object o) {
			collection = o;
		}

		public long getCount() throws ConnectorException {
			stub.types();
			stub.args();
			return (Long) stub.invoke("getCount", collection);
		}

		public Item getItem(long idx) throws ConnectorException {
			stub.types(long.class);
			stub.args(idx);
			return new Item(stub.invoke("item", collection));
		}

		public Item insertItem(long idx) throws ConnectorException {
			stub.types(long.class);
			stub.args(idx);
			return new Item(stub.invoke("insertItem", collection));
		}
	}
}
