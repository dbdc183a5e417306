/*
 * Lays out and paints text without a view of its own. Lines are built lazily and cached, and each
 * setter that changes wrapping clears the cache; the visible width and the ticking flag only
 * affect painting. paint clips to the visible width and slides overflowing lines back and forth,
 * setting the flag that tickers reports so the caller paints again.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Text drawn straight on a canvas: wrapped at word ends to maxWidth in at most maxLines lines; with
 * ticking allowed, a line wider than the visible width scrolls through its overflow.
 */
public class TickerTextView {
	/**
	 * 20 ms per pixel of overflow, so 50 pixels of overflow take one second each way.
	 */
	private static final long TICK_NANOS_PER_PIXEL = 20000000L;

	private String text;
	private Paint paint;
	private float maxWidth = Float.MAX_VALUE;
	private float visibleWidth = Float.MAX_VALUE;
	private int maxLines = 1;
	private boolean ticking;
	private boolean ticks;
	private long tickStart;
	private ArrayList<String> lines;
	private float usedWidth;

	public TickerTextView(String text) {
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
		lines = null;
		tickStart = System.nanoTime();
	}

	public String getText() {
		return text;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
		lines = null;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
		lines = null;
	}

	public void setVisibleWidth(float visibleWidth) {
		this.visibleWidth = visibleWidth;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		lines = null;
	}

	public void allowTicking(boolean allow) {
		this.ticking = allow;
	}

	/** @return true while the scrolling needs another paint */
	public boolean tickers() {
		return ticks;
	}

	public int computeRealLineCount() {
		layout();
		return lines.size();
	}

	/** @return the width the text takes on screen, at most the visible width */
	public float getUsedWidth() {
		layout();
		return Math.min(usedWidth, visibleWidth);
	}

	private void layout() {
		if (lines != null) return;
		lines = new ArrayList<String>();
		usedWidth = 0;
		String rest = text == null ? "" : text.trim();
		while (rest.length() > 0 && lines.size() < maxLines) {
			// The last allowed line takes all the remaining text. Other lines end where the paint
			// set by setPaint reaches maxWidth, so that paint must be set before non-empty text is
			// laid out.
			int end = lines.size() == maxLines - 1 ? rest.length() : paint.breakText(rest, true, maxWidth, null);
			if (end < rest.length()) {
				int space = rest.lastIndexOf(' ', end);
				// Breaks at the last space before the cut, so "Hello wo" cut from "Hello world"
				// becomes "Hello".
				if (space > 0) end = space;
			}
			// Every line takes at least one character, so a glyph wider than maxWidth cannot stall
			// the loop.
			end = Math.max(1, end);
			String line = rest.substring(0, end);
			if (lines.size() == maxLines - 1 && paint.measureText(line) > maxWidth) {
				// The last line is cut mid-word at maxWidth instead of wrapping.
				line = line.substring(0, Math.max(1, paint.breakText(line, true, maxWidth, null)));
			}
			lines.add(line);
			usedWidth = Math.max(usedWidth, paint.measureText(line));
			rest = rest.substring(end).trim();
		}
	}

	/** Draws the lines with their tops from y down, cut at the visible width. */
	public void paint(Canvas canvas, Paint paint, int x, int y, boolean unused) {
		layout();
		ticks = false;
		float size = paint.getTextSize();
		canvas.save();
		canvas.clipRect(x, y, x + visibleWidth, y + size * lines.size() + paint.descent());
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Overflow is measured with the paint passed in here, while wrapping used the stored
			// paint.
			float overflow = paint.measureText(line) - visibleWidth;
			float shift = 0;
			if (ticking && overflow > 0) {
				long period = (long) (overflow * TICK_NANOS_PER_PIXEL);
				// The phase runs over two periods, so the shift climbs to the full overflow and
				// back. With 50 pixels of overflow, 1.5 s after tickStart the shift is 25 pixels.
				long phase = (System.nanoTime() - tickStart) % (2 * period);
				shift = (phase < period ? phase : 2 * period - phase) / (float) TICK_NANOS_PER_PIXEL;
				ticks = true;
			}
			canvas.drawText(line, x - shift, y + size * (i + 1) - paint.descent(), paint);
		}
		canvas.restore();
	}
}
