/*
 * Lists the chapters passed to the constructor, one MusicListHolder per row, marking the row whose
 * index equals MediaPlayerService.currChapterPos and showing each chapter's duration. A row tap
 * passes its index to the subclass's playMedia. Durations come from the chapter's decrypted copy
 * in BookUtils.getDecDir, read with MediaMetadataRetriever and cached by chapter id; refreshView
 * just makes the adapter redraw rows with the current marker and durations.
 */
package com.ixneren.microbookroom.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.holder.MusicListHolder;
import com.ixneren.microbookroom.music.MusicUtils;
import com.ixneren.microbookroom.service.MediaPlayerService;
import com.ixneren.microbookroom.utils.BookUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 章节列表页：列出已下载的章节，标出正在播放的章节，点击某章即播放该章
 */
public abstract class MusicListFragment extends MusicFragment {

	/**
	 * The list is stored as given, not copied, so changes made to it by its owner show up on the
	 * next refresh.
	 */
	private final List<Chapter> mChapters;
	/** 已解密章节文件的总时长，按章节id缓存 */
	private final Map<String, String> mTotalTimes = new HashMap<String, String>();
	private ListView mListView;
	private MusicListAdapter mAdapter;

	public MusicListFragment(List<Chapter> chapters) {
		mChapters = chapters;
	}

	/** 播放第 pos 章 */
	public abstract void playMedia(int pos);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music_list_pager, container, false);
		mListView = (ListView) view.findViewById(R.id.lv_music_list);
		mAdapter = new MusicListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				playMedia(position);
			}
		});
		return view;
	}

	@Override
	public void refreshView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 章节总时长：章节已解密过（播放过）时从解密文件读出，否则为“--:--”
	 */
	private String getTotalTime(Chapter chapter) {
		String time = mTotalTimes.get(chapter.getChapterId());
		if (time != null) {
			return time;
		}
		String path = chapter.getBookPath();
		// The decrypted file is named by chapter id plus the extension of bookPath, e.g. id 12
		// with a bookPath ending in a.mp3 gives getDecDir/12.mp3.
		File decFile = new File(BookUtils.getDecDir(getActivity()), chapter.getChapterId() + path.substring(path.lastIndexOf(".")));
		if (!decFile.exists()) {
			// Absent files are not cached, so a chapter decrypted later gets its real time on a
			// later refresh.
			return "--:--";
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(decFile.getAbsolutePath());
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (ms == null) {
				return "--:--";
			}
			// Example: a duration of 125000 ms becomes 125 s, formatted as 2 minutes 5 seconds.
			time = MusicUtils.makeTimeString(getActivity(), Long.parseLong(ms) / 1000);
			mTotalTimes.put(chapter.getChapterId(), time);
			return time;
		} catch (Exception e) {
			// Failures return the placeholder without caching, so reading is tried again next
			// time.
			return "--:--";
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	private class MusicListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mChapters.size();
		}

		@Override
		public Chapter getItem(int position) {
			return mChapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MusicListHolder holder;
			if (convertView == null) {
				holder = new MusicListHolder();
			} else {
				// BaseHolder tagged the root view with its holder, so a recycled row gives the
				// holder back.
				holder = (MusicListHolder) convertView.getTag();
			}
			Chapter chapter = getItem(position);
			holder.setData(chapter, position == MediaPlayerService.currChapterPos, getTotalTime(chapter));
			return holder.getRootView();
		}
	}
}
