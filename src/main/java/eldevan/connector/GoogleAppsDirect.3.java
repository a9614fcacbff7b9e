package eldevan.connector;

import connector.common.logging.ConnectorLogger;
import connector.common.statisticscollector.StatisticsCollector;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleAppsDirect extends AbstractConnector {
	
	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);
	private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);

	private static final Object ALIAS_TAG = "alias";	

	private static int _poolSize = 1;
	private static int _maxPoolSize = 4;
	private static int _keepAliveTime = 60;
	private static String _specialCharacters = "&#~!=+$?/^`%|";
	
	private String _customerID = "my_customer";
	private int _pageSize;
	private int _maxReadRetryCount = 5; //maximum retry count for read operation
	private int _maxReadTimeout = 180; //maximum timeout parameter for read operation.
	private boolean _isContinueOnError;
	private boolean _grpAggFlag;
	private boolean _accAggFlag;
	private boolean _grpAgg;
	private boolean _isDelta;
	private boolean _isMultiValueAttr;
	private String lastDeltaTimeStamp;
	private int _maxDataTransferStatusRetryCount = 5;	
	private boolean _validAccess;
	private String _separator ="."; 	
	Iterator<Map<String, Object>> it = null;
	
	ThreadPoolExecutor threadPool = null;
	boolean isMultiThreadedEnv = false;
	boolean _stop = false;
	boolean _first = true;
	boolean _loadMembershipOnly = false;
	boolean _getMembers = true;

	private Map<String, Map<String, Object>> _objects = new HashMap<String, Map<String, Object>>();
	private Set<String> _modifiedObjects = new HashSet<String>();
	private Set<String> _createdObjects = new HashSet<String>();
	private Set<String> _membershipChangeObjects = new HashSet<String>();
	private Set<String> _roleAssignmentDeltaChange = new HashSet<String>();
	private Set<String> _deletedObjects = new HashSet<String>();
	private Map<String, String> renamedUsers = new HashMap<String, String>();
	private Map<String, Integer> objectWisePageSize = new HashMap<String, Integer>();
	private List<String> warningMessages = new ArrayList<String>();
	
	private boolean isCreateAccountOperation = false;
	
	/*
	 * Returns the iterator over the next page of objects. Once paging has stopped,
	 * the delta timestamp of the aggregated object type is saved in the connector state.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		LoggerUtil.unsetNativeIdentity();
		try {
			if (_stop) {
				if (_grpAggFlag) {
					_stop = false;
					_grpAggFlag = false;
				}
				_first = true;
				// This check follows the group flag reset above, so when _grpAggFlag was set,
				// _stop is already false and no timestamp is saved.
				if (_stop) {
					String variableName = "accountDeltaTimeStamp";
					// Every object type other than "account" stores its timestamp under the group
					// key.
					if (!objectType.equals("account")) {
						variableName = "groupDeltaTimeStamp";
					}
					setConnectorState(variableName, lastDeltaTimeStamp);
					saveConnectorState();
				}
				return it;
			}
			// In delta mode the iterator from the last call is returned unchanged.
			if (!_isDelta) {
				it = getObjectsMap().values().iterator();
			}
		} catch (Exception e) {
			_logger.error(() -> "Exception occurred  in IterateNextPage", e);
			// The failure is reported to the statistics collector before the exception reaches the
			// caller.
			statisticsCollector.pushAggregationStatus(StatisticsCollector.Statistics.FAILURE, e.getMessage());
			throw new ConnectorException(e);
		}
		return it;
	}

	public GoogleAppsDirect() throws Exception {
		super();
		
		
		_logger.debug(() -> "default constructor of GoogleAppsDirect");
		
		_pageSize = 100;  
		_validAccess = true;

	}
	
	public GoogleAppsDirect(ConnectorConfig cfg, eldevan.Log log) throws Exception 
	{
		super(cfg, log);
		_logger.debug(() -> "Inside parameterised constructor of GoogleAppsDirect");
		
		_pageSize = 100;  
		_validAccess = true;
	}

	
	/*
	 * @see eldevan.Connector#close()
	 */
	public void close() {
		
	}
	
	
	
	/*
	 * @see eldevan.Connector#getSupportedFeatures(java.lang.String)
	 */
	public List<Feature> getSupportedFeatures(String objectType) {
			
		// All features are reported for every object type, and the list has a fixed size.
		List<Feature> list = Arrays.asList(Feature.values());				
		
		return list;
	}
	
	
	private void processReadRequest(String urlString, boolean emailSettings)
			throws IOException {
		
		try {
			
			int retryCount = 1;
			boolean runAgain = processRead(urlString, emailSettings);
			// The first read is not counted as a retry, so the default limit of 5 allows up to six
			// calls to processRead.
			while (runAgain && retryCount <= _maxReadRetryCount) {
				
				Random rand = new Random();
				int myRetryCount = retryCount;
				_logger.info (() -> new StringBuilder("Applying retry mechanism: Retry count: ").append(myRetryCount).toString());
				
				// The delay doubles with each retry and adds up to one second of random jitter:
				// retry 1 waits 2000 to 3000 ms, and retry 5 waits 32000 to 33000 ms.
				int t = (1 << retryCount) * 1000  +  rand.nextInt(1001);
				_logger.debug (() -> new StringBuilder("Sleep Interval: ").append(t).toString());     
					
				// wait before next try
				try {
					Thread.sleep(t);
				} catch (InterruptedException ex) {
					_logger.debug (() -> "Process Read Request: Thread interupted while sleeping");
				}
				
			    runAgain = processRead(urlString, emailSettings);
			    retryCount++;
			}

			// runAgain can only still be true here once every retry is used, so this failure ends
			// up wrapped in a ConnectorException below.
			if (runAgain && retryCount > _maxReadRetryCount) {
				_logger.error (() -> new StringBuilder("Exceeded max retry count ").append(_maxReadRetryCount).toString());
				throw new Exception("Exceeded max retry count " + _maxReadRetryCount);
			}
			
		} catch (ObjectNotFoundException ex) {
			_logger.error (() -> "ObjectNotFoundException occurred in processReadRequest. ", ex);
			throw ex;
		} catch (Exception ex) {
			_logger.error (() -> "Exception occurred in processReadRequest. ", ex);
			throw new ConnectorException ("Exception occurred in processReadRequest. Error - " + ex.getMessage(), ex);
		}  
	}
}
