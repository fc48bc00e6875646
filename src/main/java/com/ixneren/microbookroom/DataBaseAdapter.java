/*
 * Stores and reads the reader's library in SQLite: book rows, their chapter rows, bookmarks,
 * table-of-contents entries and audio episode lists, all through the database handles of the
 * DBOpenHelper obtained in the constructor. Read methods take a fixed column prefix (the *_SQL
 * constants), append a WHERE clause with bound arguments, and turn each row into a bean by column
 * position in private cursor mappers, so a prefix and its mapper must change together. Write
 * methods use bound SQL, ContentValues inserts or compiled statements. Most of them are
 * synchronized on this adapter instance and most swallow exceptions, so callers see null, an empty
 * list or no change when something fails. recentNo acts as a recency counter: updateBookReadNum
 * and updateRecentNo set it to the current maximum plus one, and book lists sort on it in
 * descending order.
 */
package com.ixneren.microbookroom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.microbookroom.bean.AudioEpisode;
import com.ixneren.microbookroom.bean.AudioEpisode.AudioEpisodeBean;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.BookmarkInfo;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.text.model.ZLTextMark;

public class DataBaseAdapter {
	/**
	 * Source of every readable and writable database handle used below; set once in the
	 * constructor.
	 */
	private DBOpenHelper mDBOpenHelper = null;
	/**
	 * Log tag, used only by updateBookReadNum.
	 */
	private static String TAG = "DataBaseAdapter";
	/**
	 * Column order here is the order getBookInfoByCursor reads by index (id at 0 through
	 * bookDownloadUrl at 19), so a column added or moved here must be matched there; the trailing
	 * space lets a WHERE clause be appended directly.
	 */
	private static final String BOOK_SQL = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,readNumPer,bookState,fileSize," +
			"downloadSize,bookcoverpath,author,intro,bookType, downloadurl, curChapterId,bookKind,bookFrom,bookDownloadUrl from bookinfo ";
	
	/**
	 * Read by getChapterByCursor at indices 0 through 9 in this exact order, ending with playnum
	 * at 9.
	 */
	private static final String CHAPTER_SQL ="SELECT ID,ChapterId,ChapterName,FileSize,DownloadSize," +
			"ChapterPath,BookId,ChapterState,downloadurl,playnum   from ChapterInfo ";

	/**
	 * The last three columns are rebuilt into a ZLTextMark by getCatalogInfoByCursor.
	 */
	private static final String CATALOG_SQL ="select id,bookId,catalogName,level,ParagraphIndex,Offset,Length from CatalogInfo ";
	
	/**
	 * getEpisodeInfoByCursor starts at index 1, so Id must stay the first column.
	 */
	private static final String EPISODE_SQL = "select Id,EpisodeId,AudioId,EpisodeName from AudioEpisode ";
	
	public DataBaseAdapter(Context context){
		mDBOpenHelper = DBOpenHelper.getInstance(context);
	}
	
	/**
	 * Returns the first matching row, or null when no row matches or any exception occurs; the
	 * exception is dropped without logging, and the finally block closes the cursor even on the
	 * early return.
	 */
	public BookInfo getBookInfobyBookId(String bookId){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			String sql  = BOOK_SQL + " where bookId=?";
			cursor = db.rawQuery(sql, new String[]{bookId});
			if (cursor.moveToNext()){
				return getBookInfoByCursor(cursor);
			}
		}catch (Exception e) {
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return null;
	}

	/**
	 * 根据书籍ID和章节ID获取章节信息
	 */
	public  Chapter  getChapterInfoById(String bookId,String chapterId){
		// Both ids must match; returns null when none does, and prints the stack trace on error
		// instead of throwing.
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			String sql  =CHAPTER_SQL + " where BookId=? AND ChapterId=?";
			cursor = db.rawQuery(sql, new String[]{bookId,chapterId});
			if (cursor.moveToNext()){
				return getChapterByCursor(cursor);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return null;
	}

	/**
	 * bookType is bound as its decimal string; rows come highest recentNo first, and an empty list
	 * is returned on no match or on error.
	 */
	public List<BookInfo> getAllBookInfos(int bookType)
	{
		String sql = BOOK_SQL   +" where bookType=? order by recentNo desc";
		List<BookInfo> bookList = new ArrayList<BookInfo>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sql, new String[]{String.valueOf(bookType)});
			while (cursor.moveToNext()){
				BookInfo bookInfo = getBookInfoByCursor(cursor);
				bookList.add(bookInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return bookList;
	}
	
	/**
	 * readNum and readNumPer are always written as 0 and -1, whatever the bean holds, while
	 * recentNo comes from the caller; any exception is swallowed.
	 */
	public synchronized void addBook(BookInfo bookInfo){
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues(14);
			
			values.put("bookId", bookInfo.getBookId());
			values.put("bookName", bookInfo.getBookName());
			values.put("catalogId", bookInfo.getCatalogId());
			values.put("bookPath", bookInfo.getBookPath());
			values.put("recentNo", bookInfo.getRecentNo());
			values.put("readNum", 0);
			values.put("readNumPer", -1);
			// The state is stored as its int value and turned back into the enum by
			// HttpHandler.State.valueOf in getBookInfoByCursor.
			values.put("bookState", bookInfo.getState().value());
			values.put("fileSize", bookInfo.getFileSize());
			values.put("downloadSize", bookInfo.getDownloadSize());
			values.put("bookcoverpath", bookInfo.getBookCoverUrl());
			values.put("author", bookInfo.getAuthor());
			values.put("intro", bookInfo.getIntro());
			values.put("bookType", bookInfo.getBookType());
			values.put("downloadurl", bookInfo.getDownloadUrl());
			values.put("curChapterId", bookInfo.getCurChapterId());
			values.put("bookKind", bookInfo.getBookKind());
			values.put("bookFrom", bookInfo.getBookFrom());
			values.put("bookDownloadUrl", bookInfo.getBookDownloadURL());

			// "id" is the null-column hack argument of SQLiteDatabase.insert; the row id it
			// returns is not used.
			db.insert("BookInfo", "id", values);
		}catch(Exception e){}
	}
	
	public synchronized void addChapterInfo(Chapter chapterInfo){
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues(8);
			values.put("ChapterId", chapterInfo.getChapterId());
			values.put("ChapterName", chapterInfo.getChapterName());
			values.put("BookId", chapterInfo.getBookId());
			// The chapter's bookPath goes into the ChapterPath column, which getChapterByCursor
			// reads back into setBookPath.
			values.put("ChapterPath", chapterInfo.getBookPath());
			values.put("ChapterState",chapterInfo.getState().value());
			values.put("FileSize", chapterInfo.getFileSize());
			values.put("DownloadSize", chapterInfo.getDownloadSize());
			values.put("DownloadUrl", chapterInfo.getDownloadUrl());
			values.put("PlayNum", chapterInfo.getPlaynum());
			db.insert("ChapterInfo", "id", values);
		}catch(Exception e){}
	}
	
	/**
	 * Bound UPDATE: when no row has this bookId nothing changes and no error is raised.
	 */
	public synchronized void updateBookDownloadsize(String bookId,long downloadSize){
		String sqlstr="UPDATE BookInfo SET downloadSize=? WHERE bookId=?";
		Object[] bindArgs = {downloadSize,bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	public synchronized void updateBookState(String bookId,int state){
		String sqlstr="UPDATE BookInfo SET bookState=? WHERE bookId=?";
		Object[] bindArgs = {state,bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	/**
	 * Matches on both bookId and ChapterId, so the same chapter id under another book is left
	 * alone.
	 */
	public synchronized void updateChapterDownloadsize(String bookId,String chapterId, long downloadSize){
		String sqlstr="UPDATE ChapterInfo SET downloadSize=? WHERE bookId=? and ChapterId=?";
		Object[] bindArgs = {downloadSize,bookId,chapterId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	public synchronized void updateChapterState(String bookId,String chapterId,int state){
		String sqlstr="UPDATE ChapterInfo SET ChapterState=? WHERE bookId=? and chapterId=?";
		Object[] bindArgs = {state,bookId,chapterId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}

	/**
	 * Moves the book to the front of the recency order: if the largest recentNo is 7, this book
	 * gets 8. The maximum is read by a separate query before the UPDATE runs, and the result is
	 * logged both on success and on error.
	 */
	public synchronized void updateBookReadNum(String bookId,int readNumPer,int readNum){
		long recentno = getMaxRecentNo()+1;
		String sqlstr="UPDATE BookInfo SET readNum=?,recentNo=?,readNumPer=? WHERE bookId=?";
		Object[] bindArgs = {readNum,recentno,readNumPer, bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
			LogUtils.i(TAG,bookId + "进度：" + readNum + "，更新已读进度成功");
		}catch(Exception e){
			e.fillInStackTrace();
			LogUtils.e(TAG,bookId + "进度：" + readNum + "，更新已读进度出错----------->" + e);
		}
	}
	
	/**
	 * -1 is the sentinel that turns off the state filter in getChaptersByBookId.
	 */
	public List<Chapter> getAllChaptersByBookId(String bookId){
     return getChaptersByBookId(bookId,-1);	
	}

	/**
	 * With state -1 only bookId filters and no ORDER BY is applied; any other value also filters
	 * on ChapterState and sorts by ChapterId. For example, state 5 binds {bookId, "5"}.
	 */
	public List<Chapter> getChaptersByBookId(String bookId,int state){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		List<Chapter> chapterInfoList = new ArrayList<Chapter>();
		Cursor cursor = null;
		try{
			String sql;
			String[] args={bookId};
			if(state==-1)
			    sql= CHAPTER_SQL + " where bookId=?";
			else{
				sql = CHAPTER_SQL + " where bookId=? and ChapterState=? order by ChapterId";
				args =new String[]{bookId,String.valueOf(state)};
			}
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()){
				Chapter chapterInfo = getChapterByCursor(cursor);
				chapterInfoList.add(chapterInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return chapterInfoList;
	}
	
	/**
	 * Reads columns by a running index in BOOK_SQL order and uses bookId as the tag. For the two
	 * audio book types it also runs a count query for each row.
	 */
	private BookInfo getBookInfoByCursor(Cursor cursor){
		int i=0;
		BookInfo bookInfo = new BookInfo();
		bookInfo.setId(cursor.getInt(i++));
		bookInfo.setBookId(cursor.getString(i++));
		bookInfo.setTag(bookInfo.getBookId());
		bookInfo.setBookName(cursor.getString(i++));
		bookInfo.setCatalogId(cursor.getInt(i++));
		bookInfo.setBookPath(cursor.getString(i++));
		bookInfo.setRecentNo(cursor.getLong(i++));
		bookInfo.setReadNum(cursor.getInt(i++));
		bookInfo.setReadNumPer(cursor.getInt(i++));
		bookInfo.setState(HttpHandler.State.valueOf(cursor.getInt(i++)));
		bookInfo.setFileSize(cursor.getLong(i++));
		bookInfo.setDownloadSize(cursor.getLong(i++));
		bookInfo.setBookCoverUrl(cursor.getString(i++));
		bookInfo.setAuthor(cursor.getString(i++));
		bookInfo.setIntro(cursor.getString(i++));
		bookInfo.setBookType(cursor.getInt(i++));
		bookInfo.setDownloadUrl(cursor.getString(i++));
		bookInfo.setCurChapterId(cursor.getString(i++));
		bookInfo.setBookKind(cursor.getString(i++));
		bookInfo.setBookFrom(cursor.getString(i++));
		bookInfo.setBookDownloadURL(cursor.getString(i++));

		// showDownloadMng is set true only when at least one chapter has a ChapterState other than
		// 5; otherwise it keeps the BookInfo default.
		if(bookInfo.getBookType()==ConstantUtil.TING_BOOK_TYPE ||bookInfo.getBookType()==ConstantUtil.LOCAL_TING_BOOK_TYPE){
			int ncount=getNotDownloadedCountChapters(bookInfo.getBookId());
			if (ncount>0)
			  bookInfo.setShowDownloadMng(true);
		}
		return bookInfo;
	}
	
	/**
	 * Reads columns in CHAPTER_SQL order with a running index, so index i after setPlaynum is 10.
	 */
	private Chapter getChapterByCursor(Cursor cursor){
		int i=0;
		Chapter chapterInfo = new Chapter();
		chapterInfo.setId(cursor.getInt(i++));
		chapterInfo.setChapterId(cursor.getString(i++));
		chapterInfo.setChapterName(cursor.getString(i++));
		chapterInfo.setFileSize(cursor.getLong(i++));
		chapterInfo.setDownloadSize(cursor.getLong(i++));
		chapterInfo.setBookPath(cursor.getString(i++));
		chapterInfo.setBookId(cursor.getString(i++));
		chapterInfo.setState(HttpHandler.State.valueOf(cursor.getInt(i++)));
		chapterInfo.setDownloadUrl(cursor.getString(i++));
		chapterInfo.setPlaynum(cursor.getLong(i++));
		
		// The tag is bookId followed by chapterId with no separator, e.g. book "12" and chapter
		// "3" give "123".
		chapterInfo.setTag(chapterInfo.getBookId()+chapterInfo.getChapterId());
		return chapterInfo;
	}
	
	/**
	 * Only the name, book id and page number are written; the id column is read back as markId by
	 * getAllBookmarkInfoByBookId.
	 */
	public synchronized void addBookmarkInfo(BookmarkInfo bookMarkInfo){
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues(14);
			values.put("MarkName", bookMarkInfo.getMarkName());
			values.put("BookId", bookMarkInfo.getBookId());
			values.put("PageNum", bookMarkInfo.getPageNum());
			
			db.insert("BookMarkInfo", "id", values);
		}catch(Exception e){}
	}
	
	/**
	 * markid is the value getAllBookmarkInfoByBookId put into setMarkId.
	 */
	public synchronized void deleteBookmarkInfo(int markid){
		String sqlstr="delete from BookMarkInfo WHERE ID=? ";
		Object[] bindArgs = {markid};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
			
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	/**
	 * Columns are read at fixed indices 0 to 3 in the SELECT order. There is no ORDER BY, so
	 * bookmark order is whatever SQLite returns.
	 */
	public List<BookmarkInfo> getAllBookmarkInfoByBookId(String bookid){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		List<BookmarkInfo> bookMarkInfoList = new ArrayList<BookmarkInfo>();
		Cursor cursor = null;
		try{
			String sql = "select id,MarkName,PageNum,bookid from bookmarkInfo where bookId=? ";
			cursor = db.rawQuery(sql,new String[]{bookid});
			while (cursor.moveToNext()){
				BookmarkInfo bookMarkInfo = new BookmarkInfo();
				bookMarkInfo.setMarkId(cursor.getInt(0));
				bookMarkInfo.setMarkName(cursor.getString(1));
				bookMarkInfo.setPageNum(cursor.getInt(2));
				bookMarkInfo.setBookId(cursor.getString(3));
				
				bookMarkInfoList.add(bookMarkInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return bookMarkInfoList;
	}
	
	/**
	 * Deletes the book row first, then, for TING_BOOK_TYPE and LOCAL_TING_BOOK_TYPE only, its
	 * chapter rows. The two deletes are not in one transaction, and if the first throws the second
	 * is skipped. Catalog rows are removed separately by deleteCatalogInfoByBookId.
	 */
	public synchronized void deleteBookInfo(String bookId,int booktype){
		String sqlstr="delete from bookInfo WHERE bookId=? ";
		Object[] bindArgs = {bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
			if(booktype == ConstantUtil.TING_BOOK_TYPE|| booktype ==ConstantUtil.LOCAL_TING_BOOK_TYPE){
				deleteChaptersByBookId(bookId);				
			}
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	public void deleteChaptersByBookId(String bookId){
		String sqlstr = "delete from ChapterInfo WHERE bookId=? ";
		Object[] bindArgs = {bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	/**
	 * Matches on ChapterId alone, so rows with this chapter id under every book are deleted.
	 */
	public void deleteChapterById(String chapterId){
		String sqlstr = "delete from ChapterInfo WHERE ChapterId=? ";
		Object[] bindArgs = {chapterId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}
	
	/**
	 * Counts the book's chapters whose ChapterState is not 5; returns 0 when there are none or
	 * when the query fails.
	 */
	public int getNotDownloadedCountChapters(String bookId){
		int result = 0;
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			String sql="select count(*) from ChapterInfo where BookId=? AND ChapterState!=5";
			cursor = db.rawQuery(sql, new String[]{bookId});
			if (cursor.moveToNext()){
				result=cursor.getInt(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}

	/**
	 * List form of getNotDownloadedCountChapters, with the same filter on state 5, mapped through
	 * getChapterByCursor.
	 */
	public List<Chapter> getNotDownloadChaptersByBookId(String bookId){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		List<Chapter> chapterInfoList = new ArrayList<Chapter>();
		Cursor cursor = null;
		try{
			String sql = CHAPTER_SQL + " where bookId=? and ChapterState!=5";
			cursor = db.rawQuery(sql, new String[]{bookId});
			while (cursor.moveToNext()){
				Chapter chapterInfo = getChapterByCursor(cursor);
				chapterInfoList.add(chapterInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return chapterInfoList;
	}
	
	/**
	 * Takes books whose bookState is not 5, highest recentNo first. Only TING_BOOK_TYPE books get
	 * their matching chapter list attached, LOCAL_TING_BOOK_TYPE books do not, and that extra
	 * query runs while the outer cursor is still open.
	 */
	public List<BookInfo> getAllNotDownloadBookInfo()
	{
		String sql = BOOK_SQL  + " where bookstate!=5 order by recentNo desc ";
		List<BookInfo> bookList = new ArrayList<BookInfo>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()){
				BookInfo bookInfo = getBookInfoByCursor(cursor);
				if(bookInfo.getBookType()==ConstantUtil.TING_BOOK_TYPE){
					bookInfo.setChapters(getNotDownloadChaptersByBookId(bookInfo.getBookId()));
				}
				bookList.add(bookInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return bookList;
	}
	
	/**
	 * BOOK_TYPE also includes LOCAL_BOOK_TYPE rows and requires state SUCCESS. TING_BOOK_TYPE also
	 * includes LOCAL_TING_BOOK_TYPE and has no state filter. Other values build no query.
	 */
	public List<BookInfo> getAlreadyDownloadList(int bookType)
	{
		String sql = "";
		String[] args=null;
		if(bookType==ConstantUtil.BOOK_TYPE){
			sql = BOOK_SQL   +" where (bookType= ?  or bookType=?) and bookState=? order by recentNo desc ";
			args=new String[]{String.valueOf(bookType),String.valueOf(ConstantUtil.LOCAL_BOOK_TYPE),
					String.valueOf(HttpHandler.State.SUCCESS.value())};
		}
		else if(bookType==ConstantUtil.TING_BOOK_TYPE){
			sql = BOOK_SQL   +" where (bookType= ?  or bookType=?) order by recentNo desc ";
			args=new String[]{String.valueOf(bookType),String.valueOf(ConstantUtil.LOCAL_TING_BOOK_TYPE)};
		}

		List<BookInfo> bookList = new ArrayList<BookInfo>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()){
				BookInfo bookInfo = getBookInfoByCursor(cursor);
				
				bookList.add(bookInfo);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return bookList;
	}
	
	/**
	 * Splits the ZLTextMark into three columns; a null mark throws inside the try, so nothing is
	 * inserted and no error reaches the caller.
	 */
	public synchronized void addCatalogInfo(CatalogInfo catalogInfo){
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues(8);
			values.put("bookId", catalogInfo.getBookId());
			values.put("catalogName", catalogInfo.getCatalogName());
			values.put("level", catalogInfo.getLevel());
			values.put("ParagraphIndex", catalogInfo.getCatalogMark().ParagraphIndex);
			values.put("Offset", catalogInfo.getCatalogMark().Offset);
			values.put("Length", catalogInfo.getCatalogMark().Length);

			db.insert("CatalogInfo", "id", values);
		}catch(Exception e){}
	}
	/**
	 * 添加目录信息列表
	 */
	public synchronized void addCatalogInfoList(List<CatalogInfo> catalogs){
		
		// One compiled statement is rebound for each item, and all inserts commit together in one
		// transaction. bindString rejects null, so every bookId and catalogName must be non-null.
		String sql="insert into CatalogInfo(bookId,catalogName,level,ParagraphIndex,Offset,Length)" +
				" values(?,?,?,?,?,?)";
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		SQLiteStatement stmt = db.compileStatement(sql);
		
		db.beginTransaction();
		for(CatalogInfo catalogInfo:catalogs){
			stmt.bindString(1,catalogInfo.getBookId());
			stmt.bindString(2,catalogInfo.getCatalogName());
			stmt.bindLong(3,catalogInfo.getLevel());
			stmt.bindLong(4,catalogInfo.getCatalogMark().ParagraphIndex);
			stmt.bindLong(5,catalogInfo.getCatalogMark().Offset);
			stmt.bindLong(6,catalogInfo.getCatalogMark().Length);
			stmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * No ORDER BY, so entries come back in SQLite's row order, not sorted by ParagraphIndex.
	 */
	public List<CatalogInfo> getCatalogInfoByBookId(String bookid) {
		String sql = CATALOG_SQL+" where bookId = ? " ;
		List<CatalogInfo> list = new ArrayList<CatalogInfo>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { bookid });
			while (cursor.moveToNext()) {
				CatalogInfo catalogInfo = getCatalogInfoByCursor(cursor);
				list.add(catalogInfo);
			}
		} catch (Exception e) {
			e.fillInStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	/**
	 * 获取下一个章节或者上一章节目录信息
	 * @param paragraphIndex 段落index
	 * @param bForward true 下一章,false 上一章
	 */
	public CatalogInfo getCatalogInfoByPos(String bookid,int paragraphIndex,boolean bForward){
		// Forward returns the entry with the smallest ParagraphIndex strictly greater than the
		// given one, and backward the largest strictly smaller. With entries at 0, 40 and 90 and
		// an index of 40, forward gives 90 and backward gives 0; an index of 95 forward gives
		// null.
		String sql ="";
		if(bForward){
			sql = CATALOG_SQL+" where bookId = ? and ParagraphIndex > ? order by ParagraphIndex limit 1" ;
		}else{
			sql = CATALOG_SQL+" where bookId = ? and ParagraphIndex < ? order by ParagraphIndex desc limit 1" ;
		}
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { bookid,String.valueOf(paragraphIndex) });
			if (cursor.moveToNext()) {
				return getCatalogInfoByCursor(cursor);
			}
		} catch (Exception e) {	
			e.fillInStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Removes all table-of-contents rows for one book; deleteBookInfo does not call this.
	 */
	public synchronized void deleteCatalogInfoByBookId(String bookId){
		String sqlstr="delete from CatalogInfo WHERE bookId=? ";
		Object[] bindArgs = {bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.execSQL(sqlstr, bindArgs);
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}

	/**
	 * Running index in CATALOG_SQL order; the id column becomes catalogId.
	 */
	private CatalogInfo getCatalogInfoByCursor(Cursor cursor){
		int i=0;
		CatalogInfo catalogInfo = new CatalogInfo();
		catalogInfo.setCatalogId(cursor.getInt(i++));
		catalogInfo.setBookId(cursor.getString(i++));
		catalogInfo.setCatalogName(cursor.getString(i++));
		catalogInfo.setLevel(cursor.getInt(i++));
		int pindex = cursor.getInt(i++);
		int offset = cursor.getInt(i++);
		int len = cursor.getInt(i++);
		ZLTextMark mark =  new ZLTextMark(pindex,offset,len);
		catalogInfo.setCatalogMark(mark);
		return catalogInfo;
	}
	
	/**
	 * 获得最大的recentno
	 */
	public long getMaxRecentNo() {
		// result stays 0 when the query fails or returns no row, so the next recentNo then becomes
		// 1.
		long result = 0;
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			String sql="SELECT max(recentno) from bookinfo ";
			cursor = db.rawQuery(sql,null);
			if (cursor.moveToNext()){
				result=cursor.getLong(0);
			}
		}catch (Exception e) {
			e.fillInStackTrace();
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * A single UPDATE inside a transaction: endTransaction in finally commits only if
	 * setTransactionSuccessful was reached, otherwise it rolls back.
	 */
	public void updateCurrChapterId(String  bookid,String chapterId){
		  String sqlstr="update BookInfo  set CurChapterId=? WHERE bookId=? ";
		  Object[] bindArgs = {chapterId,bookid};
		  SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		  try{
			  	db.beginTransaction();
			  	db.execSQL(sqlstr, bindArgs);
			  	db.setTransactionSuccessful();
			}catch(Exception e){
				e.fillInStackTrace();
			}
			finally{
				db.endTransaction();
			}

	}
	
	/**
	 * Not synchronized and with no catch, so database exceptions reach the caller; it shares the
	 * max-plus-one rule with updateBookReadNum.
	 */
	public void updateRecentNo(String bookId){
		long recentno = getMaxRecentNo()+1;
		String sqlstr="update BookInfo set recentNo=? WHERE bookId=? ";
		Object[] bindArgs = {recentno,bookId};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		db.execSQL(sqlstr, bindArgs);
	}
	
	/**
	 * Both UPDATEs run in one transaction: they commit together, or an exception rolls both back.
	 * The second UPDATE matches on ChapterId only.
	 */
	public void updateCurrChapterPlayNum(String bookid,String chapterId,long playnum){
		String sqlstr="update BookInfo set CurChapterId=? WHERE bookId=? ";
		Object[] bindArgs = {chapterId,bookid};
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.execSQL(sqlstr, bindArgs);
			sqlstr="update ChapterInfo set playnum=? where ChapterId=?";
			bindArgs = new Object[]{playnum,chapterId};
			db.execSQL(sqlstr, bindArgs);
		    db.setTransactionSuccessful();
		}catch(Exception e){
			e.fillInStackTrace();
		}
		finally{
		    db.endTransaction();
		}
	}
	
	/**
	 * Writes whatever columns the caller puts in values to the rows with this bookId; column names
	 * are not checked here.
	 */
	public synchronized void updateBook(String bookId,ContentValues values){
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		try{
			db.update("BookInfo", values, "bookId=?", new String[]{bookId});
		}catch(Exception e){
			e.fillInStackTrace();
		}
	}

	/**
	 * Overload that batch-inserts audio episodes with one rebound statement in one transaction.
	 * The insert runs only if the handle is open, and the statement is closed after
	 * endTransaction. Exceptions are not caught, so a failure rolls back all of the inserts and
	 * then propagates.
	 */
	public synchronized void addChapterInfo(AudioEpisode audioEpisode){
		List<AudioEpisodeBean>  chapters =audioEpisode .list;
		String sql="insert into AudioEpisode(EpisodeId,AudioId,EpisodeName) values(?,?,?)";
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		SQLiteStatement stmt = db.compileStatement(sql);
		if(db.isOpen()){
			db.beginTransaction();
			try{
				for(AudioEpisodeBean chapterInfo:chapters){
					stmt.bindString(1,chapterInfo.id);
					stmt.bindString(2,chapterInfo.audioId);
					stmt.bindString(3,chapterInfo.name);
					stmt.executeInsert();
				}
				db.setTransactionSuccessful();
			}finally{
			 db.endTransaction();	
			 stmt.close();
			}
		}
	}
	
	/**
	 * True as soon as one episode row has AudioId equal to bookid; false when there is none or the
	 * query fails.
	 */
	public boolean isEpisodeExistByBookId(String bookid) {
		String sql =EPISODE_SQL+" where AudioId = ?" ;
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { bookid });
			if (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			e.fillInStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
	
	public List<AudioEpisodeBean> getEpisodeInfoByBookId(String bookid,int start,int end) {
		// start and end become SQLite's "LIMIT offset,count"; start 20 and end 40 give "limit
		// 20,20", i.e. the 21st to 40th matching rows. There is no ORDER BY, and if end is less
		// than start the count is negative, which SQLite treats as no limit.
		String sql =EPISODE_SQL+" where AudioId = ?"+" limit "+start+"," +(end-start);		
		List<AudioEpisodeBean> list = new ArrayList<AudioEpisodeBean>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			list.clear();
			cursor = db.rawQuery(sql, new String[] { bookid });
			while (cursor.moveToNext()) {
		    AudioEpisodeBean audioEpisode = getEpisodeInfoByCursor(cursor);
		    list.add(audioEpisode);
			}
		} catch (Exception e) {
			e.fillInStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
		
	/**
	 * Maps EpisodeId to id, AudioId to audioId and EpisodeName to name, the same fields that
	 * addChapterInfo(AudioEpisode) inserts.
	 */
	private AudioEpisodeBean getEpisodeInfoByCursor(Cursor cursor){
		// column 0 is the row Id, the bean starts at EpisodeId
		int i=1;
		AudioEpisodeBean audioEpisode = new AudioEpisodeBean();
		audioEpisode.id = cursor.getString(i++);
		audioEpisode.audioId = cursor.getString(i++);
		audioEpisode.name = cursor.getString(i++);
		return audioEpisode;
	}
}
