/*
 * Displays one row of a chapter list for audio playback. setData stores the chapter, whether it is
 * the current one and its total time, then refreshView copies them into the views that initView
 * bound.
 */
package com.ixneren.microbookroom.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.utils.UIUtils;

/**
 * 音乐列表item
 * 
 */
public class MusicListHolder extends BaseHolder {
	TextView tv_music_title;
	TextView tv_music_total_time;
	ImageView iv_music_current_statu;
	private Chapter mChapter;
	private boolean mIsPlaying;
	private String mTotalTime;

	/**
	 * 设置该行的章节、是否为正在播放的章节及其总时长，并刷新显示
	 */
	public void setData(Chapter chapter, boolean isPlaying, String totalTime) {
		mChapter = chapter;
		mIsPlaying = isPlaying;
		mTotalTime = totalTime;
		// refreshView reads mChapter directly, so setData must run before the row is refreshed.
		refreshView();
	}

	@Override
	protected View initView() {
		View view=UIUtils.inflate(R.layout.music_list_item);
		tv_music_title=(TextView) view.findViewById(R.id.tv_music_title);
		tv_music_total_time=(TextView) view.findViewById(R.id.tv_music_total_time);
		iv_music_current_statu=(ImageView) view.findViewById(R.id.iv_music_current_statu);
		return view;
	}

	@Override
	public void refreshView() {
		tv_music_title.setText(mChapter.getChapterName());
		tv_music_total_time.setText(mTotalTime);
		// 只有正在播放的章节显示播放标记
		iv_music_current_statu.setVisibility(mIsPlaying ? View.VISIBLE : View.INVISIBLE);
	}
}
