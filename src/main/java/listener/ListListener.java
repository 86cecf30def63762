/*
 * Callback interface through which list views report their visible region and swipe gestures.
 */
package listener;

/**
 * Scroll events of the list views: which part of the list is visible, and vertical swipes while
 * it is in the middle.
 */
public interface ListListener {
    void onFirstItemVisible();

    void onLastItemVisible();

    void onMiddleVisible();

    void onSwipeUp();

    void onSwipeDown();
}
