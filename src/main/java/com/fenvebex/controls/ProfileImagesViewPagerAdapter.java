/*
 * Supplies the pages of a ViewPager of profile images, either as a strip of quarter-width
 * thumbnails or as full-width images. The constructor turns the payload string into one entry per
 * "imagefull" payload and starts fetching each full image. instantiateItem builds one ImageView
 * per position and keeps its container, which SetActive, LoadHighResolution and LoadMidResolution
 * later search by view id. The shared _Active index picks the highlighted thumbnail and the one
 * full page first loaded at "imagefull" size. Clicks and spinner updates go back to the owning
 * ProfileImages activity.
 */
package com.fenvebex.controls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.ArrayList;

// Preview thumbnails get view ids 2000 + position, full images 3000 + position.
public class ProfileImagesViewPagerAdapter extends PagerAdapter {
	private ViewGroup _ContainerPreview = null;
	private ViewGroup _Container = null;
	
	public int _Active = 0;
	public boolean PreviewMode = false;
	
	private ProfileImages _Parent = null;
	private String _ProfileId = null;
	private String _ProfilePayloads = null;
	/**
	 * Holds the second and third comma fields of each "imagefull" payload; only its size is read
	 * here, so getCount is the number of such payloads, and 0 when ProfileId is null.
	 */
	private ArrayList<String[]> _Positions = new ArrayList<String[]>();

	public ProfileImagesViewPagerAdapter(boolean previewmode, ProfileImages parent, String ProfileId, String profilePayloads)
	{
		PreviewMode = previewmode;
		_Parent = parent;
		try
		{
			if(ProfileId != null)
			{
				_ProfileId = ProfileId;
				_ProfilePayloads = profilePayloads;
				_Positions = new ArrayList<String[]>();
				
				// Payloads are split on ';' and fields on ','; for example "imagefull,4,7" adds
				// {"4","7"} and fetches the URL built with index 4. A payload with fewer than
				// three fields throws, is logged below, and leaves the entries already added.
				for(String payload : _ProfilePayloads.split(";"))
				{
					if(payload.contains("imagefull"))
					{
						String[] payload_specs = payload.split(",");
						_Positions.add(new String[]{ payload_specs[1], payload_specs[2] });
						// With no target view and a null listener, the result of this fetch is not
						// handled here.
						CommonBase.ImageLoader_2.loadImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, Integer.parseInt(payload_specs[1]), "imagefull"), null);
					}
				}
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex);
		}
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public int getCount() {
		return _Positions.size();
	}
	
	@Override
	public float getPageWidth(int position) {
		// In preview mode four thumbnails share the pager width.
		return PreviewMode == true ? 0.25f : 1f;
	}
	
	public void SetActive(int position)
	{
		try 
		{
	        // Until a preview page has been created this does nothing, and _Active keeps its old
	        // value.
	        if(_ContainerPreview != null)
	        {
	        	_Active = position;
	        	// Every thumbnail is reset to the black frame before the chosen one is
	        	// highlighted; the 4px padding leaves the background showing as a border.
	        	for(int a = 0; a < _ContainerPreview.getChildCount(); a++)
	        	{
	        		ImageView pvView = (ImageView)_ContainerPreview.getChildAt(a);
	        		pvView.setBackgroundColor(Color.parseColor("#000000"));
	        		pvView.setPadding(4, 4, 4, 4);
	        	}
				
	        	// If that position's thumbnail is not attached, findViewById returns null; the
	        	// exception is caught and all thumbnails stay black.
	        	ImageView pvView = (ImageView)_ContainerPreview.findViewById(2000 + position);
	        	pvView.setBackgroundColor(_ContainerPreview.getContext().getResources().getColor(R.color.defaultText));
	        	pvView.setPadding(4, 4, 4, 4);
	        }
		} 
		catch (Exception ex) 
		{ 
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex); 
		}
	}

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        try {
        	View destView = null;
        	if(PreviewMode)
        	{
        		_ContainerPreview = container;
        		
				ImageView pvView = new ImageView(container.getContext(), null);
				pvView.setPadding(4, 4, 4, 4);
				
				if(position == _Active)
				{
					pvView.setBackgroundColor(container.getContext().getResources().getColor(R.color.defaultText));
				}
				else
				{
					pvView.setBackgroundColor(Color.parseColor("#000000"));
				}
				
				pvView.setOnClickListener(new View.OnClickListener()
				{
                	@Override
                	public void onClick(View v) 
                	{
                		// The view id is turned back into a position, e.g. id 2003 gives page 3,
                		// and the activity decides what to do with it.
                		_Parent.SetActivePage(v.getId() - 2000);
                	}
                });
				pvView.setId(2000 + position);
				destView = pvView;
				container.addView(pvView, -1, -1);

				// The pager position is passed as the image index, not the numbers kept in
				// _Positions.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, "imagethumb"), pvView);
        	}
        	else
        	{
        		_Container = container;
        		
				ImageView itemImage = new ImageView(container.getContext());
				itemImage.setId(3000 + position);
				itemImage.setOnClickListener(new View.OnClickListener()
				{
                	@Override
                	public void onClick(View v) 
                	{
                		_Parent.finish();
                	}
                });
				destView = itemImage;
				container.addView(itemImage, -1, -1);
				
				// Only the active page asks for the full image at creation; the others start from
				// the thumbnail until a Load method upgrades them. The spinner is shown when
				// loading starts and hidden on each way it can end.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, _Active == position ? "imagefull" : "imagethumb"), itemImage, CommonBase.NoPreloadImageLoaderOptions, new ImageLoadingListener() 
				{
					@Override
					public void onLoadingStarted(String imageUri, View view) 
					{
						_Parent.SetSpinner(true);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
					{
						_Parent.SetSpinner(false);
					}
					
					@Override
					public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) 
					{
						_Parent.SetSpinner(false);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) 
					{
						_Parent.SetSpinner(false);
					}
				});
        	}
        	
        	return destView;
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("ProfileImagesViewPageAdapter", ex);
        }

        // Reached only after an exception, so the pager gets null for this position.
        return null;
    }
    
    public void LoadHighResolution(int position)
    {
        try 
        {
	        if(_Container != null)
	        {
	        	ImageView itemImage = (ImageView)_Container.findViewById(position + 3000);

				// Uses the same listener as instantiateItem, so the spinner is cleared whether the
				// load succeeds, fails or is cancelled.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, "imagefull"), itemImage, CommonBase.NoPreloadImageLoaderOptions, new ImageLoadingListener() 
				{
					@Override
					public void onLoadingStarted(String imageUri, View view) 
					{
						_Parent.SetSpinner(true);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
					{
						_Parent.SetSpinner(false);
					}
					
					@Override
					public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) 
					{
						_Parent.SetSpinner(false);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) 
					{
						_Parent.SetSpinner(false);
					}
				});
	        }
		} 
		catch (Exception ex) 
		{ 
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex); 
		}
    }
    
    public void LoadMidResolution(int position)
    {
        try 
        {
	        if(_Container != null)
	        {
	        	ImageView itemImage = (ImageView)_Container.findViewById(position + 3000);

				// The "image" size is loaded without a listener, so no spinner is shown.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, _ProfilePayloads, position, "image"), itemImage, CommonBase.NoPreloadImageLoaderOptions);
	        }
		} 
		catch (Exception ex) 
		{ 
			CommonBase.DebugLog("ProfileImagesViewPagerAdapter", ex); 
		}
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        // Only the full-image id is searched; preview thumbnails use 2000 + position, so for them
        // no bitmap is recycled and the view is just removed.
        int itemId = position + 3000;
        try 
        {
	        ImageView imgView = (ImageView)container.findViewById(itemId);
	        if(imgView != null)
	        {
		        // A missing drawable or one that is not a BitmapDrawable throws here; the error is
		        // logged and the view is still removed below.
		        Bitmap bitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
		        bitmap.recycle();
	        }
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("ProfileImageViewPagerAdapter", ex);
		}
        
        container.removeView(view);
    }    
}
