package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One month of a report list, such as the over-rules and month report lists.
 */
@EViewGroup(R.layout.list_item_report_month)
public class ReportMonthListItem extends LinearLayout {
    public ReportMonthListItem(Context context) {
        super(context);
    }

    public ReportMonthListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @ViewById(R.id.report_month)
    TextView mMonthView;

    /**
     * Shows the month text as the server sends it, for example "2024-05".
     */
    public ReportMonthListItem bind(String month) {
        mMonthView.setText(month);
        return this;
    }
}
