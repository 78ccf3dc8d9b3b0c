// Stand-in for ActionBar-PullToRefresh's OnRefreshListener: told when the user pulls to refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	void onRefreshStarted(View view);
}
