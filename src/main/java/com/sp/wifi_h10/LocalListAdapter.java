/*
 * Renders the menu rows: each row map gives a title from "function" and an icon chosen by parsing
 * "bitmap" as an int from 0 to 4. Row views are reused by keeping their image and text views in a
 * ViewTag stored as the view's tag, so findViewById runs only when a row is first inflated.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class LocalListAdapter extends BaseAdapter{
    private LayoutInflater myInflater;
    List<HashMap<String, Object>> list ;
 
 
    public LocalListAdapter( Context c , List<HashMap<String, Object>> lstSource){
 
        myInflater = LayoutInflater.from(c);
        // Keeps the caller's list itself rather than a copy, so the rows reflect later changes to
        // it.
        list = lstSource;
    }
	@Override  
	public int getCount() {
		return list.size();  
	}  
	
	@Override  
	public Object getItem(int position) {
		return list.get(position); 
	}  

	@Override  
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;  
	}  
	  
	@Override  
	public View getView(int position, View convertView,  
	ViewGroup parent) {  

		ViewTag tag;  
		if (convertView == null) {  

		convertView = myInflater.inflate(R.layout.local_list, null);  
		// 產生ViewTag物件  
		tag = new ViewTag(
		(ImageView) convertView.findViewById(R.id.imageView1),  
		(TextView) convertView.findViewById(R.id.textView1)
		);  
		    convertView.setTag(tag); 

					    } else{  
					    	tag = (ViewTag) convertView.getTag();  
					    } 

		tag.title.setText(list.get(position).get("function").toString());  

		int id = Integer.valueOf(list.get(position).get("bitmap").toString());

		// An id outside 0-4 matches no case and sets no icon, leaving whatever the view already
		// shows.
		switch(id){
		
		case 0:
			tag.icon.setImageResource(R.drawable.music);
			break;
		case 1:
			tag.icon.setImageResource(R.drawable.video);
			break;
		case 2:
			tag.icon.setImageResource(R.drawable.photo);
			break;
		case 3:
			tag.icon.setImageResource(R.drawable.documents);
			break;
		case 4:
			tag.icon.setImageResource(R.drawable.android);
			break;
		}

		return convertView;
		 
					    }  
	/**
	 * Holds a row's views so a recycled row can skip the lookups.
	 */
	class ViewTag{  
		ImageView icon;  
		TextView title;  
		CheckBox cbx;  

		public ViewTag(ImageView icon, TextView title){  
		this.icon = icon;  
		this.title = title;  
		} 
	}
}
