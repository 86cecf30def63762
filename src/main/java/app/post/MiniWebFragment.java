/*
 * Shows a web page in a WebView and makes the back key step back through the page history before
 * it closes the fragment. The URL comes from the arguments in onCreate but is loaded in
 * onCreateView, because the WebView does not exist yet when onCreate runs. A key listener on the
 * focused WebView routes back presses through handleKey, and onDestroyView stops and destroys the
 * WebView.
 */
package app.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.fragment.ListenerFragment;

import net.r401.yaruobbs.R;

import settings.PreferenceStore;

public class MiniWebFragment extends ListenerFragment {
    public static final String TAG = "r";
    protected PreferenceStore settings;

	private WebView webView;
	private String url;
	private boolean navigatingBack = false;

	private boolean canGoBack() {
		return this.webView.canGoBack();
	}

	private void goBackInPage() {
		this.navigatingBack = true;
		this.webView.goBack();
	}

	/**
	 * A back press with history sets navigatingBack and steps back on ACTION_DOWN, then its
	 * ACTION_UP clears the flag and is swallowed. A press with no history closes the fragment.
	 * Every back event is consumed, and other keys return false.
	 */
	private boolean handleKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Set by an in-page back step; the rest of that press, its repeats and its up event, is
			// consumed, and the up event clears it for the next press.
			if (this.navigatingBack) {
				this.navigatingBack = event.getAction() != KeyEvent.ACTION_UP;
				return true;
			}

			if(this.canGoBack()) {
				this.goBackInPage();
			} else {
                this.goBack();
			}
			return true;
		}
		return false;
	}

	public static MiniWebFragment newInstance(String url) {
		MiniWebFragment fragment = new MiniWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu's items with those from R.menu.empty while this fragment is shown.
        menu.clear();
        inflater.inflate(R.menu.empty, menu);
    }

	@SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mini_webview, container, false);
		if (root == null) {
			return container;
		}

        settings = new PreferenceStore(context);

		this.webView = root.findViewById(R.id.webview);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every followed link itself instead of
				// handing it to another app.
				return false;
			}
		});
        setHasOptionsMenu(true);
        attachKeyListener(this.webView);
        // the url from the arguments is read before the view exists
        if (this.url != null) {
            this.webView.loadUrl(this.url);
        }
		return root;
	}

	@Override
	public void onDestroyView() {
        // Loading is stopped and both clients are detached before destroy, so no callback reaches
        // this fragment during teardown.
        this.webView.stopLoading();
		this.webView.setWebChromeClient(null);
        this.webView.setWebViewClient(null);
        this.webView.destroy();
		this.webView = null;
		super.onDestroyView();
	}

	/**
	 * An OnKeyListener receives key events only while its view has focus, so the WebView is made
	 * focusable in touch mode and given focus.
	 */
	private void attachKeyListener(View view) {
		view.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	/**
	 * Requires the view to have been created, since it loads straight into webView.
	 */
	public void loadUrl(String url) {
		this.url = url;
		this.webView.loadUrl(this.url);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.url = bundle.getString("url");
            // On first creation webView is still null here, so the load happens later in
            // onCreateView.
            if (this.url != null && this.webView != null) {
                this.webView.loadUrl(this.url);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
