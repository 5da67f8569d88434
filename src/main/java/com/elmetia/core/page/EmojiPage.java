/*
 * Shows emoji names as a paged grid in a ViewPager and edits a bound EditText when a cell is
 * tapped. initViews splits the emoji name list into pages, each ending in a delete cell and padded
 * with filler cells, and adds one empty page at each end. setupPager turns every page into a grid
 * of cells with this object as their listener. Taps come back through onItemAction to
 * handleEmojiClick, which inserts emoji text at the cursor or deletes before it. The pager moves
 * back off the empty edge pages, and the dot indicator counts only the real pages.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.cell.ImageItemAdapter;
import com.elmetia.cell.GridAdapter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.CustomPagerAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.model.TextValue;
import com.elmetia.res.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmojiPage extends BaseViewController implements OnItemActionListener {

    /**
     * One list of cell values per pager page; when there is any emoji, the first and last lists
     * are empty.
     */
    private List<ArrayList<String>> pages;
    private PageIndicator indicator;
    private ViewPager pager;
    /**
     * Index among the real pages, that is pager position minus one, passed to the indicator.
     */
    private int currentPage = 0;
    private EditText editText;

    /**
     * Grid size per page; the constructor always overwrites these defaults.
     */
    private int columns = 2;
    private int rows = 8;

    public EmojiPage(Context context, EditText editText, int columns, int rows) {
        super(context);
        this.editText = editText;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * The insert or delete position is the selection start, read after focus is requested on the
     * EditText.
     */
    private void handleEmojiClick(TextValue emoji) {
        editText.requestFocus();
        int start = editText.getSelectionStart();

        String emojiResource = emoji.value;
        if ("delete".equals(emojiResource)) {
            String text = editText.getText().toString();
            // At the start of the text there is nothing to delete.
            if (start > 0) {
                String toDeleted = null;
                if (start >= 2) {
                    toDeleted = text.substring(start - 2, start);
                }
                int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                String regex = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f";
                Pattern pattern = Pattern.compile(regex, flags);
                // When the two chars before the cursor match the pattern, both go in one tap;
                // otherwise one char goes. For example, with the cursor at 4 after "ab" plus a
                // two-char emoji, chars 2 to 4 are removed.
                if (toDeleted != null && pattern.matcher(toDeleted).matches()) {
                    editText.getText().delete(start - 2, start);
                } else {
                    editText.getText().delete(start - 1, start);
                }
            }
        } else if (!"dummy".equals(emojiResource) && !TextUtils.isEmpty(emojiResource)) {
            CharSequence sequence = EmojiHelper.getEmojiText(getContext(), emojiResource);
            editText.getText().insert(start, sequence);
        }
    }

    private void initViews(View containerView) {
        pager = (ViewPager) containerView.findViewById(R.id.emoji_pager);
        indicator = (PageIndicator) containerView.findViewById(R.id.emoji_indicator);
        indicator.setDotDrawable(R.drawable.page_dot);
        indicator.setSelectedDotDrawable(R.drawable.page_dot_selected);

        // 分页
        pages = new ArrayList<ArrayList<String>>();
        // Each page has pageSize - 1 emoji slots plus the delete cell, so the loop steps by
        // pageSize - 1. With 2 columns, 8 rows and 40 names, steps 0, 15 and 30 give three pages,
        // and the last holds names 30 to 39, five fillers and delete. With the two blank pages,
        // pages has 5 entries and the indicator shows 3 dots.
        int pageSize = columns * rows;

        int size = EmojiHelper.emojiNames.size();
        // The blank edge pages are added only when there are emoji, so an empty list yields no
        // pages at all.
        if (size > 0)
            pages.add(new ArrayList<String>());
        for (int index = 0; index < size; index += pageSize - 1) {
            ArrayList<String> ratios = new ArrayList<String>();
            for (int i = 0; i < pageSize - 1; i++) {
                int toAdd = index + i;
                if (toAdd < size) {
                    ratios.add(EmojiHelper.emojiNames.get(toAdd)); // 实际的表情名
                } else {
                    ratios.add("dummy"); // 占位的
                }
            }
            ratios.add("delete");
            pages.add(ratios);
        }
        if (size > 0)
            pages.add(new ArrayList<String>());
        // Subtracts the two blank edge pages.
        indicator.setPageCount(pages.size() - 2);
        indicator.setDotSpacing(getContext().getResources().getDimensionPixelSize(R.dimen.page_dot_spacing));
        // does not show indicator when pages <=1
        if(pages.size() - 2 <= 1) {
            indicator.setVisibility(View.GONE);
        }
    }

    private void setupPager() {
        showContent();
        // One grid per page, including the blank edge pages, which get empty grids.
        ArrayList<BaseCell> pageItems = new ArrayList<BaseCell>();
        int pageSize = pages.size();
        for (int i = 0; i < pageSize; i++) {
            ArrayList<String> ratios = pages.get(i);
            int size = ratios == null ? 0 : ratios.size();
            ArrayList<BaseCell> items = new ArrayList<BaseCell>();
            if (size > 0) {
                for (int index = 0; index < size; index++) {
                    TextValue emoji = new TextValue(ratios.get(index));
                    items.add(new ImageItemAdapter(getContext(), emoji, EmojiPage.this));
                }
            }
            pageItems.add(new GridAdapter(new ItemAdapter(getContext(), null, items), rows));
        }
        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(getContext(), pageItems);
        pager.setAdapter(customPagerAdapter);
        // Starts on the first real page, behind the leading blank one, and currentPage 0 matches
        // it.
        pager.setCurrentItem(1);
        currentPage = 0;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                // Landing on a blank edge page moves the pager back to the real page next to it.
                if (position == pages.size() - 1 || position == 0) {
                    if (position == 0) {
                        pager.setCurrentItem(position + 1);
                    } else {
                        pager.setCurrentItem(position - 1);
                    }
                }
                indicator.setCurrentPage(currentPage);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void onViewCreated(Context context, View containerView) {
        super.onViewCreated(context, containerView);
        // initViews must run first, because setupPager reads the pager and pages that it sets.
        initViews(containerView);
        setupPager();
    }

    @Override
    public void onItemAction(BaseCell cell, int actionCode, Object extra) {
        switch (actionCode) {
            // Code 1000 is treated as an emoji tap whose extra is the tapped cell's TextValue;
            // other codes are ignored.
            case 1000: {
                TextValue emoji = (TextValue) extra;
                handleEmojiClick(emoji);
            }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.emoji_panel;
    }
}
