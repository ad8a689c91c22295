// Stand-in for the maker's shared library, which is not available: a plain hash map.
package com.velralia.sharelibrary.collection;

import java.util.HashMap;

public class GMap<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
