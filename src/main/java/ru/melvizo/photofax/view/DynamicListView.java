/*
 * Lets a ListView's rows be reordered by dragging. A press that lands on the visible handle of an
 * ItemDocView row is intercepted and records that row's position. Moves then swap the row through
 * the shared data list and refresh the adapter, and the release clears the state and calls the
 * listener. setDataList must receive the same list the adapter shows, and dragging stays off until
 * setEnableDragging(true).
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import ru.melvizo.photofax.dao.ItemDoc;

/**
 * List of pages that can be reordered by dragging a row by its handle
 * (ItemDocView.getImageDeposeView). The data list is the one the adapter shows and is reordered
 * in place.
 */
public class DynamicListView extends ListView {

	private List<ItemDoc> dataList;
	private boolean dragEnabled;
	private DraggingListener draggingListener;
	/**
	 * Position of the dragged row in dataList, -1 when nothing is dragged.
	 */
	private int mobilePosition = -1;

	public interface DraggingListener {
		/**
		 * Called when a drag ends; the data list holds the new order.
		 */
		public void saveItemPositions();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataList(List<ItemDoc> list) {
		dataList = list;
	}

	public void setEnableDragging(boolean enable) {
		dragEnabled = enable;
		// Turning dragging off mid-gesture drops the drag, so later events go to normal ListView
		// handling.
		if (!enable) mobilePosition = -1;
	}

	public void setDraggingListener(DraggingListener listener) {
		draggingListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press on a row's handle takes the gesture away from the row and from scrolling.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag, scrolling and clicks keep their ListView behaviour. During a drag every
		// event is consumed here, including the ACTION_DOWN delivered after the intercept.
		if (mobilePosition < 0) return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int y = (int) ev.getY();
			int position = pointToPosition((int) ev.getX(), y);
			// INVALID_POSITION over gaps, and positions at or past the list size such as footers,
			// are ignored, so the row waits until the finger reaches a data row.
			if (position != INVALID_POSITION && position != mobilePosition && position < dataList.size()) {
				// One step at a time, so the rows passed over keep their order.
				int step = position > mobilePosition ? 1 : -1;
				// Dragging from 1 to 4 swaps (1,2), (2,3) and (3,4), so the row lands at 4 and
				// rows 2 to 4 each move up one. The loop leaves mobilePosition equal to position.
				for (; mobilePosition != position; mobilePosition += step)
					Collections.swap(dataList, mobilePosition, mobilePosition + step);
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
			// Near the top or bottom edge the list scrolls so far rows can be reached.
			int edge = getHeight() / 8;
			// With a height of 800 the edge bands are 100 px high, and each move inside one
			// scrolls 100 px.
			if (y < edge)
				smoothScrollBy(-edge, 0);
			else if (y > getHeight() - edge)
				smoothScrollBy(edge, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mobilePosition = -1;
			// Called on every release or cancel, even when no row moved.
			if (draggingListener != null) draggingListener.saveItemPositions();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts dragging the row under the point when the point lies on its visible handle.
	 */
	private boolean startDrag(int x, int y) {
		if (!dragEnabled || dataList == null) return false;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || position >= dataList.size()) return false;
		// Child indexes count from the first visible row, so position 12 with 10 first visible is
		// child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		if (!(row instanceof ItemDocView)) return false;
		View handle = ((ItemDocView) row).getImageDeposeView();
		if (handle == null || handle.getVisibility() != View.VISIBLE) return false;
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		// The drawing rect is in the handle's own coordinates. Converting it to list coordinates
		// lets it be compared with the touch point.
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains(x, y)) return false;
		mobilePosition = position;
		return true;
	}
}
