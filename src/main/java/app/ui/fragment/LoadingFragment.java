/*
 * Drives a progress bar and an error panel for a load whose progress arrives as local broadcasts.
 * reload calls updateProgress(0), which shows the bar, registers networkReceiver and animates the
 * bar to 90. The receiver turns each status into a data-ready call, an error screen via showError,
 * or a further progress step; onStop unregisters it. localBroadcaster is created in
 * onActivityCreated, and updateProgress(0) ignores the call until onCreateView has created the
 * views. onDataReady and onDataRefresh are empty here.
 */
package app.ui.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.support.AppUtil;
import app.support.LocalBroadcaster;
import app.support.Logger;

import net.r401.android.view.TextButton;
import net.r401.yaruobbs.R;

public class LoadingFragment extends ListenerFragment {
    protected static final String logTag = "i";

    protected LocalBroadcaster localBroadcaster;
    protected ProgressBar progressBar;
    protected int layoutResId;
    protected LinearLayout messageView;
    protected TextView messageTitle;
    protected TextView messageDescription;
    protected TextButton browserButton;
    protected TextButton reloadButton;
    protected String errorTitle = "";
    protected String errorDescription = "";
    protected boolean reloadable = false;
    private boolean markMode;
    /**
     * A missing LB_STATUS reads as 0, which restarts the load. Statuses above 105 show an error,
     * for example 404 or the timeout 1000. Negative ones such as -100 go to updateProgress, where
     * no case matches.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context , Intent intent) {
            int status = intent.getIntExtra("LB_STATUS" , 0);
            if (status == 1001) {
                onDataReady();
            } else if (status > 105) {
                showError(status);
            } else {
                updateProgress(status);
            }
        }
    };
    private final View.OnClickListener markClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing unless the last error allowed reloading. Each tap flips between the two
            // mark descriptions.
            if (!reloadable) return;
            // markMode is reset to false in onCreateView, so the first tap shows the "_more" text.
            String message = getString((markMode ? R.string.mess_title_no_item_mark_desc : R.string.mess_title_no_item_mark_desc_more));
            showDescription(message);
            markMode = !markMode;
        }
    };
    private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // Resolves an img source as a drawable resource name in the app package. An unknown
            // name gets a transparent empty drawable, so the HTML still renders.
            int resId = getResources().getIdentifier(
                    source , "drawable" , context.getPackageName());
            if (resId == 0) return new ColorDrawable(0);

            Drawable image = ResourcesCompat.getDrawable(getResources() , resId , null);
            if (image != null) {
                // Bounds are set to the intrinsic size because Html lays out images by their
                // bounds.
                image.setBounds(0 , 0 , image.getIntrinsicWidth() , image.getIntrinsicHeight());
                return image;
            } else {
                return new ColorDrawable(0);
            }
        }
    };

    public LoadingFragment() {
        // Default layout; a subclass can change layoutResId before onCreateView inflates it.
        layoutResId = R.layout.fragment_bbs_index;
    }

    private void openLink(String url , View view) {
        listener.openUrl(url);
    }

    private void animateProgress(int progress) {
        // Animates from the bar's current value to the target over 2 s, slowing near the end.
        ObjectAnimator progressBarAnimation = ObjectAnimator.ofInt(progressBar , "progress" , progress);
        progressBarAnimation.setDuration(2000);
        progressBarAnimation.setInterpolator(new DecelerateInterpolator());
        progressBarAnimation.start();
    }

    private void showDescription(String descriptionText) {
        // The flag-taking fromHtml exists from Nougat on; older systems use the three-argument
        // form.
        if (AppUtil.isNougatOrLater()) {
            messageDescription.setText(Html.fromHtml(descriptionText , Html.FROM_HTML_MODE_LEGACY , imageGetter , null));
        } else {
            messageDescription.setText(Html.fromHtml(descriptionText , imageGetter , null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        View layoutView = inflater.inflate(layoutResId , container , false);

        progressBar = layoutView.findViewById(R.id.progress);
        messageView = layoutView.findViewById(R.id.message_view);
        messageTitle = layoutView.findViewById(R.id.message_title);
        messageDescription = layoutView.findViewById(R.id.message_description);
        browserButton = layoutView.findViewById(R.id.browser_button);
        reloadButton = layoutView.findViewById(R.id.reload_button);
        // Reset with every new view, so the first mark tap shows the longer text.
        markMode = false;
        return layoutView;
    }

    @Override
    public void onStop() {
        // Pairs with the register in updateProgress(0), so broadcasts stop once the fragment is
        // stopped.
        localBroadcaster.unregister(networkReceiver);
        super.onStop();
    }

    /**
     * Maps a status to a title and message. Only -100, which shows the texts from
     * setErrorMessages, leaves reloadable true.
     */
    protected void showError(int responseStatus) {
        String errorMessage;
        hideProgress();
        String errorHeader ;
        switch (responseStatus) {
            case -100: {
                errorHeader = errorTitle;
                errorMessage = errorDescription;
                reloadable = true;
                break;
            }
            case 404: {
                errorHeader = getString(R.string.mess_title_error);
                errorMessage = getString(R.string.mess_http_404) + " STATUS CODE: " + responseStatus;
                reloadable = false;
                break;
            }
            case 503:
            case 500: {
                errorHeader = getString(R.string.mess_title_error);
                errorMessage = getString(R.string.mess_http_500) + " STATUS CODE: " + responseStatus;
                reloadable = false;
                break;
            }
            case 1000: {
                errorHeader = getString(R.string.mess_title_error);
                errorMessage = getString(R.string.mess_timeout);
                reloadable = false;
                break;
            }
            case 999: {
                errorHeader = getString(R.string.mess_title_error);
                errorMessage = getString(R.string.mess_data_zero);
                reloadable = false;
                break;
            }
            case 504:
                errorHeader = getString(R.string.mess_title_error);
                errorMessage = getString(R.string.mess_net_error);
                reloadable = false;
                break;
            // Status 0 keeps the no-item title and shows errorDescription, which is empty unless
            // set by setErrorMessages.
            case 0:
                errorHeader = getString(R.string.mess_title_no_item_http);
                errorMessage = errorDescription;
                reloadable = false;
                break;
            default:
                errorHeader = "Error";
                errorMessage = "予期しないエラーが起きました。 STATUS CODE: " + responseStatus;
                reloadable = false;
                break;
        }
        messageTitle.setText(errorHeader);
        showDescription(errorMessage);
        messageView.setVisibility(View.VISIBLE);

        // Both buttons are hidden after every error; showBrowserButton can show the browser button
        // again. findViewById gives null when a layout lacks the id.
        if (browserButton != null) {
            browserButton.setVisibility(View.GONE);
        }

        if (reloadButton != null) {
            reloadButton.setVisibility(View.GONE);
        }
    }

    public void reload() {
        updateProgress(0);
    }

    public void onDataReady() {}

    protected void hideProgress() {
        // Left at 100 while hidden; updateProgress(0) sets it back to 1 on the next load.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    protected void updateProgress(int status) {
            // Does nothing until onCreateView has created the views.
            if (messageView == null) return;
            if (progressBar == null) return;

            int progressValue;

            switch (status) {
                case 1000:
                case 100: {
                    hideProgress();
                    break;
                }
                case 101: {
                    progressValue = progressBar.getProgress();
                    // Steps only while the bar is in 90..96. Example: 93 becomes 94, but at 97 or
                    // while still animating below 90 the update is skipped.
                    if (progressValue < 90 || progressValue >= 97) break;
                    progressValue += 1;
                    animateProgress(progressValue);
                    break;
                }
                case 105: {
                    progressValue = progressBar.getProgress();
                    if (progressValue < 90 || progressValue >= 97) break;
                    // Same range as 101 but two steps; 96 becomes 98, past the 97 limit, after
                    // which both cases stop.
                    progressValue += 2;
                    animateProgress(progressValue);
                    break;
                }
                case 0:
                    // Restart of a load: hide any error, show the bar at 1, listen for status
                    // broadcasts, and animate towards 90 while waiting.
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1);
                    localBroadcaster.register(networkReceiver);
                    animateProgress(90);
                    break;
            }
        }

    /**
     * Empty here, so callers such as IndexFragment's search submit reload only where a subclass
     * overrides it.
     */
    public void onDataRefresh() {
    }

    /**
     * Used by showError for status -100; errorDescription is also shown for status 0.
     */
    protected void setErrorMessages(String title , String description) {
        this.errorTitle = title;
        this.errorDescription = description;
    }

    public void showBrowserButton(String url) {
        // A url without "http" leaves the button's state and listener as they were.
        if (!url.contains("http")) {
            return;
        }
        View.OnClickListener openLinkListener = view -> openLink(url , view);

        this.browserButton.setOnClickListener(openLinkListener);
        this.browserButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(logTag , "onActivityCreated");
        // Created here, so reload must not run before this point once the views exist.
        localBroadcaster = new LocalBroadcaster(getActivity());
        // Default texts for the -100 case: the no-item title and an empty description.
        setErrorMessages(getString(R.string.mess_title_no_item_http) , "");
    }
}
