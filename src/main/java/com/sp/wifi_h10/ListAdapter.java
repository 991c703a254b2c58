/*
 * Adapter over a caller-owned list of HashMaps, one per scanned site. The list is held by
 * reference, so the caller changes it and then notifies the adapter. Each row shows the site name,
 * a lock icon and a selected or unselected mark.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of scanned sites: "item_ssid" the name, "item_type" "1" for a secured site and "item_sel"
 * "1" for the site in use.
 */
public class ListAdapter extends BaseAdapter{
    private LayoutInflater myInflater;
    List<HashMap<String, Object>> list ;

    public ListAdapter( Context c , List<HashMap<String, Object>> lstSource){
        myInflater = LayoutInflater.from(c);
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
		return position;  
	}  
	  
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
		ViewTag tag;  
		// A row is inflated only when no recycled view is offered. Its three child views are
		// cached in a ViewTag, so reuse skips findViewById.
		if (convertView == null) {  
			convertView = myInflater.inflate(R.layout.setup_networkconnectionlist, null);  
			tag = new ViewTag(
			(TextView) convertView.findViewById(R.id.textView1),
			(ImageView) convertView.findViewById(R.id.imageView1),  
			(ImageView) convertView.findViewById(R.id.imageView2));  
			convertView.setTag(tag); 
		} else{  
			tag = (ViewTag) convertView.getTag();  
		} 

		HashMap<String, Object> site = list.get(position);
		tag.ssid.setText(site.get("item_ssid").toString());  
		// INVISIBLE keeps the row layout unchanged for open sites.
		tag.lock.setVisibility("1".equals(site.get("item_type")) ? View.VISIBLE : View.INVISIBLE);
		// The "1".equals form treats a missing or null flag as not selected rather than throwing;
		// the lock check above works the same way.
		tag.sel.setImageResource("1".equals(site.get("item_sel")) ? R.drawable.select : R.drawable.unselect);
		return convertView;
	}  

	class ViewTag{  
		TextView ssid;  
		ImageView lock;  
		ImageView sel;  

		public ViewTag(TextView ssid, ImageView lock, ImageView sel){  
			this.ssid = ssid;  
			this.lock = lock;  
			this.sel = sel;  
		} 
	}
}
