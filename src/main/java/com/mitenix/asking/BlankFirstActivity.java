/*
 * Picks the first screen at launch: a signed-in user is forwarded to MyTabsActivity with the
 * launching intent's data and extras, and anyone else gets RegistrationFragment in this activity.
 */
package com.mitenix.asking;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.RegistrationFragment;

/**
 * The launcher: a signed-in user goes on to the tabs, anyone else to registration.
 */
public class BlankFirstActivity extends AppCompatActivity implements Marker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.currentActivity = this;
        setContentView(R.layout.activity_blank_first);

        if (AppUtils.isLoggedIn()) {
            Intent intent = new Intent(this, MyTabsActivity.class);
            // Forwarding the data and extras lets whatever URI and values started the app reach
            // the tabs.
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, RegistrationFragment.newInstance(null))
                    .commit();
        }
    }
}
