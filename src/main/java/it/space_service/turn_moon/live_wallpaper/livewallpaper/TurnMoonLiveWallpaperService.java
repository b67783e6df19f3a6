/*
 * Runs a live wallpaper whose frame holds a background bitmap, a galaxy bitmap turning one degree
 * per frame about the canvas centre, date and time or a custom message laid along arcs of the
 * galaxy's oval in a slowly shifting colour, and the strokes of the latest touch gesture. The
 * engine loads its settings from a private SharedPreferences file when it is built and again on
 * each change, and each load also reloads the font and galaxy bitmap. drawSomething draws one
 * frame and re-posts itself through a Handler every 40 ms while mVisible is true. Hiding the
 * wallpaper, destroying the surface or destroying the engine removes the pending post.
 */
package it.space_service.turn_moon.live_wallpaper.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TurnMoonLiveWallpaperService extends WallpaperService {

	/**
	 * Name of the preferences file that the engine opens in private mode and listens to.
	 */
	public static final String SHARED_PREFS_NAME="it_space_service_turnmoon_live_wallpapersettings";
    @Override
    public Engine onCreateEngine() {
        return new TurnMoonLiveWallpaperEngine();
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void setWallpaper(InputStream data) throws IOException {
    	super.setWallpaper(data);
    }
    
    class TurnMoonLiveWallpaperEngine extends WallpaperService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private int screenWidth;
        private int screenHeight;
        private boolean mVisible = false;
        private Handler mHandler = new Handler();
        private SharedPreferences mPreferences;
        private ArrayList<Path>_graphics=new ArrayList<Path>();
        /**
         * Angle in degrees, decremented once per frame; the wrap in drawSomething keeps it within
         * 0..359.
         */
        private int rotate=359;
        private int linePos=0;
        private int startXlinePos=1;
        private boolean fine=false;
        private boolean inizio=false;
        private Typeface font=null;
        private final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy"); 
    	private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
        private  final Bitmap bck=BitmapFactory.decodeResource(getResources(), R.drawable.backgroud2);
        private  Bitmap galassia=null;
        /**
         * -1 means no touch has happened yet, so drawTouchPoint draws nothing until the first
         * event sets a real coordinate.
         */
        private float mTouchX=-1;
        private float mTouchY=-1;
        private final Paint mPaintText = new Paint();
        /**
         * Red, green and blue of the date text; Java starts them at 0 and updateColors advances
         * them each frame.
         */
        private int colors[]=new int[3];
        private boolean displayDataEOra=true;
        private boolean drawBck=true;
        private String message="";
        private String strFont="Font 1";
        private String strRotate="right";
        Matrix matrix=null;
        public TurnMoonLiveWallpaperEngine(){
	        mPreferences = TurnMoonLiveWallpaperService.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	        mPreferences.registerOnSharedPreferenceChangeListener(TurnMoonLiveWallpaperEngine.this);
            // A null key loads every setting at once, and the call also runs initFrameParams, so
            // the font, galaxy bitmap and matrix exist before the first frame.
            onSharedPreferenceChanged(mPreferences, null);

	        mPaint = new Paint();
	        mPaint.setDither(true);
	        mPaint.setColor(Color.YELLOW);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeJoin(Paint.Join.ROUND);
	        mPaint.setStrokeCap(Paint.Cap.ROUND);
	        mPaint.setStrokeWidth(3);
	        
	        initFrameParams();

        }
        /**
         * Stores the display size, decodes the galaxy bitmap and picks the font; any strFont other
         * than "Font 1" or "Font 2" falls through to ben.ttf.
         */
        private void initFrameParams(){	       
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            galassia=BitmapFactory.decodeResource(getResources(), R.drawable.galassia);
        	if(strFont.equals("Font 1")){
	        	font=Typeface.createFromAsset(getAssets(),"SHOWG.TTF");      		
        	}else if(strFont.equals("Font 2")){
	        	font=Typeface.createFromAsset(getAssets(),"f.ttf");      		
        	}else{
	    		font=Typeface.createFromAsset(getAssets(),"ben.ttf");      		
        	}
        	matrix=new Matrix();
        	
	        mPaintText.setTypeface(font);
	        mPaintText.setColor(Color.WHITE);
	        // drawSomething sets the size to 20 before drawing text, so this 35 never reaches a
	        // frame.
	        mPaintText.setTextSize(35);
        }
        private final Runnable runnableSomething=new Runnable(){
        	public void run(){
        		drawSomething();
        	}
        };
        
        /**
         * Locks the surface, draws one frame and posts it, then schedules the next call while the
         * wallpaper is visible.
         */
        private void drawSomething() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c=null;
            try{
                c=holder.lockCanvas();
            	// lockCanvas returns null while the surface is not ready
            	if (c != null) synchronized (c) {
            		// Clear canvas
		            c.save();
		    		// Clearing to transparent stops earlier frames from showing through when
		    		// drawBck is false.
		    		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		    		// Background
		    		if(drawBck)
		    			c.drawBitmap(bck, 0, 0, null);

		    		// Turning 0 into 360 before the decrement makes the sequence run 1, 0, 359,
		    		// 358, so rotate never goes negative.
		    		if(rotate==0)
		    			rotate=360;
		    		rotate=rotate-1;	    	
	    			matrix.reset();
	    			int r=rotate;
	    			// "left" negates the angle to reverse the turn, so rotate 90 becomes -90.
	    			if(strRotate.equals("left"))
	    				r=-r;
	    			// The pivot reduces to the canvas centre; with a 1080x1920 canvas and a
	    			// 400x400 galaxy the offset is (340,760) and the pivot is (540,960).
	    			matrix.setRotate((1*r),(c.getWidth()/2-galassia.getWidth()/2)+galassia.getWidth()/2,(c.getHeight()/2-galassia.getHeight()/2)+galassia.getHeight()/2);
					// setMatrix replaces the whole canvas transform, and the reset to null two
					// lines down keeps the text and touch strokes upright.
					c.setMatrix(matrix);
	    			c.drawBitmap(galassia, (c.getWidth()/2-galassia.getWidth()/2),(c.getHeight()/2-galassia.getHeight()/2) , null);
	    			c.setMatrix(null);
 	    				
	    			if(displayDataEOra){
		    			// Draw Data and Time		    			
		    			mPaintText.setColor(Color.argb(180, colors[0], colors[1], colors[2]));
		    			Path mArc=new Path();
		    			int offsetX = (c.getWidth()/2-galassia.getWidth()/2);
		    			int offsetY = (c.getHeight()/2-galassia.getHeight()/2);
		    			RectF oval=new RectF(offsetX,offsetY,offsetX+galassia.getWidth(),offsetY+galassia.getHeight()); // set the arc's oval
		    			if(!message.equals("")){
			    	   		mPaintText.setTextSize(20);
			    			// The arc starts at 180 - r degrees and sweeps 200, so the message
			    			// circles the galaxy as the angle changes; with r = 90 it starts at 90
			    			// degrees, the bottom of the oval.
			    			mArc.addArc(oval, (r *-1) + 180, 200);
			    			c.drawTextOnPath(message, mArc, 0, 20, mPaintText);  
			    			mArc.reset();  
		    			}else{
			    			mPaintText.setTextSize(20);
			    			mArc.addArc(oval, (r *-1) + 180, 200);
			    			// The date arc starts at 180 - r and the time arc below at -r, half a
			    			// turn apart, so the two strings sit on opposite sides with 20 degrees
			    			// of overlap.
			    			c.drawTextOnPath(formatter.format(new Date()), mArc, 0, 20, mPaintText);  
			    			mArc.reset();

			    			mArc.addArc(oval, (r *-1) + 0, 200);
			    			c.drawTextOnPath(formatterTime.format(new Date()),mArc, 0, 20, mPaintText);  
		    			}
		    			
		    			// Runs only while the date is shown, so the colour stays frozen when
		    			// displayDataEOra is false.
		    			updateColors(colors);
	    			}
	    			drawTouchPoint(c);
		            c.restore();
            	}
            
            }
            finally {
                // The finally block posts a locked canvas even if drawing throws, which keeps the
                // surface from staying locked.
                if (c!= null)
                    holder.unlockCanvasAndPost(c);
            }

            // Removing before posting leaves at most one pending frame, even when
            // onSurfaceChanged, onOffsetsChanged or onVisibilityChanged call this alongside the
            // timer.
            mHandler.removeCallbacks(runnableSomething);
            if (mVisible) {
                mHandler.postDelayed(runnableSomething, 40);
            }
         	      
        }
        
        /**
         * Build a curve path from near the top-right corner of the canvas.
         * @param canvas    The canvas whose size positions the start point.
         * @param paint     Not used.
         * @param mPointa    The coordinate of point a (the control point of the curve).
         * @param mPointb    The coordinate of point b (the point which we want to draw curve towards).
         * @return the curve path
         */
        private Path drawCurve(Canvas canvas, Paint paint, PointF mPointa, PointF mPointb) {
        	Path myPath=new Path();
        	// With a 1080x1920 canvas the curve starts at (1063, 192), since 1080*63/64 is
        	// truncated from 1063.125.
        	myPath.moveTo(canvas.getWidth()*63/64, canvas.getHeight()/10);
        	myPath.quadTo(mPointa.x, mPointa.y, mPointb.x, mPointb.y);
        	
        	return myPath;
        }
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the engine would receive no calls to onTouchEvent.
            setTouchEventsEnabled(true);
        }
        
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // These sizes are stored, but drawSomething works from the canvas size instead.
            screenHeight = height;
            screenWidth = width;
            drawSomething();
        }
        /**
         * Ramps red to 255, then green, then blue, then drops back to black; a full cycle takes
         * 766 calls, about 31 seconds at the 40 ms delay.
         */
        private void updateColors(int colors[]){
        	if(colors[0]<255)
        		colors[0]++;
        	else if(colors[1]<255)
        		colors[1]++;
        	else if(colors[2]<255)
        		colors[2]++;
        	else{
	        	colors[0]=0;
	        	colors[1]=0;
	        	colors[2]=0;
        	}
        }
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops drawSomething from scheduling itself after the surface is
            // gone.
            mVisible = false;
            mHandler.removeCallbacks(runnableSomething);
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // The frame ignores the offsets; this only redraws promptly while the home screen
            // scrolls.
            drawSomething();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
        	// Each event adds one segment: DOWN clears the old gesture and adds a zero-length path
        	// that the round cap draws as a dot, while MOVE and UP join the previous point to the
        	// new one.
        	Path path=new Path();
        	if(event.getAction()==MotionEvent.ACTION_DOWN){
        		_graphics.clear();
        		path.moveTo(event.getX(),event.getY());
        		path.lineTo(event.getX(),event.getY());
        	}else if(event.getAction()==MotionEvent.ACTION_MOVE){
        		path.moveTo(mTouchX,mTouchY);
        		path.lineTo(event.getX(),event.getY());        		
        	}else if(event.getAction()==MotionEvent.ACTION_UP){
        		path.moveTo(mTouchX,mTouchY);
        		path.lineTo(event.getX(),event.getY());
        	}
        	// Other actions such as cancel add an empty path but still move the stored point.
        	mTouchX=event.getX();
        	mTouchY=event.getY();
        	_graphics.add(path);
            super.onTouchEvent(event);
        }
        void drawTouchPoint(Canvas c) {
            // The check holds only before the first touch; later the latest gesture stays on
            // screen until the next DOWN.
            if (mTouchX >=0 ) {
                for (Path path : _graphics)
                    c.drawPath(path, mPaint);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(runnableSomething);
            // Unregistering stops preference changes from reaching a destroyed engine.
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // Drawing right away restarts the 40 ms loop, which stopped once the wallpaper was
            // hidden.
            if (visible) {
                drawSomething();
            } else {
                mHandler.removeCallbacks(runnableSomething);
            }
        }
        private Paint mPaint;

		// inizio preferences
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// Missing keys fall back to these defaults: date shown, no message, Font 1, rotate
			// right and background drawn.
			displayDataEOra=prefs.getBoolean("livewallpaper_date", true);
			message=prefs.getString("livewallpaper_message", "");
			strFont=prefs.getString("livewallpaper_font", "Font 1");
			strRotate=prefs.getString("livewallpaper_rotate", "right");
			drawBck=prefs.getBoolean("livewallpaper_bck",true);
			
			// Every preference change re-reads the display size and reloads the galaxy bitmap and
			// font, even when only the message changed.
			initFrameParams();
		}
		// fine preferences

	}
}
