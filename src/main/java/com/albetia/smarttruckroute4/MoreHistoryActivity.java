/*
 * Shows a history fragment under a toolbar that has an up arrow and a delete option, and asks for
 * confirmation before the delete option acts. The fragment is added only on a fresh start, because
 * on recreation the fragment manager restores it.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.ClickDispatcher;
import app.ui.HistoryFragment;
import app.ui.RouteEntranceMarker;

import app.chatbot.MapUtils;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;

public class MoreHistoryActivity extends BaseActivity implements RouteEntranceMarker {
    public static final int NO_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        // Checking the container first keeps a second history fragment from being stacked after a
        // configuration change.
        if(fm.findFragmentById(R.id.fragment_container)==null) {
            HistoryFragment historyFragment = new HistoryFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, historyFragment, null);
            ft.commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        // Returning true makes the inflated history menu, including its delete item, appear.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dispatchBack();
            return true;
        } else if (id == R.id.option_menu_item_delete) {
            // Confirming runs a ClickDispatcher built with this activity. Cancel has no listener
            // and only closes the dialog.
            MapUtils.showDialog(new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.alert_delete_history_title)
                    .setMessage(R.string.alert_delete_history_message)
                    .setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 7))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
