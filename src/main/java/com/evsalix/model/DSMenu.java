/*
 * Holds two lists of menu entries, general items and channels, and offers lookups over the
 * channels list. Both lookups return the first match in list order, or null when the list is null
 * or nothing matches.
 */
package com.evsalix.model;

import com.evsalix.Utils;

import java.util.ArrayList;

public class DSMenu
{
	public ArrayList<DSMenuItem> items;
	public ArrayList<DSMenuItem> channels;

	public ArrayList<DSMenuItem> getItems()
	{
		return items;
	}

	public void setItems(ArrayList<DSMenuItem> items)
	{
		this.items = items;
	}

	public ArrayList<DSMenuItem> getChannels()
	{
		return channels;
	}

	public void setChannels(ArrayList<DSMenuItem> channels)
	{
		this.channels = channels;
	}
	
	/**
	 * Returns the first entry whose type is exactly "channel" and that is enabled, skipping
	 * disabled channels and entries of other types.
	 */
	public DSMenuItem getFirstChannel()
	{
		DSMenuItem r=null;
		if (this.getChannels()!=null)
		{
			for (DSMenuItem c: getChannels())
			{
				if (c.isTypeChannel() && c.isEnabled()){
					r = c;
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Id matching ignores case. An id rejected by Utils.isValidString, or a null channels list,
	 * returns null without a search.
	 */
	public DSMenuItem getChannelItemById(String id)
	{
		DSMenuItem r=null;
		if (Utils.isValidString(id) && this.getChannels()!=null)
		{
			for (DSMenuItem e : this.getChannels())
			{
				if (id.equalsIgnoreCase(e.getId())){
					r = e;
					break;
				}
			}
		}
		return r;
	}
}
