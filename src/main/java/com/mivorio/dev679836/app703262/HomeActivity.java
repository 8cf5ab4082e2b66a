/*
 * Builds the launcher screen in code. It reads the activities the package declares, skips its own
 * class, and lists the others by label. Tapping a row starts the activity whose class name sits at
 * the same index in screens. Both lists are filled in the same loop, so adapter positions and
 * screen indexes always match.
 */
package com.mivorio.dev679836.app703262;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the app's screens by title; choosing one opens it. */
public class HomeActivity extends AppCompatActivity {
	/**
	 * Class names in the same order as the titles handed to the adapter; a row's position indexes
	 * both.
	 */
	private final List<String> screens = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<String>();
		try {
			ActivityInfo[] activities = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// Leaves the launcher out so it does not list itself.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info.name);
					titles.add(info.loadLabel(getPackageManager()).toString());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
		toolbar.setTitleTextColor(0xFFFFFFFF);
		root.addView(toolbar);
		setSupportActionBar(toolbar);
		ListView list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.home_empty);
		empty.setPadding(32, 32, 32, 32);
		root.addView(empty);
		// The empty text shows only while the adapter has no rows, for example when this is the
		// package's only activity.
		list.setEmptyView(empty);
		root.addView(list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ComponentName takes its package from this context, so the class name resolves
				// within the app.
				startActivity(new Intent().setComponent(new ComponentName(HomeActivity.this, screens.get(position))));
			}
		});
		setContentView(root);
	}
}
