/*
 * Drives MainActivity after pairing through following listing B from its detail page, finding it
 * under the follow filter with a count label, keeping it there after a refresh, then unfollowing
 * it. The follow calls finish asynchronously, so each state change is awaited before the next
 * click.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Test
    public void followsAListingThenUnfollowsIt() throws Exception {
        MainActivity activity = Ui.paired();
        // The clickable row is the parent of the title text, so clicking the parent opens the
        // listing.
        Ui.waitFor(() -> Ui.withText(activity, HomeTest.B) != null);
        ((View) Ui.withText(activity, HomeTest.B).getParent()).performClick();
        Ui.click(activity, "关注");
        // The button text changes to "取消关注" only after the follow request succeeds.
        Ui.waitFor(() -> Ui.withText(activity, "取消关注") != null);

        Ui.click(activity, "返回");
        // The same "关注" label on the home screen filters the list to followed listings.
        Ui.click(activity, "关注");
        assertEquals(Collections.singletonList(HomeTest.B), HomeTest.titles(activity));
        assertNotNull(Ui.withText(activity, "关注 1 件"));

        Ui.click(activity, "返回");
        // The current "隐藏" view is kept so the wait below can tell that the refresh rebuilt the
        // list.
        View before = Ui.withText(activity, "隐藏");
        Ui.click(activity, "刷新");
        Ui.waitFor(() -> Ui.withText(activity, "隐藏") != before);
        Ui.click(activity, "关注");
        assertEquals(Collections.singletonList(HomeTest.B), HomeTest.titles(activity));

        ((View) Ui.withText(activity, HomeTest.B).getParent()).performClick();
        // After the unfollow goes through, the home list has no followed listing and the count
        // label is gone.
        Ui.click(activity, "取消关注");
        Ui.waitFor(() -> Ui.withText(activity, "取消关注") == null);
        Ui.click(activity, "返回");
        assertEquals(Collections.emptyList(), HomeTest.titles(activity));
        assertNull(Ui.withText(activity, "关注 1 件"));
    }
}
