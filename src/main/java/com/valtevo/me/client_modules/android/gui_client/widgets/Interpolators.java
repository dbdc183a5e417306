/*
 * Each curve maps a time x to a value: it scales the elapsed fraction of [startX, endX] to 0..1,
 * passes it through the subclass's ease, and blends from startY to endY by the result. Subclasses
 * supply only ease, and the ones here give 0 at t = 0 and 1 at t = 1, so the curve meets both
 * ends.
 */
package com.valtevo.me.client_modules.android.gui_client.widgets;

/**
 * Animation curves from startY at time startX to endY at time endX (System.nanoTime()), held at
 * their ends outside that window.
 */
public class Interpolators {

	public static abstract class Interpolator {
		protected final double startY;
		protected final double endY;
		protected long startX;
		protected long endX;

		protected Interpolator(double startY, double endY, long startX, long endX) {
			this.startY = startY;
			this.endY = endY;
			this.startX = startX;
			this.endX = endX;
		}

		/** @param t progress from 0 to 1 @return eased progress */
		protected abstract double ease(double t);

		public double getValue(long x) {
			// Checking both ends first also covers startX == endX, so the division below never
			// sees zero.
			if (x <= startX) return startY;
			if (x >= endX) return endY;
			return startY + (endY - startY) * ease((double) (x - startX) / (endX - startX));
		}

		public long getEndX() {
			return endX;
		}

		public double getEndY() {
			return endY;
		}

		/**
		 * Moves both ends by dx, so the curve keeps its duration and shape.
		 */
		public void translateX(long dx) {
			startX += dx;
			endX += dx;
		}
	}

	/** Fast start, slow end. */
	public static class HyperbelInterpolator extends Interpolator {
		public HyperbelInterpolator(double startY, double endY, long startX, long endX) {
			super(startY, endY, startX, endX);
		}

		@Override
		protected double ease(double t) {
			// At t = 0.5 this gives 0.667, so two thirds of the change happens in the first half
			// of the time.
			return 2 * t / (1 + t);
		}
	}

	/** Overshoots the end value, then settles on it. */
	public static class OverBumpInterpolator extends Interpolator {
		public OverBumpInterpolator(double startY, double endY, long startX, long endX) {
			super(startY, endY, startX, endX);
		}

		@Override
		protected double ease(double t) {
			double s = 1.70158;
			t -= 1;
			// With this constant the curve peaks near 1.1 at t ≈ 0.58 and comes back to exactly 1
			// at t = 1.
			return t * t * ((s + 1) * t + s) + 1;
		}
	}

	/** Ease out of the given power. */
	public static class PowerInterpolator extends Interpolator {
		private final double power;

		public PowerInterpolator(double power, double startY, double endY, long startX, long endX) {
			super(startY, endY, startX, endX);
			this.power = power;
		}

		@Override
		protected double ease(double t) {
			// Power 2 at t = 0.5 gives 0.75, and power 1 is linear.
			return 1 - Math.pow(1 - t, power);
		}
	}
}
