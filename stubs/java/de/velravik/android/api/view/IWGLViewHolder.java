// Stand-in for the vendor map SDK's IWGLViewHolder (the GL map view base, GLSurfaceView-like); see README.md.
package de.velravik.android.api.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the drawing view made by createView (filling this layout) and runs one render thread per
 * surface, without EGL. The thread starts when the view's surface appears and ends after it has
 * gone (a new thread first waits for the old one to end). On it:
 * - on a new surface: beforeSurfaceCreated(), the queued events, renderer.onSurfaceCreated and
 *   onSurfaceChanged, afterSurfaceCreated(), then surfaceChangedImpl() with the first size (posted
 *   to the main thread);
 * - then queued events, size changes (surfaceChangedImpl() posted, renderer.onSurfaceChanged) and one
 *   renderer.onDrawFrame per requestRender while not paused; it waits while there is nothing;
 * - when the surface goes: the still-queued events, renderer.onSurfaceDestroyed,
 *   surfaceDestroyedImpl(), and the thread ends.
 * Events queued while no thread runs wait for the next one.
 */
public abstract class IWGLViewHolder extends FrameLayout implements IGLMapView {

	private static final AtomicInteger threadCount = new AtomicInteger();

	/** Guards the fields below; the render thread waits on it. */
	private final Object lock = new Object();
	private final List<Runnable> events = new ArrayList<Runnable>();
	private IRenderer renderer = null;
	private RenderMode renderMode = RenderMode.RENDERMODE_WHEN_DIRTY;
	private boolean preserveContextOnPause = false;
	private boolean paused = false;
	private int pendingFrames = 0;
	private boolean hasSurface = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/** Counts the surfaces; a render thread serves only the one it was started for. */
	private int surfaceNumber = 0;
	private Thread renderThread = null;

	public IWGLViewHolder(Context context) {
		super(context);
		addView(createView(context), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Makes the drawing view; called once, from the constructor.
	 */
	protected abstract IWGLView createView(Context context);

	/** Without EGL there is no context to keep; the setting is stored. */
	public void setPreserveEGLContextOnPause(boolean preserve) {
		synchronized (lock) {
			preserveContextOnPause = preserve;
		}
	}

	public void setRenderer(IRenderer renderer) {
		synchronized (lock) {
			this.renderer = renderer;
		}
	}

	/** Only RENDERMODE_WHEN_DIRTY exists: frames are drawn on request. */
	public void setRenderMode(RenderMode mode) {
		synchronized (lock) {
			renderMode = mode;
		}
	}

	public void requestRender() {
		synchronized (lock) {
			pendingFrames++;
			lock.notifyAll();
		}
	}

	@Override
	public void queueEvent(Runnable event) {
		if (event == null) {
			throw new IllegalArgumentException("event must not be null");
		}
		synchronized (lock) {
			events.add(event);
			lock.notifyAll();
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onPause() {
		synchronized (lock) {
			paused = true;
			lock.notifyAll();
		}
	}

	@Override
	public void onResume() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	/** No pixels to read without GL. */
	@Override
	public boolean getScreenshot(IScreenTaken listener, int renderDelay) {
		return false;
	}

	protected void beforeSurfaceCreated() {
	}

	protected void afterSurfaceCreated() {
	}

	protected void surfaceChangedImpl(int width, int height) {
	}

	protected void surfaceDestroyedImpl() {
	}

	/** Main thread: the drawing view got a surface. */
	void surfaceAvailable(int width, int height) {
		synchronized (lock) {
			hasSurface = true;
			surfaceWidth = width;
			surfaceHeight = height;
			final int number = ++surfaceNumber;
			final Thread previous = renderThread;
			renderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					renderLoop(number, previous);
				}
			}, "IWGLRenderThread-" + threadCount.incrementAndGet());
			renderThread.setDaemon(true);
			renderThread.start();
			lock.notifyAll();
		}
	}

	/** Main thread: the surface has a new size. */
	void surfaceResized(int width, int height) {
		synchronized (lock) {
			surfaceWidth = width;
			surfaceHeight = height;
			lock.notifyAll();
		}
	}

	/** Main thread: the surface is gone. */
	void surfaceLost() {
		synchronized (lock) {
			hasSurface = false;
			lock.notifyAll();
		}
	}

	private void renderLoop(int number, Thread previous) {
		while (previous != null && previous.isAlive()) {
			try {
				previous.join();
			} catch (InterruptedException e) {
				// keep waiting: the old thread must end first
			}
		}
		int width;
		int height;
		synchronized (lock) {
			if (!hasSurface || number != surfaceNumber) {
				return; // the surface went before this thread began
			}
			width = surfaceWidth;
			height = surfaceHeight;
		}
		beforeSurfaceCreated();
		runAll(takeEvents());
		IRenderer r = currentRenderer();
		if (r != null) {
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, width, height);
		}
		afterSurfaceCreated();
		postSurfaceChanged(width, height);

		while (true) {
			Runnable event = null;
			boolean resized = false;
			boolean draw = false;
			synchronized (lock) {
				while (true) {
					if (!hasSurface || number != surfaceNumber) {
						break;
					}
					if (!events.isEmpty()) {
						event = events.remove(0);
						break;
					}
					if (surfaceWidth != width || surfaceHeight != height) {
						width = surfaceWidth;
						height = surfaceHeight;
						resized = true;
						break;
					}
					if (!paused && pendingFrames > 0) {
						pendingFrames--;
						draw = true;
						break;
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// nothing to do: look at the state again
					}
				}
			}
			r = currentRenderer();
			if (event != null) {
				event.run();
			} else if (resized) {
				postSurfaceChanged(width, height);
				if (r != null) {
					r.onSurfaceChanged(null, width, height);
				}
			} else if (draw) {
				if (r != null) {
					r.onDrawFrame(null);
				}
			} else {
				break; // the surface is gone
			}
		}
		runAll(takeEvents());
		IRenderer last = currentRenderer();
		if (last != null) {
			last.onSurfaceDestroyed(null);
		}
		surfaceDestroyedImpl();
	}

	/**
	 * surfaceChangedImpl runs on the main thread, as Android's surface callbacks do: it reads the
	 * view's place in the window, which only the main thread may do.
	 */
	private void postSurfaceChanged(final int width, final int height) {
		post(new Runnable() {
			@Override
			public void run() {
				surfaceChangedImpl(width, height);
			}
		});
	}

	private List<Runnable> takeEvents() {
		synchronized (lock) {
			List<Runnable> taken = new ArrayList<Runnable>(events);
			events.clear();
			return taken;
		}
	}

	private static void runAll(List<Runnable> taken) {
		for (Runnable event : taken) {
			event.run();
		}
	}

	private IRenderer currentRenderer() {
		synchronized (lock) {
			return renderer;
		}
	}
}
