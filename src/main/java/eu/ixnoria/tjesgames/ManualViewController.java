/*
 * Shows one chapter of the manual: takes the "anchor" extra from the launching intent, fills the
 * screen with a WebView and loads the localized help page from the app assets at that anchor. The
 * language code comes from the kLoc_lang_help string, so for example lang "en" and anchor "rules"
 * load help.en.html#rules.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

public class ManualViewController extends UIViewController {
	private byte ____ANDROID_APP_ACTIVITY____;
	private String anchor;
		
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		
		Bundle bundle = getIntent().getExtras();
		// The activity must be started with the "anchor" extra, as ManualIndexViewController does;
		// it is read before the view is built.
		this.anchor = bundle.getString("anchor");

        setContentView();

    	ActionBar actionbar = getActionBar();
    	actionbar.setSubtitle(R.string.kLoc_Manual);
    	actionbar.setDisplayShowTitleEnabled(true);

    	WebView webView = new WebView(this);
    	webView.setWebChromeClient(new WebChromeClient());
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	view.addView(webView, params);
    	
    	String lang = MNKit.getString(R.string.kLoc_lang_help);
    	webView.loadUrl("file:///android_asset/help." + lang + ".html#" + anchor);
    	
     	// The toolbar is hidden so the page gets the whole area.
     	toolbar.setVisibility(View.GONE);
	}
}
