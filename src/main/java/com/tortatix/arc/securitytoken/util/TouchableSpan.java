/*
 * Clickable text span whose color switches while pressed, paired with a movement method that
 * tracks the press. SpanTouchHandler finds the TouchableSpan under the finger on down and marks it
 * pressed. It drops the press if the finger moves off the span. On up or cancel it unpresses the
 * span and hands the event to LinkMovementMethod, which fires onClick, and so the listener, for an
 * up inside a span.
 */
package com.tortatix.arc.securitytoken.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 可点击的 Span
 * 
 */
public class TouchableSpan extends ClickableSpan {

	private boolean pressed;
	private ClickListener listener;
	private int pressedColor;
	private int normalColor;

	/**
	 * 是否需要有下划线
	 */
	private boolean underlined = true;

	public interface ClickListener {
		void onSpanClick();
	}

	public TouchableSpan(int normalColor, int pressedColor, boolean underlined,
			ClickListener listener) {
		this.normalColor = normalColor;
		this.pressedColor = pressedColor;
		this.listener = listener;
		this.underlined = underlined;
	}

	/**
	 * Without a separate pressed color the span looks the same pressed or not.
	 */
	public TouchableSpan(int normalColor, boolean underlined,
			ClickListener listener) {
		this.listener = listener;
		this.normalColor = normalColor;
		this.pressedColor = normalColor;
		this.underlined = underlined;
	}

	@Override
	public void onClick(View widget) {
		listener.onSpanClick();
	}

	public void setPressed(boolean isSelected) {
		pressed = isSelected;
	}

	/**
	 * 按下时使用按下颜色，否则使用普通颜色
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(pressed ? pressedColor : normalColor);
		ds.bgColor = 0; // 清除背景色
		ds.setUnderlineText(underlined); // 是否显示下划线
	}

	/**
	 * 处理触摸事件的 TouchableSpans 。
	 */
	public static class SpanTouchHandler extends LinkMovementMethod {

		private TouchableSpan activeSpan;

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
				MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				activeSpan = findSpan(widget, buffer, event);
				if (activeSpan != null) {
					activeSpan.setPressed(true);
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// 手指移出按下的 span 时取消按下状态
				TouchableSpan touchedSpan = findSpan(widget, buffer, event);
				// Moving onto another span or off every span drops the press, and moving back does
				// not restore it, so the later up fires no click.
				if (activeSpan != null && touchedSpan != activeSpan) {
					activeSpan.setPressed(false);
					activeSpan = null;
				}

			} else { // ACTION_UP or ACTION_CANCEL
				if (activeSpan != null) {
					activeSpan.setPressed(false);
					super.onTouchEvent(widget, buffer, event); // 交给父类处理点击事件
				}
				activeSpan = null;
			}
			// Every touch is reported as handled, even one outside any span.
			return true;
		}

		private TouchableSpan findSpan(TextView widget, Spannable buffer,
				MotionEvent event) {
			// Converts the touch point to layout coordinates by subtracting padding and adding
			// scroll, then maps it to a line and character offset.
			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);

			TouchableSpan span = null;
			TouchableSpan[] touchedSpans = buffer.getSpans(offset, offset,
					TouchableSpan.class);
			if (touchedSpans.length > 0) {
				// With overlapping spans, the first one returned by getSpans is used.
				span = touchedSpans[0];
			}
			return span;
		}
	}
}
