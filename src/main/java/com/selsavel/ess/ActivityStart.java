/*
 * Entry screen that sets up the toolbar, a floating button opening OrderActivity, and a tab strip
 * mirroring a ViewPager whose pages come from PagerAdapter, then schedules the notification alarm
 * through NotificationEventReceiver. All of this runs once in onCreate, and the tabs are bound
 * only after the pager has its adapter.
 */
package com.selsavel.ess;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActivityStart extends AppCompatActivity {
    SharedClass sharedData;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_start);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_vacations_icon);
        toolbar.setTitle(R.string.vacations);
        setSupportActionBar(toolbar);

        sharedData = new SharedClass(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityStart.this, OrderActivity.class);
                startActivity(intent);
            }
        });


        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // Set the adapter onto the view pager
        ViewPager viewPager = findViewById(R.id.pager);
        // The adapter receives this activity together with the support fragment manager that hosts
        // its page fragments.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);

        // Called after setAdapter, so the tab strip builds its tabs from the pages the adapter
        // already reports.
        tabLayout.setupWithViewPager(viewPager);

        startNotification();
    }

    private void startNotification() {

        // Runs each time this screen is created and passes the application context rather than the
        // activity.
        NotificationEventReceiver.setupAlarm(getApplicationContext());

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
