/*
 * Shows a page bundled in the app's assets inside a full-screen WebView, adds an ad banner to the
 * footer, and offers one menu item that closes the screen.
 */
package tv.iam.magicalwatch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class link extends Activity {
	SharedPreferences sharedPreferences;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	//タイトルバーを表示させないようにします
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	
	// The title bar request above has to come before this call.
	setContentView(R.layout.app);
	WebView wv = (WebView)findViewById(R.id.webview);
    wv.loadUrl("file:///android_asset/link2.html");
    
    admob();

	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0,0,0,"TOPへ戻る");
    	
    	return super.onCreateOptionsMenu(menu);
    }
	
	
	/**
	 * Item id 0 finishes the activity, and every selection returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case 0:
        	finish();
    		break;
    	}
    	return true;
    }
 	
 	public void admob() {
		   
 		LinearLayout linear = (LinearLayout)findViewById(R.id.footer);

 		AdView ad = new AdView(this , AdSize.BANNER , "YOUR_ADMOB_PUBLISHER_ID");
 		
 		linear.addView(ad);
 	   
 		AdRequest req = new AdRequest();
 	   
 		ad.loadAd(req);
 	}
	
}
