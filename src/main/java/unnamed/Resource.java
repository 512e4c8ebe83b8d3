/*
 * Mutable record of public fields describing a resource, plus an optional string-keyed byte cache.
 * get with a null key returns the main bytes; any other key is looked up in the cache, which put
 * creates on first use. shareCache makes two resources use the same Hashtable, so a put through
 * either is seen by both. reset empties that table for every resource sharing it, while clearCache
 * only drops this object's reference.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Resource
{
	public Object owner;
	public Object context;
	
	public Object source;
	public Object target;
	
	public byte[] bytes;
	public String url;
	public String path;
	public Object detail;
	public String address = "";
	
	public String label;
	public Object meta;
	public Object name;
	public Object value;
	public String title;
	
	public Object index;
	public Object source2;
	public byte[] option;
	public String suffix = "";
	public Object note;
	public Object type;
	public Object alias;
	public Object style;
	public Object group;
	public Object tagValue;
	public Object extra;
	public Object hint;
	public int flags;
	
	/* cache temp values */
	private Hashtable cache;
	public Vector children = new Vector();
	public int count = 0;

	/* constructor */
	public Resource(String url)
	{
		this.url = url;
	}
	
	public final void reset()
	{
		url = null;
		bytes = null;
		if (cache != null) {
			cache.clear();
			cache = null;
		}
	}

	public final void put(String key, byte[] value)
	{
		if (cache == null) {
			cache = new Hashtable();
		}
		cache.put(key, value);
	}
	
	/**
	 * Returns null when a key is given but no cache has been created yet.
	 */
	public final byte[] get(String key)
	{
		byte[] b = null;
		if (key != null) {
			if (cache == null) {
				return b;
			} else {
				b = (byte[]) cache.get(key);
			}
		} else {
			b = bytes;
		}
		return b;
	}
	
	public final void shareCache(Resource other)
	{
		this.cache = other.cache;
	}
	
	public final void clearCache()
	{
		cache = null;
	}
	
	public final boolean hasCache()
	{
		if (cache != null) {
			return true;
		}
		return false;
	}
	
	public final void setAddress(String address)
	{
		this.address = address;
	}
	
	public final String toString()
	{
		return new StringBuffer().append("(").append(flags)
		.append(" ").append(count)
		.append(")").append(suffix)
		.append(" ").append(url)
		.toString();
	}
}
