/*
 * Turns a service into an iterator that asks for the next page when the current one runs out; init
 * must be called with the filter before hasNext or next.
 */
package eldevan.connector.gcp;

import java.util.Iterator;
import java.util.Map;

import eldevan.Filter;
import eldevan.connector.gcp.service.AbstractGCPService;

public class PagingIterator implements Iterator<Map<String, Object>> {

	private Iterator<Map<String, Object>> it;
	private AbstractGCPService servcie;

	public PagingIterator(AbstractGCPService servcie) {
		this.servcie = servcie;

	}

	public PagingIterator init(Filter filter) {

		this.it = servcie.iterate(filter);

		return this;

	}

	@Override
	public boolean hasNext() {
		if (!it.hasNext()) {
			// One page is fetched per check, so iteration ends only when a newly fetched page is
			// empty too.
			it = servcie.IterateNextPage();
		}
		return it.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		Map<String, Object> account = it.next();
		
		if (account != null ) {
			// Each non-null record is removed from the page once it has been read.
			it.remove();
		}


		return account;

	}
}
