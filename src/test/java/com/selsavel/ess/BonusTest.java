/*
 * Exercises the bonus statement screen and the phone adapter under Robolectric, with the HrServer
 * that JobTest starts. The statement test opens the screen by its launcher label, waits on the
 * main looper for the first section to fill, then checks each section's cards, their texts and
 * colours, and which sections are hidden or empty. Another test points the app at a port where
 * nothing answers and expects a server-error toast and the screen closing. The phone test measures
 * and lays out a RecyclerView by hand to see the adapter's rows.
 */
package com.selsavel.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavel.ess.Helpers.Phone;
import com.selsavel.ess.Helpers.PhoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BonusTest extends JobTest {

    /**
     * Each section holds one LinearLayout per card, whose children are its text lines; card and
     * line are zero-based child indexes, so line(in, 0, 1) is the second line of the first card.
     */
    private static TextView line(LinearLayout section, int card, int line) {
        return (TextView) ((LinearLayout) section.getChildAt(card)).getChildAt(line);
    }

    @Test
    public void bonusStatementFillsItsSectionsLeavingOutTheThirdFinalRow() throws Exception {
        // Opening by label also checks that the manifest lists the screen under Bonus.
        final BonusActivity bonus = (BonusActivity) launch("Bonus");
        assertEquals("Bonus", ((Toolbar) bonus.findViewById(R.id.toolbar)).getTitle());
        final LinearLayout in = bonus.findViewById(R.id.layout_In);
        // The statement loads on a background task; waiting for the first card keeps the checks
        // from reading the sections before they are filled.
        waitFor(() -> in.getChildCount() > 0);
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.order_form).getVisibility());
        assertEquals(View.GONE, bonus.findViewById(R.id.result_progress).getVisibility());

        // The seed data gives two incoming cards; the first shows its title, its amount in green
        // and its period in yellow.
        assertEquals(2, in.getChildCount());
        assertEquals("Basic salary", line(in, 0, 0).getText().toString());
        assertEquals("5200.00", line(in, 0, 1).getText().toString());
        assertEquals(context.getResources().getColor(R.color.colorGreen), line(in, 0, 1).getCurrentTextColor());
        assertEquals("Monthly, 2017", line(in, 0, 2).getText().toString());
        assertEquals(context.getResources().getColor(R.color.colorYellow), line(in, 0, 2).getCurrentTextColor());
        LinearLayout out = bonus.findViewById(R.id.layout_Out);
        assertEquals(2, out.getChildCount());
        assertEquals("5700.00", line(out, 0, 1).getText().toString());

        LinearLayout net = bonus.findViewById(R.id.layout_Net);
        assertEquals(2, net.getChildCount());
        assertEquals("Bonus due", line(net, 0, 0).getText().toString());
        assertEquals("Deductions", line(net, 1, 0).getText().toString());
        LinearLayout bank = bonus.findViewById(R.id.layout_Bank);
        assertEquals(1, bank.getChildCount());
        assertEquals("Paid to bank", line(bank, 0, 0).getText().toString());
        // The bank section has a card but stays hidden.
        assertEquals(View.GONE, bank.getVisibility());
        assertEquals(0, ((LinearLayout) bonus.findViewById(R.id.layout_Profit)).getChildCount());
    }

    @Test
    public void noAnswerShowsServerErrorAndCloses() throws Exception {
        // Set before the screen is built, so its first load already goes to the dead port.
        serverDoesNotAnswer();
        final BonusActivity bonus = Robolectric.buildActivity(BonusActivity.class).setup().get();
        // waitFor keeps idling the main looper until the failed load has made the screen finish.
        waitFor(bonus::isFinishing);
        assertEquals(context.getString(R.string.Msg_server_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a phone whose six wage fields are first to first+5 as text; first = 20 gives 20
     * through 25.
     */
    private static Phone phone(String number, int first) {
        Phone phone = new Phone();
        phone.setTEL_NUM(number);
        phone.setWAGE1(String.valueOf(first));
        phone.setWAGE2(String.valueOf(first + 1));
        phone.setWAGE3(String.valueOf(first + 2));
        phone.setWAGE4(String.valueOf(first + 3));
        phone.setWAGE5(String.valueOf(first + 4));
        phone.setWAGE6(String.valueOf(first + 5));
        return phone;
    }

    @Test
    public void phoneAdapterShowsOneRowPerPhoneInWageOrder() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        PhoneAdapter adapter = new PhoneAdapter();
        list.setAdapter(adapter);
        host.setContentView(list);
        // A RecyclerView creates child views only when measured and laid out, so the test sizes it
        // to 480 by 1600 pixels itself; with no phones set there are no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(0, list.getChildCount());

        // Measuring and laying out again after setPhones is what makes the list bind the new rows.
        adapter.setPhones(Arrays.asList(phone("01001234567", 10), phone("01117654321", 20)));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        int[] views = {R.id.txtPhoneNumber, R.id.txtCompanyCalls, R.id.txtCompanyServices, R.id.txtTotalCompany,
                R.id.txtCallsInv, R.id.txtServicesInv, R.id.txtTotalDiscount};
        // The second phone, built from 20, must show its number and then wages 20 through 25
        // across the six amount views, in that order.
        String[] shown = {"01117654321", "20", "21", "22", "23", "24", "25"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], ((TextView) row.findViewById(views[i])).getText().toString());
        }
        // A positive height shows the row was really measured, not only bound.
        assertTrue(row.getHeight() > 0);
    }
}
