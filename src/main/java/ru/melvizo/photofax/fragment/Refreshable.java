/*
 * Contract for a screen that can reload its content when asked.
 */
package ru.melvizo.photofax.fragment;

public interface Refreshable {

	public void refresh();
	
}
