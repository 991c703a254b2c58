/*
 * Renders playlist rows with an icon chosen by path prefix and the name. The name is highlighted
 * green at MediaPlayerService.play_position. A checkbox shows the isSelected state and appears
 * only while flag is set. playlistData is static and replaced by the constructor or
 * setPlaylistData. isSelected is built once in the constructor from the list size at that moment.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistAdapter extends BaseAdapter {
	public static List<playlist_info> playlistData = new ArrayList<playlist_info>();
	public Map<Integer,Boolean> isSelected;	
	
	private LayoutInflater playlistInflater;
	public PlaylistAdapter(Context context, List<playlist_info> items){
		this.playlistInflater = LayoutInflater.from(context);	
		// The list must be assigned before init, because init sizes isSelected from it.
		playlistData = items;
		init();
		
	}
	 public boolean flag = false;
	
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public static List<playlist_info> getPlaylistData() {
		return playlistData;
	}

	public static void setPlaylistData(List<playlist_info> playlistData) {
		PlaylistAdapter.playlistData = playlistData;
	}

	private void init(){
		isSelected=new HashMap<Integer,Boolean>();	
		
		for(int i = 0; i < playlistData.size(); i++)
		{		
			isSelected.put(i, false);		
		}
	}
	
	@Override
	public int getCount() {
		return playlistData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; row data is read from playlistData instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = playlistInflater.inflate(R.layout.playlist_items, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.tv = (TextView) convertView.findViewById(R.id.textView1);
			// Text settings are set once at inflation, because recycled views keep them.
			holder.tv.setTextSize(14); 
			holder.tv.setSingleLine(true); 
			holder.tv.setHorizontallyScrolling(true); 
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String trimStr = playlistData.get(position).getPath();
		if(trimStr.regionMatches(0, "http", 0, 4)){
			holder.img.setImageResource(R.drawable.skyshare_logo);
		}else{
			holder.img.setImageResource(R.drawable.android);
		}
		
		holder.tv.setText(playlistData.get(position).getName());
		// Both branches set a colour, so a recycled view that was green does not stay green.
		if (position == MediaPlayerService.play_position) {
			holder.tv.setTextColor(Color.GREEN);
		} else {
			holder.tv.setTextColor(Color.WHITE);
		}
		holder.checkBox.setChecked(isSelected.get(position));

//		将CheckBox的初始状态设置成隐藏
		if (flag) {
			// GONE, unlike INVISIBLE, also removes the checkbox's space from the row layout.
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public final class ViewHolder{
		public ImageView img;
		public TextView tv;
		public CheckBox checkBox;
	}

}
