/*
 * Checks that the paired home screen lists the day's four listings in the default order, reorders
 * them by price and by profit, and removes a listing when its row's first button is clicked.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The titles the tests look for among the screen's text views; other tests reuse them.
     */
    static final String A = "机械师·星尘", B = "调香师·月影", C = "佣兵·铁骑", D = "医生·白衣";

    /**
     * Ui.views walks the view tree in order, so the list follows the on-screen order, and other
     * text is ignored.
     */
    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (TextView view : Ui.views(activity.getWindow().getDecorView(), TextView.class)) {
            String text = view.getText().toString();
            if (Arrays.asList(A, B, C, D).contains(text)) titles.add(text);
        }
        return titles;
    }

    @Test
    public void listsTheDaysListingsInTheChosenOrderAndDropsAHiddenOne() throws Exception {
        MainActivity activity = Ui.paired();
        Ui.waitFor(() -> !titles(activity).isEmpty());
        assertEquals(Arrays.asList(A, B, C, D), titles(activity));

        // Each sort button rebuilds the list at once, with no wait.
        Ui.click(activity, "商品价格");
        assertEquals(Arrays.asList(C, A, B, D), titles(activity));
        Ui.click(activity, "预计收益");
        assertEquals(Arrays.asList(B, C, A, D), titles(activity));

        // The row is the title's parent; its first button hides the listing, which then leaves the
        // list.
        View row = (View) Ui.withText(activity, C).getParent();
        Ui.views(row, Button.class).get(0).performClick();
        assertEquals(Arrays.asList(B, A, D), titles(activity));
    }
}
