// Stand-in for the vendor map SDK's IWGLTextureView (a TextureView with an EGL surface); see README.md.
package de.velravik.android.api.view;

import android.content.Context;

/**
 * A plain view that counts as having a surface while it is attached to a window and has a size.
 * It tells its holder (its parent) when the surface appears, changes size and goes. Called on the
 * main thread only.
 */
public class IWGLTextureView extends IWGLView {

	/** The holder told about the current surface; null while there is none. */
	private IWGLViewHolder surfaceHolder = null;
	private boolean attached = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	public IWGLTextureView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		updateSurface();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateSurface();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		updateSurface();
		super.onDetachedFromWindow();
	}

	private void updateSurface() {
		int w = getWidth();
		int h = getHeight();
		boolean surface = attached && w > 0 && h > 0 && getParent() instanceof IWGLViewHolder;
		if (surfaceHolder != null && (!surface || surfaceHolder != getParent())) {
			surfaceHolder.surfaceLost();
			surfaceHolder = null;
		}
		if (surface && surfaceHolder == null) {
			surfaceHolder = (IWGLViewHolder) getParent();
			surfaceWidth = w;
			surfaceHeight = h;
			surfaceHolder.surfaceAvailable(w, h);
		} else if (surface && (w != surfaceWidth || h != surfaceHeight)) {
			surfaceWidth = w;
			surfaceHeight = h;
			surfaceHolder.surfaceResized(w, h);
		}
	}
}
