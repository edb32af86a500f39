package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.ChatBotFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import h.a_2;

/**
 * Hosts ChatBotFragment in the shared settings layout.
 */
public class ChatBotActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        a_2 actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.p(true);
        }

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.settings_content);

        // Added only when the container is empty. After recreation the restored fragment is kept
        // instead of adding a second one.
        if (fragment == null) {
            fragment = new ChatBotFragment();

            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
            ft.d(R.id.settings_content, fragment, null, 1);
            ft.h(false);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow takes the same path as the system back key.
            dispatchBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
