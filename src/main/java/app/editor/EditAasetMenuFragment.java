/*
 * Shows a dialog-style menu for editing one EditAASet: its name, which of three set types it
 * belongs to, and a list of existing group names for that type. The positions and the set arrive
 * as newInstance arguments and are read in onActivityCreated, which fills the views and starts
 * loadGroups. Each type radio changes the set type and reloads the group list on a background
 * scheduler, with results delivered back where they update the views. Save writes the set to
 * HistoryDatabase and reports it to the host, which must implement EditAasetListener because
 * onAttach casts the callbacks to it.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.Logger;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.android.view.TextButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;

import app.history.HistoryDatabase;
import app.history.ItemLoader;
import app.settings.ListState;
import app.settings.StorageKey;
import app.settings.StringBooleanPair;
import app.ui.fragment.BackKeyFragment;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public final class EditAasetMenuFragment extends BackKeyFragment{
    public static final String TAG = "p0";

    private ListView groupList;
    private TextView groupText;
    private RadioButton aaStoryRadio;
    private RadioButton textStoryRadio;
    private RadioButton aaPaletteRadio;
    private EditText nameEdit;
    private TextButton saveButton;
    private TextButton closeButton;
    private boolean saveEnabled;
    /**
     * Handle of the current group-list load; loadGroups cancels it before starting another and
     * onDestroy cancels it, so only the latest load for the chosen type delivers results.
     */
    private Subscription loadSubscription;
    /**
     * Created in onActivityCreated; loadGroups only changes its kind before handing it to
     * ItemLoader, so it must exist before any load starts.
     */
    private Item item;
    /**
     * Stored by onNext and read by onCompleted of the same load.
     */
    private ListState aaSetDetail;
    /**
     * Filter names shown in groupList, one fewer than aaSetDetail.filters; onGroupItemClick
     * indexes it by list position.
     */
    private ArrayList<String> groupNames;
    /**
     * Both positions are passed from the newInstance arguments back to onSaved unchanged.
     */
    private int groupPosition;
    private int childPosition;
    private EditAASet editAaset;

    /**
     * Save calls onSaved then onClosed, while closing through the outer area or the close button
     * calls neither.
     */
    public interface EditAasetListener {
        void onSaved(int groupPosition, int childPosition, EditAASet editAASet);
        void onClosed();
    }
    private EditAasetListener aasetListener;

    private void onPaletteClick(View view) {
        setSetType(StorageKey.AAPaletteSet);
        loadGroups();
    }

    private void onSaveClick(View view) {
        save();
    }

    private void onCloseClick(View view) {
        goBack();
    }

    private void loadGroups() {
        if(loadSubscription != null){
            loadSubscription.unsubscribe();
        }

        // Maps the set type to the list kind ItemLoader should load; any type other than the two
        // named first, AAStorySet included, loads the AA story list.
        switch (editAaset.type) {
            case TextStorySet:
                item.kind = StorageKey.TextStorySetList;
                break;
            case AAPaletteSet:
                item.kind = StorageKey.AAPaletteSetList;
                break;
            case AAStorySet:
            default:
                item.kind = StorageKey.AAStorySetList;
                break;
        }

        // The context is taken here so the adapter built in onCompleted does not need to fetch it
        // later.
        Context context = getContext();
        // The loader runs on the new-thread scheduler, and onNext and onCompleted are delivered on
        // the scheduler from the mainthread holder, where they touch the views.
        loadSubscription = Observable.create(new Observable.OnSubscribe<ListState>() {
            @Override
            public void call(Subscriber<? super ListState> e) {
                ListState state = new ItemLoader(getContext()).load(item);
                e.onNext(state);
                e.onCompleted();
            }
        }).observeOn(app.mainthread.SchedulerHolder.getScheduler())
                .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<ListState>() {
                    @Override
                    public void onCompleted() {
                        Logger.logTagged(TAG, "onComp");

                        groupNames = new ArrayList<>();
                        // This relies on onNext having stored aaSetDetail before completion.
                        for(StringBooleanPair pair : aaSetDetail.filters) {
                            groupNames.add(pair.name);
                        }

                        // Drops the last filter name, so only the preceding ones are offered: for
                        // filters A, B and C the list shows A and B. This needs at least one
                        // filter.
                        groupNames.remove(groupNames.size() - 1);

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                context,
                                R.layout.list_item_editaaset_group,
                                groupNames
                        );
                        groupList.setAdapter(adapter);

                        // Ends this load's subscription once the adapter is in place.
                        loadSubscription.unsubscribe();
                    }

                    @Override
                    public void onNext(ListState listState) {
                        Logger.logTagged(TAG, "onNext");

                        aaSetDetail = listState;

                        // With a single filter the list would be empty after onCompleted drops the
                        // last name, so the text view is shown instead; from two filters on, the
                        // list is shown.
                        if(aaSetDetail.filters.size() < 2) {
                            groupList.setVisibility(View.GONE);
                            groupText.setVisibility(View.VISIBLE);
                        } else {
                            groupList.setVisibility(View.VISIBLE);
                            groupText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load leaves the previous adapter and the visibility of list and
                        // text as they were.
                        Logger.logTagged(TAG, "onError " + e.getMessage());
                        loadSubscription.unsubscribe();
                        System.gc();
                    }
        });
    }

    /**
     * The values go into the arguments Bundle so onActivityCreated can read them back, also when
     * the fragment is recreated.
     */
    static public EditAasetMenuFragment newInstance(
            int groupPosition,
            int childPosition,
            EditAASet editAASet
    ) {
        EditAasetMenuFragment fragment = new EditAasetMenuFragment();

        Bundle args = new Bundle();
        args.putInt("gposition", groupPosition);
        args.putInt("cposition", childPosition);
        args.putParcelable("item", editAASet);
        fragment.setArguments(args);

        return fragment;
    }

    private void onGroupItemClick(View view, int position) {
        String selectedName = groupNames.get(position);
        if(selectedName == null) return;

        // drop every "group," prefix and put the selected group in front
        String fullName = nameEdit.getText().toString();
        // The lazy pattern removes each run of non-comma characters that ends in a comma, which
        // strips everything up to the last comma: "A,B,title" becomes "title", and picking group G
        // yields "G,title". A name without commas is kept whole.
        String groupNameRemovedName = fullName.replaceAll("[^,]*?,", "");
        String newName = String.format("%s,%s", selectedName, groupNameRemovedName);
        nameEdit.setText(newName);
    }

    /**
     * Writes to the database, then calls onSaved and onClosed in that order, then closes.
     * aasetListener must still be set, because onDetach nulls it.
     */
    private void save() {
        HistoryDatabase db = HistoryDatabase.getInstance(getContext());
        editAaset.name = nameEdit.getText().toString();
        // Each save stamps the current time, replacing any earlier createdAt.
        editAaset.createdAt = System.currentTimeMillis();
        db.setEditAASet(editAaset);
        aasetListener.onSaved(groupPosition, childPosition, editAaset);
        aasetListener.onClosed();
        goBack();
    }

    /**
     * Save is enabled only for a non-empty name; this runs from afterTextChanged, which also fires
     * when onActivityCreated sets the initial name.
     */
    private void updateSaveEnabled() {
        saveEnabled = true;

        if(nameEdit.getText().toString().isEmpty()) {
            saveEnabled = false;
        }

        saveButton.setEnabled(saveEnabled);
    }

    private void setSetType(StorageKey type) {
        editAaset.type = type;
    }

    private void onOuterClick(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    private static void ignoreClick(View view) {
        // Fragmentの内部をタップしてもダイアログが閉じないようにするためのダミーメソッド
    }

    private void onAaStoryClick(View view) {
        setSetType(StorageKey.AAStorySet);
        loadGroups();
    }

    private void onTextStoryClick(View view) {
        setSetType(StorageKey.TextStorySet);
        loadGroups();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        layoutId = R.layout.fragment_context_menu_editaaset;

        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

        RelativeLayout outerView = rootView.findViewById(R.id.design_outer);
        // A tap on the surrounding area closes the menu without calling the listener.
        outerView.setOnClickListener(this::onOuterClick);

        LinearLayout innerView = rootView.findViewById(R.id.design_inner);
        innerView.setOnClickListener(EditAasetMenuFragment::ignoreClick);

        //以下セットファイル操作
        aaStoryRadio = rootView.findViewById(R.id.context_menu_list_type_aa_story);
        aaStoryRadio.setOnClickListener(this::onAaStoryClick);

        textStoryRadio = rootView.findViewById(R.id.context_menu_list_type_text_story);
        textStoryRadio.setOnClickListener(this::onTextStoryClick);

        aaPaletteRadio = rootView.findViewById(R.id.context_menu_list_type_aa_palette);
        aaPaletteRadio.setOnClickListener(this::onPaletteClick);

        nameEdit = rootView.findViewById(R.id.editaaset_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is recomputed in afterTextChanged, which also applies it to the
                // button.
                saveEnabled = (!s.toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveEnabled();
            }
        });

        saveButton = rootView.findViewById(R.id.context_menu_edit_save);
        saveButton.setOnClickListener(this::onSaveClick);

        closeButton = rootView.findViewById(R.id.context_menu_edit_close);
        closeButton.setOnClickListener(this::onCloseClick);

        groupList = rootView.findViewById(R.id.context_menu_editaaset_group_list);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGroupItemClick(view, position);
            }
        });

        groupText = rootView.findViewById(R.id.context_menu_editaaset_group_text);

        return rootView;

    }

    @Override
    public void onDestroy() {
        // Stops a pending group load so its callbacks do not touch the views of a destroyed
        // fragment.
        if(loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        aasetListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        Bundle args = getArguments();
        if(args != null) {
            groupPosition = args.getInt("gposition");
            childPosition = args.getInt("cposition");
            editAaset = args.getParcelable("item");
        }
        // Missing arguments or a missing set fall back to a new EditAASet, with both positions
        // left at 0.
        if(editAaset == null) {
            editAaset = new EditAASet();
        }
        nameEdit.setText(editAaset.name);

        // One radio is checked when the type is one of the three; any other type leaves all three
        // unchecked, while loadGroups still loads the AA story list.
        aaStoryRadio.setChecked(editAaset.type == StorageKey.AAStorySet);
        textStoryRadio.setChecked(editAaset.type == StorageKey.TextStorySet);
        aaPaletteRadio.setChecked(editAaset.type == StorageKey.AAPaletteSet);

        // Must exist before loadGroups, which sets its kind.
        item = new Item();

        loadGroups();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host callbacks must implement EditAasetListener, otherwise this cast throws
        // ClassCastException at attach.
        aasetListener = (EditAasetListener)getCallbacks();
    }
}
