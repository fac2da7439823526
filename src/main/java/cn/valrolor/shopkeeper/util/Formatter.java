/*
 * Holds shared number and date formats plus two helpers. parsePHPTime reformats a timestamp that
 * carries a numeric zone offset into one of these date formats. formatFriendly renders how long
 * ago a moment was as a Chinese relative phrase.
 */
package cn.valrolor.shopkeeper.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter
 * <p/>
 * 格式化备用类
 */
public class Formatter {
    private static final long   minute          = 60000;
    private static final long   hour            = minute * 60;
    private static final long   day             = hour * 24;
    /**
     * Units are milliseconds. A month is taken as 31 days and a year as 12 such months, or 372
     * days, so the phrases are approximate.
     */
    private static final long   month           = day * 31;
    private static final long   year            = month * 12;
    // 格式化备用字符串
    public static final DecimalFormat decimalDotAsNeed      = new DecimalFormat("#.####");

    /**
     * Shows no fraction digits. DecimalFormat rounds half-even by default, so 2.5 prints as 2 and
     * 3.5 as 4.
     */
    public static final DecimalFormat decimalDotNone       = new DecimalFormat("0");
    public static final DecimalFormat decimalDotOne       = new DecimalFormat("0.0");
    public static final DecimalFormat decimalDotTwo       = new DecimalFormat("0.00");
    public static final SimpleDateFormat    dateTimeFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    public static final SimpleDateFormat dateTime     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat dateTimeShort     = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static final SimpleDateFormat date     = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat dateSimple     = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    public static final SimpleDateFormat dateMonth     = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
    public static final SimpleDateFormat time     = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Z expects a numeric offset such as +0800 after the seconds.
     */
    private static final SimpleDateFormat phpDateTimeFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);

    public static String parsePHPTime(String phpTime,SimpleDateFormat format){
        // Starts as the input, so an unparseable string is returned unchanged instead of causing
        // an error.
        String formatedTime = phpTime;
        try{
            Date time = phpDateTimeFull.parse(phpTime);
            formatedTime = format.format(time);
        }catch (ParseException e){
            // 无法解析时返回原字符串
        }

        return formatedTime;
    }

    public static String parsePHPTime(String phpTime){
        return parsePHPTime(phpTime,Formatter.dateTime);
    }

    public static String formatFriendly(Date theTime){
        if(theTime==null)return "";

        long thenTime = theTime.getTime();
        long nowTime = new Date().getTime();

        // A negative diff, meaning a future time, falls through every branch to 刚刚.
        long diff = nowTime - thenTime;

        // Uses strict comparisons with integer division. Exactly 60000 ms still gives 刚刚, while
        // 5,400,000 ms (90 minutes) exceeds an hour and gives 1个小时前.
        if(diff>year){
            return diff/year + "年前";
        }else if(diff>month){
            return diff/month + "个月前";
        }else if(diff>day){
            return diff/day + "天前";
        }else if(diff > hour){
            return diff/hour + "个小时前";
        }else if(diff>minute){
            return diff/minute + "分钟前";
        }else{
            return "刚刚";
        }
    }
}
