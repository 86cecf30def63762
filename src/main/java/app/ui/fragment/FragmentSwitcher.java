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
 * For each mode exactly one of the four tagged fragments goes to u and the other three go to o.
 * The host fragment always goes to o.
 */
public class FragmentSwitcher {
    public static void switchFragment(ViewType mode, FragmentManager manager, Fragment target) {
        FragmentTransaction fragmentManager = manager.m();
        // Fragments missing from the manager are skipped. A fragment found under one of these tags
        // with a different class throws ClassCastException.
        BbsIndexFragment indexFragment = (BbsIndexFragment) manager.i0(BbsIndexFragment.TAG);
        ThreadFragment detailFragment = (ThreadFragment) manager.i0(ThreadFragment.TAG);
        EditorIndexFragment indexFragment2 = (EditorIndexFragment) manager.i0(EditorIndexFragment.TAG);
        EditorThreadFragment editorFragment = (EditorThreadFragment) manager.i0(EditorThreadFragment.TAG);

        BbsIndexHostFragment hostFragment = (BbsIndexHostFragment) manager.i0(BbsIndexHostFragment.TAG);


        switch (mode) {
            case GO_BBS_THREAD:
                if (detailFragment != null) {
                    fragmentManager.u(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.o(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.o(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.o(editorFragment);
                }
                break;
            case GO_EDITOR_INDEX:
                if (detailFragment != null) {
                    fragmentManager.o(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.o(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.u(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.o(editorFragment);
                }
                break;
            case GO_EDITOR_THREAD:
                if (detailFragment != null) {
                    fragmentManager.o(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.o(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.o(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.u(editorFragment);
                }
                break;
            // Any ViewType not listed, including the index mode, selects the BBS index fragment.
            default:
                if (detailFragment != null) {
                    fragmentManager.o(detailFragment);
                }
                if (indexFragment != null) {
                    fragmentManager.u(indexFragment);
                }
                if (indexFragment2 != null) {
                    fragmentManager.o(indexFragment2);
                }
                if (editorFragment != null) {
                    fragmentManager.o(editorFragment);
                }
                break;
        }
        if (hostFragment != null) {
            fragmentManager.o(hostFragment);
        }
        // Everything is committed with one h call, with or without a target.
        if (target == null) {
            fragmentManager.h();
        } else {
            fragmentManager.p(target).t(FragmentTransaction.TRANSIT_FRAGMENT_FADE).h();
        }
    }
}
