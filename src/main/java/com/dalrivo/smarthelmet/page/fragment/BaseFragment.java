package com.dalrivo.smarthelmet.page.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.simple.eventbus.EventBus;

/**
 * Fragment base: inflates getContentViewId(), binds the views, registers with the EventBus, then
 * runs initView and initData.
 */
public abstract class BaseFragment extends Fragment {

    private Activity mActivity;
    private Unbinder mUnbinder;

    /**
     * @return the layout of this fragment
     */
    protected abstract int getContentViewId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so that callbacks arriving after a detach still have a context.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentViewId(), container, false);
        mUnbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the views and sets their listeners; the bound fields are already set.
     */
    protected void initView(View root) {
    }

    /**
     * Runs after initView.
     */
    protected void initData() {
    }

    /**
     * The host activity, kept from onAttach so it stays available after a detach.
     */
    public Activity getActivityForNotNull() {
        return mActivity != null ? mActivity : getActivity();
    }

    /**
     * Starts the given activity.
     */
    protected void startActivity(Class<?> clz) {
        startActivity(new Intent(getActivityForNotNull(), clz));
    }
}
