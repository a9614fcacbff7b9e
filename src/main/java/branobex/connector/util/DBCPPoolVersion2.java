/*
 * Hands out JDBC connections from DBCP2 pools that are cached in a static map under a key built
 * from user, password and url. The first call for a key builds the pool from the options or from
 * defaults and caches its data source; later calls for the key reuse it. When a connection cannot
 * be obtained, the cached data source is closed and dropped, and the failure is rethrown as a
 * GeneralException.
 */
package branobex.connector.util;

import connector.common.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

import branobex.tools.GeneralException;
import branobex.tools.Message;

public class DBCPPoolVersion2 extends AbstractDBCPPOOL {

	private static Log log;

	/**
	 * Shared by all instances and guarded by synchronizing on the map itself, both when a pool is
	 * built and when a failed one is removed.
	 */
	private static Map<String, PoolingDataSource> _dataSourcePool;
	
	/**
	 * Snapshot of the pool's status, set only on a call that built a new pool; the error log
	 * prints whatever the last such call left here, or zeros.
	 */
	private int maxIdle;
	private int maxTotal;
	private int minIdle;
	private int numActive;
	private int numIdle;
	private int numWaiters;

	static {
		log = LogFactory.getLog(DBCPPoolVersion2.class);
		_dataSourcePool = new HashMap<String, PoolingDataSource>();
	}

	@Override
	public Connection getPooledConnection(String url, String user, String password, Map<String, Object> poolOptions, Properties props)
			throws GeneralException {

		GenericObjectPool connectionPool = null;
		PoolingDataSource dataSource = null;
		Connection connection = null;
		String key = null;

		try {

			// create unique key
			key = getKey(user, password, url);

			// The lookup and the build of a missing pool run under the lock, so two calls never
			// build two pools for one key. The connection is taken outside the lock.
			synchronized (_dataSourcePool) {
			// With an empty password the key is built from user and url alone, so those logins
			// share one pool.
			dataSource = _dataSourcePool.get(key);

			if (null == dataSource) {
				ConnectionFactory connectionFactory = null;
				if (props != null) {
					// Only non-empty values are written, and they go into the caller's Properties
					// object itself.
					if (!Util.isEmpty(user))
						props.put("user", user);
					if (!Util.isEmpty(password))
						props.put("password", password);
					connectionFactory = new DriverManagerConnectionFactory(url, props);
				} else {
					connectionFactory = new DriverManagerConnectionFactory(url, user, password);
				}
				


				boolean autoCommit = true;
				if(Util.getBoolean(poolOptions, "disableAutoCommit")) {
					autoCommit = false;
				}
				// The factory and the pool each need the other, so the factory is created without
				// a pool and linked to it once the pool exists.
				PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
				poolableConnectionFactory.setDefaultReadOnly(false);
				poolableConnectionFactory.setDefaultAutoCommit(autoCommit);
				
				connectionPool = new GenericObjectPool(poolableConnectionFactory);
				poolableConnectionFactory.setPool(connectionPool);
				
				
				// An option of 0 keeps the default; for example maxWait 0 gives a wait of 60000
				// ms, while maxWait 5000 gives 5000 ms.
				if (Util.getInt(poolOptions, "maxWait") != 0) {
					connectionPool.setMaxWaitMillis(Util.getInt(poolOptions, "maxWait"));
				} else {
					connectionPool.setMaxWaitMillis(60000);
				}
				// The maxActive option sets the pool's maxTotal.
				if (Util.getInt(poolOptions, "maxActive") != 0) {
					connectionPool.setMaxTotal(Util.getInt(poolOptions, "maxActive"));
				} else {
					connectionPool.setMaxTotal(10);
				}
				if (Util.getInt(poolOptions, "maxIdle") != 0) {
					connectionPool.setMaxIdle(Util.getInt(poolOptions, "maxIdle"));
				} else {
					connectionPool.setMaxIdle(5);
				}
				if (Util.getInt(poolOptions, "evictRuns") != 0) {
					connectionPool.setTimeBetweenEvictionRunsMillis(Util.getInt(poolOptions, "evictRuns"));
				} else {
					connectionPool.setTimeBetweenEvictionRunsMillis(300000);
				}
				
				
				if (Util.getInt(poolOptions, "minEvictIdle") != 0) {
					connectionPool.setMinEvictableIdleTimeMillis(Util.getInt(poolOptions, "minEvictIdle"));
				} else {
					connectionPool.setMinEvictableIdleTimeMillis(600000);
				}
	
				dataSource = new PoolingDataSource(connectionPool);
				_dataSourcePool.put(key, dataSource);

			}
			}
			
			// connectionPool is non-null only when this call built the pool; a cached data source
			// skips the snapshot.
			if(connectionPool!=null) {
				maxIdle = connectionPool.getMaxIdle();
				maxTotal = connectionPool.getMaxTotal();
				minIdle = connectionPool.getMinIdle();
				numActive = connectionPool.getNumActive();
				numIdle = connectionPool.getNumIdle();
				numWaiters = connectionPool.getNumWaiters();
				
				if(log.isTraceEnabled()){
					log.trace("Current Connection Pool Status [ maxIdle="+maxIdle+"| maxTotal="+maxTotal+"| minIdle="+minIdle+"| numActive="+numActive+"| numIdle="+numIdle+"| numWaiters="+numWaiters+"].");
				}

			}

			connection = dataSource.getConnection();

		} catch (SQLException e) {
			log.error("connectionPool Object is "+(connectionPool==null?"null":"not null"));
			log.error("Connection Pool Status before Exception [ maxIdle="+maxIdle+"| maxTotal="+maxTotal+"| minIdle="+minIdle+"| numActive="+numActive+"| numIdle="+numIdle+"| numWaiters="+numWaiters+"].");
			// The pool of the data source that failed is closed, unless another call has already
			// replaced it. Removing the key makes the next call build a new one.
			synchronized (_dataSourcePool) {
			// Compared by identity, so a pool that another call has already rebuilt for this key
			// is left alone.
			if (_dataSourcePool.get(key) == dataSource) {
				_dataSourcePool.remove(key);
				try {
					// Closing the data source closes the pool behind it as well.
					dataSource.close();
				} catch (Exception e1) {
					log.info("ConnectionPool is not closed");
				}
			}
			}
			// The message carries the url and the SQL error text, and the original exception is
			// kept as the cause.
			throw new GeneralException(
					new Message("con_jdbc_connection_failure_error", new Object[]{url, e.toString()}).getLocalizedMessage(), e);

		}

		return connection;

	}

}
