/*
 * Shows list rows with an image, title and subtitle. Remote items fetch their picture through an
 * optional ImageLoader made by createImageLoader, which is pointed at one URL and one ImageView
 * per row. Local items show their own bitmap or a built-in placeholder. Without a loader, every
 * row takes the local path.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.form.ImageLoader;
import jp.ne.lanretix.ks.android.R;

public class ImageListAdapter extends ArrayAdapter<ImageListItem>
{
	public int				layoutResId;         // layout resource id
	public int				imageViewId;         // image view id
	public int				titleViewId;         // title view id
	public int				subtitleViewId;      // subtitle view id
	public Activity         activity;            // activity
	public LayoutInflater	inflater;

	public ImageLoader 	imageLoader			= null;
	
	// --------------------------------------------------------------------------
	// Initialize contructor
	// --------------------------------------------------------------------------
	public ImageListAdapter
	(
		Context			context,
		int				layoutId,
		int				imageId,
		int				titleId,
		int				subtitleId,
		List<ImageListItem>		items
	)
	{
		super(context, layoutId, items);
		
		// Initialize
		inflater           = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId   = layoutId;
		this.imageViewId   = imageId;
		this.titleViewId   = titleId;
		this.subtitleViewId= subtitleId;
		// The context must be an Activity; the loader and the placeholder decoding both use it.
		this.activity      = (Activity)context;
	}

	// --------------------------------------------------------------------------
	// createImageLoader
	// --------------------------------------------------------------------------
	public void createImageLoader(final String base, Map<String, String> headers, final Map<String, String> params)
	{
		// Replaces any earlier loader; until this runs, imageLoader is null and remote items fall
		// back to their bitmap.
		imageLoader = new ImageLoader(null, null, activity, base, headers, params);
	}
	
	// --------------------------------------------------------------------------
	// getView
	// --------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		/* アイテム取得 */
		ImageListItem item = getItem(position);
		// A null item returns convertView unchanged, possibly null.
		if (item != null)
		{
			/* 空の時にViewを作成 */
			if(convertView == null)
			{
				convertView = inflater.inflate(layoutResId, null);
			}
			
			/* タイトル画像を設定 */
			ImageView 	image = (ImageView)convertView.findViewById(imageViewId);
			if (imageLoader != null)
			{
				// Called on every row before the image is cleared, whether the item is remote or
				// not.
				imageLoader.loadInto(image);
			}
			// Clears the picture of a recycled view, so a row does not keep the previous row's
			// image before the new one is set.
			image.setImageDrawable(null);
			if (item.isRemote() == true && imageLoader != null)
			{
				// Fresh one-element lists each time, so the loader handles only this row's URL and
				// view.
				imageLoader.setUrls(new ArrayList<>(Collections.singletonList(item.getImageUrl())));
				imageLoader.setImageViews(new ArrayList<>(Collections.singletonList(image)));
				imageLoader.loadImages();
			}
			else
			{
				Bitmap  bitmap = item.getBitmap();
				if (bitmap == null)
				{
					// A null bitmap falls back to a placeholder drawable, decoded anew on each
					// call.
					bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.member_noimage);
				}
				image.setImageBitmap(bitmap);
			}
			
			/* タイトルを設定 */
			TextView title = (TextView)convertView.findViewById(titleViewId);
			title.setText(item.getTitle());
			
			/* サブタイトルを設定 */
			TextView subtitle = (TextView)convertView.findViewById(subtitleViewId);
			subtitle.setText(item.getSubtitle());
		}
		return convertView;
	}
}
