package nu.welriza.moondeck.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A map whose values are held weakly: get gives null once a value has been collected.
 */
public class WeakValueHashMap<K, V> {
	private final HashMap<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

	public synchronized V get(K key) {
		WeakReference<V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(K key, V value) {
		map.put(key, new WeakReference<V>(value));
	}
}
