/*
 * Builds the table by asking the data source for sections, headers and cells and stacking them in
 * a vertical layout inside a scroll view. The loaded flag delays the build until the table is
 * attached to a window, and setDataSource rebuilds at once if it already is. Rows allowed to swipe
 * are wrapped in a SwipeRow, which keeps the menu buttons under the cell and slides the cell by
 * touch. Those rows share openRow, so opening one closes another, and each rebuild clears it.
 */
package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import eu.ixnoria.lib.foundation.NSIndexPath;

/**
 * A scrolling list of sections, each a header (when its title is not empty) and its rows, as the
 * data source gives them. A tap on a row that has no click listener of its own goes to the
 * delegate. With a menu creator, a row the data source allows can be swiped left to uncover the
 * menu. The rows are built when the table first comes on screen and again at each reloadData.
 */
public class UITableView extends UIView
{
	private UITableViewDataSource dataSource;
	private UITableViewDelegate delegate;
	private SwipeMenuCreator menuCreator;
	private final LinearLayout rows;
	private boolean loaded;
	private SwipeRow openRow;

	public UITableView(Context context)
	{
		super(context);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Overriding the intrinsic height makes each divider between rows one pixel high.
		rows.setDividerDrawable(new ColorDrawable(0xFFC8C7CC) {
			@Override
			public int getIntrinsicHeight() {
				return 1;
			}
		});
		rows.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(rows);
		addView(scrollView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setDataSource(UITableViewDataSource dataSource)
	{
		this.dataSource = dataSource;
		// Clearing loaded lets the next attachment build the rows if the table is not on screen
		// yet.
		loaded = false;
		if (isAttachedToWindow())
			reloadData();
	}

	public void setDelegate(UITableViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator)
	{
		this.menuCreator = menuCreator;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!loaded)
			reloadData();
	}

	/** Asks the data source again for everything and builds every row anew. */
	public void reloadData()
	{
		// Set before the null check, so a table with no data source is not rebuilt when it is
		// attached.
		loaded = true;
		rows.removeAllViews();
		// The old swipe rows are gone, so none of them may stay as the open one.
		openRow = null;
		if (dataSource == null)
			return;
		int sections = dataSource.numberOfSectionsInTableView();
		for (int section = 0; section < sections; section++)
		{
			String title = dataSource.titleForHeaderInSection(section);
			if (title != null && title.length() > 0)
				rows.addView(header(title));
			int n = dataSource.numberOfRowsInSection(section);
			for (int row = 0; row < n; row++)
			{
				final NSIndexPath indexPath = NSIndexPath.indexPathForRow_inSection(row, section);
				View cell = dataSource.cellForRowAtIndexPath(indexPath);
				if (cell == null)
					continue;
				// A view has one parent, so a cell still held elsewhere is taken out first.
				if (cell.getParent() instanceof ViewGroup)
					((ViewGroup) cell.getParent()).removeView(cell);
				// A cell's own listener is kept. The delegate is read at tap time, so a later
				// setDelegate still receives taps.
				if (!cell.hasOnClickListeners())
				{
					cell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (delegate != null)
								delegate.didSelectRowAtIndexPath(UITableView.this, v, indexPath);
						}
					});
				}
				View rowView = cell;
				if (menuCreator != null && dataSource.isSwipeEnabledRowAtIndexPath(indexPath))
					rowView = new SwipeRow(cell, indexPath);
				rows.addView(rowView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/** The number of rows over all sections, as the data source gives it now. */
	int numberOfRows()
	{
		// Counts what the data source says now, so cells it returns as null still count.
		int count = 0;
		if (dataSource != null)
			for (int section = 0; section < dataSource.numberOfSectionsInTableView(); section++)
				count += dataSource.numberOfRowsInSection(section);
		return count;
	}

	private View header(String title)
	{
		float density = getResources().getDisplayMetrics().density;
		TextView label = new TextView(getContext());
		label.setText(title);
		label.setTextColor(0xFF6D6D72);
		label.setTextSize(14);
		// Sizes are in dp: at density 2, the padding is 30 pixels at the sides, 48 on top and 12
		// below.
		label.setPadding(Math.round(15 * density), Math.round(24 * density), Math.round(15 * density), Math.round(6 * density));
		return label;
	}

	/** A row over its swipe menu: a drag to the left slides the row away from the menu. */
	private class SwipeRow extends FrameLayout
	{
		private final View cell;
		private int menuWidth;
		private float downX, downY, startX;
		private boolean dragging;
		private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		SwipeRow(View cell, final NSIndexPath indexPath)
		{
			super(UITableView.this.getContext());
			this.cell = cell;
			SwipeMenu menu = new SwipeMenu();
			menuCreator.create(menu);
			LinearLayout menuView = new LinearLayout(getContext());
			for (int i = 0; i < menu.getMenuItems().size(); i++)
			{
				SwipeMenuItem item = menu.getMenuItems().get(i);
				ImageView button = new ImageView(getContext());
				button.setBackground(item.getBackground());
				button.setImageDrawable(item.getIcon());
				button.setScaleType(ImageView.ScaleType.CENTER);
				final int index = i;
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						close();
						if (delegate != null)
							delegate.didSelectSwipeMenuAtIndexPath(UITableView.this, indexPath, index);
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				// Example: items 90 and 120 wide make a 210 menu, the furthest the cell can slide.
				menuWidth += item.getWidth();
			}
			// Added before the cell, so the cell draws over it and hides it until slid.
			addView(menuView, new FrameLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
			addView(cell, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				startX = cell.getTranslationX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - downX;
				// A drag starts only past the slop and when the move is more horizontal than
				// vertical, which leaves vertical moves to the scroll view.
				if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY))
				{
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			// Once this is true, the rest of the gesture goes to onTouchEvent.
			return dragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				onInterceptTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				float x = startX + event.getX() - downX;
				// Clamped: with a 210 menu, a finger moved 300 to the left stops the cell at -210,
				// and any move right stops it at 0.
				cell.setTranslationX(Math.max(-menuWidth, Math.min(0, x)));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Integer halving: with a 210 menu, a release left of -105 opens the row, and
				// otherwise it closes.
				if (cell.getTranslationX() < -menuWidth / 2)
					open();
				else
					close();
				dragging = false;
				break;
			}
			return true;
		}

		void open()
		{
			// Closing any other open row first keeps at most one open.
			if (openRow != null && openRow != this)
				openRow.close();
			openRow = this;
			cell.animate().translationX(-menuWidth).setDuration(150);
		}

		void close()
		{
			if (openRow == this)
				openRow = null;
			cell.animate().translationX(0).setDuration(150);
		}
	}
}
