package eldevan.connector.Duo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import connector.common.Util;
import eldevan.AbstractConnector;

public class DuoConnector extends AbstractConnector {

	private Iterator<Map<String,Object>> iterator;
	private String offSet;
	private String adminOffSet;
	private boolean _manageAdminUser;

	/**
	 * Iterator that fetches the next page of objects once the current page
	 * is used up, then the administrator pages when admins are managed.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {

		/**
		 *
		 * @param it
		 *            Iterator over list of objects that are to be read
		 */
		public PagingIterator(Iterator<Map<String, Object>> it) {
			super();
			// This sets the inner field, which shadows the connector's own iterator field.
			iterator = it;
		}

		public boolean hasNext() {

			if(iterator != null && iterator.hasNext() ) {
				return true;
			}

			// Regular pages are exhausted before any administrator page is read.
			if(Util.isNotNullOrEmpty(offSet)){
				iterator = new ArrayList<>(getObjectsMap().values()).iterator();
				return iterator.hasNext();
			}

			// Administrator pages are never read for the group object type.
			if(_manageAdminUser && Util.isNotNullOrEmpty(adminOffSet) && !"group".equals(getObjectType())){
				iterator = new ArrayList<>(getAdministratorObjectsMap().values()).iterator();
				return iterator.hasNext();
			}

			return false;
		}

		public Map<String, Object> next() {

			// The returned entry is removed only from the ArrayList copy, not from the fetched
			// map.
			obj = iterator.next();
			if (obj != null)
				remove();
			return obj;
		}

		public void remove() {
			iterator.remove();
		}

		private Iterator<Map<String, Object>> iterator;

		private Map<String, Object> obj;
	}

}
