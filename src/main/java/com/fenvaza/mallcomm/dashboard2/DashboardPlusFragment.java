/*
 * Hosts the plus dashboard. onCreateView inflates the grid and creates a DashboardGridManager, and
 * onActivityCreated either repopulates it from items kept on this fragment or starts
 * DashboardPlusTask to load them. The manager is then told to pause, resume and refresh its tiles
 * as lifecycle events and refresh gestures arrive.
 */
package com.fenvaza.mallcomm.dashboard2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;

import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.TaskScheduler;

import java.util.ArrayList;

public class DashboardPlusFragment extends MallcommFragment
{

    private static String TAG = "DashboardPlusFragment";
    GridLayout gridLayout;
    DashboardGridManager gridManager;
    /**
     * Survives view recreation for as long as this fragment instance lives, letting
     * onActivityCreated rebuild the grid without reloading.
     */
    ArrayList<DashboardItem> items = null;

    public DashboardPlusFragment() {

    }


    private void loadItems() {
        DashboardLog.log(TAG, "get");

        // In the callback, the grid is populated before refresh is called, so the refresh reaches
        // the newly added tile views.
        DashboardPlusTask.start(new DashboardPlusTask.Callback() {
            @Override
            public void onStart() {
                startRefreshing();
            }

            @Override
            public void onResult(ArrayList<DashboardItem> output) {
                items = output;
                gridManager.populate(items);
                stopRefreshing();
                gridManager.refresh();
            }
        });
    }

    @Override
    public void onResume() {
        DashboardLog.log(TAG, "onResume");
        super.onResume();
        AccessGate.getInstance().onResumeCheck();
        // gridManager is created in onCreateView, so this call and the one in onPause rely on the
        // view having been created first.
        gridManager.resume();
    }

    @Override
    public String getScreenName() {
        return ApiPath.DASHBOARD_PLUS.getPath();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShortRefresh() {
        DashboardLog.log(TAG, "refresh");

        // Refreshes the existing tiles only and does not reload the layout, so the refresh
        // indicator is stopped right away.
        this.gridManager.refresh();
        TaskScheduler.runTask(TaskScheduler.TaskType.AppAlertsTask, getActivity());

        stopRefreshing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DashboardLog.log(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Reuses items only when there is at least one; a null or empty list triggers a new load.
        if(items != null && items.size() > 0) {
            this.gridManager.populate(items);
        } else {
            loadItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DashboardLog.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

    }

    /*  Inflate Layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DashboardLog.log(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.content_dashboard_plus, container, false);
        this.setupSwipeRefresh(view);

        gridLayout = view.findViewById(R.id.gridLayout);
        gridManager = new DashboardGridManager(gridLayout, this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        gridManager.pause();
    }

    @Override
    public synchronized void onLongRefresh() {
        DashboardLog.log(TAG, "clearAndReload");

        TaskScheduler.initTask(TaskScheduler.TaskType.AppAlertsTask);
        AccessGate.getInstance().submitPendingTasks();
        this.loadItems();
    }

    @Override
    public boolean canLongRefresh() { return true; }
    @Override
    public boolean canShortRefresh() { return true; }
    @Override
    public String getSubtitle() { return null;}
}
