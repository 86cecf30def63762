/*
 * Hooks the end of a WebView page load to restore a fixed scroll offset given at construction,
 * then notifies the ThreadListener. The offset is fixed for the client's lifetime, so it is
 * applied on every page finish.
 */
package app.thread;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.r401.android.view.ArticleView;

/**
 * Restores the thread page's saved pixel offset once the page has loaded (a saved post is restored
 * by the listener instead, and then the offset is 0) and tells the listener the page is loaded.
 */
public class ThreadWebViewClient extends WebViewClient {
    private final ThreadListener listener;
    private final int scrollY;

    public ThreadWebViewClient(ThreadListener listener, int scrollY) {
        this.listener = listener;
        this.scrollY = scrollY;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // An offset of 0 or less means there is nothing to restore. The cast expects the WebView
        // to be an ArticleView.
        if (scrollY > 0) {
            ((ArticleView) view).setScrollYDelayed(scrollY);
        }
        listener.onPageLoaded();
    }
}
