/*
 * Activity for the seek chart: it builds a container with a FICSSearchView sized to the screen
 * below the action bar, registers itself in FICSMainViewController so the ficsHandle* callbacks
 * reach it, and asks the server for seek info. The action bar has three icon items that switch the
 * chart page, disabling the current page's item, and an add item that opens the challenge screen.
 * Ads created and cleared are mirrored in a local list.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

public class FICSSeeksViewController extends UIViewController {
	private FICSSearchView searchView;
	private UIView v;
	/**
	 * Gets each ad passed to ficsHandleCreateAd and is emptied by ficsHandleClearAds;
	 * ficsHandleRemoveAd leaves it unchanged.
	 */
	private NSMutableArray<FICSAd> ads;
	/**
	 * Index i is the item that selects chart page i.
	 */
	private MenuItem[] menuItem_Page = new MenuItem[3];
	private MenuItem addMenuItem;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        view.setBackgroundColor(0xffdddddd);
        
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Play);

        this.ads = new NSMutableArray<>();
        
        // The views must exist before configureScreen, which sets the chart frame and then reads
        // that frame's height in toPortrait or toLandscape.
        this.initScreen();
    	this.setContentView();
        
		Configuration config = getResources().getConfiguration();
        this.configureScreen(config);
        
    	// Registration comes before the seekinfo request is written, so this activity is already
    	// the target when ads begin to arrive.
    	FICSMainViewController.seeksActivity = this;
    	// Asks again for the seeks: those sent while this screen was closed were not kept.
    	FICS.fics.do_write("1 iset seekinfo 1\n");
	}
	
    /**
     * Uses menuItem_Page, so it works only after onCreateOptionsMenu has filled the array.
     */
    private void handlePage(int page) {
    	searchView.toPage(page);
    	for (int i = 0; i < 3; ++i) {
    		menuItem_Page[i].setEnabled(i != page);
    	}
    }
    
    private void handleAdd() {
    	Intent intent = new Intent(this, FICSChallengeViewController.class);
    	this.pushIntent(intent);
    	
    }
    
    public void initScreen() {
        v = new UIView(this);
        view.addView(v);
        
        searchView = new FICSSearchView(this);
        v.addView(searchView);
    }
    
    @Override public void configureScreen(Configuration config) {
    	super.configureScreen(config);
    	
    	int w = MNDisplay.getWidth();
    	// Height leaves out the action bar so the chart fills only the space below it.
    	int h = MNDisplay.getHeight() - MNDisplay.actionBarHeight;
    	
    	// Both orientations get the same frame; any other orientation value leaves the frame and
    	// chart geometry as they were.
    	switch (config.orientation) {
    	case Configuration.ORIENTATION_PORTRAIT:
    		UIView.setFrame(searchView, 0, 0, w, h);
    		searchView.toPortrait();
    		break;
    	case Configuration.ORIENTATION_LANDSCAPE:
    		UIView.setFrame(searchView, 0, 0, w, h);
    		searchView.toLandscape();
    		break;
    	default:
    		break;
    	}
    }
    
	@Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configureScreen(newConfig);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem item;
    	
    	// Items have empty titles and are told by reference in onOptionsItemSelected, so each
    	// MenuItem is kept in a field.
    	menuItem_Page[0] = item = menu.add("" );
    	item.setIcon(R.drawable.subway_icon_121_red);
    	item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
     	menuItem_Page[1] = item = menu.add("" );
     	item.setIcon(R.drawable.subway_icon_120_blue);
    	item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
     	
     	menuItem_Page[2] = item = menu.add("" );
     	item.setIcon(R.drawable.subway_icon_119_green);
    	item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
     	
    	addMenuItem = item = menu.add("" );
    	item.setIcon(R.drawable.ic_action_new);
    	item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
     	
     	// Chooses page 1 when the menu is built; until then the chart shows page 0, its starting
     	// value.
     	handlePage(1);
     	
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = true;
    	if (item == menuItem_Page[0]) {
    		handlePage(0);
		} else if (item == menuItem_Page[1]) {
    		handlePage(1);
		} else if (item == menuItem_Page[2]) {
    		handlePage(2);
		} else if (item == addMenuItem) {
			handleAdd();
		} else success = super.onOptionsItemSelected(item);
    	
    	return success;
	}
    
    public void ficsHandleClearAds() {
    	searchView.handleClearAds();
    	
    	ads.removeAllObjects();
    	
    }
    public void ficsHandleCreateAd(FICSAd ad) {
    	searchView.handleCreateAd(ad);
    	
    	ads.addObject(ad);
    }
    
    /**
     * Passes only to the view, which marks the ad invalid and drops its ball.
     */
    public void ficsHandleRemoveAd(int nr) {
    	searchView.handleRemoveAd(nr);
    }
}
