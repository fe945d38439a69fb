/*
 * Robolectric tests for the UIKit-style view layer. They cover a table controller filled from a
 * data source with taps passed to a delegate, and frames and centres applied at layout. They also
 * cover the modal flag carried through started intents, closing a chain of modal screens, and a
 * switch's click listener.
 */
package eu.ixnoria.lib.uikit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.foundation.NSIndexPath;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UIKitTest {

	/**
	 * Collects visible TextView texts in depth-first child order, empty ones included. Only each
	 * view's own visibility is checked, not its parents'.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void tableControllerShowsSectionHeadersAndRowsAndPassesTapToDelegate() {
		// The activity is only created here. Data source and delegate are set on the table before
		// start, resume and visible show it.
		ActivityController<UITableViewController> c = Robolectric.buildActivity(UITableViewController.class).create();
		final UITableViewController vc = c.get();
		final List<UITableViewCell> cells = new ArrayList<>();
		final NSIndexPath[] tapped = new NSIndexPath[1];
		vc.setContentView();
		vc.tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfSectionsInTableView() { return 2; }
			public int numberOfRowsInSection(int section) { return section == 0 ? 2 : 1; }
			// Section 1 has an empty title, and no header text appears for it in the expected
			// list.
			public String titleForHeaderInSection(int section) { return section == 0 ? "Board" : ""; }
			public View cellForRowAtIndexPath(NSIndexPath ip) {
				UITableViewCell cell = new UITableViewDefaultCell(vc);
				cell.textLabel.setText("row " + ip.section() + "." + ip.row());
				cells.add(cell);
				return cell;
			}
		});
		vc.tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView t, View cell, NSIndexPath ip) { tapped[0] = ip; }
		});
		c.start().resume().visible();
		List<String> shown = new ArrayList<>();
		texts(vc.tableView, shown);
		assertEquals(List.of("Board", "row 0.0", "row 0.1", "row 1.0"), shown);

		// Cells are recorded in the order they were made, so the third one is row 1.0. Clicking it
		// reaches the delegate with that index path.
		cells.get(2).performClick();
		assertEquals(1, tapped[0].section());
		assertEquals(0, tapped[0].row());
	}

	@Test
	public void framesPlaceAndCentreViews() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		UIView parent = new UIView(a);
		UIView child = new UIView(a);
		Button button = new Button(a);
		parent.addSubview(child);
		parent.addSubview(button);
		// setCenter keeps the frame size and moves the origin to the centre minus half the size:
		// 200 - 100/2 = 150 and 100 - 50/2 = 75. The 40x30 button centred on (100, 300) gets
		// origin (80, 285).
		UIView.setFrame(child, 10, 20, 100, 50);
		UIView.setCenter(child, 200, 100);
		UIView.setFrame(button, 0, 0, 40, 30);
		UIView.setCenter(button, CGPoint.Make(100, 300));
		assertEquals(150, child.frame.origin.x, 0);
		assertEquals(75, child.frame.origin.y, 0);
		assertEquals(100, child.frame.size.x, 0);
		assertEquals(300, UIView.center(button).y, 0);

		// Laying out the parent turns these frames into the children's real positions and sizes,
		// for a plain Button as well as a UIView.
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 400);
		assertEquals(150, child.getLeft());
		assertEquals(75, child.getTop());
		assertEquals(50, child.getHeight());
		assertEquals(80, button.getLeft());
		assertEquals(285, button.getTop());
		assertEquals(40, button.getWidth());
	}

	@Test
	public void pushIntentAndPushModalIntentStartTheNextScreenAndAModalOneKnowsIt() {
		UIViewController main = Robolectric.buildActivity(UIViewController.class).setup().get();
		main.pushIntent(new Intent(main, UITableViewController.class));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UITableViewController.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(UITableViewController.class, next).setup().get().isModal);

		main.pushModalIntent(new Intent(main, UIViewController.class));
		UIViewController modal = Robolectric.buildActivity(UIViewController.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(modal.isModal);
	}

	@Test
	public void dismissModalViewControllerClosesTheModalStack() {
		UIViewController main = Robolectric.buildActivity(UIViewController.class).setup().get();
		main.pushModalIntent(new Intent(main, UIViewController.class));
		UIViewController modal = Robolectric.buildActivity(UIViewController.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A screen pushed with plain pushIntent from a modal screen is modal too.
		modal.pushIntent(new Intent(modal, UIViewController.class));
		Intent pushed = shadowOf(modal).getNextStartedActivity();
		UIViewController inner = Robolectric.buildActivity(UIViewController.class, pushed).setup().get();
		assertTrue(inner.isModal);

		inner.dismissModalViewController();
		assertTrue(inner.isFinishing());
		// The inner screen's result is handed back to the modal screen as Android would. The modal
		// then finishes as well with RESULT_CANCELED, while the non-modal main screen stays open.
		shadowOf(modal).receiveResult(pushed, shadowOf(inner).getResultCode(), null);
		assertTrue(modal.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(modal).getResultCode());
		assertFalse(main.isFinishing());
	}

	@Test
	public void switchListenerSeesTheNewState() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final UISwitch sw = new UISwitch(a);
		final List<Boolean> seen = new ArrayList<>();
		// The switch is off before the listener is set. The click turns it on, so the listener
		// sees true; the later setOn(false) does not call the listener.
		sw.setOn(false);
		sw.setOnClickListener(v -> seen.add(sw.isOn()));
		sw.performClick();
		sw.setOn(false);
		assertEquals(List.of(true), seen);
	}
}
