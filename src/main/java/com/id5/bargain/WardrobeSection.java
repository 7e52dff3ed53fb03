/*
 * Builds a vertical section of costume thumbnails from wardrobe cards, keeping only quality 5 and
 * 4 and showing quality 5 first. The constructor filters the input, works out pixel sizes and a
 * column count from the screen width, then calls render once. render rebuilds the inner list from
 * the stored entries each time, putting a heading, rows of cards and notes under each quality. It
 * stops at INITIAL_LIMIT cards across all groups until the expand button sets expanded and calls
 * render again. buildCard draws each tile, with a bordered placeholder in place of the image when
 * the URL is rejected.
 */
package com.id5.bargain;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 稀世/奇珍时装卡面区块。
 *
 * 只收 quality=4/5 的时装，按 quality 分组，组内保持原数组顺序。初始只渲染
 * INITIAL_LIMIT 张缩略图，剩下靠「展开更多」一次性铺开。图片地址先经
 * SafeImages.allowedImageUrl 校验，不通过的显示「无图」占位。
 */
final class WardrobeSection extends LinearLayout {
    /**
     * Cap on cards shown in total across both quality groups, not per group, while the section is
     * collapsed.
     */
    private static final int INITIAL_LIMIT = 48;
    private static final int CARD_WIDTH_DP = 74;
    private static final int CARD_HEIGHT_DP = 96;
    private static final int GAP_DP = 8;

    /** 显示顺序：稀世 5 → 奇珍 4。 */
    private static final int[] QUALITY_ORDER = new int[]{5, 4};

    private static final int GREEN        = Color.rgb(44, 98, 74);
    private static final int GOLD         = Color.rgb(154, 118, 64);
    private static final int MUTED        = Color.rgb(102, 116, 105);
    private static final int SUBTLE_BG    = Color.rgb(241, 245, 239);
    private static final int SOFT_BG      = Color.rgb(241, 245, 239);
    private static final int RARE_BORDER        = Color.rgb(196, 128, 32);
    /** 虚妄杰作（quality=6）的边框色。 */
    private static final int LEGENDARY_BORDER   = Color.rgb(178, 63, 68);
    /**
     * Filtered copy of the source list in its original order; groupOf reads it again on every
     * render.
     */
    private final List<DataModel.WardrobeCard> entries = new ArrayList<>();
    private final SafeImages images;
    private final LinearLayout listBox;
    private final int cardWidth;
    private final int cardHeight;
    private final int gap;
    /**
     * Fixed once in the constructor, so a later change in screen width does not alter the number
     * of cards per row.
     */
    private final int columns;
    /**
     * Starts false and is only ever set to true, by the expand button; nothing collapses the
     * section again.
     */
    private boolean expanded;

    WardrobeSection(Context context, List<DataModel.WardrobeCard> sourceCards, SafeImages safeImages) {
        super(context);
        // Null cards and null lists are skipped, so entries never holds null and may end up empty.
        if (sourceCards != null) {
            for (int i = 0; i < sourceCards.size(); i++) {
                DataModel.WardrobeCard card = sourceCards.get(i);
                if (card == null) continue;
                // 只保留 5 稀世 / 4 奇珍。
                if (card.quality == 5 || card.quality == 4) {
                    entries.add(card);
                }
            }
        }
        this.images = safeImages;
        float density = getResources().getDisplayMetrics().density;
        this.cardWidth = Math.round(CARD_WIDTH_DP * density);
        this.cardHeight = Math.round(CARD_HEIGHT_DP * density);
        this.gap = Math.round(GAP_DP * density);
        int widthPx = getResources().getDisplayMetrics().widthPixels;
        // Leaves 34 dp on each side. For example, at density 2 and a width of 1080 px, available
        // is 1080 - 136 = 944, each slot is 148 + 16 = 164, and columns = 944 / 164 = 5.
        int available = widthPx - dp(34 * 2);
        // Integer division rounds down, and the floor of 2 keeps at least two columns on narrow
        // screens even when they overflow.
        this.columns = Math.max(2, available / (cardWidth + gap));
        setOrientation(LinearLayout.VERTICAL);

        this.listBox = new LinearLayout(context);
        listBox.setOrientation(LinearLayout.VERTICAL);
        addView(listBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        render();
    }

    private void render() {
        // Clearing first lets the expand click call render again without adding the same views
        // twice.
        listBox.removeAllViews();
        if (entries.isEmpty()) {
            listBox.addView(note("后端未提供该账号的稀世/奇珍时装卡面图。"),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }

        int shown = 0;
        // Example: 30 quality-5 and 40 quality-4 cards with a limit of 48. Group 5 shows all 30,
        // group 4 gets 48 - 30 = 18, a note reports 22 more, and the button appears because 70 >
        // 48.
        int limitTotal = expanded ? entries.size() : INITIAL_LIMIT;

        for (int g = 0; g < QUALITY_ORDER.length; g++) {
            int quality = QUALITY_ORDER[g];
            List<DataModel.WardrobeCard> group = groupOf(quality);
            if (group.isEmpty()) continue;

            // Only the first heading has no top margin, since shown is still zero before any card
            // is added.
            listBox.addView(heading(qualityTitle(quality) + "时装 · " + group.size() + " 件"),
                matchWrap(shown == 0 ? 0 : 10));

            int remain = limitTotal - shown;
            // When earlier groups have used up the limit, this group shows only its heading and a
            // count note.
            if (remain <= 0) {
                listBox.addView(note("展开后会显示该分类 " + group.size() + " 件"), matchWrap(4));
                continue;
            }

            int groupShowCount = Math.min(group.size(), remain);
            int renderedRows = 0;
            LinearLayout row = null;
            for (int i = 0; i < groupShowCount; i++) {
                // Starts a new horizontal row every columns cards; the first row sits closer to
                // its heading than later rows do.
                if (i % columns == 0) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    listBox.addView(row, matchWrap(renderedRows == 0 ? 6 : gap));
                    renderedRows++;
                }
                View card = buildCard(group.get(i));
                LayoutParams lp = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
                // Only the first card in a row has no left margin, so the gaps fall between cards
                // only.
                lp.leftMargin = (i % columns) == 0 ? 0 : gap;
                if (row != null) row.addView(card, lp);
                shown++;
            }
            if (groupShowCount < group.size()) {
                listBox.addView(note("该分类还有 " + (group.size() - groupShowCount) + " 件，展开后继续加载"),
                    matchWrap(4));
            }
        }

        // The button appears only while collapsed and only if some cards are still hidden.
        if (!expanded && entries.size() > shown) {
            Button more = new Button(getContext());
            more.setAllCaps(false);
            more.setText("展开更多时装（共 " + entries.size() + " 件）");
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            more.setTextColor(GREEN);
            more.setBackgroundTintList(ColorStateList.valueOf(SOFT_BG));
            more.setMinHeight(dp(38));
            more.setMinimumHeight(dp(38));
            more.setMinimumWidth(0);
            more.setPadding(dp(10), 0, dp(10), 0);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = true;
                    // Renders everything again from scratch, this time with the limit equal to the
                    // full entry count.
                    render();
                }
            });
            listBox.addView(more, matchWrap(8));
        }
    }

    private View buildCard(final DataModel.WardrobeCard card) {
        LinearLayout block = new LinearLayout(getContext());
        block.setOrientation(LinearLayout.VERTICAL);

        View thumb;
        // A null result from allowedImageUrl gives a text placeholder, so that URL is never passed
        // to the loader.
        String url = SafeImages.allowedImageUrl(card.imageUrl);
        if (url == null) {
            TextView placeholder = new TextView(getContext());
            placeholder.setText("无图");
            placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            placeholder.setTextColor(MUTED);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackground(border(qualityColor(card.quality)));
            thumb = placeholder;
        } else {
            ImageView img = new ImageView(getContext());
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setBackground(border(qualityColor(card.quality)));
            img.setContentDescription(qualityTitle(card.quality) + "时装 " + displayName(card));
            // The image is only loaded when a SafeImages was supplied; otherwise the view shows
            // just its border background.
            if (images != null) images.load(img, url);
            thumb = img;
        }

        FrameLayout stack = new FrameLayout(getContext());
        stack.addView(thumb, new FrameLayout.LayoutParams(cardWidth, cardHeight));
        // The badge is drawn on top of the thumbnail at the top right, which is why the thumbnail
        // is wrapped in a FrameLayout.
        if (card.limited) {
            TextView badge = new TextView(getContext());
            badge.setText("限定");
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            badge.setTextColor(Color.rgb(92, 64, 18));
            badge.setBackgroundColor(Color.rgb(239, 211, 149));
            badge.setPadding(dp(3), dp(1), dp(3), dp(1));
            stack.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        // The fixed height keeps every tile's image area the same size; the name below wraps to
        // two lines at most and then ends in an ellipsis.
        block.addView(stack, new LayoutParams(cardWidth, cardHeight));

        TextView nameText = new TextView(getContext());
        nameText.setText(displayName(card));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        nameText.setTextColor(GREEN);
        nameText.setMaxLines(2);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameLp = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(3);
        block.addView(nameText, nameLp);
        return block;
    }

    /**
     * Scans all entries once per call and keeps the input order within the group.
     */
    private List<DataModel.WardrobeCard> groupOf(int quality) {
        List<DataModel.WardrobeCard> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DataModel.WardrobeCard c = entries.get(i);
            if (c.quality == quality) out.add(c);
        }
        return out;
    }

    private TextView heading(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setTextColor(GOLD);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private TextView note(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        t.setTextColor(MUTED);
        return t;
    }

    /**
     * Empty names fall back to the same label used for a null card.
     */
    private static String displayName(DataModel.WardrobeCard card) {
        if (card == null) return "未命名时装";
        return card.name.length() == 0 ? "未命名时装" : card.name;
    }

    /**
     * Maps a quality value to its Chinese label; any value not listed gets the generic label.
     */
    private static String qualityTitle(int quality) {
        switch (quality) {
            case 6: return "虚妄杰作";
            case 5: return "稀世";
            case 4: return "奇珍";
            case 3: return "独特";
            case 2: return "罕见";
            default: return "其他";
        }
    }

    /**
     * Border color per quality; values without their own case share one grey.
     */
    private static int qualityColor(int quality) {
        if (quality == 6) return LEGENDARY_BORDER;
        if (quality == 5) return RARE_BORDER;
        if (quality == 4) return Color.rgb(128, 88, 168);
        if (quality == 3) return Color.rgb(64, 116, 168);
        return Color.rgb(150, 158, 170);
    }

    /**
     * Each call returns a new drawable, so tiles never share one background instance.
     */
    private GradientDrawable border(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(SUBTLE_BG);
        drawable.setCornerRadius(dp(6));
        drawable.setStroke(dp(1), color);
        return drawable;
    }

    /** 宽度铺满、高度自适应，topMargin 为原始像素值。 */
    private LayoutParams matchWrap(int topMargin) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Rounds dp to whole pixels using the current display density, the same way the card sizes are
     * computed in the constructor.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
