/*
 * Hosts a stack of child fragments in the R.id.content container, so screens can be pushed with
 * showFragment and popped with the back key.
 */
package com.pelvalia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.R;
import com.pelvalia.ui.BackPressHandler;

public class LeftParentFragment extends Fragment implements BackPressHandler {

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.setCustomAnimations(R.anim.fly_on_screen_from_right, R.anim.fly_off_screen_to_left, R.anim.fly_on_screen_from_left, R.anim.fly_off_screen_to_right);
        // Adding the transaction to the back stack is what lets onBackPressed undo this
        // replacement and bring back the previous child.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public boolean hasContentFragment() {
        // True only when the current child is a DrawerMenuFragment; any other fragment, or none,
        // gives false.
        return getChildFragmentManager().findFragmentById(R.id.content) instanceof DrawerMenuFragment;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when the child back stack is empty, which leaves the back press to the
        // caller.
        return getChildFragmentManager().popBackStackImmediate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_left_sliding_drawer_parent_fragment, container, false);
        return inflate;
    }

}
