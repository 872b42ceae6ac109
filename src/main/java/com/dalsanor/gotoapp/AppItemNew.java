/*
 * Sorts a launcher entry into groups by plain substring tests on its package name and title, and
 * builds the intent that starts it. isTools, isMain and isGame test independently, so one entry
 * can match several groups, and isAllApps always answers true. hasChild sorts the child list in
 * place as a side effect.
 */
package com.dalsanor.gotoapp;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Collections;

public class AppItemNew extends AppItem {

	public AppItemNew(String title, String packageName) {
		super(title, packageName, 0);
	}

	@Override
	public boolean isAllApps() {
		return true;
	}

	public boolean isTools() {
		// Package comes first, then the lower-cased title: package "com.example" with title
		// "Dictionary" gives "com.example.dictionary". That matches the "dictionary" test, which
		// looks anywhere in the string, while every other test needs its prefix at index 0.
		String s = this.packageName + "." + this.title.toLowerCase();
		return (s.indexOf("com.android") == 0
				|| s.indexOf("com.google.android") == 0
				|| s.indexOf("android") == 0 || s.indexOf("com.amazon.mp3") == 0
				|| s.indexOf("com.amazon.avod") == 0
				|| s.indexOf("com.amazon.photos") == 0
				|| s.indexOf("com.yahoo") == 0
				|| s.indexOf("com.better") == 0
				|| s.indexOf("com.microsoft") == 0 || s.indexOf("dictionary") != -1);
	}

	@Override
	public boolean isMain() {
		// Any com.google package counts, but com.google.code is excluded even when another test
		// matches.
		return (this.packageName.indexOf("com.google") == 0
				|| this.packageName.indexOf(".browser") != -1
				|| this.packageName.indexOf(".camera") != -1
				|| this.packageName.indexOf(".npr.") != -1
				|| this.packageName.indexOf(".news.") != -1
				|| this.packageName.indexOf("com.cooliris") != -1
				|| this.packageName.indexOf("com.amazon") != -1
				|| this.packageName.indexOf("newswidget") != -1 || this.packageName
				.indexOf(".android.vending") != -1)
				&& this.packageName.indexOf("com.google.code") == -1;
	}

	@Override
	public boolean isGame() {
		// Tests match anywhere in the joined string, so titles like "Fish Facts" or "Word Editor"
		// also count as games.
		String s = this.title.toLowerCase() + "." + this.packageName;
		return (s.indexOf("game") != -1 || s.indexOf("chess") != -1
				|| s.indexOf("solitair") != -1 || s.indexOf("maze") != -1
				|| s.indexOf("dart") != -1 || s.indexOf("ball") != -1
				|| s.indexOf("tictac") != -1 || s.indexOf("jewel") != -1
				|| s.indexOf("labyrinth") != -1 || s.indexOf("fish") != -1
				|| s.indexOf("sudoku") != -1 || s.indexOf("toss") != -1
				|| s.indexOf("rubik") != -1 || s.indexOf("bubble") != -1
				|| s.indexOf("tetris") != -1 || s.indexOf("checkers") != -1
				|| s.indexOf("chess") != -1 || s.indexOf("chopper") != -1
				|| s.indexOf("bluesky") != -1 || s.indexOf("pokeamole") != -1
				|| s.indexOf("sliceit") != -1 || s.indexOf("thumbplay") != -1
				|| s.indexOf("pacificwings") != -1 || s.indexOf("word") != -1
				|| s.indexOf("carrom") != -1 || s.indexOf("jump") != -1
				|| s.indexOf(".rovio.") != -1 || s.indexOf("game") != -1 || s
					.indexOf(".appspot.") != -1);
	}

	@Override
	public boolean hasChild() {
		boolean hasChild = !childApps.isEmpty();
		if (hasChild) {
			// Sorting in place needs the elements of childApps to be mutually comparable.
			Collections.sort(childApps);
		}
		return hasChild;
	}

	@Override
	public boolean showChild() {
		return this.showChild == 1;
	}

	public final void createIntent(final ComponentName component, final int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		// setFlags replaces any earlier flags, so launchFlags must hold every flag the launch
		// needs.
		intent.setFlags(launchFlags);
	}

}
