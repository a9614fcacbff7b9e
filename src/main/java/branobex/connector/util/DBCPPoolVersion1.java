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
	 * Static, so every instance shares one pool per key. An entry is added only after a connection
	 * has been obtained from it.
	 */
	private static Map<String, PoolingDataSource> _dataSourcePool;

	static {
		log = LogFactory.getLog(DBCPPoolVersion1.class);
		_dataSourcePool = new HashMap<String, PoolingDataSource>();
	}

	@Override
	public Connection getPooledConnection(String url, String user, String password, Map<String, Object> poolOptions, Properties props)
			throws GeneralException {

		GenericObjectPool connectionPool = null;
		Connection connection = null;
		String key = null;

		try {

			// create unique key
			key = getKey(user, password, url);

			PoolingDataSource dataSource = _dataSourcePool.get(key);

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

			}

			// Taking a connection before caching means a data source that cannot connect is never
			// stored.
			connection = dataSource.getConnection();

			_dataSourcePool.put(key, dataSource);

		} catch (SQLException e) {

			// connectionPool is non-null only when this call built the pool, so only that pool is
			// cleared and closed.
			if (null != connectionPool) {
				try {
					connectionPool.clear();
					connectionPool.close();
				} catch (Exception e1) {
					log.info("ConnectionPool is not closed");
				}
			}
			// Dropping the key makes the next call for it build a new pool.
			_dataSourcePool.remove(key);
			throw new GeneralException(
					new Message("con_jdbc_connection_failure_error", new Object[]{url, e.toString()}).getLocalizedMessage(), e);

		}

		return connection;

	}



}
