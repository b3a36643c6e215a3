/*
 * Draws a round progress indicator: a disc in one colour, filled from the bottom up with a second
 * colour as progress rises, with an optional centred percentage. Colours and text size come from
 * the RoundProgressBar styled attributes when the view is inflated with attributes, or from
 * defaults otherwise. Setters store a value and schedule a redraw, and onDraw reads all of that
 * state.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pelbelor.english.aphone.R;

import com.pelbelor.fep.aphone.util.DensityUtils;

public class RoundColorView extends View{

	private Paint paint;
	public RectF arcBounds = null;
	private int roundProgressColor=0;
	private int roundColor=0;
	private float progress=0f;
	private int textColor = 0;
	private int textSize = DensityUtils.dp2px(getContext(), 15);
	private boolean showText=false;

	public RoundColorView(Context context,AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		initAttributes(attrs);
	}

	public RoundColorView(Context context) {
		this(context, null);
		initAttributes(null);
	}

	public RoundColorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initAttributes(attrs);
	}
	
	/**
	 * Creates the paint and, when attributes exist, reads the colours and text size, falling back
	 * to white, black, white and 15dp.
	 */
	private void initAttributes(AttributeSet attrs){
		paint=new Paint();

		if(attrs!=null){
			TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundProgressBar); 

			//获取自定义属性和默认值
			roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor,Color.WHITE);
			roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor,Color.BLACK);
			textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor,Color.WHITE);
			textSize = mTypedArray.getInt(R.styleable.RoundProgressBar_textSize,DensityUtils.dp2px(getContext(), 15));
			mTypedArray.recycle();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// centre is the x, y and radius of the disc, so it fits only a view as wide as it is tall.
		float centre=getWidth()/2.0f; //获取圆心的x坐标  
		paint.setColor(roundColor); //设置圆环的颜色  
        paint.setAntiAlias(true);  //设置抗锯齿
        paint.setFilterBitmap(true);
        paint.setDither(true);
		// At progress 1 the arc covers the whole disc, so the background circle is skipped.
		if(progress!=1f)
			canvas.drawCircle(centre, centre, centre, paint); //画出圆环 
		
		paint.setColor(roundProgressColor);  //设置进度的颜色  
		
		// The bounds are built on first draw and reused afterwards.
		if (arcBounds == null) {
			arcBounds = new RectF(0, 0, getWidth(),getHeight());   
		}

		// start goes from 90 at progress 0 to -90 at progress 1; at 0.5 it is 0.
		int sweepAngle = 90;

		//以底部为中心画出随进度增高的弓形区域
		float start = sweepAngle - 180 * progress;
		// With useCenter false the chord segment is filled. At progress 0.5 this is start -180,
		// sweep -180: the lower half. At progress 0 the sweep is 0, and at 1 it is -360.
		canvas.drawArc(arcBounds, -180 - start, -180 + start * 2, false, paint);
		if (showText) {
			// Truncates, so 0.999 shows 99%.
			int percent = (int)(progress*100);
			paint.setTextSize(textSize); 
			paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体  
			float textWidth = paint.measureText(String.valueOf(percent)+"%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间  


			paint.setColor(textColor);

			float dx=((getWidth()-textWidth)/2);
			// Adding a third of the text size lowers the baseline so the digits sit near the
			// vertical centre.
			float dy=(getHeight()/2+textSize/3);
			canvas.drawText(percent+"%", dx, dy, paint); //画出进度百分比
		}

		
		
	}
	
	public int getRoundColor() {
		return roundColor;
	}

	public void setRoundColor(int mRoundColor) {
		this.roundColor = mRoundColor;
		postInvalidate();
	}


	public float getProgress() {
		return progress;
	}

	/**
	 * postInvalidate lets progress be set from a thread other than the UI thread.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		postInvalidate();
	}

	public int getRoundProgressColor() {
		return roundProgressColor;
	}

	public void setRoundProgressColor(int mRoundProgressColor) {
		this.roundProgressColor = mRoundProgressColor;
		postInvalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		postInvalidate();
	}
}
