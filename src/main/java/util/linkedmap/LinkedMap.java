/*
 * Keeps entries in insertion order on a doubly linked list of Node objects, with a linear key
 * search that subclasses can replace. Each iterator handed out is registered in a weak-keyed map,
 * and remove tells every registered iterator about the node before unlinking it, so iteration can
 * continue across removals. The ascending and descending iterators fix their end node at creation,
 * while the forward iterator follows live links and also reaches entries appended later. put never
 * replaces a value.
 */
package util.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered map whose iterators stay valid while entries are removed
 * 
 * @param <K>
 *            key
 * @param <V>
 *            value
 */
public class LinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Package-private so the iterators and subclasses can start from it; head and tail are both
     * null when the map is empty.
     */
    Node<K, V> head;
    private Node<K, V> tail;
    private int count;

    /**
     * Iterators to notify on removal, keyed weakly so an abandoned iterator is not kept alive by
     * the map; only the keys matter.
     */
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators;

    public LinkedMap() {
        iterators = new WeakHashMap<NodeRemovalListener<K, V>, Boolean>();
        count = 0;
    }

    /**
     * Immutable entry: key and value are final and setValue throws, so a value can only change by
     * removing the key and putting it again.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Node)) {
                return false;
            } else {
                @SuppressWarnings("rawtypes")
                Node other = (Node) o;
                return (key.equals(other.key) && value.equals(other.value));
            }
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException(
                    "An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    public Map.Entry<K, V> getHead() {
        return head;
    }

    /**
     * Walks from tail back to the head as it was at creation; entries appended later are not
     * visited.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        final DescendingIterator<K, V> it = new DescendingIterator<K, V>(tail,
                head);
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    /**
     * Equal when sizes match and entries compare equal pairwise in insertion order, so the same
     * entries in a different order are unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof LinkedMap)) {
            return false;
        }
        final LinkedMap<?, ?> other = (LinkedMap<?, ?>) object;
        if (size() != other.size()) {
            return false;
        }
        final Iterator<Map.Entry<K, V>> thisIt = iterator();
        final Iterator<?> otherIt = other.iterator();
        while (thisIt.hasNext() && otherIt.hasNext()) {
            final Map.Entry<K, V> thisEntry = thisIt.next();
            final Object otherEntry = otherIt.next();
            if ((thisEntry == null && otherEntry != null)
                    || (thisEntry != null && !thisEntry.equals(otherEntry))) {
                return false;
            }
        }
        return !(thisIt.hasNext() || otherIt.hasNext());
    }

    /**
     * Linear scan from head comparing keys with equals, returning null when the key is absent;
     * HashedLinkedMap overrides it with a hash lookup.
     */
    protected Node<K, V> findNode(K key) {
        Node<K, V> node = head;
        while ((node != null) && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * The forward iterator reads head only when next is first called, not at creation.
     */
    public ForwardIterator forwardIterator() {
        final ForwardIterator it = new ForwardIterator();
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    @Override
    public int hashCode() {
        int result = 0;
        final Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            result += it.next().hashCode();
        }
        return result;
    }

    /**
     * Ascends from head to the tail present now; on an empty map both are null, so hasNext is
     * false at once.
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        final AscendingIterator<K, V> it = new AscendingIterator<K, V>(head,
                tail);
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    public Map.Entry<K, V> getTail() {
        return tail;
    }

    /**
     * Appends at tail without checking for the key; both put methods check first.
     */
    protected Node<K, V> addNode(K key, V value) {
        final Node<K, V> node = new Node<K, V>(key, value);
        ++count;
        final Node<K, V> lastHead = tail;
        if (lastHead == null) {
            head = node;
        } else {
            lastHead.next = node;
            node.prev = lastHead;
        }
        tail = node;
        return node;
    }

    /**
     * append entry
     */
    public V put(K key, V value) {
        // Unlike java.util.Map, an existing key keeps its old value: that value is returned and
        // the new one is dropped. null is returned after a real insert.
        Node<K, V> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        addNode(key, value);
        return null;
    }

    /**
     * remove corresponding entry
     */
    public V remove(K key) {
        Node<K, V> removedNode = findNode(key);
        if (removedNode == null) {
            return null;
        }
        --count;
        // Iterators are told before the links change, because their onRemove handlers read the
        // removed node's prev and next to step past it.
        if (!iterators.isEmpty()) {
            for (NodeRemovalListener<K, V> it : iterators.keySet()) {
                it.onRemove(removedNode);
            }
        }
        Node<K, V> prev = removedNode.prev;
        Node<K, V> after = removedNode.next;
        if (prev != null) {
            prev.next = after;
        } else {
            head = after;
        }
        after = removedNode.next;
        if (after != null) {
            after.prev = prev;
        } else {
            tail = prev;
        }
        // Any iterator that was at this node has already been moved off it in onRemove, so
        // clearing its links here cannot strand one.
        removedNode.next = null;
        removedNode.prev = null;
        return removedNode.value;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        final Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            builder.append(it.next().toString());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    interface NodeRemovalListener<K, V> {
        void onRemove(Node<K, V> node);
    }

    /**
     * Shared logic for the bounded iterators: nextNode is the entry next() will return and
     * boundary is the last entry to visit; subclasses supply the step direction.
     */
    private abstract static class BaseIterator<K, V> implements
            Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {

        Node<K, V> nextNode;
        Node<K, V> boundary;

        BaseIterator(Node<K, V> next, Node<K, V> last) {
            this.boundary = last;
            this.nextNode = next;
        }

        @Override
        public boolean hasNext() {
            return nextNode != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            final Node<K, V> next = nextNode;
            nextNode = advance();
            return next;
        }

        @Override
        public void onRemove(final Node<K, V> removedNode) {
            // Removing the only node left to visit ends iteration. Otherwise a removed boundary
            // steps back toward nextNode, and a removed nextNode steps forward. Example: over
            // A,B,C after next() returned A, nextNode is B and boundary is C; removing C moves
            // boundary to B, so B is returned last.
            if (boundary == removedNode && removedNode == nextNode) {
                nextNode = null;
                boundary = null;
            }
            if (boundary == removedNode) {
                boundary = stepBoundary(boundary);
            }
            if (nextNode == removedNode) {
                nextNode = advance();
            }
        }

        abstract Node<K, V> stepNext(Node<K, V> node);

        abstract Node<K, V> stepBoundary(Node<K, V> last);

        /**
         * Returns null once nextNode has reached the boundary, making the entry just returned the
         * last one.
         */
        private Node<K, V> advance() {
            if (nextNode == boundary || boundary == null) {
                return null;
            } else {
                return stepNext(nextNode);
            }
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> next, Node<K, V> last) {
            super(next, last);
        }

        @Override
        Node<K, V> stepNext(final Node<K, V> node) {
            return node.next;
        }

        /**
         * The boundary of an ascending walk retreats toward the head.
         */
        @Override
        Node<K, V> stepBoundary(final Node<K, V> last) {
            return last.prev;
        }

    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {
        DescendingIterator(Node<K, V> next, Node<K, V> last) {
            super(next, last);
        }

        @Override
        Node<K, V> stepBoundary(final Node<K, V> last) {
            // The boundary of a descending walk retreats toward the tail.
            return last.next;
        }

        @Override
        Node<K, V> stepNext(final Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Tracks the last returned node rather than the next one and reads its next link at call time,
     * so entries appended during iteration are reached. first means nothing has been returned yet,
     * in which case next() reads the current head.
     */
    private class ForwardIterator implements Iterator<Map.Entry<K, V>>,
            NodeRemovalListener<K, V> {

        private Node<K, V> nextNode;
        private boolean first = true;

        ForwardIterator() {
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            } else {
                return nextNode != null && nextNode.next != null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            final Node<K, V> next;
            if (first) {
                first = false;
                next = head;
            } else {
                next = nextNode == null ? null : nextNode.next;
            }
            nextNode = next;
            return nextNode;
        }

        /**
         * If the node last returned is removed, step back to its predecessor so that next()
         * continues with the removed node's successor; when that node was the head, first is reset
         * and the next call starts from the new head.
         */
        @Override
        public void onRemove(final Node<K, V> node) {
            if (node == nextNode) {
                nextNode = nextNode.prev;
                first = nextNode == null;
            }
        }
    }

}
