/*
 * Shows a panel of frame styles over the editor and sends the framed text back to a listener.
 * newInstance stores the source text in the arguments, onAttach takes the listener from
 * getCallbacks(), and onActivityCreated reads the text back. onCreateView sets the font on every
 * row and binds each row to its apply method. A row click builds a framed string, hands it to
 * dispatchResult, then closes the panel. A tap on the outer area closes the panel without sending
 * anything.
 */
package app.texteditor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.priledor.TextArtGenerator;
import app.settings.FontType;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.r401.yaruobbs.R;

/**
 * Offers eleven frame styles. Each one applies a TextArtGenerator method to the text given to
 * newInstance, passes the result to the listener's onConvert, then calls goBack.
 */
@SuppressWarnings("WeakerAccess")
public final class ContextMenuFragment extends BackKeyFragment {

    /**
     * Used as the fragment-manager tag when the editor adds this panel and as the log tag here.
     */
    public static final String TAG = "x";

    /**
     * Row views found in onCreateView; each row's first child is its label.
     */
    private LinearLayout item1A;
    private LinearLayout item1B;
    private LinearLayout item1D;
    private LinearLayout item1E;
    private LinearLayout item2A;
    private LinearLayout item2B;
    private LinearLayout item3;
    private LinearLayout item4A;
    private LinearLayout item4B;
    private LinearLayout item5;
    private LinearLayout item6;

    /**
     * Stays null when the fragment has no arguments, and is then passed to the generator as is.
     */
    private String text;

    /**
     * Set in onAttach and cleared in onDetach; dispatchResult checks it for null.
     */
    private ContextMenuListener callback;

    /**
     * Each click builds a new TextArtGenerator from the current context. goBack comes after
     * dispatchResult, so the result is handed over before the panel closes.
     */
    private void applyItem1A(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        taGenerator.singleBoxFrame(this.text);

        this.dispatchResult(taGenerator.singleBoxFrame(this.text));
        this.goBack();
    } // applyItem1A

    private void applyItem1B(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.doubleBoxFrame(this.text));
        this.goBack();
    } // applyItem1B

    private void applyItem1D(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.dashFrame(this.text));
        this.goBack();
    } // applyItem1D

    private void applyItem1E(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.spacedBoxFrame(this.text));
        this.goBack();
    } // applyItem1E

    private void applyItem2A(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.sideFrame(this.text));
        this.goBack();
    } // applyItem2A

    private void applyItem2B(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.sideFrameAlt(this.text));
        this.goBack();
    } // applyItem2B

    private void applyItem3(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.ideographFrame(this.text));
        this.goBack();
    } // applyItem3

    private void applyItem4A(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.bracketFrame(this.text));
        this.goBack();
    } // applyItem4A

    private void applyItem4B(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.parenFrame(this.text));
        this.goBack();
    } // applyItem4B

    private void applyItem5(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.stripeFrame(this.text));
        this.goBack();
    } // applyItem5

    private void applyItem6(View button) {
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        this.dispatchResult(taGenerator.slashFrame(this.text));
        this.goBack();
    } // applyItem6

    /**
     * Results are dropped silently when callback is null, as after onDetach or when getCallbacks()
     * gave nothing.
     */
    private void dispatchResult(String result) {
        if (this.callback != null) {
            this.callback.onConvert(result);
        } // if
    } // dispatchResult

    /**
     * Bound to the outer layout, so a tap outside the inner panel closes the menu and sends no
     * result.
     */
    private void closeOuter(View outer) {
        Logger.logTagged(TAG, "close : outer fragment");
        this.goBack();
    } // closeOuter

    /**
     * Giving the inner layout its own click listener makes it clickable, so taps on the panel are
     * consumed there and never reach the outer layout's close listener.
     */
    private static void onInnerClicked(View inner) {
        // NO OP
    }

    /**
     * factory method
     */
    public static ContextMenuFragment newInstance(String text) {
        // The "text" key must match the one read in onActivityCreated.
        ContextMenuFragment fragment = new ContextMenuFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    } // newInstance

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // layoutId is assigned before super.onCreateView is called, and that call produces
        // rootView.
        this.layoutId = R.layout.fragment_context_menu_frame;
        // super.onCreateView must return a view; requireNonNull throws otherwise.
        this.rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

        // Loaded once and shared by all row labels.
        Typeface typeface = FontType.SAITAMAAR.loadTypeface(this.getContext());

        // The outer layout covers the area around the panel; its listener is what makes a tap
        // outside act as a close.
        RelativeLayout outerLayout = this.rootView.findViewById(R.id.design_outer);
        outerLayout.setOnClickListener(button -> this.closeOuter(button));
        LinearLayout innerLayout = this.rootView.findViewById(R.id.design_inner);
        innerLayout.setOnClickListener(button -> onInnerClicked(button)); // dummy

        // Each row's child at index 0 is cast to TextView, so the layout must put a TextView first
        // in every row or the cast throws ClassCastException.
        this.item1A = this.rootView.findViewById(R.id.context_menu_frame_frame1A);
        TextView textView1A = (TextView) this.item1A.getChildAt(0);
        textView1A.setTypeface(typeface);
        this.item1A.setOnClickListener(button -> this.applyItem1A(button));

        this.item1B = this.rootView.findViewById(R.id.context_menu_frame_frame1B);
        TextView textView1B = (TextView) this.item1B.getChildAt(0);
        textView1B.setTypeface(typeface);
        this.item1B.setOnClickListener(button -> this.applyItem1B(button));

        this.item1D = this.rootView.findViewById(R.id.context_menu_frame_frame1D);
        TextView textView1D = (TextView) this.item1D.getChildAt(0);
        textView1D.setTypeface(typeface);
        this.item1D.setOnClickListener(button -> this.applyItem1D(button));

        this.item1E = this.rootView.findViewById(R.id.context_menu_frame_frame1E);
        TextView textView1E = (TextView) this.item1E.getChildAt(0);
        textView1E.setTypeface(typeface);
        this.item1E.setOnClickListener(button -> this.applyItem1E(button));

        this.item2A = this.rootView.findViewById(R.id.context_menu_frame_frame2A);
        TextView textView2A = (TextView) this.item2A.getChildAt(0);
        textView2A.setTypeface(typeface);
        this.item2A.setOnClickListener(button -> this.applyItem2A(button));

        this.item2B = this.rootView.findViewById(R.id.context_menu_frame_frame2B);
        TextView textView2B = (TextView) this.item2B.getChildAt(0);
        textView2B.setTypeface(typeface);
        this.item2B.setOnClickListener(button -> this.applyItem2B(button));

        this.item3 = this.rootView.findViewById(R.id.context_menu_frame_frame3);
        TextView textView3 = (TextView) this.item3.getChildAt(0);
        textView3.setTypeface(typeface);
        this.item3.setOnClickListener(button -> this.applyItem3(button));

        this.item4A = this.rootView.findViewById(R.id.context_menu_frame_frame4A);
        TextView textView4A = (TextView) this.item4A.getChildAt(0);
        textView4A.setTypeface(typeface);
        this.item4A.setOnClickListener(button -> this.applyItem4A(button));

        this.item4B = this.rootView.findViewById(R.id.context_menu_frame_frame4B);
        TextView textView4B = (TextView) this.item4B.getChildAt(0);
        textView4B.setTypeface(typeface);
        this.item4B.setOnClickListener(button -> this.applyItem4B(button));

        this.item5 = this.rootView.findViewById(R.id.context_menu_frame_frame5);
        TextView textView5 = (TextView) this.item5.getChildAt(0);
        textView5.setTypeface(typeface);
        this.item5.setOnClickListener(button -> this.applyItem5(button));

        this.item6 = this.rootView.findViewById(R.id.context_menu_frame_frame6);
        TextView textView6 = (TextView) this.item6.getChildAt(0);
        textView6.setTypeface(typeface);
        this.item6.setOnClickListener(button -> this.applyItem6(button));

        return this.rootView;

    } // onCreateView

    @Override
    public void onDetach() {
        // callback is cleared before super.onDetach, so no result is dispatched from this point on.
        this.callback = null;
        super.onDetach();
    } // onDetach

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        // Reads the text stored by newInstance. The rows can only be clicked after the view
        // exists, so the text is in place before any apply method runs.
        Bundle sourceArgs = this.getArguments();
        if (sourceArgs != null) {
            this.text = sourceArgs.getString("text");
        } // if
    } // onActivityCreated

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The result is cast to ContextMenuListener without a check; any other type throws
        // ClassCastException here.
        this.callback = (ContextMenuListener) this.getCallbacks();
    } // onAttach

} // class ContextMenuFragment
