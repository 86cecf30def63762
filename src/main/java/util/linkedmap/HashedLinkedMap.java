package util.linkedmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Map with O(1) lookup that uses LinkedMap underlying
 * 
 * @param <K>
 *            key
 * @param <V>
 *            value
 */
public class HashedLinkedMap<K, V> extends LinkedMap<K, V> {

    public HashedLinkedMap() {
        index = new HashMap<K, LinkedMap.Node<K, V>>();
    }

    /**
     * Every node added through put is also stored here under its key, so findNode, and with it the
     * inherited remove, runs in constant time.
     */
    private HashMap<K, LinkedMap.Node<K, V>> index;

    @Override
    protected Node<K, V> findNode(K key) {
        return index.get(key);
    }

    /**
     * append entry
     */
    @Override
    public V put(K key, V value) {
        Node<K, V> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        index.put(key, addNode(key, value));
        return null;
    }

    /**
     * remove corresponding entry
     */
    @Override
    public V remove(K key) {
        V result = super.remove(key);
        index.remove(key);
        return result;
    }

    /**
     * get the entry added just before the entry of the given key
     */
    public Map.Entry<K, V> getPreviousEntry(K key) {
        // Null means the key is absent, or it belongs to the first entry, which has no
        // predecessor.
        if (contains(key)) {
            return index.get(key).prev;
        }
        return null;
    }

    public boolean contains(K key) {
        return index.containsKey(key);
    }
}
