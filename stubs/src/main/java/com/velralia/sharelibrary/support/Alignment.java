// Stand-in for the maker's shared library, which is not available: horizontal alignment of a column.
package com.velralia.sharelibrary.support;

public enum Alignment
{
	Left,
	Center,
	Right
}
