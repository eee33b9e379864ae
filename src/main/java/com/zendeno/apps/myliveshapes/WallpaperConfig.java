package com.zendeno.apps.myliveshapes;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the wallpaper settings and loaded bitmaps. needsReload marks the background bitmap as
 * stale.
 */
public class WallpaperConfig {
	private int maxShapes = 10;
	private int width;
	private int height;
	private int shapeSize = 75;
	private int shapesColor = Color.WHITE;
	
	private Bitmap shapeBitmap;
	
	private Bitmap backgroundBitmap = null; 
	private String backgroundPath = null; 
	
	private boolean enabledFlag = false;
	private boolean rotateEnabled = true;

	private Context context;

	private SurfaceHolder surfaceHolder;

	private boolean needsReload = true;

	/**
	 *  This method scaled Image to the device display size
	 * @param bitmap
	 * @return Bitmap scaledImage
	 */
	private Bitmap scaleAndCrop(Bitmap bitmap, int dstW, int dstH){	
	    int srcW = bitmap.getWidth();
	    int srcH = bitmap.getHeight();
	    float scale;
	    int dX,dY;

	    // Uses the larger factor so the image covers the whole target. Example: 1000x500 into
	    // 480x854 gives scaleX 0.48 and scaleY 1.708, so scale = 1.708; xDiff = 1708 - 480 = 1228
	    // scaled pixels, and dX = 1228 / 1.708 / 4 = 179 source pixels.
	    float scaleX = (float)dstW / srcW;
	    float scaleY = (float)dstH / srcH;
	    if(scaleX <= scaleY){
	        scale = scaleY;
	    }else{
	        scale = scaleX;
	    }

	    float newXSize = srcW * scale;
	    float newYSize = srcH * scale;
	    float xDiff = newXSize - dstW;
	    float yDiff = newYSize - dstH;
	    if(xDiff > 1){
	        dX = (int) (xDiff / scale) / 4;
	    }else{
	        dX = 0;
	    }
	    if(yDiff > 1){
	        dY = (int) (yDiff / scale) / 4;
	    }else{
	        dY = 0;
	    }
	    
	    Matrix m = new Matrix();
	    m.postScale(scale, scale);
	    // dX and dY are offsets in source pixels, and only the left and top edges are trimmed.
	    return Bitmap.createBitmap(bitmap,dX,dY,srcW-dX,srcH-dY,m,true);
	}
	
	public int getMaxShapes() {
		return maxShapes;
	}
	
	public void setMaxShapes(int maxShapes) {
		this.maxShapes = maxShapes;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * 
	 * @param bg
	 */
	public void setBackgroundBitmap(Bitmap bg) {
		backgroundBitmap = bg;
	}

	/**
	 * 
	 * @param surfaceHolder
	 */
	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		if (this.surfaceHolder != surfaceHolder){
			this.surfaceHolder = surfaceHolder;	
			this.needsReload=true;
		}
	}
	
	/**
	 * 
	 * @param bgpath
	 */
	public void setBackgroundPath(String bgpath){
		// Compares references, so a different String instance with equal text still sets
		// needsReload.
		if (this.backgroundPath != bgpath){
			this.backgroundPath = bgpath;	
			this.needsReload=true;
		}
	}
	
	/**
	 * 
	 * @param rotateEnabled
	 */
	public void setRotateEnabled(boolean rotateEnabled) {
		this.rotateEnabled = rotateEnabled;
	}
	
	public int getShapesColor() {
		return shapesColor;
	}
	
	public void setShapesColor(int shapesColor) {
		this.shapesColor = shapesColor;
	}
	
	/**
	 * 
	 * @param shapeBitmap
	 */
	public void setShapeBitmap(Bitmap shapeBitmap) {
		this.shapeBitmap = shapeBitmap;
	}
	
	public void setShapeSize(String shapeSize) {
		this.shapeSize = Integer.parseInt(shapeSize);
	}

	public Bitmap loadBackground(String path) {

		int w = width;
		int h = height;
		Bitmap bg = null;
		// When the surface size is not yet known, the image is sized for 480x854.
		if (w == 0 || h == 0) {
			w = 480;
			h = 854;
		}

		File file = new File(path);
		if (file.exists()) {

			// Read the image bounds first, then decode it with a sample size fitting the display width.
			// Only running out of memory tries again, with twice the sample size; a file that does
			// not decode leaves bg null and gets the bundled background below.
			int p = 0;
			boolean outOfMemory;
			do {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inPurgeable = true;
				bg = BitmapFactory.decodeFile(path, options);
				// Integer division happens before ceil. Example: outWidth 4000, w 1080 gives
				// 4000/2160 = 1, so p = 2. An image narrower than 2*w gives p = 1.
				if (p == 0)
					p = Math.max(1, (int) Math.ceil(options.outWidth / (w * 2)) * 2);

				options.inJustDecodeBounds = false;
				outOfMemory = false;
				try {
					options.inSampleSize = p;
					bg = BitmapFactory.decodeFile(path, options);
				} catch (OutOfMemoryError e) {
					p *= 2;
					outOfMemory = true;
				}
			} while (outOfMemory);

			if (bg != null)
				bg = scaleAndCrop(bg, w, h);
		}
		if (bg == null) {

			AssetManager assetManager = context.getAssets();
			InputStream istr;
			try {
				istr = assetManager.open("bg.jpg");
				bg = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (IOException e) {
				// Returns null when the asset is missing, and the renderer then draws no
				// background.
				return null;
			}
			bg = scaleAndCrop(bg, w, h);
		}

		return bg;
	}

	/**
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		if (this.width != width) {
			this.width = width;
			this.needsReload = true;
		}
	}
	
	public boolean isRotateEnabled() {
		return rotateEnabled;
	}
	
	public Bitmap getBackgroundBitmap() {
		return this.backgroundBitmap;
	}
	
	/**
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		if (this.height != height){
			this.height = height;
			this.needsReload=true;
		}
	}
	
	public void loadShapeImage(String imageIndex) {
        Resources res = context.getResources();
        TypedArray icons = res.obtainTypedArray(R.array.imageReferences);
        // imageIndex must be a decimal index into R.array.imageReferences whose entry is a
        // BitmapDrawable, or parsing or the cast throws.
        Drawable image = icons.getDrawable(Integer.parseInt(imageIndex));
        Bitmap pic = ((BitmapDrawable)image).getBitmap();
        
        // Fix avoid 0 size bug
		if (shapeSize == 0)
			shapeSize = 75;
		
		setShapeBitmap(Bitmap.createScaledBitmap(pic, shapeSize, shapeSize, false));
		// The TypedArray must be recycled after use.
		icons.recycle();
	}
	
	public Bitmap getShapeBitmap() {
		return shapeBitmap;
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	public int getWidth() {
		return width;
	}
  public int getHeight() {
		return height;
	}
  public void refreshBackground() {
    // Decodes again only when path, size or holder changed since the last load.
    if (needsReload){
    	setBackgroundBitmap(loadBackground(backgroundPath));
    	needsReload = false;
    }
  }
}
