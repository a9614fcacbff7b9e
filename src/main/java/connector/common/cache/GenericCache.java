package connector.common.cache;

import java.util.List;

/**
 * A cache of objects by key, kept either in this JVM or replicated between hosts. The cache is
 * complete once its completion key has been put and, for a replicated cache, it has been
 * replicated.
 */
public interface GenericCache {

    void put(String keyName, Object value);

    /** Puts under the key's text, for caches keyed by text only. */
    default void put(Object keyName, Object value) {
        put(String.valueOf(keyName), value);
    }

    Object get(String keyName);

    default Object get(Object keyName) {
        return get(String.valueOf(keyName));
    }

    void remove(String keyName);

    default void remove(Object keyName) {
        remove(String.valueOf(keyName));
    }

    List<String> getKeys();

    /** Marks the cache as fully written. */
    void putCompletionKey();

    boolean isReplicated();

    void replicate() throws Exception;

    void destroy();
}
