/*
 * Shows each Chapter as one checkbox row whose label is the chapter name and whose tick both
 * mirrors and writes back the chapter's checked flag, so reading the list afterwards gives the
 * user's selection; rows are reused through a holder kept in the view tag.
 */
package com.ixneren.microbookroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.Chapter;

import java.util.List;

/**
 * 章节列表适配器
 */
public class ChapterListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Chapter> mChapterList;

	public ChapterListAdapter(Context context, List<Chapter> chapterList) {
		this.mContext = context;
		this.mChapterList = chapterList;
	}

	@Override
	public int getCount() {
		return mChapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return mChapterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Chapter chapterItem = mChapterList.get(position);

		ChapterViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ChapterViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.chapter_item, null);
			viewHolder.mChapterCb = (CheckBox) convertView.findViewById(R.id.chapter_item_cb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChapterViewHolder) convertView.getTag();
		}
		// The listener must be replaced before setChecked below: a recycled checkbox still carries
		// the listener of the chapter it showed before, and setChecked would otherwise write this
		// chapter's state into that old chapter.
		viewHolder.mChapterCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				chapterItem.setChecked(isChecked);
			}
		});

		viewHolder.mChapterCb.setText(chapterItem.getChapterName());
		viewHolder.mChapterCb.setChecked(chapterItem.isChecked());

		return convertView;
	}

	class ChapterViewHolder {
		CheckBox mChapterCb;
	}
}
