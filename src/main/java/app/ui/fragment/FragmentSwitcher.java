/*
 * Swaps the visible content screen among four fragments found by tag in a FragmentManager, queuing
 * every show and hide in one transaction. It keeps no state: each call looks the fragments up
 * again, skips any tag with no fragment behind it, and can remove an optional target in the same
 * commit.
 */
package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.post.ThreadFragment;

import contextmenu.BbsIndexFragment;

import app.editor.EditorIndexFragment;
import app.editor.EditorThreadFragment;

import app.settings.ViewType;

/**
 * For each mode exactly one of the four tagged fragments is shown and the other three are hidden.
 * The host fragment is always hidden.
 */
public class FragmentSwitcher {
    /**
     * mode picks the fragment to show: GO_BBS_THREAD shows ThreadFragment, GO_EDITOR_INDEX shows
     * EditorIndexFragment, GO_EDITOR_THREAD shows EditorThreadFragment, and every other value
     * shows BbsIndexFragment. mode must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    public static void switchFragment(ViewType mode, FragmentManager manager, Fragment target) {
        FragmentTransaction transaction = manager.beginTransaction();
        // Each cast relies on the tag belonging to that class; a missing tag yields null, which
        // the cast lets through and the checks below skip.
        BbsIndexFragment indexFragment = (BbsIndexFragment) manager.findFragmentByTag(BbsIndexFragment.TAG);
        ThreadFragment detailFragment = (ThreadFragment) manager.findFragmentByTag(ThreadFragment.TAG);
        EditorIndexFragment editorIndexFragment = (EditorIndexFragment) manager.findFragmentByTag(EditorIndexFragment.TAG);
        EditorThreadFragment editorFragment = (EditorThreadFragment) manager.findFragmentByTag(EditorThreadFragment.TAG);

        BbsIndexHostFragment hostFragment = (BbsIndexHostFragment) manager.findFragmentByTag(BbsIndexHostFragment.TAG);


        switch (mode) {
            case GO_BBS_THREAD:
                if (detailFragment != null) {
                    transaction.show(detailFragment);
                }
                if (indexFragment != null) {
                    transaction.hide(indexFragment);
                }
                if (editorIndexFragment != null) {
                    transaction.hide(editorIndexFragment);
                }
                if (editorFragment != null) {
                    transaction.hide(editorFragment);
                }
                break;
            case GO_EDITOR_INDEX:
                if (detailFragment != null) {
                    transaction.hide(detailFragment);
                }
                if (indexFragment != null) {
                    transaction.hide(indexFragment);
                }
                if (editorIndexFragment != null) {
                    transaction.show(editorIndexFragment);
                }
                if (editorFragment != null) {
                    transaction.hide(editorFragment);
                }
                break;
            case GO_EDITOR_THREAD:
                if (detailFragment != null) {
                    transaction.hide(detailFragment);
                }
                if (indexFragment != null) {
                    transaction.hide(indexFragment);
                }
                if (editorIndexFragment != null) {
                    transaction.hide(editorIndexFragment);
                }
                if (editorFragment != null) {
                    transaction.show(editorFragment);
                }
                break;
            // Any ViewType not named above, such as the index mode, lands here and shows the board
            // index.
            default:
                if (detailFragment != null) {
                    transaction.hide(detailFragment);
                }
                if (indexFragment != null) {
                    transaction.show(indexFragment);
                }
                if (editorIndexFragment != null) {
                    transaction.hide(editorIndexFragment);
                }
                if (editorFragment != null) {
                    transaction.hide(editorFragment);
                }
                break;
        }
        if (hostFragment != null) {
            transaction.hide(hostFragment);
        }
        // Everything is committed with one commit call, with or without a target.
        if (target == null) {
            transaction.commit();
        } else {
            // The target is removed with a fade in the same commit as the show and hide steps.
            // commit runs asynchronously and, as with any FragmentTransaction, throws
            // IllegalStateException once the activity state has been saved.
            transaction.remove(target).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }
}
