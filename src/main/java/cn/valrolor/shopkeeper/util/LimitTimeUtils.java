/*
 * Runs an on-screen countdown to the day's order cut-off read from settings. It shows the
 * countdown only in the final thirty minutes, and only for an order time that is absent or dated
 * today. The returned timer rewrites the TextView each second and restores its original text when
 * it finishes.
 */
package cn.valrolor.shopkeeper.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import cn.valrolor.shopkeeper.pref.SettingPref_;

import java.util.Date;

public class LimitTimeUtils {

    /**
     * Assigned by LimitTimeUtils_.init_, and read whenever checkAndStart reaches the cut-off
     * calculation.
     */
    SettingPref_ mSettingPref;

    public CountDownTimer checkAndStart(String order_wait_time,final TextView view,final String formatStr){
        // 非当天的订单不做倒计时
        Date current = new Date();
        // Compares against today's yyyy-MM-dd prefix. A null order time skips this branch and can
        // still get a countdown.
        if(null!=order_wait_time && !order_wait_time.startsWith(Formatter.date.format(current))){
            order_wait_time = null;
        }else{
            try {
                // Builds today's cut-off, such as today at the default 23:59. An orderEnd not in
                // HH:mm form throws here, and the method then returns null.
                Date endTime = Formatter.dateTimeShort.parse(Formatter.date.format(current)+" "+mSettingPref.orderEnd().get());
                // 只在截止前30分钟内显示倒计时
                if(current.getTime()>=endTime.getTime() || current.getTime() + 30*60*1000 <= endTime.getTime()) return null;
                final String orgText =view.getText().toString();
                CountDownTimer mTimeCountDown = new CountDownTimer(endTime.getTime() - current.getTime(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) { // 用于倒计时的显示

                        // Seconds are floored: 605,000 ms gives 10 minutes 5 seconds, shown as
                        // 10:05, and 45,000 ms gives 0:45.
                        int totalSeconds = (int) (millisUntilFinished / 1000);

                        long second;
                        long minute;

                        second = totalSeconds % 60;
                        minute = totalSeconds / 60;

                        String ss = minute >= 1 ? "" + minute + ":" : "0:";

                        if (second < 10) {
                            ss += "0";
                        }

                        ss += second;


                        // formatStr needs one %s slot for the m:ss text.
                        view.setText(String.format(formatStr, ss));
                    }

                    @Override
                    public void onFinish() {
                        view.setText(orgText);
                    }
                };
                mTimeCountDown.start(); // 启动倒计时
                // Returned so the caller can cancel it; a null return means no countdown was
                // started.
                return mTimeCountDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
