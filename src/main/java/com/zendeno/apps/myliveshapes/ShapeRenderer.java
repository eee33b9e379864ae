/*
 * Draws wallpaper frames: render locks the holder's canvas, clears it, draws the background and
 * then each active shape, advancing it. A Timer thread adds one shape every 500 ms while fewer
 * than maxShapes are active, reusing shapes that drawing moved to the idle list after they left
 * the screen. Both lists are guarded by locking shapes. configure copies settings from
 * WallpaperConfig and empties both lists; start begins spawning and the RenderLoop, and stop ends
 * both.
 */
package com.zendeno.apps.myliveshapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ShapeRenderer {
	
	private Paint paint;
	private Matrix matrix;

	private ArrayList<Shape> shapes = new ArrayList<Shape>();
	private ArrayList<Shape> idleShapes = new ArrayList<Shape>();

	private Random random;
	private Bitmap shapeBitmap;
	private Timer timer;
	private WallpaperConfig config;
	private SurfaceHolder surfaceHolder;
	private Bitmap backgroundBitmap;
	private int shapesColor;

	private int width;
	private int height;

	private int maxShapes;
	private boolean rotateEnabled = true;
	private ColorFilter colorFilter;

	private boolean running = false;
	private boolean visible = true;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the renderer, so
	 * RenderLoop's frames run there; messages sent to it are ignored.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    
    // Drives rendering by reposting itself on a handler
    private RenderLoop renderLoop = new RenderLoop(handler, this);
	
	public ShapeRenderer() {
		super();
		matrix = new Matrix();
		paint = new Paint();
		random = new Random();
	}
	
	private void drawBackground(Canvas c) {
		if (c != null) {
			c.drawColor(0, PorterDuff.Mode.CLEAR);

			if (backgroundBitmap != null) {
				c.drawBitmap(backgroundBitmap, 0, 0, null);
			}
		}
	}

	/**
	 * Shapes still advance when the canvas is null; only the drawing is skipped.
	 */
	private void drawShapes(Canvas c) {
		synchronized (shapes) {
			for (int i=0; i < shapes.size(); i++) {
				Shape shape = shapes.get(i);
				
				if (shape==null) 
					continue;
				
				shape.advance();
				matrix.reset();
				paint.reset();

				matrix.postScale(1, 1);

				if (rotateEnabled)
					matrix.postRotate(shape.rotation);
				matrix.postTranslate(shape.x, shape.y);
				paint.setColorFilter(colorFilter);
				paint.setAlpha(shape.alpha);
				
				if (c!=null)
					c.drawBitmap(shapeBitmap, matrix, paint);
				
				// The off-screen test uses the drawn position and the fixed 60 radius. With width
				// 1080, x = 1141 gives 1081 > 1080, so the shape moves to idle, and i-- keeps the
				// following shape from being skipped.
				if ((shape.x + shape.radiusX < 0) || ((shape.x - shape.radiusX) > width) 
						|| ((shape.y + shape.radiusY) < 0) || ((shape.y - shape.radiusY) > height)) {
					idleShapes.add(shapes.remove(i));
					i--;
				}
			}
		}
	}

	public void startSpawning() {
		int width = config.getWidth();
		int height = config.getHeight();
		int startX = width / 2;
		int startY = height / 2;

		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's own thread, hence the lock shared with drawShapes.
				synchronized (shapes) {
					if (shapes.size() < maxShapes) {
						// recycle is 1 when an idle shape exists and 0 otherwise, so each tick
						// adds exactly one shape: either a reused one with a random rotation or a
						// new one.
						int recycle = (idleShapes.size() >= 1) ? 1 : idleShapes.size();
						
						for (int i=0; i < recycle; i++) {
							Shape s = idleShapes.remove(0);
							s.reset(startX, startY, random.nextInt(359), 0);
							shapes.add(s);
						}
						
						for (int i=0; i < 1 - recycle; i++) {
							shapes.add(new Shape(startX, startY, 0, 0, shapesColor));
						}
					}
				}
			}
		}, 0, 500);
	}

	protected void drawAll(Canvas canvas) {
		drawBackground(canvas);
		drawShapes(canvas);
	}

	public void configure(WallpaperConfig config) {
		this.config = config;
		this.shapeBitmap = config.getShapeBitmap();
		this.backgroundBitmap = config.getBackgroundBitmap();
		this.shapesColor = config.getShapesColor();
		this.maxShapes = config.getMaxShapes();
		this.surfaceHolder = config.getSurfaceHolder();
		this.width = config.getWidth();
		this.height = config.getHeight();
		this.rotateEnabled = config.isRotateEnabled();
		// The same color serves as multiplier and addend; with white, each channel is kept and
		// then has 255 added, so it saturates and the image draws in flat white.
		colorFilter = new LightingColorFilter(shapesColor, shapesColor);

		synchronized (shapes) {
			shapes.clear();
			idleShapes.clear();
		}
	}

	public void setVisible(boolean visible){
		this.visible = visible;
	}

	/**
	 * This function is the main unit on the render process
	 */
	public void render() {
		Canvas c = null;
		// The frame is skipped when no holder is set or its surface is not valid.
		if (surfaceHolder != null && surfaceHolder.getSurface().isValid()){
			try {
				c = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder) {
					drawAll(c);
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					try{
						surfaceHolder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {
						// we got an invalid surface
					}				
				}
			}
		}
	}
	
	public void start(){
		// Each start replaces the spawning Timer, so only one adds shapes.
		startSpawning();
		renderLoop.startLoop();
		running = true;
	}
	
	/**
	 * Both lists are cleared, so the next start begins with no shapes.
	 */
	public void stop(){
		renderLoop.stopLoop();
		timer.cancel();
		synchronized (shapes) {
			shapes.clear();
			idleShapes.clear();
		}
		System.gc();
		running = false;
	}
}
