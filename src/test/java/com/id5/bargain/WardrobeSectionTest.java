/*
 * Checks how WardrobeSection lists cards. Quality-5 cards come first, then quality-4 cards, and 48
 * cards are shown at first with a note on how many are left. A button expands the rest. A list
 * with neither quality gives only a fallback message.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WardrobeSectionTest {
    /**
     * The texts come in view-tree order, so indexOf comparisons test the order on screen.
     */
    static List<String> texts(WardrobeSection section) {
        List<String> texts = new ArrayList<>();
        for (TextView view : Ui.views(section, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    static DataModel.WardrobeCard card(int quality, String name) {
        DataModel.WardrobeCard card = new DataModel.WardrobeCard();
        card.quality = quality;
        card.name = name;
        return card;
    }

    @Test
    public void showsRareAndPreciousCardsFortyEightAtFirstThenAllOnExpand() {
        List<DataModel.WardrobeCard> cards = new ArrayList<>();
        // There are 40 cards of quality 4, 30 of quality 5, one of quality 6 and a null, and only
        // the first two groups count.
        for (int i = 0; i < 40; i++) cards.add(card(4, "q4-" + i));
        for (int i = 0; i < 30; i++) cards.add(card(5, "q5-" + i));
        cards.add(card(6, "q6"));
        cards.add(null);
        WardrobeSection section = new WardrobeSection(RuntimeEnvironment.getApplication(), cards, null);
        List<String> texts = texts(section);
        assertEquals("稀世时装 · 30 件", texts.get(0));
        // All 30 quality-5 cards come before the quality-4 heading.
        assertTrue(texts.indexOf("q5-29") < texts.indexOf("奇珍时装 · 40 件"));
        // The 48 cards shown are the 30 of quality 5 and 18 of quality 4 (q4-0 to q4-17). The
        // quality-6 card is never shown.
        assertTrue(texts.contains("q4-17") && !texts.contains("q4-18") && !texts.contains("q6"));
        // 40 quality-4 cards minus the 18 shown leaves 22 for after expanding.
        assertTrue(texts.contains("该分类还有 22 件，展开后继续加载"));

        Button more = Ui.views(section, Button.class).get(0);
        // The button counts 70 cards: the quality-6 card and the null are left out.
        assertEquals("展开更多时装（共 70 件）", more.getText().toString());
        more.performClick();
        // After expanding, the last quality-4 card is shown and the button is gone.
        assertTrue(texts(section).contains("q4-39"));
        assertTrue(Ui.views(section, Button.class).isEmpty());

        WardrobeSection empty = new WardrobeSection(RuntimeEnvironment.getApplication(),
                Collections.singletonList(card(3, "q3")), null);
        // With only a quality-3 card there are no headings or cards, only the message.
        assertEquals(Collections.singletonList("后端未提供该账号的稀世/奇珍时装卡面图。"), texts(empty));
    }
}
