/*
 * Handles back or cancel requests in the reader. Depending on whether the bottom menu and the
 * settings popup are showing, it either closes an overlay or starts the exit path. On exit, a
 * trial book is either kept after a logged-in user confirms or has its database rows and local
 * files removed. Every exit except discarding a trial from the dialog goes through saveStateExit,
 * which stores the reading position and closes the window. The book id and both file paths are
 * fixed at construction.
 */
package org.geometerplus.android.fbreader;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class ShowCancelMenuAction extends FBAndroidAction {
	private String bookPath;
	private String bookTempPath;
	private String bookId;

	ShowCancelMenuAction(FBReader baseActivity, FBReaderApp fbreader,
			String bookId, String bookPath, String bookTempPath) {
		super(baseActivity, fbreader);
		this.bookId = bookId;
		this.bookPath = bookPath;
		this.bookTempPath = bookTempPath;
	}

	@Override
	protected void run(Object... params) {
		// Index of the paragraph at the top of the current page, captured now and carried into the
		// dialog callbacks.
		final int readNum = Reader.getTextView().getStartCursor()
				.getParagraphCursor().Index;
		// A back-button request with the bottom menu open goes straight to the save dialog; the
		// state checks below still run afterwards.
		if (FBReader.isShowingMenuBottom && params.length > 0
				&& params[0].equals("bt_goto_back")) {
			// 保存当前位置并退出
			showSaveBookDialog(readNum);
		}
		// With neither overlay open, exiting starts. With only the menu open, the menu is closed.
		// With both open, showSettingsPopup is called. With only the popup open, no branch
		// matches.
		if (!FBReader.isShowingMenuBottom && !BaseActivity.isShowingSettingsPopup) {
			showSaveBookDialog(readNum);
		} else if (FBReader.isShowingMenuBottom && !BaseActivity.isShowingSettingsPopup) {
			BaseActivity.hideMenuBottom();
		} else if (FBReader.isShowingMenuBottom && BaseActivity.isShowingSettingsPopup) {
			BaseActivity.showSettingsPopup();
		}
	}

	private void showSaveBookDialog(final int readNum) {
		final File bookFile = new File(bookPath);
		final File bookTempFile = new File(bookTempPath);
		if (BaseActivity.mBookInfo.isTry()) {
		// 试读书：用户已登录时询问是否加入书架
			 SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener(){
				 @Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
					saveStateExit(readNum);
				}
			 };
			 SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					// 删除本地保存在数据库中的试读书记录及本地文件
					DataBaseAdapter db = new DataBaseAdapter(BaseActivity);
					db.deleteBookInfo(BaseActivity.mBookInfo.getBookId(), BaseActivity.mBookInfo.getBookType());
					List<CatalogInfo> catalogInfos = db.getCatalogInfoByBookId(bookId);
					// Catalog rows are deleted only when some exist for bookId, whereas the
					// logged-out path below deletes them unconditionally.
					if(catalogInfos.size()>0){
						db.deleteCatalogInfoByBookId(BaseActivity.mBookInfo.getBookId());
					}
					deleteFile(bookFile);
					deleteFile(bookTempFile);
					sweetAlertDialog.dismiss();
					//然后关闭窗口退出。
					Reader.closeWindow();
				}
			 };
			 // Only logged-in users are asked, and the dialog cannot be cancelled, so one of the
			 // two buttons must be chosen.
			 if (FBReaderApplication.ISLOGIN) {
				ConstantUtil.showMyAlertDialog(BaseActivity,
									"提示", "是否加入到书架？", "确定",
									"取消", confirmListener, cancelListener,
									false);
			} else {
				// For a logged-out reader of a trial book, the record, catalog rows and files are
				// removed without asking, and the position is still saved before closing.
				DataBaseAdapter db = new DataBaseAdapter(BaseActivity);
				db.deleteBookInfo(BaseActivity.mBookInfo.getBookId(), BaseActivity.mBookInfo.getBookType());
				db.deleteCatalogInfoByBookId(bookId);
				deleteFile(bookFile);
				deleteFile(bookTempFile);
				saveStateExit(readNum);
			}
		} else {
			saveStateExit(readNum);
		}
	}

	/**
	 * 功能：<br>
	 * 保存阅读时的阅读段落位置,然后关闭窗口
	 */
	private void saveStateExit(int readNum) {
		// 当前位置的缓存段落末尾不为负数：将阅读位置更新在数据库中
		 if (GloableParams.pre >= 0) {
			 // Reached only when GloableParams.pre is non-negative. Both pre and the paragraph
			 // index are then stored for bookId; otherwise the window closes without a database
			 // write.
			 LogUtils.i("调用更新，参数为：" + GloableParams.pre + "书BookID = "+ bookId);
			 BaseActivity.mDb.updateBookReadNum(bookId,GloableParams.pre, readNum);
		 }
		 Reader.closeWindow();
	}
	
	/**
	 * Deletes a file, or a directory by recursing into each child before removing the directory
	 * itself. A missing path is ignored, and delete results are not checked.
	 */
	public void deleteFile(File file) {  
	       if(file.exists()){//判断文件是否存在  
	           if(file.isFile()){//判断是否是文件  
	               file.delete();//删除文件   
	           }else if(file.isDirectory()){//否则如果它是一个目录  
	               File[] files = file.listFiles();//声明目录下所有的文件 files[];  
	               for(int i=0;i<files.length;i++){//遍历目录下所有的文件  
	                   this.deleteFile(files[i]);//把每个文件用这个方法进行迭代  
	               }  
	           }  
	           file.delete();//删除文件夹  
	       }  
	   }
}
