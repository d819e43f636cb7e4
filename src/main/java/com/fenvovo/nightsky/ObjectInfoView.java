/*
 * Builds the detail page for one sky object from an XML asset: setObject parses it into an image
 * strip, a list of characteristics, text paragraphs and a read-more link. It also keeps the parsed
 * name, category, identifier, text, link and first-image path in fields. The three buttons wired
 * in initComponent read those fields later. Locate hands off through MainActivity to native calls
 * and then finishes the hosting activity. Share passes the same data to SharingManager. Comment
 * opens CommentsView with the identifier and a comment count that arrives asynchronously.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ObjectInfoView extends FrameLayout {
	/**
	 * Asset paths of the images that loaded, in strip order; each thumbnail's tag is its index
	 * here.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Name and value pairs kept for sharing, in the same order as the rows shown.
	 */
	private ArrayList<SharingManager.ObjectCharacteristic> characteristics = new ArrayList<SharingManager.ObjectCharacteristic>();
	private String objectName = "";
	private String infoText = "";
	private String objectURL = "";
	private String objectCategory = "";
	private String objectIdentifier = "";
	/**
	 * Stays 0 until InfoPackManager reports a count, and also when that request fails.
	 */
	private int commentsCount = 0;
	
	public ObjectInfoView(Context context)
	{
		super(context);
		
		initComponent(context);
	}
	
	public ObjectInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initComponent(context);
	}
	
	public ObjectInfoView(Context context, String objectName, String path)
	{
		super(context);
		
		initComponent(context);
		
		setObject(objectName, path);
	}
	
	private void initComponent(final Context context)
	{
		addView(LayoutInflater.from(context).inflate(R.layout.object_info_view, null, false));
		
		findViewById(R.id.locate_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Solar-system bodies other than Earth can be shown in either view, so the user
				// picks; Earth goes straight to the solar-system view and every other name goes to
				// the sky view.
				if (objectName.equals("Sun") || objectName.equals("Mercury") || objectName.equals("Venus") || objectName.equals("Moon") ||
					objectName.equals("Mars") || objectName.equals("Jupiter") || objectName.equals("Saturn") || objectName.equals("Uranus") ||
					objectName.equals("Neptune") || objectName.equals("Pluto"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					
					builder.setTitle(R.string.app_name).setMessage(String.format(getContext().getResources().getString(R.string.show_object_on), objectName));
			
					builder.setPositiveButton(R.string.show_object_on_sky_view, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showOnSkyView();
						}
					});
					
					builder.setNegativeButton(R.string.show_object_on_solar_system, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showOnSolarSystem();
						}
					});
					
					builder.setNeutralButton(R.string.cancel, null);
			
					AlertDialog dialog = builder.create();
					
					dialog.show();
				}
				else if (objectName.equals("Earth"))
				{
					showOnSolarSystem();
				}
				else {
					showOnSkyView();
				}
			}
		});
		
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first image is decoded again from assets here; if there is none or loading
				// fails, a null bitmap is shared.
				Bitmap firstImage = null;
				
				if (images.size() > 0)
				{
					try {
						InputStream imageStream = getContext().getAssets().open(images.get(0));
						firstImage = BitmapFactory.decodeStream(imageStream);
						imageStream.close();
					}
					catch (Exception e)
					{
						Log.e("ObjectInfoView", "Unable to load object's image: " + e.getMessage());
					}
				}
				
				SharingManager.getInstance().shareArticle(getContext(), objectName, characteristics, infoText, objectURL, firstImage);
			}
		});
		
		findViewById(R.id.comment_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentsView.show(context, objectIdentifier, objectName, commentsCount);
			}
		});
	}
	
	private void showOnSkyView()
	{
		// Category strings map to fixed codes for the native locate call: Constellation 1, Star 2,
		// Planet 3, Satellite 4, Galaxy 6, and any other category 5.
		int castType = 5;
		
		if (objectCategory.equals("Constellation"))
		{
			castType = 1;
		}
		else if (objectCategory.equals("Star"))
		{
			castType = 2;
		}
		else if (objectCategory.equals("Planet"))
		{
			castType = 3;
		}
		else if (objectCategory.equals("Satellite"))
		{
			castType = 4;
		}
		else if (objectCategory.equals("Galaxy"))
		{
			castType = 6;
		}
		
		// The view is switched before the native call, and the hosting activity is finished after
		// it; the cast requires that this view's context is an Activity.
		MainActivity.getInstance().switchToSkyView();
		
		locateObjectOnSky(objectName, castType);
		
		((Activity)getContext()).finish();
	}
	
	private void showOnSolarSystem()
	{
		// The ID is the name's index in the array below, so "Mars" gives 4; a name not in the list
		// keeps ID 0.
		int planetID = 0;
		String[] planetNames = { "Mercury", "Venus", "Earth", "Moon", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto", "Sun" };
		
		for (int i = 0; i < planetNames.length; i++)
		{
			if (planetNames[i].equals(objectName))
			{
				planetID = i;
				
				break;
			}
		}
		
		MainActivity.getInstance().switchToGlobeView(planetID);
		
		selectPlanet(planetID);
		
		((Activity)getContext()).finish();
	}
	
	public void changeCurrentImage(int index)
	{
		// Out-of-range indexes, including any index when no image loaded, are ignored and leave
		// the current image unchanged.
		if (index < 0 || index >= images.size())
		{
			return;
		}
		
		try {
			InputStream imageStream = getContext().getAssets().open(images.get(index));
			Bitmap img = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
			
			((ImageView)findViewById(R.id.current_image)).setImageBitmap(img);
		}
		catch (Exception e)
		{
			Log.e("ObjectInfoView", "Unable to load object's image: " + e.getMessage());
		}
	}
	
	public void setObject(String objectName, String path)
	{
		this.objectName = objectName;
		
		// The identifier is the file name without its extension, so "info_pack/orion.xml" gives
		// "orion"; the name after the last slash must contain a dot.
		this.objectIdentifier = path.substring(path.lastIndexOf('/') + 1);
		this.objectIdentifier = this.objectIdentifier.substring(0, this.objectIdentifier.lastIndexOf('.'));
		
		// The count comes back through the listener after this call returns, so the comment button
		// can still pass the old count if it is pressed first.
		InfoPackManager.getInstance().getItemCommentsCount(this.objectIdentifier, new InfoPackManager.InfoPackCommentsCountListener() {
			@Override
			public void onCommentsCountReceived(int commentsCount) {
				ObjectInfoView.this.commentsCount = commentsCount;
			}

			@Override
			public void onCommentsCountRequestFailed() {
				
			}
		});
		
		// All sections are parsed inside one try, so a missing element or attribute logs an error
		// and skips the sections that follow, while the views already added stay in place.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream infoStream = getContext().getAssets().open(path);
			Document doc = db.parse(infoStream);
			infoStream.close();
			
			doc.getDocumentElement().normalize();
			
			// The root element's type attribute becomes the category that showOnSkyView maps to a
			// locate code.
			objectCategory = doc.getDocumentElement().getAttributes().getNamedItem("type").getNodeValue();
			
			// Load object images
			
			Node image_node = doc.getElementsByTagName("images").item(0);
			
			for (int i = 0; i < image_node.getChildNodes().getLength(); i++)
			{
				Node imgNode = image_node.getChildNodes().item(i);
		    	   
		    	if (imgNode.getNodeType() == Node.ELEMENT_NODE)
		    	{
		    		// The element's first child node is taken as the image file name, relative to
		    		// the info_pack asset folder.
		    		String filename = "info_pack/" + imgNode.getChildNodes().item(0).getNodeValue();
		    		
		    		try {
		    			FixedAspectImageView view = new FixedAspectImageView(getContext());
						InputStream imageStream = getContext().getAssets().open(filename);
						view.setImageBitmap(BitmapFactory.decodeStream(imageStream));
						imageStream.close();
						// The tag is set before the path is added, so it equals the index the path
						// will have; a failed load adds neither, which keeps tags and list
						// positions aligned.
						view.setTag(images.size());
						
						Utilities.makeTouchable(view);
						
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								changeCurrentImage((Integer)v.getTag());
							}
						});
						
						images.add(filename);
						
						((LinearLayout)findViewById(R.id.images_list)).addView(view, new LinearLayout.LayoutParams(0, Utilities.convertToPixels(100, getContext())));
		    		}
		    		catch (Exception e)
		    		{
		    			Log.e("ObjectInfoView", "Unable to load object's image: " + e.getMessage());
		    		}
		    	}
		    	
		    	changeCurrentImage(0);
			}
		    
		    // Load object's primary characteristics
		    
		    Node char_node = doc.getElementsByTagName("characteristics").item(0);
		    
		    // Each element child gives a name from its name attribute and a value from its first
		    // child node, stored for sharing and shown as a row.
		    for (int i = 0; i < char_node.getChildNodes().getLength(); i++)
			{
		    	Node charNode = char_node.getChildNodes().item(i);
		    	   
		    	if (charNode.getNodeType() == Node.ELEMENT_NODE)
		    	{
		    		String charName = charNode.getAttributes().getNamedItem("name").getNodeValue();
		    		String charValue = charNode.getChildNodes().item(0).getNodeValue();
		    		
		    		characteristics.add(new SharingManager.ObjectCharacteristic(charName, charValue));
		    		
		    		((LinearLayout)findViewById(R.id.characteristics_list)).addView(new ObjectCharacteristicView(getContext(), charName, charValue), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    	}
			}
		    
		    // Load object's information
		    
		    LinearLayout info_text = (LinearLayout)findViewById(R.id.info_text);

		    Node info_node = doc.getElementsByTagName("information").item(0);
			
			// The first child node of the information element holds the whole text; the trimmed
			// full text is kept for sharing.
			String newInfoText = info_node.getChildNodes().item(0).getNodeValue();
			
			infoText = newInfoText.trim();
			
			// Each line becomes its own paragraph view, and blank lines are dropped, so text with
			// an empty line between two lines gives two paragraphs.
			String[] infoStrings = newInfoText.trim().split("\n");
	           
			for (String string : infoStrings)
			{
				if (string.trim().length() == 0)
				{
					continue;
				}
				
				TextView paragraph = new TextView(getContext());
				paragraph.setText(string.trim());
				paragraph.setTextSize(14.0f);
				paragraph.setTextColor(Color.WHITE);
				paragraph.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				int padding = Utilities.convertToPixels(5, getContext());
				
				layoutParams.setMargins(0, padding, 0, padding);
				
				info_text.addView(paragraph, layoutParams);
			}
			
			// Get more block
			
			Node getMoreTitle = doc.getElementsByTagName("link").item(0).getAttributes().getNamedItem("title");
			// The title attribute is optional; without it the text is set to null and the icon is
			// hidden below, but the URL is still read and the holder stays clickable.
			String getMoreText = (getMoreTitle != null) ? getMoreTitle.getNodeValue() : null;
			final String getMoreURL = doc.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue();
			
			((TextView)findViewById(R.id.get_more_text)).setText(getMoreText);
			
			if (getMoreTitle == null)
			{
				findViewById(R.id.get_more_icon).setVisibility(View.GONE);
			}
			
			// The same URL is used for sharing and for the browser intent opened by the holder.
			objectURL = getMoreURL;
			
			findViewById(R.id.get_more_holder).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMoreURL));
					getContext().startActivity(browserIntent);
				}
			});
		}
		catch (Exception e)
		{
			Log.e("ObjectInfoView", "Unable to parse object's XML: " + e.getMessage());
		}
	}
	
	/**
	 * Both calls are implemented in native code.
	 */
	private static native void locateObjectOnSky(String objectName, int castType);
	private static native void selectPlanet(int planetID);
}
