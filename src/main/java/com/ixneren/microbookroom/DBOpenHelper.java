/*
 * Manages the app's SQLite database through one shared helper obtained from getInstance. A fresh
 * install builds every table in onCreate through createTable and then adds the bookKind, bookFrom
 * and bookDownloadUrl columns. An existing database runs onUpgrade, whose steps are chosen by the
 * old version and run inside one outer transaction. Each ALTER TABLE step first asks
 * checkColumnExist, so a step that meets a column already present does nothing. closeDB closes the
 * database and drops the shared helper, so the next getInstance builds a new one.
 */
package com.ixneren.microbookroom;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixneren.microbookroom.utils.ConstantUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBOpenHelper extends SQLiteOpenHelper
{

	/**
	 * Raising this makes Android call onUpgrade, with the stored version passed as oldVersion.
	 */
	private static final int DB_VERSION = 7;

	private static final String DB_NAME = "Microbookroom.db";

	private static final String COL_TYPE_TEXT = "TEXT";
	private static final String COL_TYPE_INT = "INT";
	/**
	 * Used for PlayNum, so rows inserted without that column read -1.
	 */
	private static final String COL_TYPE_INT_DEFAULT = "INT default -1";
	private static final String COL_TYPE_BIGINT = "BIGINT";
	private static final String COL_TYPE_BLOB = "BLOB";
	/**
	 * In SQLite this column aliases the rowid, so an id is assigned when an insert omits it.
	 */
	private static final String COL_TYPE_AUTO_ID = "INTEGER PRIMARY KEY";

	private static DBOpenHelper instance = null;

	private DBOpenHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that threads sharing the helper open the database one at a time.
	 */
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createUserInfo(db);
		createBookInfo(db);
		createChapterInfo(db);
		createBookMarkInfo(db);
		createCatalogInfo(db);
		createAudioEpisode(db);
		// Adds the newest columns to the BookInfo table just created, so fresh installs match
		// upgraded databases.
		updateTableBookInfoBookKind(db);
	}
	
	/**
	 * Counts sqlite_master entries of type table named BookInfo; the table name is fixed, and the
	 * result is true when at least one entry exists.
	 */
	public boolean isTableExists(SQLiteDatabase db )    
	{    
	    boolean ret = false;    
	    String tableName = "BookInfo";    

	                String sql =    
	                    "select count(*) as c from sqlite_master where type ='table' and name ='" + tableName +     
	                        "';";    

	                Cursor cursor = db.rawQuery( sql, null );    

	                if( cursor.moveToNext() )    
	                {    
	                    int count = cursor.getInt(0);    
	                    if( count > 0 )    
	                    {    
	                        ret = true;    
	                    }  
	                }    
	                cursor.close();

	        return ret;    
	}   

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		// The steps nest their own transactions inside this one; on Android the outer transaction
		// commits only if every nested one was marked successful.
		db.beginTransaction();
		// Databases older than version 3 replace Catalog with CatalogInfo, add BookMarkInfo,
		// export cover images from the thumb blobs, add columns and renumber states. The later
		// checks also run, so a version 2 database gets every step in order.
		if(oldVersion < 3){
			dropOldCatalog(db);
			createCatalogInfo(db);
			createBookMarkInfo(db);
			copyBitmapFromDB2(db);
			updateTableBookInfo_DB3(db);
			updateBookState_DB3(db);
		}
		if(oldVersion < 4){
			updateTable_DB4(db);
		}
		if(oldVersion < 5){
			updateTable_DB5(db);
		}
		if(oldVersion < 6)
		{
		     createAudioEpisode(db);
		}
		// Unlike the steps above, this one tests the target version; the column checks make
		// repeating it harmless.
		if(newVersion == 7)
		{
		    updateTableBookInfoBookKind(db);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	private void updateTableBookInfoBookKind(SQLiteDatabase db){
        db.beginTransaction();
        boolean result = checkColumnExist(db,"BookInfo","bookKind");
        if(!result){
            String alterTable = "ALTER TABLE BookInfo ADD bookKind Text";
            db.execSQL(alterTable);
            
        }
        
        if(!checkColumnExist(db, "BookInfo", "bookFrom")){
            String alterTable = "ALTER TABLE BookInfo ADD bookFrom Text";
            db.execSQL(alterTable);
        }
        
        if(!checkColumnExist(db, "BookInfo", "bookDownloadUrl")){
            String alterTable = "ALTER TABLE BookInfo ADD bookDownloadUrl Text";
            db.execSQL(alterTable);
        }
        
        db.setTransactionSuccessful();
        db.endTransaction();
    }
	private void updateTable_DB4(SQLiteDatabase db)
	{
		db.beginTransaction();
		boolean result = checkColumnExist(db,"BookInfo","CurChapterId");
		if(!result)
		{
			String alterTable = "ALTER TABLE BookInfo ADD CurChapterId Text ";
			db.execSQL(alterTable);
		}
	
		if(!checkColumnExist(db, "ChapterInfo", "PlayNum"))
		{
			String alterTable = "ALTER TABLE ChapterInfo ADD PlayNum BigInt Default -1";
			db.execSQL(alterTable);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	private void updateTable_DB5(SQLiteDatabase db)
	{
		db.beginTransaction();
		boolean result = checkColumnExist(db,"BookInfo","readNumPer");
		if(!result)
		{
			String alterTable = "ALTER TABLE BookInfo ADD readNumPer int ";
			db.execSQL(alterTable);
			// readNum and readNumPer are set to zero on every row, but only when readNumPer is
			// first added.
			String sqlstr = "UPDATE BookInfo SET readNumPer=0,readNum=0";
			db.execSQL(sqlstr);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	private void updateTableBookInfo_DB3(SQLiteDatabase db)
	{
		db.beginTransaction();
		boolean result = checkColumnExist(db,"BookInfo","BookCoverPath");
		if(!result)
		{
			String alterTable = "ALTER TABLE BookInfo ADD BookCoverPath Text ";
			db.execSQL(alterTable);
		}
		
		if(!checkColumnExist(db, "BookInfo", "Downloadurl"))
		{
			String alterTable = "ALTER TABLE BookInfo ADD Downloadurl Text ";
			db.execSQL(alterTable);
		}
		
		if(!checkColumnExist(db,"BookInfo","CurChapterId"))
		{
			String alterTable = "ALTER TABLE BookInfo ADD CurChapterId Text ";
			db.execSQL(alterTable);
		}
		
		if(!checkColumnExist(db, "ChapterInfo", "PlayNum"))
		{
			String alterTable = "ALTER TABLE ChapterInfo ADD PlayNum BigInt Default -1";
			db.execSQL(alterTable);
		}
		
		if(!checkColumnExist(db, "ChapterInfo", "DownloadUrl")){
			String alterTable = "ALTER TABLE ChapterInfo ADD Downloadurl Text ";
			db.execSQL(alterTable);}
		
		String coverDir =ConstantUtil.getSDCardPath()
		+ File.separator
		+ "MicrobookRoom/Covers/";
		// Builds the path in SQL by concatenation: a bookId of 42 gets coverDir followed by
		// 42.png. This overwrites BookCoverPath on every row.
		String sql = String.format("update bookInfo set BookCoverPath='%s'||bookId||'.png'" , coverDir);
		db.execSQL(sql);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * The order keeps any row from being remapped twice: 5 becomes 0 before 2 becomes 5, and 2
	 * becomes 5 before 1 becomes 2. So old 1 ends as 2, old 2 as 5, old 5 as 0 and old 6 as 4.
	 */
	private void updateBookState_DB3(SQLiteDatabase db)
	{
		String sql = "update bookInfo set bookstate=4 where bookstate=6" ;
		db.execSQL(sql);
		sql = "update bookInfo set bookstate=0 where bookstate=5" ;
		db.execSQL(sql);
		sql = "update bookInfo set bookstate=5 where bookstate=2" ;
		db.execSQL(sql);
		sql = "update bookInfo set bookstate=2 where bookstate=1" ;
		db.execSQL(sql);
		
		sql = "update ChapterInfo set ChapterState=4 where ChapterState=6" ;
		db.execSQL(sql);
		sql = "update ChapterInfo set ChapterState=0 where ChapterState=5" ;
		db.execSQL(sql);
		sql = "update ChapterInfo set ChapterState=5 where ChapterState=2" ;
		db.execSQL(sql);
		sql = "update ChapterInfo set ChapterState=2 where ChapterState=1" ;
		db.execSQL(sql);
	}

	/**
	 * Writes each decodable thumb blob to a PNG named after its book id, replacing any existing
	 * file. Any exception ends the loop silently, so the remaining rows are skipped while the
	 * upgrade continues.
	 */
	private void copyBitmapFromDB2(SQLiteDatabase db)
	{
		Cursor cursor = null;
		try
		{
			String sql = "SELECT BookId,thumb from bookinfo ";
			cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext())
			{
				String bookId = cursor.getString(0);
				byte[] bin = cursor.getBlob(1);
				Bitmap bitmap = bin == null ? null : BitmapFactory.decodeByteArray(bin, 0, bin.length);
				if(bitmap != null)
				{
					String coverPath = ConstantUtil.getCoverPath(bookId + ".png");
					File f = new File(coverPath);
					if (f.exists()){
				        f.delete();
				    }
					try (FileOutputStream out = new FileOutputStream(f)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					}
				}
			}
		}
		catch (Exception e) {
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

	private void dropOldCatalog(SQLiteDatabase db)
	{
		String sql = "drop table Catalog";
		db.execSQL(sql);
	}

	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			// LIMIT 0 returns no rows, but the cursor still carries the column names. Any failure,
			// such as a missing table, leaves the result false.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1)
			{
				result = true;
			} else
			{
				result = false;
			}
		} 
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null && ! cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	private void createTable(SQLiteDatabase db, Map<String, String> columns,
			String tablename)
	{
		StringBuilder createtablestr = new StringBuilder();
		createtablestr.append("CREATE TABLE " + tablename + " (");
		// Columns follow HashMap iteration order, not the order in which they were put. Each
		// column gets a trailing comma and the last one is trimmed, so Id and Name give CREATE
		// TABLE T (Id INTEGER PRIMARY KEY,Name TEXT) in some order.
		Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
		String colstr = "";
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			colstr = key + " " + value + ",";

			createtablestr.append(colstr);
		}

		if (createtablestr.lastIndexOf(",") == createtablestr.length() - 1)
		{
			createtablestr.deleteCharAt(createtablestr.length() - 1);
		}
		createtablestr.append(")");

		db.execSQL(createtablestr.toString());

	}

	/**
	 * Built from the application context; later calls return the same object until closeDB clears
	 * it.
	 */
	public static DBOpenHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new DBOpenHelper(context.getApplicationContext());
		return instance;
	}

	public void closeDB()
	{
		if (instance != null)
		{

			try
			{

				// Opens the database if it is not yet open, only to close it.
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			instance = null;
		}
	}

	/**
	 * Lacks bookKind, bookFrom and bookDownloadUrl; onCreate adds those afterwards through
	 * updateTableBookInfoBookKind.
	 */
	private void createBookInfo(SQLiteDatabase db)
	{
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("Id", COL_TYPE_AUTO_ID);
		columns.put("BookId", COL_TYPE_TEXT);
		columns.put("BookName", COL_TYPE_TEXT);
		columns.put("Author", COL_TYPE_TEXT);
		columns.put("BookPath", COL_TYPE_TEXT);
		columns.put("BookCoverPath", COL_TYPE_TEXT);
		columns.put("DownloadSize", COL_TYPE_BIGINT);
		columns.put("CatalogId", COL_TYPE_INT);
		columns.put("bookType", COL_TYPE_INT);
		columns.put("readNum", COL_TYPE_INT);
		columns.put("readNumPer", COL_TYPE_INT);
		columns.put("FileSize", COL_TYPE_BIGINT);
		columns.put("RecentNo", COL_TYPE_BIGINT);
		columns.put("Intro", COL_TYPE_TEXT);
		columns.put("BookState", COL_TYPE_INT);
		columns.put("DownloadUrl", COL_TYPE_TEXT);
		columns.put("CurChapterId", COL_TYPE_TEXT);
		createTable(db, columns, "BookInfo");
	}

	private void createChapterInfo(SQLiteDatabase db)
	{
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("ID", COL_TYPE_AUTO_ID);
		columns.put("ChapterId", COL_TYPE_TEXT);
		columns.put("ChapterName", COL_TYPE_TEXT);
		columns.put("BookId", COL_TYPE_TEXT);
		columns.put("ChapterPath", COL_TYPE_TEXT);
		columns.put("ChapterState", COL_TYPE_INT);
		columns.put("FileSize", COL_TYPE_BIGINT);
		columns.put("DownloadSize", COL_TYPE_BIGINT);
		columns.put("DownloadUrl", COL_TYPE_TEXT);
		columns.put("PlayNum", COL_TYPE_INT_DEFAULT);
		createTable(db, columns, "ChapterInfo");
	}

	private void createBookMarkInfo(SQLiteDatabase db)
	{
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("ID", COL_TYPE_AUTO_ID);
		columns.put("MarkName", COL_TYPE_TEXT);
		columns.put("PageNum", COL_TYPE_INT);
		columns.put("BookId", COL_TYPE_TEXT);
		createTable(db, columns, "BookMarkInfo");
	}

	private void createCatalogInfo(SQLiteDatabase db)
	{
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("ID", COL_TYPE_AUTO_ID);
		columns.put("bookId", COL_TYPE_TEXT);
		columns.put("catalogName", COL_TYPE_TEXT);
		columns.put("level", COL_TYPE_INT);
		columns.put("ParagraphIndex", COL_TYPE_INT);
		columns.put("Offset", COL_TYPE_INT);
		columns.put("Length", COL_TYPE_INT);
		createTable(db, columns, "CatalogInfo");
	}

	private void createUserInfo(SQLiteDatabase db)
	{
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("Id", COL_TYPE_AUTO_ID);
		columns.put("UserName", COL_TYPE_TEXT);
		columns.put("UserPassword", COL_TYPE_TEXT);
		columns.put("Email", COL_TYPE_TEXT);
		columns.put("Organization", COL_TYPE_TEXT);
		createTable(db, columns, "UserInfo");
	}
	
	private void createAudioEpisode(SQLiteDatabase db)
	{
	    HashMap<String, String> columns = new HashMap<String, String>();
        columns.put("Id", COL_TYPE_AUTO_ID);
        columns.put("EpisodeId", COL_TYPE_TEXT);
        columns.put("AudioId", COL_TYPE_TEXT);
        columns.put("EpisodeName", COL_TYPE_TEXT);
        createTable(db, columns, "AudioEpisode");
	}
}
