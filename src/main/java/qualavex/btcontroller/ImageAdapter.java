package qualavex.btcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Adapter for the unlock screen's Gallery: the controllers that unlocking makes available.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private int iGalleryItemBackground;

	private Integer[] iImageIds = { R.drawable.snescontrollerwhite_image_small,
			R.drawable.n64controller_small, R.drawable.racingcontroller_small,
			R.drawable.gameboyjoystick_small };

	public ImageAdapter(Context c) {
		mContext = c;
		// The frame the theme draws around each gallery item.
		TypedArray taGallery = c.obtainStyledAttributes(R.styleable.Gallery1);
		iGalleryItemBackground = taGallery.getResourceId(
				R.styleable.Gallery1_android_galleryItemBackground, 0);
		taGallery.recycle();
	}

	public int getCount() {
		return iImageIds.length;
	}

	public Object getItem(int position) {
		return iImageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ivController = new ImageView(mContext);
		ivController.setImageResource(iImageIds[position]);
		ivController.setScaleType(ImageView.ScaleType.FIT_XY);
		ivController.setLayoutParams(new Gallery.LayoutParams(160, 100));
		ivController.setBackgroundResource(iGalleryItemBackground);
		return ivController;
	}
}
