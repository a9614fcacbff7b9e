package eldevan.connector;

import connector.common.Util;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;

public class PeopleSoftConnector extends AbstractConnector {

	private enum PsftOperations
	{
		/**
		 * Operation to fetch a single object
		 */
		GET,
		/**
		 * Operation to iterate over objects
		 */
		ITERATE;
	}

    private class PeopleSoftIterator implements Iterator<Map<String, Object>> {

        private Iterator<String> nativeIdsIterator;

        private Map<String, Object> iteratedObject = null;

        protected String _objectType;
        /**
         * Creates an iterator over the given native identifiers
         *
         * @param idIterator
         * @param objectType
         */
        public PeopleSoftIterator(Iterator<String> idIterator, String objectType) {
            this.nativeIdsIterator = idIterator;
            this._objectType = objectType;
        }
        /**
         * This method will make sure that there is a valid object in iteratedObject 
         * variable before returning true
         */
        public boolean hasNext() {
            boolean foundNextObject = false;
            LoggerUtil.unsetNativeIdentity();
            try {
                foundNextObject = populateObject(foundNextObject);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Aggregation failed with exception", e);
                }

                throw new ConnectorException(e);
            }
            return foundNextObject;
        }

		private boolean populateObject(boolean foundNextObject) {
			while (!foundNextObject) {
			    try {
			        foundNextObject = nativeIdsIterator.hasNext();
			        // fetch objects till one that is not deleted/throws a ObjectNotFound exception
			        if (foundNextObject) {
			           	String nativeIdentifier = nativeIdsIterator.next();
			           	LoggerUtil.setNativeIdentity(nativeIdentifier);
			           	iteratedObject = read(nativeIdentifier);
			           	if (Util.isEmpty(iteratedObject)) {
		           			if (log.isWarnEnabled()) {
		           				log.warn(_objectType + " : " + nativeIdentifier 
		           						+ " does not exist ");
		           			}
		           			throw new ObjectNotFoundException(_objectType + " does not exist " + nativeIdentifier);
			           	}
			        } else {
			        	if (log.isErrorEnabled()) {
			        		log.error("All objects aggregated. Breaking the loop");
			        	}
			        	break;
			        }
				} catch (ObjectNotFoundException o) {
					foundNextObject = false;
					continue;
				} catch (Exception e) {
			        throw new ConnectorException(e);
			    }
			}
			return foundNextObject;
		}

        /**
         * This method will return the valid object fetched in hasNext() method
         */
        public Map<String, Object> next() {
            if (iteratedObject != null) {
		        if (log.isDebugEnabled()) {
		            log.debug(_objectType + " aggregated : " + iteratedObject.get(getIdentityAttribute()));
		        }
                return iteratedObject;   
            }
            throw new RuntimeException("Null object received.. ");
        }

        public void remove() {
            throw new UnsupportedOperationException("Remove not implemented.");
        }
    }
}
