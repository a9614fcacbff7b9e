package branobex.connector.util;

import connector.common.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import branobex.tools.GeneralException;
import branobex.tools.Message;

public class DBCPPoolVersion1 extends AbstractDBCPPOOL {

	private static Log log;

	/**
	 * Static, so every instance shares one pool per key. An entry is dropped again when no
	 * connection can be obtained from it.
	 */
	private static Map<String, PoolingDataSource> _dataSourcePool;

	/** The object pool behind each cached data source, under the same key. */
	private static Map<String, GenericObjectPool> _connectionPools;

	static {
		log = LogFactory.getLog(DBCPPoolVersion1.class);
		_dataSourcePool = new HashMap<String, PoolingDataSource>();
		_connectionPools = new HashMap<String, GenericObjectPool>();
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
			dataSource = _dataSourcePool.get(key);

			// A pool is built only when the key is missing, so poolOptions and props take effect
			// on the first call for a key only.
			if (null == dataSource) {
				ConnectionFactory connectionFactory = null;
				// The caller's props object is modified. A null user or password is left out of
				// it.
				if (props != null) {
					if (user != null)
						props.put("user", user);
					if (password != null)
						props.put("password", password);
					connectionFactory = new DriverManagerConnectionFactory(url, props);
				} else {
					connectionFactory = new DriverManagerConnectionFactory(url, user, password);
				}

				connectionPool = new GenericObjectPool();
				// An option value of 0 selects the default. The defaults are 60000 ms max wait, 10
				// active, 5 idle, eviction runs every 300000 ms (5 min), and 600000 ms (10 min)
				// before an idle connection can be evicted.
				if (Util.getInt(poolOptions, "maxWait") != 0) {
					connectionPool.setMaxWait(Util.getInt(poolOptions, "maxWait"));
				} else {
					connectionPool.setMaxWait(60000);
				}
				if (Util.getInt(poolOptions, "maxActive") != 0) {
					connectionPool.setMaxActive(Util.getInt(poolOptions, "maxActive"));
				} else {
					connectionPool.setMaxActive(10);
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

				// Auto-commit stays on unless disableAutoCommit is true.
				boolean autoCommit = true;
				if(Util.getBoolean(poolOptions, "disableAutoCommit")) {
					autoCommit = false;
				}
				// the factory registers itself with the pool
				new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, autoCommit);

				dataSource = new PoolingDataSource(connectionPool);
				_dataSourcePool.put(key, dataSource);
				_connectionPools.put(key, connectionPool);

			}
			}

			connection = dataSource.getConnection();

		} catch (SQLException e) {

			// The pool of the data source that failed is cleared and closed, unless another call
			// has already replaced it. Dropping the key makes the next call for it build a new
			// pool, so a data source that cannot connect does not stay cached.
			synchronized (_dataSourcePool) {
			if (_dataSourcePool.get(key) == dataSource) {
				_dataSourcePool.remove(key);
				connectionPool = _connectionPools.remove(key);
				if (null != connectionPool) {
					try {
						connectionPool.clear();
						connectionPool.close();
					} catch (Exception e1) {
						log.info("ConnectionPool is not closed");
					}
				}
			}
			}
			throw new GeneralException(
					new Message("con_jdbc_connection_failure_error", new Object[]{url, e.toString()}).getLocalizedMessage(), e);

		}

		return connection;

	}



}
