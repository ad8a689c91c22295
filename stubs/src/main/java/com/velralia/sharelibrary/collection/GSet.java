// Stand-in for the maker's shared library, which is not available: a plain hash set.
package com.velralia.sharelibrary.collection;

import java.util.Collection;
import java.util.HashSet;

public class GSet<E> extends HashSet<E>
{
	private static final long serialVersionUID = 1L;

	public GSet()
	{
	}

	public GSet(Collection<? extends E> collection)
	{
		super(collection);
	}
}
