/*
 * Draws a daily price line chart from the newest 7 or 30 entries of a JSON array. It can add two
 * more series on the same dates, and a dashed horizontal line for the current price. The
 * constructor parses every input once into Point lists and sets up the paints. onDraw then reads
 * those lists to build a value axis and one x position per primary point, and draws the grid,
 * series, date labels and a boxed current-price label. The primary list fixes the x positions, so
 * the other series are kept only when their length and dates match it exactly. layoutCurrentLabel
 * runs before drawNoHistoryText because the latter reads labelRect to avoid drawing over the box.
 */
package com.id5.bargain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendView extends View {
  /**
   * Upper limit for prices, checked only by strictCentsOf, which the 30-day mode uses.
   */
  private static final long MAX_CENTS = 100_000_000L;
  private static final int GREEN = Color.rgb(56, 111, 83), GOLD = Color.rgb(170, 143, 87);
  private static final int COLLECTED = Color.rgb(58, 104, 158);
  private static final int MUTED = Color.rgb(102, 116, 105);
  private static final int GRID = Color.rgb(227, 234, 224), WHITE = 0xFFFFFFFF;
  private static final int CURRENT = Color.rgb(200, 64, 58);
  /**
   * These are the only two windows: any other days argument is turned into 7 in the main
   * constructor.
   */
  private static final int DAYS_7 = 7, DAYS_30 = 30;

  private final int days;
  /**
   * The shorter constructors pass -1, and only values above zero show the current-price line and
   * label.
   */
  private final long currentCents;
  private final float density, scaledDensity; private final int minimumHeightPx;
  /**
   * points sets the x axis; secondPoints and collectedPoints are either empty or the same size as
   * points, matched by index, so they can reuse its x positions.
   */
  private final List<Point> points = new ArrayList<>(), secondPoints = new ArrayList<>(), collectedPoints = new ArrayList<>();
  private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG), linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG), secondDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint collectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG), collectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dotRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG), emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint currentLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint emptyHistoryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path linePath = new Path(), secondPath = new Path(), collectedPath = new Path();
  private final RectF labelRect = new RectF();
  /**
   * labelText, labelBaseline and labelRect are written by layoutCurrentLabel in onDraw and read
   * later in the same pass.
   */
  private String labelText = "";
  private float labelBaseline;
  /**
   * A null cents marks a gap in the line; an empty date means no axis label is drawn for that
   * slot.
   */
  private static final class Point {
    final String date;
    final Long cents;

    Point(String date, Long cents) {
      this.date = date;
      this.cents = cents;
    }
  }

  /**
   * Defaults to the 7-day window with no current price.
   */
  public TrendView(Context c, JSONArray series) { this(c, series, DAYS_7, -1L); }
  public TrendView(Context c, JSONArray series, int requestedDays) { this(c, series, requestedDays, -1L); }
  public TrendView(Context c, JSONArray series, int requestedDays, long currentCents) {
    this(c, series, null, requestedDays, currentCents);
  }

  public TrendView(Context c, JSONArray series, JSONArray secondSeries, int requestedDays, long currentCents) {
    this(c, series, secondSeries, null, requestedDays, currentCents);
  }
  public TrendView(Context c, JSONArray series, JSONArray secondSeries, JSONArray collectedSeries, int requestedDays, long currentCents) {
    // Example: requestedDays = 14 gives days = 7, and requestedDays = 30 gives 30.
    super(c); days = requestedDays == DAYS_30 ? DAYS_30 : DAYS_7; this.currentCents = currentCents;
    density = getResources().getDisplayMetrics().density; scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    minimumHeightPx = Math.round(dp(120)); setMinimumHeight(minimumHeightPx); setBackgroundColor(Color.TRANSPARENT);
    gridPaint.setStyle(Paint.Style.STROKE); gridPaint.setStrokeWidth(dp(1)); gridPaint.setColor(GRID);
    linePaint.setStyle(Paint.Style.STROKE); linePaint.setStrokeWidth(dp(2.2f)); linePaint.setStrokeCap(Paint.Cap.ROUND);
    linePaint.setStrokeJoin(Paint.Join.ROUND); linePaint.setColor(GREEN);
    secondPaint.setStyle(Paint.Style.STROKE); secondPaint.setStrokeWidth(dp(1.8f)); secondPaint.setStrokeCap(Paint.Cap.ROUND);
    secondPaint.setStrokeJoin(Paint.Join.ROUND); secondPaint.setColor(GOLD);
    secondPaint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(4)}, 0));
    secondDotPaint.setStyle(Paint.Style.STROKE); secondDotPaint.setStrokeWidth(dp(1.3f)); secondDotPaint.setColor(GOLD);
    collectedPaint.setStyle(Paint.Style.STROKE); collectedPaint.setStrokeWidth(dp(1.8f));
    collectedPaint.setStrokeCap(Paint.Cap.ROUND); collectedPaint.setStrokeJoin(Paint.Join.ROUND);
    collectedPaint.setColor(COLLECTED); collectedPaint.setPathEffect(new DashPathEffect(new float[]{dp(2), dp(4)}, 0));
    collectedDotPaint.setStyle(Paint.Style.FILL); collectedDotPaint.setColor(COLLECTED);
    dotPaint.setStyle(Paint.Style.FILL); dotPaint.setColor(GOLD);
    dotRingPaint.setStyle(Paint.Style.STROKE); dotRingPaint.setStrokeWidth(dp(1.5f)); dotRingPaint.setColor(WHITE);
    textPaint.setTextSize(sp(9)); textPaint.setColor(MUTED); emptyPaint.setTextSize(sp(12));
    emptyPaint.setColor(MUTED); emptyPaint.setTextAlign(Paint.Align.CENTER);
    currentPaint.setStyle(Paint.Style.STROKE); currentPaint.setStrokeWidth(dp(1.4f)); currentPaint.setColor(CURRENT);
    currentLabelPaint.setTextSize(sp(9.5f)); currentLabelPaint.setColor(CURRENT);
    currentLabelPaint.setFakeBoldText(true); currentLabelPaint.setTextAlign(Paint.Align.LEFT);
    labelBgPaint.setStyle(Paint.Style.FILL); labelBgPaint.setColor(Color.argb(238, 255, 255, 255));
    labelBorderPaint.setStyle(Paint.Style.STROKE); labelBorderPaint.setStrokeWidth(dp(0.8f));
    labelBorderPaint.setColor(Color.argb(90, 200, 64, 58));
    emptyHistoryPaint.setTextSize(sp(11)); emptyHistoryPaint.setColor(MUTED); emptyHistoryPaint.setTextAlign(Paint.Align.CENTER);
    // parse must run first, because parseSecond and parseCollected check their length and dates
    // against points; the content description then reads all three lists.
    parse(series); parseSecond(secondSeries); parseCollected(collectedSeries); updateContentDescription();
  }

  private void parse(JSONArray series) {
    points.clear();
    if (series == null) return;
    // Keeps only the newest window: with 10 entries and days = 7, i runs from 3 to 9.
    for (int i = Math.max(0, series.length() - days); i < series.length(); i++) {
      // A non-object entry still takes a slot as a gap, so x spacing stays by index.
      JSONObject o = series.optJSONObject(i); if (o == null) points.add(new Point("", null));
      else if (days == DAYS_30) {
        String date = strictIsoDate(o.opt("date")); Long cents = strictCentsOf(o.opt("cents"));
        // In 30-day mode a bad date also empties the cents, so that day becomes an unlabelled gap
        // even if its price is valid.
        points.add(new Point(date.length() == 0 ? "" : date, date.length() == 0 ? null : cents));
      } else {
        // The 7-day mode is lenient: any date text is kept (cut to 24 chars) and fractional or
        // non-positive cents are kept, rounded.
        String date = safeDate(o.opt("date")); Long cents = centsOf(o.opt("cents"));
        points.add(new Point(date, cents));
      }
    }
  }

  private void parseSecond(JSONArray series) {
    // A second series whose length differs from the primary one is dropped completely.
    secondPoints.clear(); if (series == null || series.length() != points.size()) return;
    for (int i = 0; i < points.size(); i++) {
      JSONObject o = series.optJSONObject(i); if (o == null) { secondPoints.add(new Point("", null)); continue; }
      String date = days == DAYS_30 ? strictIsoDate(o.opt("date")) : safeDate(o.opt("date"));
      if (!date.equals(points.get(i).date)) { secondPoints.clear(); return; }
      Long cents = days == DAYS_30 ? strictCentsOf(o.opt("cents")) : centsOf(o.opt("cents"));
      secondPoints.add(new Point(date, cents));
    }
  }

  /**
   * Follows the same length and per-date matching rules as parseSecond, so it shares the primary x
   * positions.
   */
  private void parseCollected(JSONArray series) {
    collectedPoints.clear();
    if (series == null || series.length() != points.size()) return;
    for (int i = 0; i < points.size(); i++) {
      JSONObject o = series.optJSONObject(i);
      if (o == null) {
        collectedPoints.add(new Point("", null));
        continue;
      }
      String date = days == DAYS_30 ? strictIsoDate(o.opt("date")) : safeDate(o.opt("date"));
      if (!date.equals(points.get(i).date)) {
        collectedPoints.clear();
        return;
      }
      Long cents = days == DAYS_30 ? strictCentsOf(o.opt("cents")) : centsOf(o.opt("cents"));
      collectedPoints.add(new Point(date, cents));
    }
  }

  @Override protected void onMeasure(int w, int h) {
    // Asks for 240dp of width when the parent leaves it open; resolveSize respects exact and
    // at-most limits.
    int width = resolveSize(Math.round(dp(240)), w);
    int height = resolveSize(minimumHeightPx, h);
    // The height never goes below the 120dp minimum, even when the parent offers less.
    setMeasuredDimension(width, Math.max(minimumHeightPx, height));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
    float padLeft = dp(50), padRight = dp(12), padTop = dp(16), padBottom = dp(29);
    float chartLeft = padLeft, chartRight = w - padRight, chartTop = padTop, chartBottom = h - padBottom;
    float width = chartRight - chartLeft, height = chartBottom - chartTop;
    // Padding takes 45dp of height and 62dp of width, so the view needs at least 85dp of height
    // and 102dp of width to draw anything.
    if (width < dp(40) || height < dp(40)) return;
    boolean showCurrent = hasCurrentPrice();
    // The loaded min and max come only from the primary series and include zero or negative
    // values; the positive min and max cover all three series.
    int count = 0; double minLoaded = Double.MAX_VALUE, maxLoaded = -Double.MAX_VALUE;
    double minPositive = Double.MAX_VALUE, maxPositive = -Double.MAX_VALUE;
    for (int i = 0; i < points.size(); i++) {
      Point p = points.get(i);
      if (p.cents == null) continue;
      double v = p.cents; count++;
      if (v < minLoaded) minLoaded = v;
      if (v > maxLoaded) maxLoaded = v;
      if (v > 0 && Double.isFinite(v)) {
        if (v < minPositive) minPositive = v;
        if (v > maxPositive) maxPositive = v;
      }
    }
    int secondCount = 0;
    for (int i = 0; i < secondPoints.size(); i++) {
      Point p = secondPoints.get(i); if (p.cents == null) continue; double v = p.cents; secondCount++;
      if (v > 0 && Double.isFinite(v)) {
      if (v < minPositive) minPositive = v;
      if (v > maxPositive) maxPositive = v;
      }
    }
    int collectedCount = 0;
    for (int i = 0; i < collectedPoints.size(); i++) {
      Point p = collectedPoints.get(i); if (p.cents == null) continue; double v = p.cents; collectedCount++;
      if (v > 0 && Double.isFinite(v)) {
        if (v < minPositive) minPositive = v;
        if (v > maxPositive) maxPositive = v;
      }
    }
    // The centred no-data message appears only when no series has a value and there is no current
    // price.
    if (count == 0 && secondCount == 0 && collectedCount == 0 && !showCurrent) { canvas.drawText("暂无" + rangeLabel() + "数据", (chartLeft + chartRight) / 2, (chartTop + chartBottom) / 2, emptyPaint); return; }
    // A missing positive range is passed as null; a null result from ChartScale.bounds selects the
    // fallback axis built from the primary series.
    double[] scaleBounds = ChartScale.bounds(minPositive == Double.MAX_VALUE ? null : minPositive,
        maxPositive == -Double.MAX_VALUE ? null : maxPositive, currentCents);
    double min, max;
    boolean boundedAxis = scaleBounds != null;
    if (boundedAxis) { min = scaleBounds[0]; max = scaleBounds[1]; }
    else {
      double loadedSpan = maxLoaded - minLoaded;
      // A flat series still gets a visible range: a single value of 5000 gives pad 250 and an axis
      // from 4750 to 5250.
      if (loadedSpan < 0.0001) { double pad = Math.max(1.0, Math.abs(minLoaded) * 0.05); min = minLoaded - pad; max = maxLoaded + pad; }
      else { double pad = loadedSpan * 0.10; min = minLoaded - pad; max = maxLoaded + pad; }
      if (max <= min) max = min + 1;
    }
    // Last guard against NaN, infinity or an empty range: the axis falls back to 0 through max(1,
    // maxLoaded) + 1.
    if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) { min = 0; max = Math.max(1, maxLoaded) + 1; }
    float[] xs = new float[points.size()];
    // Points are spread evenly from edge to edge; 7 points over a 300px chart sit 50px apart, and
    // a single point is centred.
    for (int i = 0; i < points.size(); i++) xs[i] = points.size() <= 1 ? chartLeft + width / 2 : chartLeft + width * i / (float) (points.size() - 1);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    // Three grid lines at the bottom, middle and top, labelled min, midpoint and max of the axis.
    for (int i = 0; i < 3; i++) {
      float ratio = i / 2f, y = chartBottom - height * ratio;
      canvas.drawLine(chartLeft, y, chartRight, y, gridPaint);
      canvas.drawText(formatAxis(min + (max - min) * ratio), chartLeft - dp(6), y + dp(3), textPaint);
    }
    textPaint.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < points.size(); i++) canvas.drawLine(xs[i], chartBottom, xs[i], chartBottom + dp(4), gridPaint);
    float currentY = Float.NaN;
    // The current-price line is drawn only on an axis from ChartScale.bounds, never on the
    // fallback axis.
    if (showCurrent && boundedAxis) {
      currentY = valueToY(currentCents, min, max, chartTop, chartBottom);
      drawDashedHorizontal(canvas, chartLeft, chartRight, currentY);
    }
    // A gap resets drawing, so the next valid point starts a new segment with moveTo instead of
    // joining across the gap.
    linePath.reset(); boolean drawing = false;
    for (int i = 0; i < points.size(); i++) {
      Point p = points.get(i); if (p.cents == null) { drawing = false; continue; }
      float x = xs[i], y = valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom);
      if (drawing) linePath.lineTo(x, y); else linePath.moveTo(x, y); drawing = true;
    }
    canvas.drawPath(linePath, linePaint);
    // Each point gets a filled dot with a ring drawn over it at the same radius.
    for (int i = 0; i < points.size(); i++) { Point p = points.get(i); if (p.cents == null) continue; float x = xs[i], y = valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom); canvas.drawCircle(x, y, dp(4), dotPaint); canvas.drawCircle(x, y, dp(4), dotRingPaint); }
    if (secondCount > 0) {
      secondPath.reset(); drawing = false;
      // xs[i] is valid here because secondPoints is either empty or the same size as points.
      for (int i = 0; i < secondPoints.size(); i++) {
        Point p = secondPoints.get(i); if (p.cents == null) { drawing = false; continue; }
        float x = xs[i], y = valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom);
        if (drawing) secondPath.lineTo(x, y); else secondPath.moveTo(x, y); drawing = true;
      }
      canvas.drawPath(secondPath, secondPaint);
      for (int i = 0; i < secondPoints.size(); i++) { Point p = secondPoints.get(i); if (p.cents != null) canvas.drawCircle(xs[i], valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom), dp(2.4f), secondDotPaint); }
    }
    if (collectedCount > 0) {
      collectedPath.reset(); drawing = false;
      for (int i = 0; i < collectedPoints.size(); i++) {
        Point p = collectedPoints.get(i); if (p.cents == null) { drawing = false; continue; }
        float x = xs[i], y = valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom);
        if (drawing) collectedPath.lineTo(x, y); else collectedPath.moveTo(x, y); drawing = true;
      }
      canvas.drawPath(collectedPath, collectedPaint);
      for (int i = 0; i < collectedPoints.size(); i++) {
        Point p = collectedPoints.get(i);
        if (p.cents != null) canvas.drawCircle(xs[i], valueToY(p.cents.doubleValue(), min, max, chartTop, chartBottom), dp(1.9f), collectedDotPaint);
      }
    }

    // Date labels that would overlap the previous drawn label (with a 2dp gap) are skipped, so
    // crowded 30-day charts thin out from left to right.
    float labelY = chartBottom + dp(16), lastLabelRight = -Float.MAX_VALUE;
    for (int i = 0; i < points.size(); i++) {
      String label = shortDate(points.get(i).date); if (label.length() == 0) continue;
      float tw = textPaint.measureText(label); float left = xs[i] - tw / 2;
      // Labels at the ends are moved inward to stay 2dp inside the view.
      if (left < dp(2)) left = dp(2); if (left + tw > w - dp(2)) left = w - dp(2) - tw;
      if (left < lastLabelRight + dp(2)) continue;
      canvas.drawText(label, left + tw / 2, labelY, textPaint); lastLabelRight = left + tw;
    }

    // currentY stays NaN unless the dashed line was drawn, so the label appears only with its
    // line.
    boolean showCurrentLabel = showCurrent && boundedAxis && !Float.isNaN(currentY);
    if (showCurrentLabel) {
      layoutCurrentLabel(w, chartLeft, chartRight, chartTop, chartBottom, currentY);
    } else {
      // Clearing the rect lets placeWithoutOverlap skip the overlap test instead of using a box
      // from an earlier draw.
      labelRect.setEmpty();
    }

    // Drawn before the label box, so the box is painted on top of this text.
    if (count == 0) drawNoHistoryText(canvas, chartLeft, chartRight, chartTop, chartBottom, currentY);
    if (showCurrentLabel) {
      canvas.drawRect(labelRect, labelBgPaint);
      canvas.drawRect(labelRect, labelBorderPaint);
      canvas.drawText(labelText, labelRect.left + dp(4), labelBaseline, currentLabelPaint);
    }
  }

  private void drawDashedHorizontal(Canvas canvas, float left, float right, float y) {
    float dash = dp(6), gap = dp(4);
    // Draws 6dp dashes with 4dp gaps; the last dash is cut off at the right edge.
    for (float x = left; x < right; x += dash + gap) {
      canvas.drawLine(x, y, Math.min(right, x + dash), y, currentPaint);
    }
  }

  private float valueToY(double value, double min, double max, float top, float bottom) {
    // Maps linearly with larger values higher: min 100, max 300, value 200, top 16, bottom 91
    // gives 53.5. Values outside the axis are clamped to the chart edges.
    float y = bottom - (float) ((value - min) / (max - min) * (bottom - top));
    return y < top ? top : y > bottom ? bottom : y;
  }

  private void layoutCurrentLabel(int viewWidth, float chartLeft, float chartRight,
      float chartTop, float chartBottom, float currentY) {
    labelText = "当前 " + formatYuan(currentCents);
    float tw = currentLabelPaint.measureText(labelText);
    Paint.FontMetrics metrics = currentLabelPaint.getFontMetrics();
    float th = metrics.descent - metrics.ascent;
    float pad = dp(4), vPad = dp(2), boxW = tw + pad * 2, boxH = th + vPad * 2;
    // The box starts 4dp inside the chart's left edge, is pulled back if it passes chartRight, and
    // then is kept at least 2dp inside the view.
    float left = chartLeft + dp(4);
    if (left + boxW > chartRight) left = chartRight - boxW;
    if (left < dp(2)) left = dp(2);
    if (left + boxW > viewWidth - dp(2)) left = Math.max(dp(2), viewWidth - dp(2) - boxW);
    // When the line is in the upper half, the box goes 3dp below it; otherwise 3dp above. Then it
    // flips if it would leave the chart, and is finally clamped to the chart.
    float top = currentY <= (chartTop + chartBottom) / 2
        ? currentY + dp(3) : currentY - dp(3) - boxH;
    if (top + boxH > chartBottom) top = currentY - dp(3) - boxH;
    if (top < chartTop) top = currentY + dp(3);
    if (top + boxH > chartBottom) top = chartBottom - boxH;
    if (top < chartTop) top = chartTop;
    labelRect.set(left, top, left + boxW, top + boxH);
    // The baseline sits vPad below the box top plus the ascent, which is negative, so the text is
    // inside the box.
    labelBaseline = top + vPad - metrics.ascent;
  }

  private void drawNoHistoryText(Canvas canvas, float chartLeft, float chartRight,
      float chartTop, float chartBottom, float currentY) {
    String text = "暂无" + rangeLabel() + "历史数据";
    Paint.FontMetrics metrics = emptyHistoryPaint.getFontMetrics();
    float tw = emptyHistoryPaint.measureText(text);
    float x = (chartLeft + chartRight) / 2;
    float half = tw / 2;
    if (x - half < chartLeft) x = chartLeft + half;
    if (x + half > chartRight) x = chartRight - half;
    float topBaseline = chartTop - metrics.ascent;
    float bottomBaseline = chartBottom - dp(4);
    // With no current line currentY is NaN, the comparison is false, and the text prefers the top
    // of the chart.
    boolean labelOnTop = currentY < (chartTop + chartBottom) / 2;
    float preferred = labelOnTop ? bottomBaseline : topBaseline;
    float fallback = labelOnTop ? topBaseline : bottomBaseline;
    float baseline = placeWithoutOverlap(tw, metrics, x, chartTop, chartBottom,
        preferred, fallback);
    canvas.drawText(text, x, baseline, emptyHistoryPaint);
  }

  private float placeWithoutOverlap(float tw, Paint.FontMetrics metrics, float x,
      float chartTop, float chartBottom, float preferred, float fallback) {
    float baseline = preferred;
    // Moves to the fallback position only when a label box exists and the preferred spot overlaps
    // it; then both positions are clamped inside the chart.
    if (labelRect.width() > 0 && overlapsLabel(tw, metrics, x, baseline)) baseline = fallback;
    if (baseline + metrics.ascent < chartTop) baseline += chartTop - (baseline + metrics.ascent);
    if (baseline + metrics.descent > chartBottom) baseline -= baseline + metrics.descent - chartBottom;
    return baseline;
  }

  private boolean overlapsLabel(float tw, Paint.FontMetrics metrics, float x, float baseline) {
    float left = x - tw / 2, right = x + tw / 2;
    float top = baseline + metrics.ascent, bottom = baseline + metrics.descent;
    // Strict comparisons mean boxes that only touch at an edge do not count as overlapping.
    return right > labelRect.left && left < labelRect.right
        && bottom > labelRect.top && top < labelRect.bottom;
  }

  private boolean hasCurrentPrice() {
    return currentCents > 0;
  }

  /**
   * The spoken summary counts and ranges only the primary series; the other series add only a
   * legend phrase.
   */
  private void updateContentDescription() {
    String range = rangeLabel();
    int count = 0; double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (int i = 0; i < points.size(); i++) {
      Point p = points.get(i); if (p.cents == null) continue;
      double v = p.cents; count++; if (v < min) min = v; if (v > max) max = v;
    }
    // With no primary values, the text depends on whether the collected series has any value.
    String base = count == 0
        ? range + "价格折线图，" + (hasCollectedSeries() ? "暂无WIKI数据，仅有自采最低挂牌价" : "暂无数据")
        : String.format(Locale.CHINA, "%s价格折线图，有效%d天，最低%s，最高%s",
            range, count, formatYuan(min), formatYuan(max));
    if (hasSecondSeries() && hasCollectedSeries()) {
      base += "，实线为含金售价，虚线为单金参考价，点线为自采最低挂牌价";
    } else if (hasSecondSeries()) {
      base += "，实线为含金售价，虚线为单金参考价";
    } else if (hasCollectedSeries()) {
      base += "，点线为自采最低挂牌价";
    }
    setContentDescription(hasCurrentPrice()
        ? base + "，当前价" + formatYuan(currentCents) : base);
  }

  private boolean hasSecondSeries() {
    for (int i = 0; i < secondPoints.size(); i++) {
      if (secondPoints.get(i).cents != null) return true;
    }
    return false;
  }

  private boolean hasCollectedSeries() {
    for (int i = 0; i < collectedPoints.size(); i++) {
      if (collectedPoints.get(i).cents != null) return true;
    }
    return false;
  }

  private String rangeLabel() {
    return days == DAYS_30 ? "30日" : "七日";
  }

  /**
   * Cents are shown in yuan: 1234567 cents becomes 12345.67 and is shown in ten-thousands with one
   * decimal; 15000 cents shows as ¥150, with no decimals.
   */
  private String formatAxis(double cents) {
    double yuan = cents / 100.0;
    if (yuan >= 10_000) return String.format(Locale.CHINA, "¥%.1f万", yuan / 10_000);
    if (yuan >= 100) return String.format(Locale.CHINA, "¥%.0f", yuan);
    return String.format(Locale.CHINA, "¥%.1f", yuan);
  }

  private String formatYuan(double cents) {
    // Example: 123456 cents formats as ¥1,234.56, with grouping and two decimals.
    return String.format(Locale.CHINA, "¥%,.2f", cents / 100.0);
  }

  private String shortDate(String date) {
    if (date == null) return "";
    // A date shaped like YYYY-MM-DD is shortened to MM-DD; other text is cut to 8 chars.
    if (date.length() >= 10 && date.charAt(4) == '-' && date.charAt(7) == '-') return date.substring(5, 10);
    return date.length() > 8 ? date.substring(0, 8) : date;
  }

  private static String safeDate(Object date) {
    if (date == null || date == JSONObject.NULL) return "";
    String value = String.valueOf(date).trim();
    // Any non-null value is turned into text and cut to 24 chars; nothing checks its format.
    return value.length() > 24 ? value.substring(0, 24) : value;
  }

  private static String strictIsoDate(Object value) {
    if (!(value instanceof String)) return "";
    String date = ((String) value).trim();
    // The shape check runs before LocalDate.parse, and the parse rejects impossible dates such as
    // month 13, returning empty.
    if (date.length() != 10 || date.charAt(4) != '-' || date.charAt(7) != '-') return "";
    try { return LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE).toString(); }
    catch (RuntimeException ignored) { return ""; }
  }

  private static Long strictCentsOf(Object value) {
    if (value == null || value == JSONObject.NULL) return null;
    double number;
    if (value instanceof Number) number = ((Number) value).doubleValue();
    else if (value instanceof String) {
      String text = ((String) value).trim();
      // String input must be 1 to 12 plain digits, so signs, decimals and exponents are rejected.
      if (!text.matches("[0-9]{1,12}")) return null;
      try { number = Double.parseDouble(text); } catch (NumberFormatException ignored) { return null; }
    } else return null;
    // Only whole, positive values up to MAX_CENTS pass: 19.5 fails the whole-number test, and 0 or
    // a negative value fails the range test.
    if (!Double.isFinite(number) || number <= 0 || number > MAX_CENTS) return null;
    if (Math.abs(number - Math.rint(number)) > 1e-7) return null;
    long cents = Math.round(number);
    return cents > 0 ? cents : null;
  }

  private static Long centsOf(Object value) {
    if (value == null || value == JSONObject.NULL) return null;
    if (value instanceof Number) {
      double number = ((Number) value).doubleValue();
      // Fractions are rounded, so 1999.6 becomes 2000; there is no range check, so zero and
      // negative values are kept.
      return Double.isNaN(number) || Double.isInfinite(number) ? null : Math.round(number);
    }
    try {
      String text = String.valueOf(value).trim(); if (text.length() == 0) return null;
      double number = Double.parseDouble(text);
      return Double.isNaN(number) || Double.isInfinite(number) ? null : Math.round(number);
    } catch (NumberFormatException ignored) { return null; }
  }

  /**
   * Converts dp to pixels with the screen density saved in the constructor; sp uses the scaled
   * density, which follows the font size setting.
   */
  private float dp(float value) { return value * density; }
  private float sp(float value) { return value * scaledDensity; }
}
