/*
 * Screen for choosing how the pieces are oriented: four OrientationView previews, one per option 0
 * to 3, in a grid, with the chosen option highlighted and saved in Settings.piecesOrientation. A
 * Timer fires once a second and posts to the main-thread Handler, which flips dir and lets every
 * preview show the other side's turn. configureScreen sizes the previews from the display size and
 * orientation and sets the column count; it runs when the view appears and on each configuration
 * change.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

import java.util.Timer;
import java.util.TimerTask;

public class OrientationViewController extends UIViewController implements OrientationDelegate {
   	private byte ____ANDROID_APP_ACTIVITY____;
   	private boolean dir;
	/**
	 * Created on the main thread, so runnables posted from the Timer's own thread run where the
	 * views may be changed.
	 */
	private final Handler mHandler = new Handler();
	private Timer clockTimer;
	/**
	 * Each tick flips dir; starting from true, the first tick makes it false.
	 */
	private final Runnable timerFired = new Runnable() {
		public void run() {
			dir = !dir;
			
			for (int i=0; i<NUM; i++) {
				ov[i].direction(dir);
			}
		}
	};
	private final int NUM = 4;
    private OrientationView[] ov = new OrientationView[NUM];
    private int[] colors = new int[2];
    private GridView gridview; 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		colors[0] = 0xffaaaaaa;
		colors[1] = 0xff999999;
		
	    view.setBackgroundColor(0xffbbbbbb);
		for (int i=0; i<NUM; i++) {
			ov[i] = new OrientationView(this, i);
			ov[i].delegate = this;
			ov[i].setBackgroundColor(colors[1]);
		}

	    gridview = new GridView(this);
		gridview.setNumColumns(2);
		// The array of NUM nulls only fixes the count at four; getView ignores convertView and
		// always returns the prebuilt preview for that position.
		gridview.setAdapter(new ArrayAdapter<View>(this, 0, new View[NUM]) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return ov[position];
			}
		});
		view.addView(gridview);

		dir = true;
		// Settings.piecesOrientation must be 0 to 3, or indexing ov throws.
		pushed(Settings.piecesOrientation);
        // width and height are still 0 here; configureScreen lays the previews out again with real
        // sizes.
        configureView();
		
        setContentView();
    	ActionBar actionbar = getActionBar();
    	actionbar.setSubtitle(R.string.kLoc_Pieces_orientation);
    	actionbar.setDisplayShowTitleEnabled(true);

	 	toolbar.setVisibility(View.GONE);

	 	clockTimer = new Timer();
		TimerTask ttPlay = new TimerTask() {
			public void run() {
				mHandler.post(timerFired);
			}
		};
		// First tick at once, then every 1000 ms.
		clockTimer.schedule(ttPlay, 0, 1000);
	}
	@Override
	protected void onDestroy() {
		// The timer thread would go on posting ticks to the views of this closed screen.
		clockTimer.cancel();
		super.onDestroy();
	}
	private void configureView() {
		for (int i=0; i<NUM; i++) {
			ov[i].configureView();
		}
		for (int i=0; i<NUM; i++) {
			ov[i].direction(dir);
		}
	 	
	}
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("Tjesgames", "ROTATE");

	    configureScreen(newConfig);
    }
	/**
	 * Splits the usable height (display minus navbar) among the cells: e.g. portrait 1080 by 1920
	 * with no navbar gives 540 by 960 cells in 2 columns, landscape gives width/4 by full height
	 * in 4 columns; other orientation values leave both 0. The closing timerFired.run flips dir
	 * once more and puts circles and pieces back after configureView reset them.
	 */
	public void configureScreen(Configuration config) {
	    super.configureScreen(config);
	    int width = MNDisplay.getWidth();
	    int height = MNDisplay.getHeight() - MNDisplay.navbarHeight;
	    int wi = 0;
	    int hi = 0;
	    
	    switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			wi = width/4;
			hi = height;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			wi = width/2;
			hi = height/2;
			break;
	    }

 		Log.v("Tjesgames", "width = " + wi + " height = " + hi);
	    for (int i=0; i<NUM; i++) {
	    	ov[i].width = wi;
	    	ov[i].height = hi;
	    	ov[i].configureView();
	    }
	    
 	    switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			gridview.setNumColumns(4);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			gridview.setNumColumns(2);
			break;
        }
    	timerFired.run();
	}
	public void viewDidAppear() {
	    Configuration config = getResources().getConfiguration();
	    configureScreen(config);
	}
	/**
	 * Saves the choice, resets every cell to colors[0], then marks the chosen one with colors[1];
	 * the constructor loop's colors[1] is thus overwritten on creation.
	 */
	public void pushed(int nr) {
		Settings.piecesOrientation = nr;
		for (int i=0; i<NUM; i++) {
			ov[i].setBackgroundColor(colors[0]);
		}
		ov[Settings.piecesOrientation].setBackgroundColor(colors[1]);
	}
}
