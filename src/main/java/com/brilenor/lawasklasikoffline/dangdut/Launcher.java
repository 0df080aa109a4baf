/*
 * Lists the strings of launcher_titles and, on a tap, starts the activity whose class name sits at
 * the same index of launcher_classes.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by their titles and opens the one tapped.
 */
public class Launcher extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.launcher_classes);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The two arrays must line up index for index; if launcher_classes is shorter,
				// tapping a row past its end throws.
				startActivity(new Intent().setClassName(Launcher.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
