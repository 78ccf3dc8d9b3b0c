/*
 * Keeps an action bar menu filled with the menu resource of the current MenuMode. The constructor
 * inflates at once, and setMode only records a new mode and posts a clear and re-inflate to a
 * Handler.
 */
package ru.melvizo.photofax.controller;

import android.os.Handler;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import ru.melvizo.photofax.R;

public class MenuController {

	private Menu menu;
	private MenuInflater inflater;
	private MenuMode mode;
	/**
	 * Bound to the thread that builds the controller, and refreshMenu's work runs on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Each mode names the menu resource to inflate, and NONE carries 0.
	 */
	public enum MenuMode {
		LIST_BASE(R.menu.list_base_menu),
		LIST_LOGIN(R.menu.list_login_menu),
		LIST_SELECTED(R.menu.list_selected_menu),
		DOC_BASE(R.menu.doc_base_menu),
		DOC_TRASH(R.menu.doc_trash_menu),
		DOC_ARCHIVE(R.menu.doc_archive_menu),
		DOC_EDIT(R.menu.doc_edit_menu),
		PAGE_BASE(R.menu.page_base_menu),
		LIST_TRASH(R.menu.list_basket_menu),
		LIST_ARCHIVE(R.menu.list_archive_menu),
		NONE(0);
		
		private int menuResId;
		
		MenuMode (int menuResId) {
			this.menuResId = menuResId;
		}
		
		public int getMenuResId() {
			return menuResId;
		}
	}
	
	public MenuController (Menu menu, MenuInflater inflater, MenuMode mode) {
		this.menu = menu;
		this.inflater = inflater;
		this.mode = mode;
		// The constructor inflates at once. Later mode changes are applied later through the
		// handler. NONE has no menu resource and leaves the menu empty.
		this.menu.clear();
		if (this.mode != MenuMode.NONE)
			inflater.inflate(this.mode.getMenuResId(), this.menu);
	}

	public void clearMenu() {
		menu.clear();
	}

	private void refreshMenu() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Clearing first keeps items from the previous mode from piling up next to the new
				// ones.
				menu.clear();
				if (mode != MenuMode.NONE)
					inflater.inflate(mode.getMenuResId(), menu);
			}
		});
	}

	public void setMode(MenuMode mode) {

		// Setting the same mode again is a no-op. The runnable reads the field when it runs, so
		// quick changes inflate the latest mode.
		if (this.mode != mode) {
			this.mode = mode;
			refreshMenu();
		}
	}
}
