/*
 * Draws a scanner overlay: a square window centred horizontally near the top of the view, a dimmed
 * mask around it, a thin border just outside it, and four corner bitmaps. Sizes are given in dp
 * and turned into pixels by dip2px, once in init and again on every getCenterRect call. onDraw
 * paints the mask, then the border, then the corners, so the corners sit on top of the border. It
 * then schedules a redraw of only the window area 100 ms later, which repeats the cycle. The
 * shared paint has its colour set again at the start of each drawing step.
 */
package net.sourceforge.zbar.android.CameraTest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;
import com.tortatix.arc.securitytoken.R;

public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 100L;
	private static final int OPAQUE = 0xFF;
	/**
	 * Holds a negative pixel count, so adding it at the top-left and subtracting it at the
	 * bottom-right both push the corner bitmaps outward.
	 */
	private int CORNER_PADDING;
	private static int MIDDLE_LINE_PADDING;
	private static int MIDDLE_LINE_WIDTH;

	private static final int SPEEN_DISTANCE = 5;

	private Paint paint;
	private int slideTop;
	private int slideBottom;
	private int maskColor;
	private int borderColor;
	private int border_width;
	
	boolean isFirst = true;

	private CameraManager cameraManager;
	
	public ViewfinderView(Context context) {
		super(context);
		init(context);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The minus sign gives the outward offset; at density 2 this is -6 px.
		CORNER_PADDING = -dip2px(context, 3);
		MIDDLE_LINE_PADDING = dip2px(context, 20);
		MIDDLE_LINE_WIDTH = dip2px(context, 3);
		border_width = dip2px(context, 1);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		borderColor = resources.getColor(R.color.viewfinder_mask_border);
	}

	@Override
	public void onDraw(Canvas canvas) {

		Rect frame = getCenterRect(canvas);
		if (frame == null) {
			return;
		}

		drawCover(canvas, frame);
		drawRectBorder(canvas,frame);
		drawRectEdges(canvas, frame);

		// Request another update at the animation interval, but don't repaint
		// the entire viewfinder mask.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
				frame.right, frame.bottom);
	}

	private Rect getCenterRect(Canvas canvas) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		// scan rect side length and top offset
		int scanRectWdith = dip2px(getContext(), 235);
		int scanRectHeight = dip2px(getContext(), 50);
		// Center the scan rect horizontally.
		
		int leftOffset = (canvasWidth - scanRectWdith) / 2;
		
		Rect frame = new Rect();
		// The frame is square, with both sides 235 dp and its top at 50 dp. At density 2 on a 1080
		// px wide canvas: width 470, left (1080-470)/2 = 305, top 100, right 775, bottom 570.
		frame.set(leftOffset, scanRectHeight, leftOffset + scanRectWdith, scanRectHeight+scanRectWdith);
		return frame;

	}
	
	private void drawScanningLine(Canvas canvas,Rect frame) {
		
		// The first call records the frame's top and bottom. Later calls reuse those bounds even
		// if the frame changes.
		if(isFirst) {
			isFirst = false;
			slideTop = frame.top;
			slideBottom = frame.bottom;
		}
		
		// Moves the line down 5 px per call and wraps it back to the top once it reaches the
		// recorded bottom.
		slideTop += SPEEN_DISTANCE;
		if (slideTop >= slideBottom) {
			slideTop = frame.top;
		}
		Rect lineRect = new Rect();
		lineRect.left = frame.left + MIDDLE_LINE_PADDING;
		lineRect.right = frame.right - MIDDLE_LINE_PADDING;
		lineRect.top = slideTop;
		lineRect.bottom = slideTop + MIDDLE_LINE_WIDTH;
		// Stretches the laser bitmap into a strip 3 dp tall, inset 20 dp from each side of the
		// frame.
		canvas.drawBitmap(((BitmapDrawable) (getResources()
				.getDrawable(R.drawable.scan_laser))).getBitmap(), null,
				lineRect, paint);
	}

	private void drawCover(Canvas canvas,Rect frame) {
		//Draw cover ,top,left,right,bottom
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, canvasWidth, frame.top, paint);
        // The side and bottom strips start one pixel past frame.right and frame.bottom, so the
        // window keeps a one-pixel unmasked margin on those edges.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, canvasWidth, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, canvasWidth, canvasHeight, paint);
		
	}

	private void drawRectBorder(Canvas canvas, Rect frame) {
        paint.setColor(borderColor);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        
		// Each strip is border_width thick and lies just outside the frame. The top and bottom
		// strips also reach across the corners.
		canvas.drawRect(frame.left-border_width,frame.top-border_width,frame.right+border_width,frame.top,paint);
		canvas.drawRect(frame.left-border_width,frame.top,frame.left, frame.bottom,paint);
		canvas.drawRect(frame.left-border_width,frame.bottom,frame.right+border_width,frame.bottom+border_width,paint);
		canvas.drawRect(frame.right,frame.top,frame.right+border_width,frame.bottom,paint);
	}
	
	private void drawRectEdges(Canvas canvas, Rect frame) {
		paint.setColor(Color.WHITE);
		// Sets full alpha so the corner bitmaps draw at full opacity.
		paint.setAlpha(OPAQUE);
		Resources resources = getResources();
		
		//Load scan images
		Bitmap sqA=BitmapFactory.decodeResource(resources, R.drawable.scan_corner_top_left);
		Bitmap sqB=BitmapFactory.decodeResource(resources, R.drawable.scan_corner_top_right);
		Bitmap sqC=BitmapFactory.decodeResource(resources, R.drawable.scan_corner_bottom_left);
		Bitmap sqD=BitmapFactory.decodeResource(resources, R.drawable.scan_corner_bottom_right);


		/** 1)
		 * Top-left corner, offset outward by CORNER_PADDING.
		 */
		canvas.drawBitmap(sqA, frame.left + CORNER_PADDING, frame.top + CORNER_PADDING, paint);
		
		/** 2
		 * Top-right corner, offset outward by CORNER_PADDING.
		 * */
		
				
		canvas.drawBitmap(sqB, frame.right - CORNER_PADDING - sqB.getWidth(), frame.top + CORNER_PADDING, paint);
		
		/** 3
		 * 
		 * Bottom-left corner, offset outward by CORNER_PADDING.
		 */
		
		canvas.drawBitmap(sqC, frame.left + CORNER_PADDING, frame.bottom - CORNER_PADDING - sqC.getHeight(), paint);
		/** 4
		 * 
		 * Bottom-right corner, offset outward by CORNER_PADDING.
		 */
		canvas.drawBitmap(sqD, frame.right - CORNER_PADDING - sqD.getWidth(), frame.bottom - CORNER_PADDING - sqD.getHeight(), paint);
		
		// The bitmaps are decoded again on every draw, so recycling them here frees their pixel
		// memory straight away. They must not be used after this point.
		sqA.recycle();
		sqB.recycle();
		sqC.recycle();
		sqD.recycle();

	}
	
	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	public void drawViewfinder() {
		// Invalidates the whole view, so the full mask is redrawn, not just the window area.
		invalidate();
	}

	public int dip2px(Context context, float dpValue)  
    {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Multiplies by density and adds 0.5 before truncating, which rounds to the nearest pixel
        // for positive values. For example, 235 dp at density 1.5 gives 352.5 + 0.5 = 353.
        return (int) (dpValue * scale + 0.5f);  
    } 

}
