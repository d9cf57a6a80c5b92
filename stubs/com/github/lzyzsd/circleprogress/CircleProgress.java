// Stand-in for the CircleProgress library, which no registry here serves: the circle in the unfinished
// colour, the progress in the finished colour, then the prefix text and percentage.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress, finishedColor, unfinishedColor, textColor;
    private String prefixText = "";

    /**
     * The attrs go only to View; no circle attributes are read, so all colours stay 0 until set,
     * unlike the library, which reads them from the layout.
     */
    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setFinishedColor(int color) {
        finishedColor = color;
    }

    public void setUnfinishedColor(int color) {
        unfinishedColor = color;
    }

    public void setPrefixText(String text) {
        prefixText = text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, y = getHeight() / 2f, radius = Math.min(x, y);
        paint.setColor(unfinishedColor);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(finishedColor);
        canvas.drawArc(x - radius, y - radius, x + radius, y + radius, -90, progress * 3.6f, true, paint);
        paint.setColor(textColor);
        paint.setTextSize(radius / 5);
        canvas.drawText(prefixText + progress + "%", x, y + radius / 15, paint);
    }
}
