/*
 * Lists a book's bookmarks, opens one on tap and deletes one after a confirmation dialog on long
 * press. For FBReader books (type 0) it binds a BookCollectionShadow, whose bind callback pages
 * the bookmarks into mMarkList. For MuPDF books (type 1) it reads BookmarkInfo rows from the
 * database into markInfos. In both cases mList holds the display text at matching positions, so
 * the adapter shows mList while clicks and deletes use the same index in the backing list. A tap
 * finishes the host activity, with result code 5 and a page for type 1, and onDestroy unbinds the
 * collection service.
 */
package com.ixneren.microbookroom.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookmarkInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.UIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.libraryService.BookCollectionShadow;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.book.BookmarkQuery;

public class BookMarksFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final String mTag = "BookMarksFragment";
	private ListView mListView;
	private BookMarksFragmentAdapter mAdapter;

	private Book mBook;
	//0：FBReader格式，1：MuPDF格式
	private int currentBookType;
	private String mFileName;
	private String mBookID;
	private DataBaseAdapter dba;

	/**
	 * The database adapter is created once here and serves both the type 1 query and type 1
	 * deletions.
	 */
	public BookMarksFragment(Book book, int bookType, String fileName, String bookid) {
		mBook = book;
		currentBookType = bookType;
		mFileName = fileName;
		mBookID = bookid;
		dba = new DataBaseAdapter(UIUtils.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(UIUtils.getContext());
		// The support library saves a page only when the page has view state: with an id the list has.
		mListView.setId(android.R.id.list);
		initData();

		//防止ListView item之间出现分割线
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(getAdapter());
		mAdapter = getAdapter();
		return mListView;
	}

	private void initData() {
		if (currentBookType == 0) {
			// Kept in a field so gotoBookmark, deletions and onDestroy all use this one binding.
			collections = new BookCollectionShadow();
			// The Initializer is started from the bind callback, so querying waits until binding
			// completes.
			collections.bindToService(UIUtils.getContext(), new Runnable() {
				public void run() {
					// run() executes the Initializer directly in the callback's thread rather than
					// on a new thread.
					new Thread(new Initializer()).run();
				}
			});
		} else if (currentBookType == 1) {
			// Type 1 loading is synchronous: markInfos and mList are filled in the same order
			// before the refresh below.
			markInfos = dba.getAllBookmarkInfoByBookId(mBookID);

			for (BookmarkInfo markInfo : markInfos) {
				mList.add(markInfo.getMarkName());
			}
		}
		// For type 0 the rows arrive later, when the Initializer calls notifyDataSetChanged again.
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// collections stays null for type 1, which never binds.
		if (collections != null) {
			collections.unbind();
		}
		super.onDestroy();
	}

	private List<Bookmark> mMarkList = new LinkedList<Bookmark>();
	private List<String> mList = new ArrayList<String>();
	private BookCollectionShadow collections;

	class Initializer implements Runnable {
		public void run() {
			// With no book only the refresh runs, and the list stays empty.
			if (mBook != null) {
				// Bookmarks are fetched in pages with 50 as the page size, advancing with next()
				// until a page comes back empty.
				BookmarkQuery query = new BookmarkQuery(mBook, 50);
				while (true) {
					final List<Bookmark> thisBookBookmarks = collections.bookmarks(query);

					if (thisBookBookmarks.isEmpty()) {
						break;
					}
					// mMarkList and mList both collect every page, so their positions line up.
					mMarkList.addAll(thisBookBookmarks);

					for (Bookmark bm : thisBookBookmarks) {
						mList.add(bm.getText().trim());
					}
					query = query.next();
				}
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentActivity mParent = getActivity();
		if (currentBookType == 0) {
			// The bound check covers taps that land before the Initializer has filled mMarkList.
			if (position < mMarkList.size()) {
				gotoBookmark(mMarkList.get(position));
			}
		} else if (currentBookType == 1) {
			Intent intent = new Intent();
			// The stored page number minus one is sent with result code 5, for example page 12
			// gives skipPage 11.
			intent.putExtra("skipPage", markInfos.get(position).getPageNum() - 1);
			mParent.setResult(5, intent);
		}
		// The activity finishes after every tap, also when a type 0 position is out of range.
		mParent.finish();
	}

	/**
	 * Filled only for type 1, where index i matches mList index i.
	 */
	List<BookmarkInfo> markInfos = new ArrayList<BookmarkInfo>();

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		showDeleteDialog(position);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	private void showDeleteDialog(final int position) {
		SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {

				if (currentBookType == 0) {
					// The index captured when the dialog opened is removed from the backing list
					// and from mList alike, keeping both aligned.
					final Bookmark bm = mMarkList.get(position);

					// The bookmark is deleted through the bound service before being dropped from
					// the local list.
					collections.deleteBookmark(bm);
					if (mMarkList != null) {
						mMarkList.remove(bm);
					}
				} else if (currentBookType == 1) {
					dba.deleteBookmarkInfo(markInfos.get(position).getMarkId());
					markInfos.remove(position);
				}
				mList.remove(position);
				mAdapter.notifyDataSetChanged();
				sweetAlertDialog.dismiss();
			}
		};
		SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
			}
		};
		// The confirm button runs the deletion above; the cancel button only dismisses the dialog.
		ConstantUtil.showMyAlertDialog(getActivity(), "删除提示", "是否删除该标签？", "删除", "取消", confirmListener, cancelListener, true);
	}

	private void gotoBookmark(final Bookmark bookmark) {
		LogUtils.i(mTag, "打开标签：" + bookmark.getText());
		// The bookmark is marked accessed before its book is looked up by id; a null book opens
		// nothing, though onItemClick still finishes the activity.
		bookmark.markAsAccessed();
		final Book book = collections.getBookById(bookmark.getBookId());
		if (book != null) {
			FBReader.openBookActivity(UIUtils.getContext(), book, bookmark, false);
		}
	}

	/**
	 * 获取适配器
	 */
	public BookMarksFragmentAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new BookMarksFragmentAdapter();
		}
		return mAdapter;
	}

	/**
	 * 适配器
	 */
	class BookMarksFragmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows mList alone, so both formats must put their display strings
			// there.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;
			if (convertView == null) {
				mHolder = new Holder();
				convertView = UIUtils.inflate(R.layout.fragment_bookmarks);
				mHolder.tv_bookmarks_item = (TextView) convertView.findViewById(R.id.tv_bookmarks_item);

				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}

			mHolder.tv_bookmarks_item.setText(mList.get(position));

			return convertView;
		}

		class Holder {
			TextView tv_bookmarks_item;
		}
	}
}
