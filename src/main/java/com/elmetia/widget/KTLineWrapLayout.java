/*
 * Lays out topic category chips in rows that wrap when the next chip would exceed the available
 * width. setItems inflates one TextView per category and adds it as a child. onMeasure sizes the
 * group from those children, and onLayout repeats the same row breaking to place them. Every child
 * takes itemSpacing plus its margins before it, both horizontally and vertically, so both passes
 * must keep the same spacing arithmetic.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class KTLineWrapLayout extends ViewGroup {

    private int selectedIndex = 0 ;
    private List<List<View>> lineViews; //let line view stored in rows
    private List<Integer> lineHeights ;//let line height stored in rows
    private int itemSpacing = 10 ;
    private List<TextView> itemViews = new ArrayList<>() ;
    private ItemClickListener itemClickListener ;
    public KTLineWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineViews = new ArrayList<List<View>>() ;
        lineHeights = new ArrayList<Integer>() ;
    }

    /**
     * Only the chip at selectedIndex is selected and all others are cleared. An index outside the
     * list deselects every chip.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        for(int i = 0 ; i < itemViews.size() ; i++){
            TextView item = itemViews.get(i) ;
            item.setSelected(i == selectedIndex);
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<FeatureSwitch.TopicCategory> items){
        // The context must be an Activity, or this cast throws ClassCastException. Each call
        // appends to the existing chips without removing earlier ones.
        Activity activity = (Activity) getContext();
        for(int i = 0 ; i < items.size() ; i++){
            View viewItem = activity.getLayoutInflater().inflate(LayoutIds.lineWrapItem,null);
            TextView tv = (TextView)viewItem.findViewById(IdRes.lineWrapItemText);
            itemViews.add(tv);
            tv.setSelected(selectedIndex == i);
            tv.setText(items.get(i).name);
            final FeatureSwitch.TopicCategory item = items.get(i) ;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // itemClickListener must be set before a chip is tapped, since it is called
                    // without a null check.
                    itemClickListener.onItemClick(v,item);
                }
            });
            addView(tv);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Gives children added without params MarginLayoutParams, which the casts in onMeasure and
        // onLayout require.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        lineViews.clear();
        lineHeights.clear();
        int mWidth = getWidth() ;
        int lineWidth = 0 ;
        int lineHeight = 0 ;

        List<View> tempLineViews = new ArrayList<>() ;
        int childCount = getChildCount() ;
        for(int i = 0; i < childCount;i++){
            View child = getChildAt(i) ;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams() ;
            int childWidth = child.getMeasuredWidth() ;
            int childHeight = child.getMeasuredHeight() ;
            // A chip fits when the row's used width plus itemSpacing, the chip's width and its
            // margins stays within the view width. With width 300, spacing 10 and 100-wide chips
            // without margins, the rows take 110 and then 220, and the third chip (330) starts a
            // new row.
            if(lineWidth + itemSpacing + childWidth + lp.leftMargin + lp.rightMargin <= mWidth){
                lineWidth += itemSpacing + childWidth + lp.leftMargin + lp.rightMargin ;
                lineHeight = Math.max(lineHeight, itemSpacing + childHeight+lp.topMargin + lp.bottomMargin) ;
                tempLineViews.add(child) ;
            }else{
                //new line
                lineHeights.add(lineHeight) ;
                // The finished row and its tallest height are stored at the same index. If the
                // first child is already too wide, an empty row of height 0 is stored before it.
                lineViews.add(tempLineViews) ;
                //start the next line with this child
                tempLineViews = new ArrayList<>() ;
                tempLineViews.add(child) ;
                lineHeight = itemSpacing + childHeight+lp.topMargin + lp.bottomMargin ;
                lineWidth = itemSpacing + childWidth + lp.leftMargin + lp.rightMargin ;
            }
        }
        // The last row never reaches the wrap branch, so it is stored after the loop.
        lineHeights.add(lineHeight) ;//fill the line element set
        lineViews.add(tempLineViews) ;//fill the line element set
        //calculate all child position
        int left = 0 ;
        int top = 0 ;
        int lineCount = lineViews.size() ;
        for(int i = 0 ; i < lineCount;i++){
            List<View> linesView = lineViews.get(i);
            int ownLineHeight = lineHeights.get(i) ;
            for(int j = 0 ; j < linesView.size() ;j++){
                View child = linesView.get(j) ;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams() ;
                //calculate the son node margin
                int lc = left + itemSpacing + lp.leftMargin;
                int tc = top + itemSpacing +lp.topMargin;
                int rc = lc + child.getMeasuredWidth() ;
                int bc = tc + child.getMeasuredHeight();
                child.layout(lc,tc,rc,bc);
                left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin + itemSpacing ;
            }
            left = 0 ;
            top += ownLineHeight ;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) ;
        int height = MeasureSpec.getSize(heightMeasureSpec) ;
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec) ;
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec) ;
        int lineWidth = 0 ;
        int lineHeight = 0 ;
        int mWidth = 0 ;
        int mHeight = 0 ;
        int childCount = getChildCount() ;
        for(int i = 0 ; i < childCount ; i++){
            View child = getChildAt(i) ;
            measureChild(child,widthMeasureSpec,heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth()+itemSpacing + lp.leftMargin+lp.rightMargin ;//child measured width
            int childHeight = child.getMeasuredHeight()+itemSpacing + lp.topMargin+lp.bottomMargin ; //child measured height

            // This is the same fit test as in onLayout, but against the parent's spec size.
            // Content width is the widest row, and content height is the sum of each row's tallest
            // child.
            if(lineWidth + childWidth <= width){//no wrap
                lineWidth += childWidth ;
                lineHeight = Math.max(lineHeight , childHeight) ;
            }else{//wrap
                mWidth = Math.max(lineWidth, mWidth) ;
                lineWidth = childWidth ;
                mHeight += lineHeight ;
                lineHeight = childHeight ;
            }
        }
        mWidth = Math.max(mWidth,lineWidth) ;
        mHeight = Math.max(mHeight + lineHeight,lineHeight) ;
        // An EXACTLY spec keeps the given size, while other modes take the content size; for
        // example, two rows of 40 give a height of 80.
        setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? width : mWidth, modeHeight == MeasureSpec.EXACTLY ? height: mHeight);
    }


    public interface ItemClickListener {
            void onItemClick(View v,FeatureSwitch.TopicCategory item);
    }
}
