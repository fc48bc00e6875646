/*
 * Shows the cover image at the URL given at construction, loaded through BitmapHelp's loader with
 * ConstantUtil.getCoverDir passed as its directory.
 */
package com.ixneren.microbookroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.utils.BitmapHelp;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.UIUtils;

/**
 * 播放详情页：显示正在播放的听书封面
 */
public class MusicPlayDetailFragment extends MusicFragment {

	private final String mCoverUrl;
	private ImageView mAlbumView;

	public MusicPlayDetailFragment(String coverUrl) {
		mCoverUrl = coverUrl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music_current_play_pager, container, false);
		mAlbumView = (ImageView) view.findViewById(R.id.iv_music_album);
		// The cover is loaded as soon as the image view exists.
		refreshView();
		return view;
	}

	@Override
	public void refreshView() {
		// refreshView can be called before onCreateView, when there is no view to fill yet.
		if (mAlbumView == null) {
			return;
		}
		BitmapHelp.getBitmapUtils(UIUtils.getContext(), ConstantUtil.getCoverDir()).display(mAlbumView, mCoverUrl);
	}
}
