/*
 * Backs the bookshelf list with rows that are all inflated up front, one holder for each record,
 * in list order. getView returns the holder's view at that position and never recycles views. Each
 * holder fills its name, status text, progress bar and check box from its record. Ticking the box
 * writes the choice back into the shared record, so callers read selections from the list.
 */
package com.quatetix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xhrd.XHRD.R;

import java.util.ArrayList;

/**
 * The bookshelf rows. Every row is made when the adapter is made, so getHolders() holds one
 * holder for each item; Main walks them on each timer tick.
 */
public class ContentItemAdapter extends BaseAdapter {
	/**
	 * The same list object the caller passed in. Its size must not change after construction,
	 * because getView indexes the holders by position.
	 */
	private ArrayList<ContentInfo> contentInfoList;
	private ArrayList<ContentItemViewHolder> holders = new ArrayList<ContentItemViewHolder>();

	public ContentItemAdapter(Context context, ArrayList<ContentInfo> contentInfoList) {
		this.contentInfoList = contentInfoList;
		LayoutInflater inflater = LayoutInflater.from(context);
		for (ContentInfo cInfo : contentInfoList) {
			// Inflated with a null parent, so the list applies its own layout params when it adds
			// the row.
			holders.add(new ContentItemViewHolder(inflater.inflate(R.layout.content_item, null), cInfo));
		}
	}

	public ArrayList<ContentItemViewHolder> getHolders() {
		return holders;
	}

	public int getCount() {
		return contentInfoList.size();
	}

	public Object getItem(int position) {
		return contentInfoList.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the ID, so IDs are not stable if the order changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each position always shows its own prebuilt row and the
		// holders Main updates stay on screen.
		return holders.get(position).view;
	}

	/** 状态文字 */
	private static String getStatusText(int status) {
		// Maps DOWN_WAIT through DOWN_FAIL to text. DOWN_ERROR_RES and any unknown value fall to
		// the default.
		switch (status) {
		case ContentInfo.DOWN_WAIT:
			return "等待";
		case ContentInfo.DOWN_ING:
			return "下载中";
		case ContentInfo.DOWN_PAUSE:
			return "暂停";
		case ContentInfo.DOWN_DONE:
			return "完成";
		case ContentInfo.DOWN_FAIL:
			return "失败";
		default:
			return "资源错误";
		}
	}

	public class ContentItemViewHolder {
		private View view;
		private ContentInfo cInfo;
		/**
		 * Public so the timer code can set progress on the bar without rebuilding the row.
		 */
		public ProgressBar prgBar;

		ContentItemViewHolder(View view, final ContentInfo cInfo) {
			this.view = view;
			this.cInfo = cInfo;
			((TextView) view.findViewById(R.id.content_name)).setText(cInfo.getContentName());
			((TextView) view.findViewById(R.id.content_status)).setText(getStatusText(cInfo.getStatus()));
			prgBar = (ProgressBar) view.findViewById(R.id.content_progress);
			prgBar.setProgress(cInfo.getProgress());
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.content_check);
			// GONE rather than INVISIBLE, so rows outside edit mode take no space for the box.
			checkBox.setVisibility(cInfo.getIsShowCheckBox() ? View.VISIBLE : View.GONE);
			checkBox.setChecked(cInfo.getIsChecked());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes straight into the record shared with the adapter's list, so a pass
					// over that list after editing sees each choice.
					cInfo.setIsChecked(isChecked);
				}
			});
		}

		public ContentInfo getCInfo() {
			return cInfo;
		}
	}
}
