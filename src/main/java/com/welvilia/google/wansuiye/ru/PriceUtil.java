/*
 * Formats prices as fixed two-decimal strings and does simple price arithmetic on numeric strings.
 * Every public method ends in price(int, double). Unparseable input is treated as 0 or returns
 * zero.
 */
package com.welvilia.google.wansuiye.ru;

import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class PriceUtil {
    public static final String zero = "0.00";

    public static String price(double amount) {
        return price(2, amount);
    }

    public static String price(int scale, double amount) {
        // Locale.CHINA gives '.' as the decimal separator. With fixed scale and no grouping,
        // price(2, 1234.5) gives "1234.50" and price(2, 3.14159) gives "3.14".
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.CHINA);
        decimalFormat.setMaximumFractionDigits(scale);
        decimalFormat.setMinimumFractionDigits(scale);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(amount);
    }

    public static String price(String price) {
        if (TextUtils.isEmpty(price)){
            return zero;
        }
        return price(toDouble(price));
    }

    /**
     * Returns 0 for null or unparseable text, because parseDouble's exceptions are caught and
     * ignored.
     */
    private static Double toDouble(String s){
        double result = 0;
        try{
            result = Double.parseDouble(s);
        }catch (Throwable e){

        }
        return result;
    }

    /**
     * 乘以数量得到总价
     */
    public static String multiplePrice(double price, int num) {
        return price(price * num);
    }

    /**
     * 乘以数量得到总价
     */
    public static String multiplePrice(String price, int num) {
        try {
            // Example: "2.5" and 3 give 7.5, formatted as "7.50"; an unparseable price returns
            // zero.
            double total = Double.parseDouble(price) * num;
            return price(total);
        } catch (Throwable throwable) {
            return zero;
        }
    }

    public static String compare(String current,String target){
        double cur = toDouble(current);
        double tar = toDouble(target);
        // Example: "10" and "3.5" give "6.50"; a current below the target gives "0.00" instead of
        // a negative amount.
        if (cur<tar){
            return zero;
        }else{
            return price(cur - tar);
        }
    }

    /**
     * Returns the drop as a percentage of current. For example, "80" and "60" give "25.00%". A
     * lower current, or a current of 0, gives "0.00" with no "%".
     */
    public static String rate(String current, String target){
        double cur = toDouble(current);
        double tar = toDouble(target);
        // The zero check keeps the division below from dividing by 0.
        if (cur<tar || cur == 0){
            return zero;
        }else{
            return price(((cur - tar)/cur)*100) + "%";
        }
    }

}
