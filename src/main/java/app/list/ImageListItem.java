/*
 * Data for one ImageListAdapter row: title, subtitle, and either a remote image URL or a local
 * bitmap.
 */
package app.list;

import android.graphics.Bitmap;

public class ImageListItem
{
	public String	title;
	public String	subtitle;
	/**
	 * Defaults to false, so the bitmap is used unless setRemote(true) is called and the adapter
	 * has a loader.
	 */
	public boolean remote = false;
	public String	imageUrl;
	public Bitmap	bitmap;

	public String getImageUrl()
	{
		return imageUrl;
	}

	public boolean isRemote()
	{
		return remote;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public String getTitle()
	{
		return title;
	}    
    
	public String getSubtitle()
	{
		return subtitle;
	}
	
	public void setImageUrl(String str)
	{
		imageUrl = str;
	}

	public void setRemote(boolean flag)
	{
		remote = flag;
	}

	public void setBitmap(Bitmap bm)
	{
		bitmap = bm;
	}

	public void setTitle(String str)
	{
		title = str;
	}    
    
    public void setSubtitle(String str)
    {
        subtitle = str;
    }
}
