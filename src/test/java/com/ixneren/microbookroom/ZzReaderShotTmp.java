package com.ixneren.microbookroom;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.geometerplus.android.fbreader.FBReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZzReaderShotTmp {
	@Test
	public void shots() throws Exception {
		EbookReadingTest t = new EbookReadingTest();
		t.setUp();
		java.lang.reflect.Method book = EbookReadingTest.class.getDeclaredMethod("book", String.class, java.io.File.class, boolean.class);
		java.lang.reflect.Method epub = EbookReadingTest.class.getDeclaredMethod("epub", String.class);
		java.lang.reflect.Method open = EbookReadingTest.class.getDeclaredMethod("open", com.ixneren.microbookroom.bean.BookInfo.class);
		book.setAccessible(true); epub.setAccessible(true); open.setAccessible(true);
		Object info = book.invoke(t, "9", epub.invoke(t, "9.epub"), false);
		FBReader r = ((org.robolectric.android.controller.ActivityController<FBReader>) open.invoke(t, info)).get();
		save(r, "1");
		r.showMenuBottom(); r.showSettingsPopu();
		r.findViewById(R.id.bt_screen_background_style02).performClick();
		save(r, "2");
		r.findViewById(R.id.bt_directory_bookmark).performClick();
		com.ixneren.microbookroom.activity.BookCatalogsActivity c = Robolectric.buildActivity(com.ixneren.microbookroom.activity.BookCatalogsActivity.class, shadowOf(r).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		save(c, "3");
	}
	void save(android.app.Activity a, String n) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/shots/" + n + ".png"));
	}
}
