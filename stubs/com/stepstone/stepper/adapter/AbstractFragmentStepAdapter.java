package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.Step;

/**
 * Stand-in for stepstone material-stepper's AbstractFragmentStepAdapter: the steps of a
 * StepperLayout, fragments created on first display and kept (hidden) while other steps show.
 */
public abstract class AbstractFragmentStepAdapter {
    protected final Context context;
    private final FragmentManager fragmentManager;

    public AbstractFragmentStepAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    public Step findStep(int position) {
        return (Step) fragmentManager.findFragmentByTag(tag(position));
    }

    /** Shows the step at position in the container, the other steps hidden; returns that step. */
    public Step showStep(int containerId, int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment other = fragmentManager.findFragmentByTag(tag(i));
            if (i != position && other != null) {
                transaction.hide(other);
            }
        }
        Step step = findStep(position);
        if (step == null) {
            step = createStep(position);
            transaction.add(containerId, (Fragment) step, tag(position));
        } else {
            transaction.show((Fragment) step);
        }
        transaction.commitNowAllowingStateLoss();
        return step;
    }

    private String tag(int position) {
        return "stepper_step_" + position;
    }
}
