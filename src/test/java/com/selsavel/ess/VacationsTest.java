package com.selsavel.ess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VacationsTest extends JobTest {

    @Test
    public void launcherListsMyRequests() throws Exception {
        String annual = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0100", "20261220", "20261222");
        createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0410", "20261223", "20261223");
        String sick = createRequest(EMPLOYEE, EMPLOYEE_ICNUM, "0300", "20261201", "20261202");

        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertEquals("Vacations", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("My requests", tabs.getTabAt(0).getText());

        final VacationsListFragment list = (VacationsListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> list.getListAdapter() != null);
        ListAdapter rows = list.getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(annual, ((Map<?, ?>) rows.getItem(0)).get("ID"));
        assertEquals(sick, ((Map<?, ?>) rows.getItem(1)).get("ID"));
    }
}
