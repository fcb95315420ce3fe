// Stand-in for the image-crop library's screen: shows the picture cut to a centred square (when asked),
// writes it as JPEG to the output uri on OK, or returns Crop.RESULT_ERROR with the error.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library's crop screen, this one gives the user no crop box to move or resize. The
 * decoded picture is cut to a fixed centred square when asSquare was used, or kept whole
 * otherwise, and OK simply writes that result as JPEG to the output uri.
 */
public class CropImageActivity extends Activity {

	private static final int MAX_SIDE = 2048;
	private Bitmap cropped;
	private Uri output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			Bitmap bitmap = decode(getIntent().getData());
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
				w = h = Math.min(w, h);
			}
			cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
		} catch (Exception e) {
			fail(e);
			return;
		}

		ImageView image = new ImageView(this);
		image.setImageBitmap(cropped);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setId(android.R.id.button2);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setId(android.R.id.button1);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
		setContentView(root);
	}

	private Bitmap decode(Uri source) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(source);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				throw new IOException("Cannot read image " + source);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	private void save() {
		try {
			OutputStream out = getContentResolver().openOutputStream(output);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			fail(e);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		finish();
	}

	private void fail(Exception e) {
		setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
		finish();
	}
}
