/*
 * Shows the ticket list in a TicketsListFragment placed in the container view, with a floating
 * button that opens TicketActivity for a new ticket. The fragment is added only on a fresh start,
 * because after recreation the fragment manager restores the existing one.
 */
package com.selsavel.ess;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class TicketsListActivity extends AppCompatActivity {
    SharedClass sharedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_help);
        toolbar.setTitle(R.string.tickets);
        setSupportActionBar(toolbar);

        sharedData = new SharedClass(this);

        FloatingActionButton fabAddOrder = findViewById(R.id.fab);
        fabAddOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivity = new Intent(TicketsListActivity.this, TicketActivity.class);
                startActivity(newActivity);

            }
        });

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            TicketsListFragment newFragment = new TicketsListFragment();
            transaction.add(R.id.container, newFragment);
            transaction.commit();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish after the default handling ends this screen even when the back press only
        // popped a fragment.
        finish();
    }
}
