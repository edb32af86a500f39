/*
 * Shows the chat bot fragment in the shared settings layout, adding it only on first creation and
 * letting the toolbar's home arrow act as back.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.ChatBotFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

public class ChatBotActivity extends BaseActivity {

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

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.settings_fragment_view);

        // After recreation the restored fragment is found here and reused, so no second one is
        // added.
        if (fragment == null) {
            fragment = new ChatBotFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_fragment_view, fragment, null);
            ft.commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through dispatchBack like the back key and is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            dispatchBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
