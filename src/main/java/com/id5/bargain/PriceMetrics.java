/*
 * Formats price movement and estimated profit for display, computing in BigDecimal so cent amounts
 * avoid binary rounding, and returning the shared -- marker for anything it cannot compute.
 */
package com.id5.bargain;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * 集中处理波动百分比和估算利润。
 *
 * <p>输入中的 NaN 或无限值在此处返回未知结果。</p>
 */
public final class PriceMetrics {
    public static final String UNKNOWN = "--";
    private PriceMetrics() {}

    /**
     * 以 BigDecimal 和两位百分比精度计算价格相对参考价的波动。
     *
     * @param price 商品价格，单位为分，必须为正数。
     * @param baseline 参考价，单位为分，必须为有限正数。
     * @return 带正负号的百分比；输入无效或结果不可表示时返回{@code "--"}。
     */
    public static String signedPercent(long price, double baseline) {
        if (!isValidPrice(price) || !isValidBaseline(baseline)) return UNKNOWN;
        // Divides at 20 decimal places before rounding to 2, so price 9000 against baseline 10000
        // gives 0.9 minus 1 times 100, shown as -10.00%.
        BigDecimal change = BigDecimal.valueOf(price)
                .divide(BigDecimal.valueOf(baseline), 20, RoundingMode.HALF_UP)
                .subtract(BigDecimal.ONE)
                .multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
        // Zero, including any change that rounds to 0.00, is printed without a sign.
        if (change.signum() == 0) return String.format(Locale.ROOT, "0.00%%");
        double absolute = change.abs().doubleValue();
        if (!Double.isFinite(absolute)) return UNKNOWN;
        String sign = change.signum() > 0 ? "+" : "-";
        return sign + String.format(Locale.ROOT, "%.2f%%", absolute);
    }

    /** @return 当且仅当金额使用正的整数分时返回{@code true}。 */
    public static boolean isValidPrice(long price) { return price > 0L; }
    /** @return 当且仅当参考价是有限正数时返回{@code true}。 */
    public static boolean isValidBaseline(double baseline) {
        return Double.isFinite(baseline) && baseline > 0d;
    }

    /**
     * 估算预期利润，单位为分：参考价乘以 0.92 后减去商品价格。
     *
     * @param price 商品价格，单位为分。
     * @param baseline 参考售价，单位为分。
     * @return 四舍五入后的分；输入非法或结果超出{@code long}时返回{@code null}。
     */
    public static Long estimatedProfitCents(long price, double baseline) {
        if (!isValidPrice(price) || !isValidBaseline(baseline)) return null;
        try {
            // For baseline 10000 and price 8000 this is 9200 minus 8000, giving 1200 cents;
            // longValueExact throws when the result does not fit in a long.
            return BigDecimal.valueOf(baseline).multiply(new BigDecimal("0.92"))
                    .subtract(BigDecimal.valueOf(price)).setScale(0, RoundingMode.HALF_UP)
                    .longValueExact();
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    /**
     * 把分格式化为带符号的金额：正数带加号，负数带减号，零不带符号。
     */
    public static String signedMoney(Long cents) {
        if (cents == null) return UNKNOWN;
        BigDecimal yuan = BigDecimal.valueOf(cents, 2);
        // For example 1234 becomes +¥12.34 and -50 becomes -¥0.50, with the sign placed before the
        // currency symbol.
        String sign = yuan.signum() > 0 ? "+" : yuan.signum() < 0 ? "-" : "";
        return sign + "\u00a5" + yuan.abs().setScale(2).toPlainString();
    }
}
