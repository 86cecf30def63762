/*
 * Declares the callbacks that the thread view and its web client call on the thread screen,
 * covering taps, edge over-scrolls, scroll position and swipes, and page load.
 */
package app.thread;

/**
 * What the thread's ArticleView (touches and scrolling) and ThreadWebViewClient (page loaded)
 * report to the thread screen.
 */
public interface ThreadListener {
    void onSingleTap();

    // A pull past the top or bottom edge, in pixels up to the view's cap
    void onOverScrollTop(int distance);

    void onOverScrollBottom(int distance);

    /**
     * Sent when an edge pull ends without reaching the cap.
     */
    void onOverScrollCancel();

    // A pull released at the cap
    void onReleaseAtTop();

    void onReleaseAtBottom();

    /**
     * These four report where the scroll position now sits within the page.
     */
    void onScrolledNearBottom();

    void onScrolledNearTop();

    void onScrolledToTop();

    void onScrolledMiddle();

    void onSwipeUp();

    void onSwipeDown();

    /**
     * Called on every page finish, after any saved offset has been scheduled.
     */
    void onPageLoaded();
}
