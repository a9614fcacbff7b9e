package connector.common.http.throttling;

import connector.common.http.exception.HttpException;

/**
 * A strategy that waits out a failed request before it is sent again.
 */
public interface ThrottlingAware {

	/**
	 * Waits as the failure asks for, when it is one this throttler handles.
	 *
	 * @param e the failure of the last attempt
	 * @return true if the request may be sent again, false if the failure is not a throttling one or
	 *         the wait was interrupted
	 */
	boolean throttle(HttpException e);
}
