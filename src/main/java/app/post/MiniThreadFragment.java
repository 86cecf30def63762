/*
 * Shows a list of posts and a list of links as an overlay that closes when the user taps outside
 * its inner panel or picks a link. The posts, the links and the font settings are read in
 * onCreate, onCreateView wires the click handlers, and the adapters are built on the first global
 * layout pass, once the post list has a measured width. A chosen link is handed to the host
 * through OnLinkSelectedListener, which is taken from getCallbacks in onAttach and cleared in
 * onDetach.
 */
package app.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.Logger;

import settings.PreferenceStore;
import settings.PrefKey;

import app.adapter.PostAdapter2;
import app.adapter.LinkAdapter;

import app.settings.AaMode;
import app.settings.FontType;

import app.ui.fragment.BackKeyFragment;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;

public class MiniThreadFragment extends BackKeyFragment {
    public static final String TAG = "p";
	private ArrayList<Post> posts;
    private ArrayList<String> links;
    private PostAdapter2 postAdapter;
    private ListView threadList;
    private ListView linkList;
    private TextView linkText;

    private AaMode aaRecognizer;
    private Typeface aaTypeface;
    private Typeface defaultTypeface;
	private int aaFontSize;
    private int aaSmallFontSize;
	private int textFontSize;

    /**
     * Implemented by the host that receives the link the user picks in this overlay.
     */
    public interface OnLinkSelectedListener {
        void onLinkSelected(String link);
    }
    private MiniThreadFragment.OnLinkSelectedListener linkListener;

    protected PreferenceStore settings;

    /**
     * Takes the link at the clicked row's position, passes it to the host, then closes the
     * overlay.
     */
    private void onLinkItemClick(AdapterView adapter, View view, int pos, long id) {
        String link = links.get(pos);
        linkListener.onLinkSelected(link);
        goBack();
    }

    private void onOuterClick(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    private static void onInnerClick(View view) {
        // nop to prevent propagation
    }

    /**
     * Must run only after layout, because PostAdapter2 receives threadList.getWidth(), which is
     * still 0 before the list has been measured.
     */
    private void setupLists() {
        Logger.logTagged(TAG, "WIDTH:" + threadList.getWidth());
        // set adapters
        postAdapter = new PostAdapter2(this, posts,
                threadList.getWidth(), aaFontSize, aaSmallFontSize,
                aaTypeface, textFontSize, defaultTypeface,
                aaRecognizer);
        threadList.setAdapter(postAdapter);

        LinkAdapter adapter = new LinkAdapter(this, links, textFontSize);
        linkList.setAdapter(adapter);
        linkList.setOnItemClickListener((parent, view, position, id) -> onLinkItemClick(parent, view, position, id));
        // The links header is shown only when there is at least one link, so an empty link list
        // leaves no dangling heading.
        linkText.setVisibility(links.size() >0 ? View.VISIBLE : View.GONE);
    }


    /**
     * The lists travel in the arguments Bundle, and onCreate reads them back under the same
     * "posts" and "links" keys.
     */
    public static MiniThreadFragment newInstance(ArrayList<Post> posts, ArrayList<String> links) {
		MiniThreadFragment fragment = new MiniThreadFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("posts", posts);
        bundle.putStringArrayList("links", links);
        fragment.setArguments(bundle);
        return fragment;
	}

    private void loadSettings() {
		aaFontSize = settings.getIntFromString(PrefKey.SP_THREAD_AA_FONT_SIZE, 12);
		// The small AA size is four points below the AA size but never below 7, so 12 gives 8
		// while 10 gives 7.
		aaSmallFontSize = Math.max(aaFontSize - 4, 7); //=SMALLFONT
		textFontSize = settings.getIntFromString(PrefKey.SP_THREAD_TEXT_FONT_SIZE, 14);
        // typefaces
        aaTypeface = FontType.fromFileName(settings.getString(PrefKey.SP_THREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName()))
                .loadTypeface(getContext());
        defaultTypeface = Typeface.DEFAULT;
        aaRecognizer = AaMode.fromPreference(settings.getString(PrefKey.SP_THREAD_AA_RECOGNIZER, "aa_mode_auto"));
	}

    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_mini_thread;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Objects.requireNonNull(rootView);

        RelativeLayout outerLayout = rootView.findViewById(R.id.design_outer);
		// A tap on the dimmed area around the panel closes the overlay.
		outerLayout.setOnClickListener(v -> onOuterClick(v));
        // inner layout
        LinearLayout innerLayout = rootView.findViewById(R.id.design_inner);
        // Taps inside the panel are consumed here, so they do not reach the outer layout and close
        // the overlay.
        innerLayout.setOnClickListener(v -> onInnerClick(v));

		// views
		threadList = rootView.findViewById(R.id.list);
        linkList = rootView.findViewById(R.id.link_list);

		ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener removes itself after its first call, so the adapters are created once
        // rather than on every later layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = threadList.getViewTreeObserver();
                setupLists();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
        linkText = rootView.findViewById(R.id.link_text);
		return rootView;

	}

    @Override
    public void onDetach() {
        // Drops the reference to the host once the fragment leaves it.
        linkListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            posts = bundle.getParcelableArrayList("posts");
            links = bundle.getStringArrayList("links");
        }
        // Settings are loaded here, after onAttach, so the font sizes and typefaces are ready
        // before the lists are built.
        settings = new PreferenceStore(context);
        loadSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host's callbacks object does not implement
        // OnLinkSelectedListener.
        linkListener = (OnLinkSelectedListener) getCallbacks();
    }
}
