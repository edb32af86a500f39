/*
 * Receives activation and reactivation deep links whose path has two segments, an order number and
 * then an email. It hands them to the account fragment, either opening a dialog right away or
 * storing the values on the fragment for later. An intent without a matching link makes the
 * activity navigate up at once. A flag written in onSaveInstanceState stops a recreated instance
 * from handling the link again or leaving.
 */
package com.albetia.smarttruckroute4;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import app.billing.BaseActivity;

import app.ui.AccountFragment;

import app.chatbot.MapUtils;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;

import java.util.List;
import androidx.fragment.app.FragmentTransaction;

public class ActivationActivity extends BaseActivity {

    /**
     * Written as true on every state save, so any recreated instance returns early in onCreate and
     * neither rereads the link nor navigates up.
     */
    private static final String SAVED_DO_NOT_FINISH = "SAVED_DO_NOT_FINISH";

    @Override
    public final void handleBack() {
        super.handleBack();
        navigateUp();
    }

    public final void navigateUp() {
        // The parent comes from the activity's declared parent; with none, the method does
        // nothing.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            // When the parent belongs to another task, a fresh back stack is built. It holds the
            // parent's own ancestors followed by the parent, so back still works from there.
            if (shouldUpRecreateTask(upIntent)) {
                TaskStackBuilder builder = TaskStackBuilder.create(this);
                ComponentName sourceActivity = upIntent.getComponent();
                if (sourceActivity == null) {
                    // An implicit parent intent has no component, so the activity it resolves to
                    // is used to find its ancestors.
                    sourceActivity = upIntent.resolveActivity(getPackageManager());
                }
                if (sourceActivity != null) {
                    builder.addParentStack(sourceActivity);
                }
                builder.addNextIntent(upIntent);
                builder.startActivities();
            } else {
                navigateUpTo(upIntent);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.settings_fragment_view);

        if (fragment == null) {
            fragment = new AccountFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_fragment_view, fragment, null);
            ft.commit();
        }

        // A restored instance stops here, after the fragment is in place but before the link
        // handling.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_DO_NOT_FINISH, false)) {
            return;
        }

        Uri data = getIntent().getData();
        if (data != null) {
            if ("smarttruckroute.activation".equals(data.getScheme()) && "activate".equals(data.getHost())) {
                List<String> segments = data.getPathSegments();
                // Links with any other number of segments, or with an empty value, are ignored.
                // Their data is still cleared and the activity still stays open.
                if (segments.size() == 2) {
                    String  orderNumber = segments.get(0),
                            email       = segments.get(1);
                    if (!TextUtils.isEmpty(orderNumber) && !TextUtils.isEmpty(email)) {
                        // Runs the just-committed add now, so the fragment is attached and
                        // getActivity() reflects its real state.
                        fm.executePendingTransactions();
                        AccountFragment accountFragment = (AccountFragment) fragment;
                        // Activate now if possible, otherwise keep the values for later
                        if (!MapUtils.isActivityGone(accountFragment.getActivity()) && accountFragment.activeDialog == null) {
                            accountFragment.showActivationDialog(email, orderNumber);
                        } else {
                            accountFragment.activateEmail = email;
                            accountFragment.activateOrderId = orderNumber;
                        }
                    }
                }
                // Clearing the data keeps a later pass over this same intent from treating the
                // link as new. The return also skips navigateUp, so the account screen stays
                // visible.
                getIntent().setData(null);
                return;
            }
            if ("smarttruckroute.reactivation".equals(data.getScheme()) && "reactivate".equals(data.getHost())) {
                List<String> segments = data.getPathSegments();
                if (segments.size() == 2) {
                    String  orderNumber = segments.get(0),
                            email       = segments.get(1);
                    if (!TextUtils.isEmpty(orderNumber) && !TextUtils.isEmpty(email)) {
                        fm.executePendingTransactions();
                        AccountFragment accountFragment = (AccountFragment) fragment;
                        // Unlike activation, the restore values are always stored on the fragment
                        // first; the dialog only opens when nothing else is showing.
                        accountFragment.restoreEmail = email;
                        accountFragment.restoreOrderId = orderNumber;
                        if (!MapUtils.isActivityGone(accountFragment.getActivity()) && accountFragment.activeDialog == null) {
                            accountFragment.showRestoreDialog();
                        }
                    }
                }
                getIntent().setData(null);
                return;
            }
        }

        // No recognised link was present, so the activity hands over to its parent instead of
        // staying open.
        navigateUp();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_DO_NOT_FINISH, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dispatchBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
