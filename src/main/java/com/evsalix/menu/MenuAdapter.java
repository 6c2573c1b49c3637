/*
 * Renders each DSMenuItem of a sliding menu as a list row, using a separator layout for items of
 * type "separator" and an icon-and-title layout for every other type. Items come in through the
 * inherited ArrayAdapter methods. getView picks or reuses a row view, paints its background from
 * the item's colors, loads the icon with Picasso and sets the title text and visibility.
 */
package com.evsalix.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.DSMenuItem;
import com.squareup.picasso.Picasso;

public class MenuAdapter extends ArrayAdapter<DSMenuItem>
{
	public MenuAdapter(Context context) {
		// Resource id 0 is passed because getView inflates its own two layouts instead of using
		// ArrayAdapter's default row.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DSMenuItem menuItem = getItem(position);

		ImageView imageView = null;
		TextView title = null;
		
		if ("separator".equalsIgnoreCase(menuItem.getType())){
			// The list mixes two row layouts, so a recycled view is reused only if it holds this
			// layout's title id; otherwise a fresh row is inflated.
			if (convertView == null || convertView.findViewById(R.id.menurowsep_title) == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidingmenu_sep_row, null);
			}
			title = (TextView) convertView.findViewById(R.id.menurowsep_title);
		}else{
			if (convertView == null || convertView.findViewById(R.id.menurow_title) == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidingmenu_row, null);
			}
			imageView = (ImageView) convertView.findViewById(R.id.menurow_icon);
			title = (TextView) convertView.findViewById(R.id.menurow_title);
		}

		
		// The background falls back from color_menu to color to dark grey. Item colors carry no
		// '#', so "ff0000" becomes "#ff0000" before parsing.
		String color="#222222";
		if (menuItem.getColorInMenu()!=null){
			color = "#"+menuItem.getColorInMenu();
		}else if(menuItem.getColor()!=null){
			color = "#"+menuItem.getColor();
		}
		
		convertView.setBackgroundColor(Color.parseColor(color));
		
		
		if (imageView != null && Utils.isValidString(menuItem.getIcon())){
			Picasso.with(getContext())
			.load(menuItem.getIcon())
			.fit()
			.into(imageView);
			imageView.setVisibility(View.VISIBLE);
		}
		else if (menuItem.isTypeActivities()){
			imageView.setImageResource(R.drawable.channel_recent);
			imageView.setVisibility(View.VISIBLE);
		}
		else if (imageView!=null){
			imageView.setVisibility(View.INVISIBLE);
		}

		if (menuItem.getTitle()!=null){
			title.setText(menuItem.getTitle());
		}else
		{
			title.setText("");
			title.setVisibility(View.GONE);
		}
		// This call sets the final visibility, so an item whose title_in_menu is false keeps its
		// text but is hidden while still taking space.
		title.setVisibility(menuItem.getTitleInMenu()?View.VISIBLE:View.INVISIBLE);
		
		return convertView;
	}


	
}
