package eu.ixnoria.lib.uikit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNToast;

import java.util.ArrayList;

/**
 * A screen. onCreate makes the content: view, which fills the screen above the toolbar (a child
 * added without layout params fills it too), and the toolbar, hidden until shown. setContentView()
 * puts them on the screen.
 *
 * A screen started with pushModalIntent is modal, and so is every screen pushed from a modal one.
 * dismissModalViewController closes the screens of a modal stack down to and including the one
 * that pushModalIntent started.
 */
public class UIViewController extends Activity
{
	/** Whether a screen started without this framework's extras is modal. */
	public static boolean static_isModal;

	private static final String EXTRA_MODAL = "eu.ixnoria.lib.uikit.modal";
	private static final String EXTRA_MODAL_ROOT = "eu.ixnoria.lib.uikit.modalRoot";
	private static final int REQUEST_PUSH = 0x55C0;
	private static final int RESULT_DISMISS_MODAL = RESULT_FIRST_USER + 0x55C0;

	public UIViewController uivc_this;
	public RelativeLayout contentView;
	public RelativeLayout view;
	public UIToolbar toolbar;
	public int tag;
	public boolean isModal;
	private boolean isModalRoot;
	private boolean pushed;
	private MNToast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MNKit.setActivity(this);
		uivc_this = this;
		isModal = getIntent().getBooleanExtra(EXTRA_MODAL, static_isModal);
		isModalRoot = getIntent().getBooleanExtra(EXTRA_MODAL_ROOT, false);

		contentView = new RelativeLayout(this);
		toolbar = new UIToolbar(this);
		toolbar.setId(View.generateViewId());
		toolbar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MNDisplay.toolbarHeight);
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentView.addView(toolbar, toolbarParams);

		view = new RelativeLayout(this) {
			@Override
			protected RelativeLayout.LayoutParams generateDefaultLayoutParams() {
				return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			}
		};
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		viewParams.addRule(RelativeLayout.ABOVE, toolbar.getId());
		contentView.addView(view, viewParams);
	}

	/** Puts view and toolbar on the screen. */
	public void setContentView()
	{
		setContentView(contentView);
	}

	public void setToolbarItems(ArrayList<View> items)
	{
		toolbar.setToolbarItems(items);
	}

	// {{{ navigation

	public void pushIntent(Intent intent)
	{
		intent.putExtra(EXTRA_MODAL, isModal);
		startActivityForResult(intent, REQUEST_PUSH);
	}

	public void pushModalIntent(Intent intent)
	{
		intent.putExtra(EXTRA_MODAL, true);
		intent.putExtra(EXTRA_MODAL_ROOT, true);
		startActivityForResult(intent, REQUEST_PUSH);
	}

	public void popViewController()
	{
		finish();
	}

	public void dismissModalViewController()
	{
		if (!isModalRoot)
			setResult(RESULT_DISMISS_MODAL);
		finish();
	}

	/** A screen of a modal stack closes when the one it pushed was closed by dismissModalViewController. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PUSH && resultCode == RESULT_DISMISS_MODAL && isModal)
			dismissModalViewController();
		super.onActivityResult(requestCode, resultCode, data);
	}

	// }}}
	// {{{ toast

	/** Shows the toast and keeps it until clearToast or the next setToast. */
	public void setToast(MNToast toast)
	{
		clearToast();
		this.toast = toast;
		toast.show();
	}

	public void clearToast()
	{
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}

	// }}}
	// {{{ screen

	/** Lays the screen out for the configuration; subclasses place their views after calling it. */
	public void configureScreen(Configuration configuration)
	{
		toolbar.getLayoutParams().height = MNDisplay.toolbarHeight;
		contentView.requestLayout();
	}

	public void configureScreen()
	{
		configureScreen(getResources().getConfiguration());
	}

	/** Called each time the screen comes to the front. */
	public void viewDidAppear()
	{
	}

	/** Called when the screen leaves the front. */
	public void viewDidDisappear()
	{
	}

	/** Called once, the first time the screen has appeared after being pushed. */
	public void viewDidPush()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		viewDidAppear();
		if (!pushed)
		{
			pushed = true;
			viewDidPush();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		viewDidDisappear();
	}

	// }}}
}
