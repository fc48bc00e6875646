/*
 * Opens the catalog entry passed as the first parameter by casting it to CatalogInfo and passing
 * it to the activity with true.
 */
package org.geometerplus.android.fbreader;

import com.ixneren.microbookroom.bean.CatalogInfo;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class GoToCatalogAction extends FBAndroidAction {
	GoToCatalogAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		CatalogInfo catalogInfo = (CatalogInfo) params[0];
		BaseActivity.goToCatalog(catalogInfo, true);
	}
}
