/*
 * Draws filled rectangles over the view, each painted with the color at the same index in colors.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class KTDebugView extends View{
    private ArrayList<Rect> rects = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    Paint paint = new Paint();
    public KTDebugView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }
    public KTDebugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int index = 0;
        // colors must hold at least as many entries as rects, or colors.get throws
        // IndexOutOfBoundsException. One shared Paint is recolored for each rectangle.
        for(Rect r: rects){
            int color = colors.get(index);
            paint.setColor(color);
            canvas.drawRect(r,paint);
            index++;
        }
    }


}
