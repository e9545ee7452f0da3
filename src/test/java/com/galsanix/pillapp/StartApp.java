package com.galsanix.pillapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the dashboard shows.
 * The host's part only: Android creates MyContentProvider at process start, so this does too.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Robolectric.setupContentProvider(MyContentProvider.class, "com.galsanix.pillapp.provider");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + main.getTitle() + " ==");
		print(main.getWindow().getDecorView().findViewById(android.R.id.content));
		Menu menu = shadowOf(main).getOptionsMenu();
		System.out.println("-- menu --");
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  " + menu.getItem(i).getTitle());
		}
	}

	private static void print(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + ((TextView) v).getText() + "]");
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
