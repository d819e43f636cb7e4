/*
 * Draws an animated diagram in which four planet bitmaps and a moon circle a fixed point over a
 * background image. Each onDraw rebuilds an offscreen frame from the accumulated offsetTime and
 * scales it into the view. update(deltaTime) advances that time and requests a redraw, so nothing
 * moves unless a caller keeps calling update(). Each orbit is an ellipse whose vertical radius
 * changes with the sign of the sine, and the order of drawing decides which body appears in front.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SolarSystemAnimationView extends View 
{
    /**
     * Accumulated time from update(); each orbit's phase is this value taken modulo that orbit's
     * period.
     */
    private float offsetTime = 0; 
    
    private Bitmap solarSystemBackground = null; 
    private Bitmap mercuryImage = null; 
    private Bitmap venusImage = null; 
    private Bitmap earthTopImage = null; 
    private Bitmap earthBottomImage = null; 
    private Bitmap moonImage = null; 
    private Bitmap marsImage = null; 
    
    /**
     * Offscreen frame, wider than the background by one Mars width and taller by two Mars heights,
     * leaving room for the Mars-height downward shift that drawBitmap applies to every image.
     */
    private Bitmap solarSystemBitmap = null;
   
    private Canvas solarSystemCanvas = null; 
    
    
    public SolarSystemAnimationView(Context context)
    {
        super(context); 
        
        initComponent(); 
    }
    
    public SolarSystemAnimationView(Context context, AttributeSet attrs)
    {
        super(context, attrs); 
        
        initComponent(); 
    }
    
    private void initComponent()
    {
        solarSystemBackground = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_solar_system); 
        mercuryImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_mercury); 
        venusImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_venus); 
        earthTopImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_earth_top); 
        earthBottomImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_earth_bottom); 
        moonImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_moon); 
        marsImage = BitmapFactory.decodeResource(getResources(), R.drawable.setup_wizard_mars); 
        
        // All bitmaps are decoded once here and reused on every frame; the frame size depends on
        // the background and Mars images having decoded.
        solarSystemBitmap = Bitmap.createBitmap(solarSystemBackground.getWidth() + marsImage.getWidth(), solarSystemBackground.getHeight() + marsImage.getHeight() * 2, Bitmap.Config.ARGB_8888); 
        solarSystemCanvas = new Canvas(solarSystemBitmap);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // solarSystemCanvas is set by initComponent, which both constructors call.
        if (solarSystemCanvas != null)
        {
            generateSolarSystemBitmap(); 
            
            float scaleX = ((float) getWidth()) / solarSystemBitmap.getWidth(); 
            float scaleY = ((float) getHeight()) / solarSystemBitmap.getHeight(); 
            // Taking the smaller ratio keeps the aspect ratio and fits the whole frame in the
            // view; e.g. a 600x400 frame in a 300x300 view gives min(0.5, 0.75) = 0.5 and a
            // 300x200 image anchored at the top-left.
            float scale = Math.min(scaleX, scaleY);
            
            int renderWidth = (int) (solarSystemBitmap.getWidth() * scale); 
            int renderHeight = (int) (solarSystemBitmap.getHeight() * scale); 
                    
            canvas.drawBitmap(solarSystemBitmap, null, new Rect(0, 0, renderWidth, renderHeight), null);
        }        
    }    
    
    private void generateSolarSystemBitmap()
    {
        // Clears to fully transparent pixels so bodies from the previous frame do not remain.
        solarSystemCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                
        int sunX = 180; 
        int sunY = 112; 

        // angle is the fraction of one revolution, from 0 up to 1. Example: offsetTime 18.25 gives
        // 0.5 and cos(pi) = -1, so earthX = -390 - 10 = -400, then -270 after adding sunX - 50.
        double angle = (offsetTime % 36.5) / 36.5; 
        int earthX = (int) (390 * Math.cos(2 * angle * Math.PI)) - 10; 
        // The vertical radius is 95 where the sine is negative (upper half, since canvas y grows
        // downward) and 120 where it is positive.
        int earthY = (int) (Math.sin(2 * angle * Math.PI) * (Math.sin(2 * angle * Math.PI) < 0 ? 95 : 120)); 
        earthX += sunX - 50; 
        earthY += sunY - 30; 
        
        angle = (offsetTime % 2.9) / 2.9; 
        // The Moon's orbit is centred on Earth's current position, so it follows Earth around.
        int moonX = earthX + (int) (60 * Math.cos(2 * angle * Math.PI)) + 55; 
        int moonY = earthY + (int) (Math.sin(2 * angle * Math.PI) * 20); 
        moonY += 20; 
        
        angle = (offsetTime % 68.7) / 68.7; 
        int marsX = (int) (480 * Math.cos(2 * angle * Math.PI)); 
        int marsY = (int) (Math.sin(2 * angle * Math.PI) * (Math.sin(2 * angle * Math.PI) < 0 ? 110 : 165)); 
        marsX += sunX - 24; 
        marsY += sunY - 24; 

        angle = (offsetTime % 22.5) / 22.5; 
        // The negated angle makes Venus travel in the opposite direction to the other bodies.
        int venusX = (int) (275 * Math.cos(-angle * 2 * Math.PI)); 
        int venusY = (int) (Math.sin(-angle * 2 * Math.PI) * (Math.sin(-angle * 2 * Math.PI) < 0 ? 80 : 85)); 
        venusX += sunX - 23; 
        venusY += sunY - 23; 
        
        angle = (offsetTime % 8.8) / 8.8; 
        int mercuryX = (int) (190 * Math.cos(2 * angle * Math.PI)); 
        int mercuryY = (int) (Math.sin(2 * angle * Math.PI) * (Math.sin(2 * angle * Math.PI) < 0 ? 60 : 50)); 
        mercuryX += sunX - 13; 
        mercuryY += sunY - 13; 
        
        //Drawing order sets the depth: images drawn later appear in front
        drawBitmap(solarSystemCanvas, solarSystemBackground, 0, 0); 
        
        // Mars is drawn right after the background, so every other body is drawn in front of it.
        drawBitmap(solarSystemCanvas, marsImage, marsX, marsY); 

        //Earth is drawn in two halves so the Moon appears between them
        drawBitmap(solarSystemCanvas, earthBottomImage, earthX, earthY); 
        drawBitmap(solarSystemCanvas, moonImage, moonX, moonY); 
        drawBitmap(solarSystemCanvas, earthTopImage, earthX, earthY); 

        drawBitmap(solarSystemCanvas, venusImage, venusX, venusY); 
        drawBitmap(solarSystemCanvas, mercuryImage, mercuryX, mercuryY); 
    }
    
    /**
     * Takes positions in the units used by generateSolarSystemBitmap and passes them through
     * Utilities.convertToPixels. The image is drawn at its own pixel size and shifted down by one
     * Mars height.
     */
    private void drawBitmap(Canvas canvas, Bitmap image, int x, int y)
    {    
        int pixelX = Utilities.convertToPixels(x, getContext()); 
        int pixelY = Utilities.convertToPixels(y, getContext()); 
        canvas.drawBitmap(image, null, new Rect(pixelX, pixelY + marsImage.getHeight(), pixelX + image.getWidth(), pixelY + image.getHeight() + marsImage.getHeight()), null);                
    }
    
    /**
     * invalidate() schedules onDraw, which recomputes every position from the new offsetTime.
     */
    public void update(float deltaTime)
    {
        offsetTime += deltaTime; 
        
        invalidate(); 
    }
}
