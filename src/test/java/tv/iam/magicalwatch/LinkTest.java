/*
 * Opens the links screen and checks three things: its web view loads the bundled link2.html page,
 * an ad sits first in the footer, and the options menu's single item finishes the activity.
 */
package tv.iam.magicalwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Test
    public void opensTheLinksPageAndGoesBack() throws Exception {
        link activity = Robolectric.buildActivity(link.class).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/link2.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("link2.html")) {
            // Checks the asset's own text, decoded as UTF-8, because the assertion above covers
            // only the URL.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("関連リンク"));
        }
        assertTrue(((LinearLayout) activity.findViewById(R.id.footer)).getChildAt(0) instanceof AdView);

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("TOPへ戻る", menu.getItem(0).getTitle());
        // Selecting the first item finishes the screen rather than starting another one.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(activity.isFinishing());
    }
}
