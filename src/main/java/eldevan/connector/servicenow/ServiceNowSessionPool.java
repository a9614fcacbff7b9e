package eldevan.connector.servicenow;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import eldevan.ConnectorException;

/*
 * Class to maintain session pool of hash map data structure with session capacity
 * and retry counter. Stack data structure is used to get the free session keys. On each
 * service now connector, after getting the instance, session pool will be created for an
 * application and maintained in static hash map. Stack will keep the free session key
 * and based on session key and application name from static hash map, session will be 
 * retrieved from hash map data structure for use
 * */
public class ServiceNowSessionPool
{
	/**
	 * Guards sessionPool and freeSessionKeys and is the monitor for wait and notify.
	 */
	public final Object LOCK = new Object();
	private HashMap<Integer, String> sessionPool;
	private Stack<Integer> freeSessionKeys; 
	private String applicationName;
	private Integer capacity;
	private Integer sessionRetryCounter;
	private Boolean active;
	public static Map<String, ServiceNowSessionPool> sessionPoolList;
	private static ConnectorLogger log = ConnectorLogger.getLogger(ServiceNowSessionPool.class);
	
	static
	{
		sessionPoolList = new HashMap<String, ServiceNowSessionPool>();
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String appName)
	{
		this.applicationName = appName;
	}

	public int getFreeSessionKeysSize()
	{
		return freeSessionKeys.size();
	}

	public Boolean isActive()
	{
		return active;
	}
	
	public void setActive(Boolean actv)
	{
		this.active = actv;
	}
	
	public int getSessionRetryCounter()
	{
		return sessionRetryCounter;
	}
	
	public int getCapacity()
	{
		return capacity;
	}

	private ServiceNowSessionPool(){}
	
	private ServiceNowSessionPool(Integer size, Integer retryCounter)
	{
		sessionPool = new HashMap<Integer, String>();
		freeSessionKeys = new Stack<Integer>();
		capacity = size;
		sessionRetryCounter = retryCounter;
		initializeSessionPool(size);
		active = true;
	}
	
	public static synchronized ServiceNowSessionPool getInstance(String appName, Integer size, Integer retryCounter)
	{
		if(sessionPoolList.containsKey(appName))
		{
			return sessionPoolList.get(appName);
		}
		else
		{
			// Synchronized on the class so each application gets exactly one pool; later calls
			// ignore size and retryCounter.
			sessionPoolList.put(appName, new ServiceNowSessionPool(size, retryCounter));
			sessionPoolList.get(appName).setApplicationName(appName);
			log.debug(()->"Session pool has been created for "+appName+" with size "+size+" and retry counter "+retryCounter);
			
			return sessionPoolList.get(appName);
		}
	}
	
	/*
	 * Fills the session pool only while it is still empty, so an instance
	 * shared by all services is initialized once
	 * */
	public void initializeSessionPool(Integer size)
	{
		if(this.sessionPool.isEmpty())
		{
			for(int i=1;i<=size;i++)
			{
				// Keys run from 1 to size with no session yet; with size 3 the keys are pushed 1,
				// 2, 3, so the first pop returns 3.
				sessionPool.put(i, null);
				freeSessionKeys.push(i);
			}
		}
	}
	
	public void reinitializeSessionPool()
	{
		synchronized (LOCK) 
		{
			freeSessionKeys = null;
			sessionPool = null;
			
			sessionPool = new HashMap<Integer, String>();
			freeSessionKeys = new Stack<Integer>();
			
			// Drops every stored session string and frees all keys up to capacity.
			for(int i=1;i<=getCapacity();i++)
			{
				sessionPool.put(i, null);
				freeSessionKeys.push(i);
			}
			log.debug(()->"Session pool has been reinitialized for application "+getApplicationName());
		}
	}
	
	/**
	 * Returns [key as text, stored session], where the session may be null, or returns null when
	 * no key is free instead of waiting.
	 */
	public ArrayList<String> getSession()
	{
		ArrayList<String> session = new ArrayList<String>();
		synchronized (LOCK) 
		{
			if(!isActive())
			{
				// A thread will wait for the session until the pool gets activated
				// Thread will be idle till the session activates
				while(true)
				{
					if(isActive())
					{
						if(freeSessionKeys.isEmpty())
						{
							return null;
						}
						Integer key = freeSessionKeys.pop();
						session.add(key.toString());
						session.add(sessionPool.get(key));
						break;
					}
					log.debug(()->"Thread ID :: "+Thread.currentThread().getId()+" is waiting for session.");
	            	try
	            	{
	            		// Waiting releases LOCK so releaseSession can run; after 600000 ms (10
	            		// minutes) or a notify, the loop checks isActive again.
	            		LOCK.wait(600000);
					} 
	            	catch (InterruptedException e)
		            {
	            		throw new ConnectorException(e.getMessage(), null, e);
		            }
				}
			}
			else
			{
				if(freeSessionKeys.isEmpty())
				{
					return null;
				}
				else
				{
					Integer key = freeSessionKeys.pop();
					session.add(key.toString());
					session.add(sessionPool.get(key));
				}
			}
		}
		return session;
	}
	
	public void releaseSession(ArrayList<String> session)
	{
		synchronized (LOCK) 
		{
			// Stores only the text before the first ";" of the returned session, so "abc;x=1" is
			// kept as "abc"; a null session stays null. The list must be the [key, session] pair
			// handed out by getSession.
			sessionPool.put(Integer.parseInt(session.get(0)), session.get(1) != null ? session.get(1).split(";")[0]: session.get(1));
			freeSessionKeys.push(Integer.parseInt(session.get(0)));
			// Updating session pool list with latest data
			synchronized (ServiceNowSessionPool.class)
			{
				sessionPoolList.put(getApplicationName(), this);
			}
			log.debug(()->"Thread ID :: "+Thread.currentThread().getId()+" updating session pool with session info :: "+session);
			
			if(isActive())
			{
				// This thread will notify another idle thread
				LOCK.notify();
			}
			else
			{
				// When all thread returns one by one this method will be executed
				// only for last run thread, because in that case only 
				// available free sessions key will be equal to capacity
				if(getCapacity() == freeSessionKeys.size()) 
				{
					// Session pool will be ready for use. Reinitializes session pool
					reinitializeSessionPool();
					// Activated only after the rebuild and while still holding LOCK, so threads
					// woken by notifyAll find a fresh pool with every key free.
					setActive(true); 
					log.debug(()->"Session pool has been activated for application "+getApplicationName());
					LOCK.notifyAll();
				}
			}
		}
	}
}
