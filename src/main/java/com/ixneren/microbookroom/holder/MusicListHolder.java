package com.ixneren.microbookroom.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.utils.UIUtils;

/**
 * 音乐列表item
 * 
 */
public class MusicListHolder extends BaseHolder {
	/**
	 * Views are bound once in initView and reused for each list row.
	 */
	TextView tv_music_title;
	TextView tv_music_total_time;
	ImageView iv_music_current_statu;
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
	}
}
