package FI.zentebex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash map version for {@link java.util.Set}
 *
 * @param <K> Key type
 * @param <V> Value type
 */

public class HashMapSet<K,V> extends HashMap<K,V> {

	static final long serialVersionUID = 0;

	/**
	 * Adds all the elements in s to this set. Same as the
	 * mathematical union operator U.
	 *
	 * @param s The other set to add with.
	 * @return This set.
	 */

	public HashMapSet union(HashMapSet<K,V> s) {
		// For keys in both maps, values from s replace the ones here.
		for (Map.Entry<K,V> i : s.entrySet()) this.put(i.getKey(),i.getValue()); return this;
	}

	/**
	 * Removes the elements that are also in s from this set and
	 * adds those that are only in s. Same as the mathematical
	 * symmetric difference.
	 *
	 * @param s The other set to combine with.
	 * @return This set.
	 */

	public HashMapSet exclusiveUnion(HashMapSet<K,V> s) {
		for (Map.Entry<K,V> i : s.entrySet()) {
			// Keys alone decide membership; a shared key is removed whatever its values.
			if (this.containsKey(i.getKey())) this.remove(i.getKey());
			else this.put(i.getKey(),i.getValue());
		}
		return this;
	}

	/**
	 * Retains only the elements of this set that are also in s.
	 * Same as the mathematical intersection operator /\.
	 *
	 * @param s The other set to intersect with.
	 * @return This set.
	 */

	public HashMapSet intersection(HashMapSet<K,V> s) {
		// Removal goes through the iterator, so this map can change during the loop without a
		// ConcurrentModificationException.
		for (Iterator<K> it = this.keySet().iterator(); it.hasNext();) if (!s.containsKey(it.next())) it.remove();
		return this;
	}

    /**
     * Removes from this set all the elements that are in s.
     *
     * @param s The other set to compare.
     * @return This set.
     */

	public HashMapSet difference(HashMapSet<K,V> s) {
		// Passing this set as s empties it.
		for (Iterator<K> it = this.keySet().iterator(); it.hasNext();) if (s.containsKey(it.next())) it.remove();
		return this;
	}

}

// EOF
