/*
 * Shows a grid of photo cells, each with a checkbox, keeping each cell's state in static maps
 * keyed by list position: whether it is selected, whether a photo has been placed, and the cached
 * Image_Info for that photo. Because these maps and the tool flag are static, they are shared by
 * all code using this class. Constructing an adapter resets them. getView reads the maps to choose
 * each cell's image and checkbox state, and delete keeps them aligned with the list.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

public class PhotoAdapter extends BaseAdapter{
	
	List<HashMap<String, Object>>list;	
	private LayoutInflater myInflater;	
	/**
	 * Static and keyed by position, so each new PhotoAdapter replaces it through init.
	 */
	public static HashMap<Integer,Boolean> isSelected;	
	public static HashMap<Integer, Boolean> photoPut;
	public static HashMap<Integer,Image_Info> photoMap;
	/**
	 * Applied only when a cell is first inflated, so recycled cells keep the size they were
	 * created with.
	 */
	public static int Squarelength;
	public static boolean tool_Flag = false;
	public static boolean getTool_Flag() {
		return tool_Flag;
	}
	
	public static void setTool_Flag(boolean tool_Flag) {
		PhotoAdapter.tool_Flag = tool_Flag;
	} 
	 
	public PhotoAdapter( Context c, List<HashMap<String, Object>> obj) {
		myInflater = LayoutInflater.from(c);
		list = obj;
		init();
	}
	//初始化ischeck
	public void init(){
		isSelected=new HashMap<Integer,Boolean>();
		photoPut=new HashMap<Integer, Boolean>();
		// photoMap starts empty, so getView falls back to the resource image until an entry is
		// stored.
		photoMap = new HashMap<Integer, Image_Info>();
		
		for(int i = 0; i < list.size(); i++)
		{
			isSelected.put(i, false);
			photoPut.put(i, false);
		}
	}
	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
		return list.get(position);
	}
	public long getItemId(int position) {
		return position;
	}	
	/**
	 * Shifts every map entry above position down by one, then drops the now-duplicate last key.
	 * For example, with size 3, delete(0) copies key 1 to 0 and key 2 to 1, the list shrinks to 2,
	 * and key 2 is removed. The shift must run before list.remove, because the loop bound uses the
	 * old size and the removals use the new one.
	 */
	public void delete(int position){
		for(int i = position; i<list.size()-1 ; i++)	{
			isSelected.put(i, isSelected.get(i+1));
			photoPut.put(i, photoPut.get(i+1));
			photoMap.put(i, photoMap.get(i+1));
		}
		list.remove(position);
		isSelected.remove(list.size());
		photoPut.remove(list.size());
		photoMap.remove(list.size());
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.photocheckbox, null);
			holder = new ViewHolder((ImageView)convertView.findViewById(R.id.photoimageView)
					, (CheckBox)convertView.findViewById(R.id.photocheckBox));		
			// A square image of Squarelength by Squarelength.
			holder.img.setLayoutParams(new RelativeLayout.LayoutParams(Squarelength, Squarelength));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every position below getCount needs an entry in isSelected and photoPut, since these
		// Boolean values are unboxed here.
		holder.cbx.setChecked(PhotoAdapter.isSelected.get(position));
		if(!getTool_Flag()){
			holder.cbx.setVisibility(View.INVISIBLE);
		}else{
			holder.cbx.setVisibility(View.VISIBLE);
		}
		// The cached bitmap is used only when photoPut is true and photoMap has an entry.
		// Otherwise the "image" value is parsed from its string form as a drawable resource id.
		if(PhotoAdapter.photoPut.get(position)){
			Image_Info bitmap = PhotoAdapter.photoMap.get(position);
			if(bitmap != null){
				holder.img.setImageBitmap(PhotoAdapter.photoMap.get(position).getBitmap());
			}else{
				int imageId = Integer.valueOf(list.get(position).get("image").toString());
				holder.img.setImageResource(imageId);
			}
		}else{
			int imageId = Integer.valueOf(list.get(position).get("image").toString());
			holder.img.setImageResource(imageId);
		}
		return convertView;
	}
	
	class ViewHolder {
		ImageView img;
		CheckBox cbx;
		
		public ViewHolder(ImageView icon, CheckBox cbx) {
			this.img = icon;
			this.cbx = cbx;
		}
	}
}
