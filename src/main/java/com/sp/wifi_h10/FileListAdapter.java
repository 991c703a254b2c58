/*
 * Feeds a list view with one row per file entry, where each entry is a map holding "name", "size",
 * "image", and "time". Three static maps keyed by row position track checkbox state, whether a
 * loaded bitmap should be shown, and the bitmap itself. These maps are shared by every instance,
 * and each new adapter resets them through init. delete keeps the maps aligned with the list, and
 * getView reads all three maps while rendering rows.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	List<HashMap<String, Object>> list;
	public static HashMap<Integer, Boolean> isSelected;
	public static HashMap<Integer, Boolean> photoPut;
	public static HashMap<Integer, Bitmap> photoMap;
	private LayoutInflater myInflater;
	public static boolean tool_Flag = false;

	public FileListAdapter(Context c, List<HashMap<String, Object>> obj) {
		myInflater = LayoutInflater.from(c);
		list = obj;
		init();
	}

	/**
	 * Rebuilds all three maps with one entry per current list position, discarding any selection
	 * or thumbnails held before.
	 */
	public void init() {
		isSelected = new HashMap<Integer, Boolean>();
		photoPut = new HashMap<Integer, Boolean>();
		photoMap = new HashMap<Integer, Bitmap>();

		// 初始化数据
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
			photoPut.put(i, false);
			photoMap.put(i, null);
		}
	}

	/**
	 * Shifts each per-position entry after the removed row down by one before removing the row
	 * itself. For example, with 3 rows and position 0, keys 0 and 1 take the values of keys 1 and
	 * 2, the list shrinks to 2, and the stale key 2 is removed.
	 */
	public void delete(int position) {
		for (int i = position; i < (list.size() - 1); i++) {
			isSelected.put(i, isSelected.get(i + 1));
			photoPut.put(i, photoPut.get(i + 1));
			photoMap.put(i, photoMap.get(i + 1));
		}
		list.remove(position);
		// After the removal, list.size() equals the old last index, which is the key left over
		// from the shift.
		isSelected.remove(list.size());
		photoPut.remove(list.size());
		photoMap.remove(list.size());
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
		ViewTag viewTag;

		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.file_list, null);

			viewTag = new ViewTag((ImageView) convertView
					.findViewById(R.id.imageView1), (TextView) convertView
					.findViewById(R.id.textView1), (TextView) convertView
					.findViewById(R.id.textView2),
					(CheckBox) convertView.findViewById(R.id.checkBox1));

			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		// Unboxes the stored flag, so each position must already have a map entry, which init and
		// delete provide.
		viewTag.cbx.setChecked(isSelected.get(position));
		if (FileListAdapter.tool_Flag == false)
			viewTag.cbx.setVisibility(View.INVISIBLE);
		else
			viewTag.cbx.setVisibility(View.VISIBLE);

		viewTag.title.setText(list.get(position).get("name").toString());
		long filesize = Long.valueOf(list.get(position).get("size").toString());

		// Shows the loaded bitmap only when it is marked as put and is non-null; otherwise it
		// falls back to the resource id in "image".
		if (photoPut.get(position) == true) {
			Bitmap temp = photoMap.get(position);
			if (temp != null) {
				viewTag.icon.setImageBitmap(temp);
			} else {
				int pic = Integer.valueOf(list.get(position).get("image")
						.toString());
				viewTag.icon.setImageResource(pic);
			}
		} else {
			int pic = Integer.valueOf(list.get(position).get("image")
					.toString());
			viewTag.icon.setImageResource(pic);
		}

		String temp_info = list.get(position).get("time").toString(); // 文件最后修改时间
		// An empty time string yields the size alone.
		if (temp_info.length() == 0)
			viewTag.info.setText(SizeFormat(filesize));
		else
			viewTag.info.setText(temp_info + "\t\t\t" + SizeFormat(filesize));

		return convertView;
	}

	class ViewTag {
		ImageView icon;
		CheckBox cbx;
		TextView title;
		TextView info;

		public ViewTag(ImageView icon, TextView title, TextView info,
				CheckBox cbx) {

			super();
			this.icon = icon;
			this.title = title;
			this.info = info;
			this.cbx = cbx;
		}

	}

	/**
	 * Picks the largest unit the byte count reaches and divides in double arithmetic. For example,
	 * 1536 is at least 1024 and below 2^20, so 1536 / 1024 = 1.5 gives "1.5 K".
	 */
	private String SizeFormat(long l) {
		String s = "";
		double len = 0;
		if (l >= SIZE_G) {
			len = l / SIZE_G;
			s = String.valueOf(roundToOneDecimal(len));
			s += " G";
		} else if (l >= SIZE_M && l < SIZE_G) {
			len = l / SIZE_M;
			s = String.valueOf(roundToOneDecimal(len));
			s += " MB";
		} else if (l >= SIZE_KB && l < SIZE_M) {
			len = l / SIZE_KB;
			s = String.valueOf(roundToOneDecimal(len));
			s += " K";
		} else if (l < SIZE_KB) {
			len = l;
			s = String.valueOf(roundToOneDecimal(len));
			s += " B";
		}
		return s;
	}

	// GB
	private final double SIZE_G = Math.pow(2, 30);
	// MB
	private final double SIZE_M = Math.pow(2, 20);
	// KB
	private final double SIZE_KB = Math.pow(2, 10);

	/**
	 * new BigDecimal(double) keeps the exact binary value, so HALF_UP rounding acts on that value.
	 * For example, 1.25 is exact in binary and rounds to 1.3.
	 */
	private double roundToOneDecimal(double d) {
		BigDecimal bd = new BigDecimal(d);
		return bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

}
