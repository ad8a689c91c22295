// Stand-in for the maker's shared library, which is not available: a plain array list.
package com.velralia.sharelibrary.collection;

import java.util.ArrayList;

public class GList<E> extends ArrayList<E>
{
	private static final long serialVersionUID = 1L;
}
