/*
 * Wraps an edge-glow object behind an implementation interface. The one implementation, chosen
 * statically, does nothing: create returns null, isFinished reports true, and onPull, draw and
 * isActive report false. Each instance keeps whatever create returned and passes it to every call.
 * Callers therefore see an effect that is already finished, never active and never asks for a
 * redraw.
 */
package com.elmetia.support.v4.edgeeffect;

import android.content.Context;
import android.graphics.Canvas;

public class EdgeEffectCompat {
	/**
	 * Shared by all instances. Swapping it changes the behaviour of every EdgeEffectCompat.
	 */
	private static final EdgeEffectImpl IMPL = new EdgeEffectBaseImpl();

	interface EdgeEffectImpl {
		Object create(Context context);

		void setSize(Object edgeEffect, int width, int height);

		boolean isFinished(Object edgeEffect);

		boolean onPull(Object edgeEffect, float deltaDistance);

		boolean draw(Object edgeEffect, Canvas canvas);

		void onRelease(Object edgeEffect);

		boolean isActive(Object edgeEffect);
	}

	static class EdgeEffectBaseImpl implements EdgeEffectImpl {
		@Override
		public Object create(Context context) {
			return null;
		}

		@Override
		public void setSize(Object edgeEffect, int width, int height) {
		}

		@Override
		public boolean isFinished(Object edgeEffect) {
			return true;
		}

		@Override
		public boolean onPull(Object edgeEffect, float deltaDistance) {
			return false;
		}

		@Override
		public boolean draw(Object edgeEffect, Canvas canvas) {
			return false;
		}

		@Override
		public void onRelease(Object edgeEffect) {
		}

		@Override
		public boolean isActive(Object edgeEffect) {
			return false;
		}
	}

	/**
	 * Null with the base implementation, which ignores its argument in every method.
	 */
	private Object impl;

	public EdgeEffectCompat(Context context) {
		impl = IMPL.create(context);
	}

	public void setSize(int width, int height) {
		IMPL.setSize(impl, width, height);
	}

	public boolean isFinished() {
		return IMPL.isFinished(impl);
	}

	public boolean onPull(float deltaDistance) {
		return IMPL.onPull(impl, deltaDistance);
	}

	public boolean draw(Canvas canvas) {
		return IMPL.draw(impl, canvas);
	}

	public void onRelease() {
		IMPL.onRelease(impl);
	}

	public boolean isActive() {
		return IMPL.isActive(impl);
	}
}
