// Stand-in for the maker's shared library, which is not available: anything that carries a session ID.
package com.velralia.sharelibrary.session;

public interface ISessionID
{
	String getSessionID();
}
