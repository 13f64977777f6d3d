/*
 * Builds the launcher list in code: one row per entry of SCREENS, showing the matching title, then
 * a last row for the store link. A tap starts the screen at that position or runs Market225297.
 */
package com.mivorio.dev695794.app748930;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen and the app's start: lists the screens and the store link. */
public class activity_000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/** The screens, in the order shown, with their titles. */
	static final Class<?>[] SCREENS = {Audio266401.class, Audio266402.class, Audio266403.class, Audio266406.class, Audio266408.class, Audio266410.class, Audio266412.class};
	/**
	 * Must keep the same length and order as SCREENS, since onCreate looks up each title by the
	 * same index.
	 */
	private static final int[] SCREEN_TITLES = {R.string.Audio266401_activity_title, R.string.Audio266402_activity_title, R.string.Audio266403_activity_title, R.string.Audio266406_activity_title, R.string.Audio266408_activity_title, R.string.Audio266410_activity_title, R.string.Audio266412_activity_title};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] entries = new String[SCREENS.length + 1];
		for (int i = 0; i < SCREENS.length; i++) {
			entries[i] = getString(SCREEN_TITLES[i]);
		}
		// The extra slot at index SCREENS.length holds the store row; with seven screens it is row
		// 7.
		entries[SCREENS.length] = getString(R.string.Market225297_title);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Positions 0 to SCREENS.length - 1 open screens, and any higher position is the store
		// row.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Market225297().runIntent(this);
		}
	}
}
