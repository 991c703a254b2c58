/*
 * Adapts a static, shared list of item_Info entries into list rows, each showing an icon, a name,
 * a detail line and a checkbox. Checkbox state lives in isSelected, keyed by row position. The
 * constructor fills it with false for every item, and delete keeps it aligned when a row is
 * removed. tool_Flag decides whether checkboxes are shown at all.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAdapter extends BaseAdapter {
	public final class ViewHolder {
		public ImageView img;
		public TextView tv;
		public TextView tv2;
		public CheckBox checkBox;
	}

	private LayoutInflater ItemInflater;
	/**
	 * Static, so every adapter instance shares one list, and constructing an adapter or calling
	 * setItemsData replaces it for all of them.
	 */
	public static List<item_Info> ItemsData = new ArrayList<item_Info>();
	/**
	 * Keys must run from 0 to size-1 to match list positions, because getView unboxes the value
	 * for each position. Only the constructor builds it.
	 */
	public Map<Integer, Boolean> isSelected;

	public boolean tool_Flag = false;

	public boolean isFlag() {
		return tool_Flag;
	}

	public void setFlag(boolean flag) {
		this.tool_Flag = flag;
	}

	public static List<item_Info> getItemsData() {
		return ItemsData;
	}

	public static void setItemsData(List<item_Info> itemsData) {
		ItemsData = itemsData;
	}

	public ItemAdapter(Context context, List<item_Info> data) {
		this.ItemInflater = LayoutInflater.from(context);
		ItemsData = data;
		init();
	}

	private void init() {
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < ItemsData.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/**
	 * Example: with four items, delete(1) copies the states of keys 2 and 3 down to 1 and 2,
	 * removes the item, then drops key 3, the old last index.
	 */
	public void delete(int i) {
		// Shift the selection states after the removed item down by one
		for (int j = i; j < ItemsData.size() - 1; j++) {
			isSelected.put(j, isSelected.get(j + 1));
		}
		ItemsData.remove(i);
		isSelected.remove(ItemsData.size());
	}

	public int getCount() {
		return ItemsData.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ItemInflater.inflate(R.layout.file_list, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.tv = (TextView) convertView.findViewById(R.id.textView1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.textView2);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A bitmap icon on the item wins; otherwise a drawable is chosen from the type string.
		if (ItemsData.get(position).getIcon() == null) {
			if (ItemsData.get(position).getType().equals("DIR"))
				holder.img.setImageResource(R.drawable.local);
			else if (ItemsData.get(position).getType().equals("Video"))
				holder.img.setImageResource(R.drawable.video_big);
			else if (ItemsData.get(position).getType().equals("Music"))
				holder.img.setImageResource(R.drawable.music_big);
			else if (ItemsData.get(position).getType().equals("Photo"))
				holder.img.setImageResource(R.drawable.photo_big);
			else if (ItemsData.get(position).getType().equals("Document")) {
				// The extension is taken after the last dot and lowercased; with no dot,
				// lastIndexOf gives -1, so the whole name is used. Example: "Report.DOCX" gives
				// "docx", whose first three letters match "doc".
				String str = ItemsData
						.get(position)
						.getName()
						.substring(
								ItemsData.get(position).getName()
										.lastIndexOf(".") + 1).toLowerCase();
				if (str.regionMatches(0, "xls", 0, 3))
					holder.img.setImageResource(R.drawable.xls);
				else if (str.regionMatches(0, "doc", 0, 3))
					holder.img.setImageResource(R.drawable.word);
				else if (str.regionMatches(0, "pdf", 0, 3))
					holder.img.setImageResource(R.drawable.pdf);
				else if (str.regionMatches(0, "ppt", 0, 3))
					holder.img.setImageResource(R.drawable.ppt);
				else
					holder.img.setImageResource(R.drawable.documents_big);
			} else
				holder.img.setImageResource(R.drawable.local1);
		} else {
			holder.img.setImageBitmap(ItemsData.get(position).getIcon());
		}
		holder.tv.setText(ItemsData.get(position).getName());
		if (ItemsData.get(position).getMediaTime() != null) {
			holder.tv2.setText(ItemsData.get(position).getMediaTime() + "\t\t\t"
					+ ItemsData.get(position).getSubitem());
		} else {
			holder.tv2.setText(ItemsData.get(position).getSubitem());
		}

		// Rows are recycled, so the checked state must be reset on every bind.
		holder.checkBox.setChecked(isSelected.get(position));

		// Checkboxes appear only while tool_Flag is set, and never for DIR items.
		if (tool_Flag) {
			if (ItemsData.get(position).getType().equals("DIR")) {
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
