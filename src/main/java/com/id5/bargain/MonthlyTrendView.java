/*
 * Draws the last thirty entries of an analysis object's trend_30 array as a line chart with grid
 * lines, dots, callouts for the lowest and highest prices, and the first and last dates. The
 * constructor sets up the paints, parses the JSON once into a list of Point slots, and then sets
 * the accessibility text from that list. Nothing parses it again later, so a new analysis needs a
 * new view. An entry whose date or cents fails validation keeps its slot but has no price. That
 * gap splits the line, while the x positions stay evenly spaced across all slots. onDraw works out
 * the lowest price, the highest price and the vertical range again on every pass.
 */
package com.id5.bargain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Line chart for the trend_30 series; points without a price break the line. */
public class MonthlyTrendView extends View {
    /**
     * Only the tail of the array is kept, so older entries beyond thirty are dropped.
     */
    private static final int MAX_POINTS = 30;
    /**
     * Upper bound used by centsOf: 100000000 cents is ¥1,000,000.00, and any larger value becomes
     * a gap.
     */
    private static final long MAX_CENTS = 100000000L;
    private static final int GREEN = Color.rgb(0x38, 0x6f, 0x53);
    private static final int GOLD = Color.rgb(0xaa, 0x8f, 0x57);
    private static final int MUTED = Color.rgb(0x66, 0x74, 0x69);
    private static final int GRID = Color.rgb(0xe3, 0xea, 0xe0);
    /**
     * Checks only the shape; safeIsoDate relies on LocalDate.parse to reject dates that do not
     * exist.
     */
    private static final Pattern ISO_DATE = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

    /**
     * One chart slot. date is never null, since null becomes "". A null cents marks a gap in the
     * line.
     */
    private static final class Point {
        final String date;
        final Long cents;

        Point(String date, Long cents) {
            this.date = date == null ? "" : date;
            this.cents = cents;
        }
    }

    private final List<Point> points = new ArrayList<>();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final float density;
    private final float scaledDensity;
    private final int minimumHeightPx;

    public MonthlyTrendView(Context context, JSONObject analysis) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // A 160dp minimum that onMeasure also enforces, even when the parent offers less height.
        minimumHeightPx = Math.round(dp(160));
        setMinimumHeight(minimumHeightPx);
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1));
        gridPaint.setColor(GRID);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2.2f));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(GREEN);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(GOLD);
        dotRingPaint.setStyle(Paint.Style.STROKE);
        dotRingPaint.setStrokeWidth(dp(1.5f));
        dotRingPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(sp(10));
        labelPaint.setColor(GREEN);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setTextSize(sp(9));
        datePaint.setColor(MUTED);
        datePaint.setTextAlign(Paint.Align.CENTER);
        emptyPaint.setTextSize(sp(12));
        emptyPaint.setColor(MUTED);
        emptyPaint.setTextAlign(Paint.Align.CENTER);

        // Must run before updateContentDescription, which reads the points filled in here.
        parse(analysis);
        updateContentDescription();
    }

    /**
     * Returns the trimmed date written back out as ISO, or "" for anything else. For example "
     * 2024-03-07 " gives "2024-03-07". A value that is not a String, or a date such as 2023-02-30,
     * gives "", because ISO_LOCAL_DATE resolves strictly and throws.
     */
    public static String safeIsoDate(Object value) {
        if (value == null || value == JSONObject.NULL || !(value instanceof String)) return "";
        String input = ((String) value).trim();
        if (input.length() != 10 || !ISO_DATE.matcher(input).matches()) return "";
        try {
            return LocalDate.parse(input, DateTimeFormatter.ISO_LOCAL_DATE).toString();
        } catch (RuntimeException error) {
            return "";
        }
    }

    /**
     * Clears the list first, so the points always reflect this analysis alone. A missing object or
     * missing array leaves the list empty, and onDraw then shows the no-data message.
     */
    private void parse(JSONObject analysis) {
        points.clear();
        JSONArray trend = analysis == null ? null : analysis.optJSONArray("trend_30");
        if (trend == null) return;
        // Starts at length minus thirty. With 45 entries, for example, it reads indexes 15 to 44.
        for (int index = Math.max(0, trend.length() - MAX_POINTS); index < trend.length(); index += 1) {
            JSONObject point = trend.optJSONObject(index);
            // An entry that is not an object still takes a slot, so the later points keep their x
            // positions.
            if (point == null) {
                points.add(new Point("", null));
                continue;
            }
            String date = safeIsoDate(point.opt("date"));
            Long cents = centsOf(point.opt("cents"));
            // An entry with a valid price but a bad date becomes a gap. The date is kept even when
            // the price is invalid, so drawEndpointDates can still use it.
            points.add(date.length() == 0 || cents == null ? new Point(date, null) : new Point(date, cents));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred width is 240dp. The height is raised to the minimum even if the parent's
        // spec allows less.
        int width = resolveSize(Math.round(dp(240)), widthMeasureSpec);
        int requestedHeight = resolveSize(minimumHeightPx, heightMeasureSpec);
        setMeasuredDimension(width, Math.max(minimumHeightPx, requestedHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The size is zero before layout, so nothing can be drawn yet.
        if (width <= 0 || height <= 0) return;
        float left = dp(16);
        float right = width - dp(15);
        float top = dp(28);
        float bottom = height - dp(28);
        float chartWidth = right - left;
        // When the plot area is too small, nothing is drawn, not even the no-data message.
        if (chartWidth < dp(48) || bottom - top < dp(40)) return;

        int minIndex = -1;
        int maxIndex = -1;
        double min = 0;
        double max = 0;
        int validCount = 0;
        for (int index = 0; index < points.size(); index += 1) {
            Point point = points.get(index);
            if (point.cents == null) continue;
            double cents = point.cents;
            validCount += 1;
            // The comparisons are strict, so on a tie the earliest index is kept as minIndex or
            // maxIndex.
            if (minIndex < 0 || cents < min) {
                min = cents;
                minIndex = index;
            }
            if (maxIndex < 0 || cents > max) {
                max = cents;
                maxIndex = index;
            }
        }
        if (validCount == 0) {
            canvas.drawText("暂无30日价格数据", (left + right) / 2, (top + bottom) / 2, emptyPaint);
            return;
        }

        // All the prices are equal. The padding is then 5% of the price, and at least one cent.
        // For example 5000 gives 250, a range of 4750 to 5250, and the line sits in the middle.
        boolean flat = max - min < 0.0001;
        double domainMin;
        double domainMax;
        if (flat) {
            double padding = Math.max(1, Math.abs(min) * 0.05);
            domainMax = max + padding;
            domainMin = min - padding;
        } else {
            // For example, a low of 4000 and a high of 5000 give 100 padding and a range of 3900
            // to 5100, which leaves a margin above and below.
            double padding = (max - min) * 0.10;
            domainMax = max + padding;
            domainMin = min - padding;
        }
        // A last guard that keeps yFor from dividing by zero or by a negative span.
        if (domainMax <= domainMin) domainMax = domainMin + 1;

        float[] xs = new float[points.size()];
        for (int index = 0; index < xs.length; index += 1) {
            // The spacing covers every slot, including gaps. With 30 slots and chartWidth 290, the
            // step is 10 pixels. A single slot is centred.
            xs[index] = points.size() <= 1 ? left + chartWidth / 2 : left + index * chartWidth / (points.size() - 1);
        }
        float chartHeight = bottom - top;
        // line / 2f gives 0, 0.5 and 1, which draws grid lines at the bottom, the middle and the
        // top of the plot.
        for (int line = 0; line < 3; line += 1) {
            float y = bottom - line / 2f * chartHeight;
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        linePath.reset();
        // open shows whether the path has a current subpath. A gap clears it, so the next valid
        // point starts a new moveTo instead of joining across the gap. A lone point between gaps
        // gets only a moveTo and shows just as a dot.
        boolean open = false;
        for (int index = 0; index < points.size(); index += 1) {
            Point point = points.get(index);
            if (point.cents == null) {
                open = false;
                continue;
            }
            float y = yFor(point.cents, domainMin, domainMax, chartHeight, bottom);
            if (open) linePath.lineTo(xs[index], y);
            else linePath.moveTo(xs[index], y);
            open = true;
        }
        canvas.drawPath(linePath, linePaint);

        // The dots are drawn after the line so they sit on top of it.
        for (int index = 0; index < points.size(); index += 1) {
            Point point = points.get(index);
            if (point.cents == null) continue;
            canvas.drawCircle(xs[index], yFor(point.cents, domainMin, domainMax, chartHeight, bottom), dp(1.7f), dotPaint);
        }

        // The callouts come after the dots and the dates come last, so the text is drawn above the
        // markers.
        drawAnnotations(canvas, width, height, left, right, chartWidth, chartHeight, bottom, domainMin, domainMax, flat, minIndex, maxIndex, min, max, xs);
        drawEndpointDates(canvas, height, left, right, chartWidth);
    }

    private void drawAnnotations(
            Canvas canvas,
            int viewWidth,
            int viewHeight,
            float plotLeft,
            float plotRight,
            float plotWidth,
            float plotHeight,
            float plotBottom,
            double domainMin,
            double domainMax,
            boolean flat,
            int minIndex,
            int maxIndex,
            double min,
            double max,
            float[] xs
    ) {
        // With a flat series there is one combined callout, placed at the first point that has
        // that price.
        if (flat) {
            float y = yFor(max, domainMin, domainMax, plotHeight, plotBottom);
            canvas.drawCircle(xs[minIndex], y, dp(3.6f), dotPaint);
            canvas.drawCircle(xs[minIndex], y, dp(3.6f), dotRingPaint);
            String label = withOptionalDate("最高/最低 " + formatYuan(max), dateAt(minIndex), plotWidth);
            float centerX = (plotLeft + plotRight) / 2;
            centerX = clampCenter(centerX, labelPaint.measureText(label), plotLeft, plotRight, viewWidth);
            float labelY = y - dp(9);
            // If the label would be too close to the top, it moves below the point. It is then
            // held between 12dp and the view height minus 21dp.
            if (labelY < dp(12)) labelY = y + dp(17);
            canvas.drawText(label, centerX, Math.max(dp(12), Math.min(labelY, viewHeight - dp(21))), labelPaint);
            return;
        }

        float maxY = yFor(max, domainMin, domainMax, plotHeight, plotBottom);
        float minY = yFor(min, domainMin, domainMax, plotHeight, plotBottom);
        canvas.drawCircle(xs[maxIndex], maxY, dp(3.6f), dotPaint);
        canvas.drawCircle(xs[maxIndex], maxY, dp(3.6f), dotRingPaint);
        canvas.drawCircle(xs[minIndex], minY, dp(3.6f), dotPaint);
        canvas.drawCircle(xs[minIndex], minY, dp(3.6f), dotRingPaint);

        String maxLabel = withOptionalDate("最高 " + formatYuan(max), dateAt(maxIndex), plotWidth);
        String minLabel = withOptionalDate("最低 " + formatYuan(min), dateAt(minIndex), plotWidth);
        // The lowest-price label goes at least 14dp below the highest-price label, so the two do
        // not overlap when the prices are close. It is capped above the date row.
        float maxLabelY = Math.max(dp(12), maxY - dp(9));
        float minLabelY = Math.min(Math.max(minY + dp(15), maxLabelY + dp(14)), viewHeight - dp(21));
        float maxWidth = labelPaint.measureText(maxLabel);
        float minWidth = labelPaint.measureText(minLabel);
        canvas.drawText(maxLabel, clampCenter(xs[maxIndex], maxWidth, plotLeft, plotRight, viewWidth), maxLabelY, labelPaint);
        canvas.drawText(minLabel, clampCenter(xs[minIndex], minWidth, plotLeft, plotRight, viewWidth), minLabelY, labelPaint);
    }

    /**
     * Uses the first and last slots with a date, even if they have no price. If both dates do not
     * fit with 16dp between them, only the end date is shown. Each branch sets the shared
     * datePaint alignment before it draws.
     */
    private void drawEndpointDates(Canvas canvas, int viewHeight, float left, float right, float plotWidth) {
        int first = -1;
        int last = -1;
        for (int index = 0; index < points.size(); index += 1) {
            if (points.get(index).date.length() == 0) continue;
            if (first < 0) first = index;
            last = index;
        }
        if (first < 0) return;
        float y = viewHeight - dp(5);
        String start = shortDate(points.get(first).date);
        String end = shortDate(points.get(last).date);
        // This guards against shortDate returning "" for a stored date.
        if (start.length() == 0 || end.length() == 0) return;
        float startWidth = datePaint.measureText(start);
        float endWidth = datePaint.measureText(end);
        if (first == last) {
            datePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(start, (left + right) / 2, y, datePaint);
        } else if (startWidth + endWidth + dp(16) > plotWidth) {
            datePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(end, right, y, datePaint);
        } else {
            datePaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(start, left, y, datePaint);
            datePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(end, right, y, datePaint);
        }
    }

    /**
     * Uses the same minimum and maximum rules as onDraw, but runs once, at construction.
     */
    private void updateContentDescription() {
        int validCount = 0;
        double min = 0;
        double max = 0;
        for (int index = 0; index < points.size(); index += 1) {
            Point point = points.get(index);
            if (point.cents == null) continue;
            double cents = point.cents;
            validCount += 1;
            if (validCount == 1) {
                min = cents;
                max = cents;
            } else {
                if (cents < min) min = cents;
                if (cents > max) max = cents;
            }
        }
        if (validCount == 0) {
            setContentDescription("近30日含金售价折线图，暂无数据");
        } else {
            setContentDescription(String.format(Locale.CHINA, "近30日含金售价折线图，有效%d天，最低%s，最高%s", validCount, formatYuan(min), formatYuan(max)));
        }
    }

    private float yFor(double value, double domainMin, double domainMax, float chartHeight, float bottom) {
        // Maps domainMin to bottom and domainMax to bottom minus chartHeight. For example, with
        // the range 3900 to 5100 and a height of 100, the value 5000 gives bottom minus about
        // 91.7.
        return bottom - (float) ((value - domainMin) / (domainMax - domainMin)) * chartHeight;
    }

    /**
     * A label wider than the plot is centred on it. Otherwise the label is shifted to stay inside
     * the plot, and then kept inside the view.
     */
    private float clampCenter(float center, float labelWidth, float left, float right, int viewWidth) {
        if (labelWidth >= (right - left)) return (left + right) / 2;
        float half = labelWidth / 2;
        if (center - half < left) center = left + half;
        if (center + half > right) center = right - half;
        return Math.max(half, Math.min(center, viewWidth - half));
    }

    private String dateAt(int index) {
        return index < 0 || index >= points.size() ? "" : shortDate(points.get(index).date);
    }

    private String withOptionalDate(String label, String date, float plotWidth) {
        if (date == null || date.length() == 0) return label;
        String candidate = label + " · " + date;
        // The date is added only if the combined text fits within 70% of the plot width, so long
        // labels stay short.
        return labelPaint.measureText(candidate) <= plotWidth * 0.70f ? candidate : label;
    }

    private String formatYuan(double cents) {
        // Converts cents to yuan with grouping. For example 123456 gives "¥1,234.56".
        return String.format(Locale.CHINA, "¥%,.2f", cents / 100.0);
    }

    private String shortDate(String date) {
        if (date == null) return "";
        // Keeps the month and day, so "2024-03-07" gives "03-07". Anything not shaped like that
        // gives "".
        if (date.length() < 10 || date.charAt(4) != '-' || date.charAt(7) != '-') return "";
        return date.substring(5, 10);
    }

    /**
     * Accepts a Number, or a String of one to twelve digits, so a minus sign or a decimal point in
     * text fails. The value must be positive, no more than MAX_CENTS, and whole to within 1e-7.
     * For example "4999" gives 4999, 49.5 gives null, and 0 gives null.
     */
    private static Long centsOf(Object value) {
        double cents;
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) cents = ((Number) value).doubleValue();
        else if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.matches("[0-9]{1,12}")) return null;
            try {
                cents = Double.parseDouble(text);
            } catch (NumberFormatException error) {
                return null;
            }
        } else return null;
        if (!Double.isFinite(cents) || cents <= 0 || cents > MAX_CENTS) return null;
        if (Math.abs(cents - Math.rint(cents)) > 1e-7) return null;
        long rounded = Math.round(cents);
        // A tiny value such as 1e-8 passes the checks above but rounds to 0, which is why this
        // check returns null.
        return rounded > 0 ? Long.valueOf(rounded) : null;
    }

    private float dp(float value) {
        return value * density;
    }

    private float sp(float value) {
        return value * scaledDensity;
    }
}
