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
    public static void switchFragment(ViewType mode, FragmentManager manager, Fragment target) {
        FragmentTransaction fragmentManager = manager.beginTransaction();
        // Fragments missing from the manager are skipped. A fragment found under one of these tags
        // with a different class throws ClassCastException.
        BbsIndexFragment indexFragment = (BbsIndexFragment) manager.findFragmentByTag(BbsIndexFragment.TAG);
        ThreadFragment detailFragment = (ThreadFragment) manager.findFragmentByTag(ThreadFragment.TAG);
        EditorIndexFragment indexFragment2 = (EditorIndexFragment) manager.findFragmentByTag(EditorIndexFragment.TAG);
        EditorThreadFragment editorFragment = (EditorThreadFragment) manager.findFragmentByTag(EditorThreadFragment.TAG);

        BbsIndexHostFragment hostFragment = (BbsIndexHostFragment) manager.findFragmentByTag(BbsIndexHostFragment.TAG);


        switch (mode) {
            case GO_BBS_THREAD:
                if (detailFragment != null) {
                    fragmentManager.show(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.hide(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.hide(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.hide(editorFragment);
                }
                break;
            case GO_EDITOR_INDEX:
                if (detailFragment != null) {
                    fragmentManager.hide(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.hide(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.show(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.hide(editorFragment);
                }
                break;
            case GO_EDITOR_THREAD:
                if (detailFragment != null) {
                    fragmentManager.hide(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.hide(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.hide(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.show(editorFragment);
                }
                break;
            // Any ViewType not listed, including the index mode, selects the BBS index fragment.
            default:
                if (detailFragment != null) {
                    fragmentManager.hide(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.show(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.hide(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.hide(editorFragment);
                }
                break;
        }
        if (hostFragment != null) {
            fragmentManager.hide(hostFragment);
        }
        // Everything is committed with one commit call, with or without a target.
        if (target == null) {
            fragmentManager.commit();
        } else {
            fragmentManager.remove(target).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }
}
