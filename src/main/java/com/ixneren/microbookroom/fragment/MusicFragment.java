/*
 * Abstract fragment base whose subclasses must implement refreshView.
 */
package com.ixneren.microbookroom.fragment;

import android.support.v4.app.Fragment;

public abstract class MusicFragment extends Fragment {

	public abstract void refreshView();
}
