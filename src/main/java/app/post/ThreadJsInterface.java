/*
 * Passes calls from JavaScript in the thread WebView on to ThreadFragment. nextPage, prevPage,
 * linkPage, showArticle and the scroll-index calls reach the fragment directly on the bridge
 * thread. popupPost and postMenu are posted to the main looper through one shared Handler.
 */
package app.post;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The "appJsInterface" object of the thread page: the links and buttons PostHtmlBuilder and the
 * post parser write, and ita.js, call the thread screen through it. Calls arrive on the WebView's
 * bridge thread; what touches views is posted to the main thread.
 */
public class ThreadJsInterface {
    private final ThreadFragment fragment;
    /**
     * Bound to the main looper, so the tasks it posts run on the thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ThreadJsInterface(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void nextPage() {
        fragment.nextPage();
    }

    @JavascriptInterface
    public void prevPage() {
        fragment.previousPage();
    }

    // An URL link in a post
    @JavascriptInterface
    public void linkPage(String url) {
        fragment.handleUrlOnUi(url);
    }

    // A >>N link: shows post N in a popup
    @JavascriptInterface
    public void popupPost(String number) {
        // The number arrives as a string. An empty one is ignored, and parseInt runs later inside
        // the posted task on the main thread.
        if (!number.isEmpty()) {
            handler.post(() -> fragment.showPostById(Integer.parseInt(number)));
        }
    }

    // A tap on a post's number: the post's menu
    @JavascriptInterface
    public void postMenu(int number) {
        handler.post(() -> fragment.showPostMenu(number));
    }

    // The page is laid out and scrolled
    @JavascriptInterface
    public void showArticle() {
        fragment.showArticle();
    }

    // scanViewingObject's answer: the first post on screen, to keep or to reload at
    @JavascriptInterface
    public void saveScrollIndex(int number) {
        fragment.saveScrollIndex(number);
    }

    @JavascriptInterface
    public void saveScrollIndexAndRefresh(int number) {
        fragment.saveScrollIndexAndRefresh(number);
    }
}
