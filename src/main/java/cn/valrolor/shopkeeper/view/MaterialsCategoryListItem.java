/*
 * One entry in a list of material categories. bind() shows the category name in the theme color
 * when selected and in black otherwise, shows a count badge only for positive counts, and shows an
 * indicator view only when the entry is selected.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.CategoryInfo;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_materials_category)
public class MaterialsCategoryListItem extends LinearLayout {
    public MaterialsCategoryListItem(Context context) {
        super(context);
    }

    public MaterialsCategoryListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @ViewById(R.id.category_name)
    TextView mCategoryName;

    @ViewById(R.id.category_num)
    TextView mCategoryNum;

    @ViewById(R.id.intent_view)
    View mIntentView;

    /**
     * Every call resets all three views, so a reused row never keeps a previous selection or
     * count.
     */
    public void bind(boolean selected,CategoryInfo category,int num) {
        mCategoryName.setText(category.getName());
        mCategoryName.setSelected(selected);
        mCategoryName.setTextColor(selected ? getResources().getColor(R.color.theme_color) : Color.BLACK);
        // Counts above 99 show "99+", so 150 gives "99+" and 42 gives "42". The badge is hidden
        // for 0 or below.
        mCategoryNum.setText(String.valueOf((num> 99 ? "99+" : num)));
        mCategoryNum.setVisibility(num > 0?View.VISIBLE:View.GONE);
        mIntentView.setVisibility(selected?VISIBLE:GONE);
    }
}
