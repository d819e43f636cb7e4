/*
 * Shows one image with a caption inside an entry's text. setImage sizes the image view from the
 * given width and height before any pixels arrive, then fetches the bitmap on a new background
 * thread through ResourcesManager and sets it back on the UI thread. The context must be an
 * Activity, since it is cast to one to reach runOnUiThread.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NewsImageParagraphView extends FrameLayout
{

    public NewsImageParagraphView(Context context) 
    {		
        super(context);    
        initComponent(context);
    }
        
    public NewsImageParagraphView(Context context, String imageURL, String comment, int width, int height)
    {
        super(context);    
        initComponent(context);
        setImage(imageURL, comment, width, height);
    }
        
    public NewsImageParagraphView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);    
        initComponent(context);
    }
            
    private void initComponent(Context context)
    {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View view = inflater.inflate(R.layout.news_image_paragraph, null, false);
    	addView(view);
    }
    
    public void setImage(final String imageURL, String comment, int width, int height)
    {
    	((TextView)findViewById(R.id.paragraph_image_comment)).setText(comment);
    	
    	final ImageView imageView = (ImageView)findViewById(R.id.paragraph_image);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(metrics);
    	
    	float aspect = (float)height / (float)width;
    	// Width is capped at three quarters of the screen and the height follows the original
    	// ratio: on a 1080 px wide screen a 1200 x 800 image becomes 810 x 540.
    	if(width > metrics.widthPixels * 0.75f)
    		width = (int)(metrics.widthPixels * 0.75f);
    	int newWidth = width, newHeight = (int)(newWidth * aspect);
    	imageView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, newHeight));
    	
    	Thread thread = new Thread() {
    		@Override
    		public void run()
    		{
    			final Bitmap coverBitmap = ResourcesManager.getInstance().getBitmapFromURL(imageURL);
    			// A null bitmap leaves the view at its reserved size with no image; view changes
    			// have to happen on the UI thread, hence runOnUiThread.
    			if(coverBitmap != null)
    			{
    				((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() { imageView.setImageBitmap(coverBitmap);  }
    				});
    			}
    		}
    	};
    	thread.start();
    }
}
