/*
 * Starts MainActivity and prints three things: the URL its bridge's WebView last loaded, the page
 * Host gives for that URL, and an indented tree of the views under the content root.
 */
package com.evvilia.advisor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Robolectric plays the device, starts AdvisorApplication and MainActivity
 * from the manifest, and this prints what the screen holds.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = app.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded " + url + ":");
        System.out.println(Host.page(app, url));
        System.out.println("The app's views:");
        print(app.findViewById(android.R.id.content), "  ");
    }

    /**
     * Prints one line per view, with TextView text in quotes, the content description in
     * parentheses, and [hidden] for any view that is not VISIBLE, whether INVISIBLE or GONE. It
     * then recurses into the children with two more spaces of indent.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text
                + (view.getContentDescription() == null ? "" : " (" + view.getContentDescription() + ")")
                + (view.getVisibility() == View.VISIBLE ? "" : " [hidden]"));
        // A WebView is a ViewGroup, but its children are skipped; its page was printed above
        // instead.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
