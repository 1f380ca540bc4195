/*
 * Loads one image per ImageView over HTTP with Glide, fetching each from baseUrl with the
 * configured query parameters and headers plus a user id taken from urls at the same index.
 * Callers construct it, may adjust the lists, rotation, id key, display mode and error message
 * through setters or public fields, and then call loadImages. Caching is turned off, so every load
 * goes to the network. When a load fails, Glide shows a placeholder drawable and displayMode
 * decides between an error dialog that ends the activity (only if errorMessage is set) and hiding
 * the view.
 */
package app.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import jp.ne.lanretix.ks.android.R;

public class ImageLoader {
	public List<String> urls;
	public List<ImageView> imageViews;
	public Activity activity;
	public ImageView imageView;
	public String baseUrl;
	public Map<String, String> headers;
	public Map<String, String> params;
	/**
	 * Name of the query parameter that carries urls.get(a) for the a-th view.
	 */
	public String userIdKey = "user_id";
	/**
	 * When true, each image is turned 90 degrees; otherwise no rotation is applied.
	 */
	public boolean rotated;
	public DisplayMode displayMode = DisplayMode.SHOW_MESSAGE;
	public String errorMessage = null;

	public void loadInto(ImageView imageView) {
		// Cancels any Glide request on the view and clears what it shows; no load is started here.
		Glide.with(activity).clear(imageView);
	}

	public enum DisplayMode {
		SHOW_MESSAGE,
		HIDE_IMAGEVIEW,
	}

	public ImageLoader(List<String> urls,
					   List<ImageView> imageViews,
					   Activity activity,
					   String baseUrl,
					   Map<String, String> headers,
					   Map<String, String> params) {
		this.urls = urls;
		this.imageViews = imageViews;
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.headers = headers;
		this.params = params;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public void setImageViews(List<ImageView> imageViews) {
		this.imageViews = imageViews;
	}

	public void setUserIdKey(String key) {
		userIdKey = key;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setRotated(boolean bool) {
		this.rotated = bool;
	}

	public class RotateTransformation extends BitmapTransformation {
		public float degrees;

		public RotateTransformation(float degrees) {
			this.degrees = degrees;
		}

		@Override
		public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			// Zero degrees returns the input bitmap itself and skips a copy; any other angle
			// builds a new bitmap through the matrix with filtering on.
			if (degrees == 0f) {
				return toTransform;
			}

			return Bitmap.createBitmap(toTransform, 0, 0,
					toTransform.getWidth(), toTransform.getHeight(), matrix, true);
		}

		@Override
		public void updateDiskCacheKey(MessageDigest arg0) {

		}
	}

	public class DialogClickListener implements DialogInterface.OnClickListener {

		public DialogClickListener(Activity activity) {
			// Replaces the loader's own activity field with the one passed in, so later failure
			// dialogs use it.
			setActivity(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Pressing the button ends the activity.
			getActivity().finish();
		}

	}

	public final void showErrorDialog(Activity activity, String title) {
		// The activity's content is swapped for the error layout before the dialog appears; the
		// title is the caller's text while the message is fixed.
		activity.setContentView(R.layout.error);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage("画像取得に失敗しました");
		builder.setPositiveButton("戻る", new DialogClickListener(activity));
		builder.setCancelable(true);
		builder.create().show();
	}

	public void loadImages() {

		int maxView = 0;
		if (imageViews != null) {
			maxView = imageViews.size();
		}

		// Every view needs a user id at its index, so with fewer ids than views nothing loads, and
		// null imageViews gives zero passes. params and headers must be non-null, because their
		// entries are read without a check.
		if (urls == null || urls.size() < maxView) {
			return;
		}

		for (int a = 0; a < maxView; a++) {
			Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
			// The user id comes after all params, e.g. params {k=v} with id "42" under the default
			// key give baseUrl?k=v&user_id=42.
			builder.appendQueryParameter(userIdKey, urls.get(a));

			LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				headersBuilder.addHeader(header.getKey(), header.getValue());
			}

			GlideUrl glideUrl = new GlideUrl(String.valueOf(builder.build()), headersBuilder.build());

			imageView = imageViews.get(a);
			// imageView is overwritten on each pass, so the listener captures this final copy to
			// hide the right view later.
			final ImageView targetView = imageView;

			// With no disk or memory cache, each call fetches again; the rotation transform is
			// always attached, and 0 degrees leaves the bitmap as is.
			RequestBuilder<Drawable> request = Glide
					.with(activity)
					.load(glideUrl)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true)
					.transform(new RotateTransformation(rotated ? 90 : 0));

			request
					.error(R.drawable.member_noimage)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

							switch (displayMode) {
								case SHOW_MESSAGE:
									if (getErrorMessage() != null) {
										showErrorDialog(getActivity(), getErrorMessage());
									}
									break;
								case HIDE_IMAGEVIEW:
									targetView.setVisibility(View.GONE);
									break;
								default:
									break;
							}

							// Returning false lets Glide go on to show the error drawable in the
							// view.
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// Returning false leaves Glide to set the drawable on the view as
							// usual.
							return false;
						}
					})
					.into(imageView);
		}
	}

	private Activity getActivity() {
		return activity;
	}

	private void setActivity(Activity activity) {
		this.activity = activity;
	}

	private ImageView getImageView() {
		return imageView;
	}

	private String getErrorMessage() {
		return errorMessage;
	}
}
