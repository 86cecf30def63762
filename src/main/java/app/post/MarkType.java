/*
 * Shows the menu for one post and carries out the chosen action on the host screen. newInstance
 * passes the item and the post as parcelables, and onCreateView reads them back and builds the
 * visible rows. It records in actions which action code each row stands for. onAction then hands
 * the host either reply text, a display mode for one post, or an item whose filter or NG list has
 * changed. It then always closes the menu.
 */
package app.post;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.history.HistoryDatabase;
import app.settings.AaMode;
import app.settings.IdType;
import app.settings.PostFilter;
import app.settings.SortOrder;
import app.text.AaTextNormalizer;
import app.ui.fragment.BackKeyFragment;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

/**
 * The menu of one post of the thread: reply quoting it, show it as AA or as text, show only the
 * posts of its ID or trip, or hide them from now on (NG). post.index is its place in the page.
 */
public class MarkType extends BackKeyFragment {
    public static final String TAG = "l0";
    /**
     * The codes double as indexes into the post_menu string array, so their order must match its
     * rows.
     */
    private static final int REPLY = 0, SHOW_AA = 1, SHOW_TEXT = 2, FILTER_ID = 3, FILTER_TRIP = 4, NG_ID = 5, NG_TRIP = 6;
    private Listener callback;
    private Item item;
    private Post post;
    /**
     * Maps each visible row to its action code, because skipped rows shift the positions. For a
     * post without an ID the rows are REPLY, SHOW_AA, SHOW_TEXT, FILTER_TRIP and NG_TRIP, so row 3
     * maps to code 4.
     */
    private final ArrayList<Integer> actions = new ArrayList<>();

    public interface Listener {
        void onReplyRequested(String content);

        void onPostAaModeChanged(int index, AaMode mode);

        void onItemUpdated(Item item);
    }

    public static MarkType newInstance(Item item, Post post) {
        MarkType fragment = new MarkType();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        args.putParcelable("post", post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_post_menu;
        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
        item = requireArguments().getParcelable("item");
        post = requireArguments().getParcelable("post");
        rootView.findViewById(R.id.design_outer).setOnClickListener(v -> goBack());
        rootView.findViewById(R.id.design_inner).setOnClickListener(v -> { });
        ((TextView) rootView.findViewById(R.id.post_menu_title))
                .setText(String.format("%s %s%s ID:%s", post.number, post.name, post.trip, post.userId));

        String[] labels = getResources().getStringArray(R.array.post_menu);
        ArrayList<String> rows = new ArrayList<>();
        for (int action = REPLY; action <= NG_TRIP; action++) {
            // The ID and trip rows only for a post that has one
            boolean byId = action == FILTER_ID || action == NG_ID;
            boolean byTrip = action == FILTER_TRIP || action == NG_TRIP;
            // && binds tighter than ||, so each emptiness test applies only to its own kind of
            // row.
            if (byId && post.userId.isEmpty() || byTrip && post.trip.isEmpty()) {
                continue;
            }
            actions.add(action);
            rows.add(labels[action]);
        }
        ListView list = rootView.findViewById(R.id.post_menu_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> onAction(actions.get(position)));
        return rootView;
    }

    private void onAction(int action) {
        switch (action) {
            case REPLY:
                // ">>12" and the post's text as quoted lines
                String text = AaTextNormalizer.normalize(post.body.replaceAll(" ?<br> ?", "\n").replaceAll("<.*?>", ""));
                // Every newline gains a ">", so each body line is quoted. For post 12 with lines a
                // and b, this gives ">>12\n>a\n>b\n".
                callback.onReplyRequested(String.format(">>%s\n>%s\n", post.number, text.replace("\n", "\n>")));
                break;
            case SHOW_AA:
                callback.onPostAaModeChanged(post.index, AaMode.AA);
                break;
            case SHOW_TEXT:
                callback.onPostAaModeChanged(post.index, AaMode.TEXT);
                break;
            case FILTER_ID:
            case FILTER_TRIP:
                // The sort becomes the ID or trip filter, with the value to match placed in extra,
                // and the changed item is handed back.
                item.sortKey = action == FILTER_ID ? SortOrder.FILTER_UID : SortOrder.FILTER_TRIP;
                item.extra = action == FILTER_ID ? post.userId : post.trip;
                callback.onItemUpdated(item);
                break;
            default:
                // Reached only by NG_ID and NG_TRIP. The ID or trip is stored as a PostFilter in
                // the history database, a snackbar confirms it, and the item is passed back.
                PostFilter filter = new PostFilter();
                filter.type = action == NG_ID ? IdType.UID : IdType.TRIP;
                filter.text = action == NG_ID ? post.userId : post.trip;
                HistoryDatabase.getInstance(context).setFilterItem(filter);
                listener.showSnackbar(getString(R.string.filterd));
                callback.onItemUpdated(item);
                break;
        }
        // Every action closes the menu.
        goBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the callbacks object does not implement Listener.
        callback = (Listener) getCallbacks();
    }
}
