/*
 * Shows a book's table of contents as an indented list and, on tap, finishes the host activity
 * with the chosen entry. For FBReader books (type 0) the entries come from the database through
 * CatalogTask, whose result replaces catalogInfos on the main thread. For MuPDF books (type 1) the
 * entries are taken from the outline held by OutlineActivityData. The adapter reads whichever list
 * matches currentBookType, so a list position indexes catalogInfos or mItems directly. A tap sends
 * result code 3 with the CatalogInfo or result code 4 with the target page, and for a trial book
 * without login only the first three entries open.
 */
package com.ixneren.microbookroom.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.mupdf.AsyncTask;
import com.ixneren.microbookroom.mupdf.OutlineActivityData;
import com.ixneren.microbookroom.mupdf.OutlineItem;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReaderApplication;
import org.geometerplus.fbreader.book.Book;

/**
 * The lint check is silenced because the book data arrives through the constructor rather than an
 * arguments bundle.
 */
@SuppressLint("ValidFragment")
public class BookCatalogsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private final String mTag = "BookCatalogsFragment";
	private ListView mListView;
	private CatalogsFragmentAdapter mAdapter;
	private Book mBook;
	//0：FBReader格式，1：MuPDF格式
	private int currentBookType;
	private String mFileName;
	private BookInfo mBookInfo;

	/**
	 * bookType must be 0 or 1 to select a branch anywhere below; bookinfo supplies the id for the
	 * type 0 catalog query.
	 */
	public BookCatalogsFragment(Book book, int bookType, String fileName, BookInfo bookinfo) {
		mBook = book;
		currentBookType = bookType;
		mFileName = fileName;
		mBookInfo = bookinfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(UIUtils.getContext());
		// The support library saves a page only when the page has view state: with an id the list has.
		mListView.setId(android.R.id.list);
		// initData creates the adapter and starts loading before the adapter is attached;
		// getAdapter returns that same instance each time.
		initData();
		//防止ListView item之间出现分割线
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(getAdapter());
		return mListView;
	}

	private void initData() {
		mAdapter = getAdapter();
		// Any type other than 0 or 1 loads nothing, so getCount returns 0 and the list stays
		// empty.
		if (currentBookType == 0) {
			CatalogTask catalogTask = new CatalogTask();
			catalogTask.execute();
		} else if (currentBookType == 1) {
			// Calling run() rather than start() executes the body on the current thread, so mItems
			// is already set when the refresh below fires.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mItems = OutlineActivityData.get().items;
				}
			}).run();
		}
		// For type 0 this refresh still shows the empty list; the rows appear when CatalogTask
		// finishes.
		getAdapter().notifyDataSetChanged();

	}

	//数据库操作从当前线程中分离出来
	private class CatalogTask extends AsyncTask<Void, Void, List<CatalogInfo>> {
		@Override
		protected List<CatalogInfo> doInBackground(Void... params) {
			DataBaseAdapter db = new DataBaseAdapter(UIUtils.getContext());
			return db.getCatalogInfoByBookId(mBookInfo.getBookId());
		}

		@Override
		protected void onPostExecute(List<CatalogInfo> result) {
			// The list the adapter reads changes only here, on the main thread, with the refresh.
			catalogInfos = result;
			getAdapter().notifyDataSetChanged();
			super.onPostExecute(result);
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
			// Trial gate: positions 0, 1 and 2 open freely, while for example position 3 shows the
			// login toast and returns without finishing.
			if (!FBReaderApplication.ISLOGIN && mBookInfo.isTry() && position > 2) {
				Toast toast = Toast.makeText(UIUtils.getContext(), "请登陆后，阅读后续章节！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			CatalogInfo catalogInfo = catalogInfos.get(position);
			LogUtils.i(mTag, "点击目录：--------->" + catalogInfo.getCatalogName());

			Intent intent = new Intent();
			intent.putExtra("catalogInfo", catalogInfo);
			// Result code 3 tells the host activity which catalog entry to jump to.
			mParent.setResult(3, intent);
		} else if (currentBookType == 1) {
			Intent intent = new Intent();
			// Result code 4 carries the outline item's page number instead of a catalog object.
			intent.putExtra("skipPage", mItems[position].page);
			mParent.setResult(4, intent);
		}
		// The activity finishes after either branch, and also when the type matches neither.
		mParent.finish();
	}

	/**
	 * 获取适配器
	 */
	public CatalogsFragmentAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new CatalogsFragmentAdapter();
		}
		return mAdapter;
	}

	/**
	 * Filled synchronously for type 1; until then it is null, which getCount treats as zero rows.
	 */
	private OutlineItem[] mItems;
	/**
	 * Starts empty so getCount returns 0 before CatalogTask supplies the real list.
	 */
	private List<CatalogInfo> catalogInfos = new ArrayList<>();

	/**
	 * 适配器
	 */
	class CatalogsFragmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (currentBookType == 0) {
				count = catalogInfos.size();
			} else if (currentBookType == 1) {
				if (mItems == null) {
					count = 0;
				} else {
					count = mItems.length;
				}

			}
			return count;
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
			// Recycled rows reuse the Holder kept in the view's tag, so findViewById runs only for
			// new rows.
			if (convertView == null) {
				mHolder = new Holder();
				convertView = UIUtils.inflate(R.layout.fragment_bookmarks);
				mHolder.tv_bookmarks_item = (TextView) convertView.findViewById(R.id.tv_bookmarks_item);
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}

			String str = "";
			if (currentBookType == 0) {
				int level = catalogInfos.get(position).getLevel();

				// Type 0 levels are clamped at 3 and indented by level minus one double spaces:
				// level 1 gets none, level 5 becomes 3 and gets four spaces.
				if (level > 3) {
					level = 3;
				}

				for (int i = 1; i < level; i++) {
					str += "  ";
				}

				// The section sign is stripped from catalog names before display.
				mHolder.tv_bookmarks_item.setText(str + catalogInfos.get(position).getCatalogName().replace("§", ""));
			} else if (currentBookType == 1) {
				int level = mItems[position].level;

				// Type 1 levels are clamped at 8 and indented by level double spaces: level 0 gets
				// none, level 10 becomes 8 and gets sixteen spaces.
				if (level > 8) {
					level = 8;
				}

				for (int i = 0; i < level; i++) {
					str += "  ";
				}

				mHolder.tv_bookmarks_item.setText(str + mItems[position].title);
			}

			return convertView;
		}

		class Holder {
			TextView tv_bookmarks_item;
		}
	}
}
