package branobex.connector;

import java.util.NoSuchElementException;

import branobex.tools.CloseableIterator;

/**
 * An iterator over no objects, for a job that has nothing to return.
 */
public class EmtpyCloseableIterator<E> implements CloseableIterator<E> {

	public boolean hasNext() {
		return false;
	}

	public E next() {
		throw new NoSuchElementException();
	}

	public void close() {
	}
}
