/*
 * A custom view that draws a thermometer scaled to the screen: a background, a square base image
 * centred on it, and a same-sized overlay whose top rows are cut away so that what remains shows
 * the temperature. It also prints the reading in Celsius or Fahrenheit and shows a unit badge.
 * setTemp and setFahr change the shared state (actualTemp, fahr) and call invalidate, so onDraw
 * rebuilds the cropped overlay and text on the next frame.
 */
package us.WeltaDex.Thermometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ShowThermo extends View{
	
	private float MAX_TEMP=50f;
	private float MIN_TEMP=-30f;	
	private float PIXELS_TO_START=28f;
	private float PIXELS_WITH_TEMP=547f;
	
	/**
	 * actualTemp starts at -100, which onDraw treats as "no reading yet" and shows as "...".
	 * IMG_HEIGHT is the divisor used to rescale the two pixel constants to the drawn size.
	 */
	private int width, height, actualTemp=-100, IMG_HEIGHT=599;
	
	private Paint  paint;
	private Bitmap largeIcon, smallIcon, smallToCrop, background, chooseF, chooseC;
	private String currentText="...", currentTextF="...";
	boolean fahr=false;
	private Paint textPaint;
	
    public ShowThermo(Context context) {
        super(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.text_size));
		textPaint.setColor(Color.parseColor("#f9ffff"));
        
		largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.avva);
		// The base image and the overlay are both square with side width*3/4, so they line up when
		// both are drawn from the same top edge.
		largeIcon = getResizedBitmap(largeIcon, width*3/4, width*3/4);
		
		// Rescaled to the overlay's height, width*3/4. For width 800 it gives 600, so 28*600/599
		// is about 28.05.
		PIXELS_TO_START=PIXELS_TO_START*(width*3/4)/IMG_HEIGHT;
		PIXELS_WITH_TEMP=PIXELS_WITH_TEMP*(width*3/4)/IMG_HEIGHT;
		
		// The decoded smallIcon is only a placeholder; the first onDraw recycles it. smallToCrop
		// keeps the full-size overlay that every crop is cut from.
		smallIcon = BitmapFactory.decodeResource(getResources(), R.drawable.abvgr);
		smallToCrop = getResizedBitmap(smallIcon, width*3/4, width*3/4);
		 
		background =  BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		background = getResizedBitmap(background, width, height);
		
		chooseF = BitmapFactory.decodeResource(getResources(), R.drawable.fahrenheit);
		// The badge is width/5 wide and keeps a 256:110 shape. For width 800 it is 160 by 68,
		// since 17600/256 is 68.75 and integer division drops the fraction.
		chooseF = getResizedBitmap(chooseF, width/5, (width/5*110)/256);
		chooseC = BitmapFactory.decodeResource(getResources(), R.drawable.celsius);
		chooseC = getResizedBitmap(chooseC, width/5, (width/5*110)/256);
    }


    /**
     * Returns how many rows to cut from the top of the overlay. At or above the top limit it
     * returns 1, which leaves almost the whole overlay showing; at or below the bottom limit it
     * cuts the whole scale.
     */
    private int getPixelsFromTemperature(){
    	// Below the top limit the cut runs linearly from PIXELS_TO_START, and temperatures below
    	// MIN_TEMP are clamped. For width 800, temp 10 gives 28.05+547.9/80*40, about 301.9, so
    	// 301 rows are cut. The -100 "no reading" value clamps to -30, which gives 575.
    	if (actualTemp>=MAX_TEMP)
    		return 1;
    	//pixels means, how much to cut from picture, so actual pixels are calculated by getResized*Height-getPixels* (* means Large or Small)
    	return (int)(PIXELS_TO_START+PIXELS_WITH_TEMP/(MAX_TEMP-MIN_TEMP)*(MAX_TEMP-Math.max(actualTemp, MIN_TEMP)));
    }

    

    @SuppressLint("DrawAllocation") @Override
    protected void onDraw(Canvas canvas) {
    	// Does nothing until the constructor has loaded the base image.
    	if (canvas ==null || largeIcon==null) return;

    	
        canvas.drawBitmap(background, 0, 0 ,paint);
        int cut = getPixelsFromTemperature();
    	
        // The previous crop is recycled before a new one replaces it, so bitmaps are not piling up
        // on every redraw.
        if (smallIcon!=null)
        	smallIcon.recycle();
        
        if (smallToCrop.getHeight()-cut>0)
        	smallIcon = Bitmap.createBitmap(smallToCrop, 0, cut, smallToCrop.getWidth(), smallToCrop.getHeight()-cut);
        
        canvas.drawBitmap(largeIcon, width/2-largeIcon.getWidth()/2, height/2-largeIcon.getHeight()/2 ,paint);
        if (smallToCrop.getHeight()-cut>0)
        	canvas.drawBitmap(smallIcon, width/2-smallIcon.getWidth()/2, height/2-largeIcon.getHeight()/2+cut ,paint);
        
        if (actualTemp!=-100){
        	currentText = Integer.toString(actualTemp)+(char) 0x00B0+"C";
        	// The Fahrenheit value is cast to int, which truncates toward zero. For 21 °C,
        	// 1.8*21+32 is 69.8, so "69°F" is shown.
        	currentTextF = Integer.toString((int)(1.8*actualTemp+32))+(char) 0x00B0+"F";
        }
        else{
        	currentText = "...";
        	currentTextF = "...";
        }
        if (!fahr){
        	
        	// The text is centred horizontally. Its baseline sits 3/8 of the text size below the
        	// view's centre, which roughly centres the glyphs vertically.
        	canvas.drawText(currentText, width/2-(textPaint.measureText(currentText))/2, height/2+(textPaint.getTextSize())/2-(textPaint.getTextSize())/8 ,textPaint);
        	// The badge goes below the base image, with a gap equal to its own height.
        	canvas.drawBitmap(chooseC, width/2-(chooseC.getWidth()/2), height/2+largeIcon.getHeight()/2+chooseC.getHeight(), paint);
        }
        else{
        	canvas.drawText(currentTextF, width/2-(textPaint.measureText(currentTextF))/2, height/2+(textPaint.getTextSize())/2-(textPaint.getTextSize())/8 ,textPaint);
        	// Centring uses chooseC's width. This matches chooseF because both were resized to the
        	// same size.
        	canvas.drawBitmap(chooseF, width/2-(chooseC.getWidth()/2), height/2+largeIcon.getHeight()/2+chooseC.getHeight(), paint);
        }

    }
    /**
     * The value is in whole degrees Celsius. Passing -100 brings back the "..." placeholder.
     */
    public void setTemp(int temp){
    	    	
    	actualTemp=temp;
    	this.invalidate();
    }
    public void setFahr(){
    	fahr=!fahr;
    	this.invalidate();
    }
    
    
	/**
	 * Width and height are scaled separately, so the aspect ratio is not kept. The local width and
	 * height here are the source bitmap's size and hide the view's fields.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		    int width = bm.getWidth();
		    int height = bm.getHeight();
		    float scaleWidth = ((float) newWidth) / width;
		    float scaleHeight = ((float) newHeight) / height;
		    // create a matrix for the manipulation
		    Matrix matrix = new Matrix();
		    // resize the bit map
		    matrix.postScale(scaleWidth, scaleHeight);
		    // recreate the new Bitmap
		    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		    return resizedBitmap;

		}
}
