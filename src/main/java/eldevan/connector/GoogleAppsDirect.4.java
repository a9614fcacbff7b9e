package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

/**
 * 
 * Connector implementation for Google Apps Direct.
 *
 */
public class GoogleAppsDirect extends AbstractConnector 
{

	private int _maxReadRetryCount;
	private static ConnectorLogger _logger;
	
	private void processReadRequestUserDelegate(final String urlString, final String delegatorEmail) throws IOException
	{
		try
		{
			int nRetryCount = 1;
			_logger.debug(()-> "Process Read Request user delegate with delegatorEmail - " + delegatorEmail + " and urlString - " + urlString);
			boolean bRetry = processReadUserDelegate(urlString, delegatorEmail);
			
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				Random randomGenerator = new Random();
				final int retryCountToLog = nRetryCount;
				_logger.info(() -> "Applying retry mechanism : Retry count : " + retryCountToLog);

				//Exponential backoff: before retry n wait 2^n seconds plus up to one second of random jitter
				final int sleepInterval = (2 << nRetryCount) * 500 + randomGenerator.nextInt(1001);
				// The wait fits an int only up to retry 21; at retry 22, (2 << 22) * 500
				// overflows.
				_logger.debug(() -> "Sleep Interval : " + sleepInterval);
				try 
				{
				    Thread.sleep(sleepInterval);
				} 
				catch(InterruptedException ex) 
				{
				    // The interrupt is swallowed, which clears the thread's interrupted status,
				    // and the retry below still runs.
				    _logger.debug(()->"processReadRequestUserDelegate: Thread interupted while sleeping");
				}
				
				bRetry = processReadUserDelegate(urlString, delegatorEmail);
				nRetryCount++;

			}
			
			// Reached only when every retry still asked for another; with _maxReadRetryCount below
			// 1, the first such answer fails at once.
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				_logger.error(()->"Exceeded max retry count " + _maxReadRetryCount);

				// Caught by the generic handler below and rethrown wrapped in a
				// ConnectorException.
				throw new Exception("Exception occurred while trying to receive data from Server.");
			}
		}
		catch (ObjectNotFoundException ex)
		{
			// Passed on unwrapped, unlike every other failure here.
			_logger.error(()->"ObjectNotFoundException occurred in processReadRequestUserDelegate. ", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			_logger.error(()->"Exception occurred in processReadRequestUserDelegate. ", ex);
			throw new ConnectorException("Exception occurred in processReadRequestUserDelegate.  Error - " + ex, ex);
		}
		
	}
	
	private Map processReadRequestMultithreaded(final String urlString, final boolean emailSettings) throws IOException
	{
		Map response = null;
		try
		{
			int nRetryCount = 1;
			Boolean bRetry = false;
			
			response = processReadMultithreaded(urlString, emailSettings);
			
			// A first response without a "retry" entry is returned as is, with no retries. The
			// entry is removed so callers never see it.
			if(!Util.isEmpty(response) && response.get("retry") != null)
			{
				bRetry = (Boolean)response.get("retry");
				response.remove("retry");
			}
			
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				Random randomGenerator = new Random();
				final int retryCountToLog = nRetryCount;
				_logger.info(() -> "processReadRequestMultithreaded :Applying retry mechanism : Retry count : " + retryCountToLog);
				
				//Exponential backoff: before retry n wait 2^n seconds plus up to one second of random jitter
				final int sleepInterval = (2 << nRetryCount) * 500 + randomGenerator.nextInt(1001);
				_logger.debug(() -> "Sleep Interval : " + sleepInterval);
				try 
				{
				    Thread.sleep(sleepInterval);
				} 
				catch(InterruptedException ex) 
				{
				    _logger.debug(()->"processReadRequestMultithreaded : InterruptedExceptionException occurred " );
				}
				
				response = processReadMultithreaded(urlString, emailSettings);
		
				// A null response uses up an attempt but leaves bRetry true, so it is retried.
				if(response == null) 
				{
					nRetryCount++;
				} 
				else if(response.get("retry") != null) 
				{
					bRetry = (Boolean)response.get("retry");
					response.remove("retry");
					nRetryCount++;
				} 
				else 
				{
					// No "retry" entry means success, and this response is returned.
					break;
				}
			}
			
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				_logger.error(()->"processReadRequestMultithreaded : Exceeded max retry count " + _maxReadRetryCount);
				throw new Exception("Exceeded max retry count: " + _maxReadRetryCount);
			}
		}
		catch (ObjectNotFoundException ex)
		{
			_logger.error(()->"ObjectNotFoundException occurred in processReadRequestMultithreaded. ", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			_logger.error(()->"Exception occurred in processReadRequestMultithreaded. ", ex);
			throw new ConnectorException("Exception occurred in processReadRequestMultithreaded.  Error - " + ex.getMessage(), ex);
		}

		return response;
	}
}
