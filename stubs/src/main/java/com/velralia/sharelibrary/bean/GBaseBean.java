// Stand-in for the maker's shared library, which is not available: a data bean that turns its
// getters into JSON, also when org.json writes the bean itself.
package com.velralia.sharelibrary.bean;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONString;

public abstract class GBaseBean implements Serializable, JSONString
{
	private static final long serialVersionUID = 1L;

	public JSONObject toJSON()
	{
		return new JSONObject(this);
	}

	@Override
	public String toJSONString()
	{
		return toJSON().toString();
	}
}
