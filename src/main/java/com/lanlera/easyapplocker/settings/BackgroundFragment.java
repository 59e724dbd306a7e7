/*
 * Lets the user choose a background picture from a three-column grid made of a no-picture tile,
 * the system wallpaper tile, the saved pictures and a trailing add tile. A tap writes the choice
 * through PrefsHelper, and getSelectedIndex reads it back to mark the selected tile. Adding runs
 * pickImage, and onActivityResult passes request 2 (or 1) to cropImage. The crop's request 3
 * result is either copied into the bg directory or scaled by CropTask, and both paths end in
 * refreshPictures. That reloads the shared pictures list, which the adapter indexes into.
 */
package com.lanlera.easyapplocker.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.PrefsHelper;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.p.BaseAsyncTask;
import com.lanlera.easyapplocker.p.BaseFragment;
import com.lanlera.easyapplocker.p.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

public class BackgroundFragment extends BaseFragment {

	/**
	 * Pixel width of one grid tile, written by every PictureViewHolder constructor and read by
	 * loadDrawable as the thumbnail decode width; it is 0 until the first holder exists.
	 */
	private int itemWidth;

	@BindView(R.id.recyclerView)
	protected RecyclerView recyclerView;

	private PictureAdapter adapter;

	/**
	 * Set in onCreate to bg.jpg at the external storage root. It is the crop output before Android
	 * 11, and the source CropTask scales when the crop result cannot be used.
	 */
	private File imageFile;

	private WallpaperManager wallpaperManager;

	/**
	 * Absolute paths of saved pictures, refilled by loadPictures; an adapter position p that is
	 * not one of the fixed tiles maps to index p - 2.
	 */
	private List<String> pictures = new ArrayList<>();

	/**
	 * Fallback that decodes the image at the given Uri, scaled to the window's decor view size,
	 * and saves it as a new millisecond-named JPEG in the bg directory, with a non-cancelable
	 * progress dialog shown meanwhile.
	 */
	private class CropTask extends BaseAsyncTask<Uri, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Uri... uris) {
			Uri oriUri = uris[0];
			boolean result = false;
			Bitmap bitmap;
			int width = getActivity().getWindow().getDecorView().getWidth();
			int height = getActivity().getWindow().getDecorView().getHeight();
			try {

				bitmap = BitmapUtils.decodeUri(getContext(), oriUri, width, height);
			} catch (IOException e) {
				// A decode failure leaves result false, so onPostExecute only dismisses the
				// dialog.
				bitmap = null;
				e.printStackTrace();
			}
			if (bitmap != null) {
				result = BitmapUtils.saveBitmap(bitmap, new File(getBackgroundDir(), System
						.currentTimeMillis() + ".jpg"));
				Log.e("handleCrop", "handleCrop end");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is always dismissed, but the grid reloads only when a file was saved.
			progressDialog.dismiss();
			if (result) {
				refreshPictures();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created once per task instance.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getContext().getString(R.string.loading));
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
		}
	}

	/**
	 * Copies every byte from src to dest through the content resolver using a 100 KB buffer, and
	 * returns true only after the loop and flush finish. An exception while opening dest or
	 * copying is printed and yields false. A failure opening src, or an exception from a close, is
	 * thrown to the caller.
	 */
	public static boolean copyUri(Context context, Uri src, Uri dest) throws IOException {
		boolean result = false;
		InputStream inputStream = context.getContentResolver().openInputStream(src);
		OutputStream outputStream = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(inputStream);
			outputStream = context.getContentResolver().openOutputStream(dest);
			bufferedOutputStream = new BufferedOutputStream(outputStream);
			byte[] buffer = new byte[1024 * 100];
			int len;
			while ((len = bufferedInputStream.read(buffer)) != -1) {
				bufferedOutputStream.write(buffer, 0, len);
			}
			bufferedOutputStream.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return result;
	}

	/**
	 * Returns files/bg in app-private storage, creating it when absent; both crop paths save new
	 * pictures here.
	 */
	private File getBackgroundDir() {
		File dir = new File(getContext().getFilesDir(), "bg");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Maps the prefs to the adapter position to mark: 0 when the background is off, 1 for the
	 * system wallpaper, or i + 2 for pictures index i. An empty stored path falls back to
	 * files/bg.jpg. If the path matches no loaded picture, the background is switched off in prefs
	 * and 0 is returned. Example: pictures [files/bg.jpg, files/bg/1.jpg] with path files/bg/1.jpg
	 * gives 3.
	 */
	private int getSelectedIndex() {
		int result = 0;
		if (PrefsHelper.getInstance(getContext()).isBackgroundEnabled()) {//是否用户设置了图片
			if (PrefsHelper.getInstance(getContext()).isUseWallpaper()) {//是否是系统壁纸
				result = 1;
			} else {//自己的图片
				String path = PrefsHelper.getInstance(getContext()).getBackgroundPath();
				if (TextUtils.isEmpty(path)) {
					path = new File(getContext().getFilesDir(), "bg.jpg").getPath();
				}
				for (int i = 0; i < pictures.size(); ++i) {
					if (pictures.get(i).equals(path)) {
						return i + 2;
					}
				}
				PrefsHelper.getInstance(getContext()).setBackgroundEnabled(false);
			}
		}
		return result;
	}

	/**
	 * Rebuilds pictures with files/bg.jpg first, if it exists, followed by each file in files/bg
	 * in the order listFiles returns them. A missing directory or a null listing adds nothing.
	 */
	private void loadPictures() {
		pictures.clear();
		File bg = new File(getContext().getFilesDir(), "bg.jpg");
		if (bg.exists()) {
			pictures.add(bg.getPath());
		}
		File dir = new File(getContext().getFilesDir(), "bg");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					pictures.add(file.getPath());
				}
			}
		}
	}

	/**
	 * position is an index into pictures, not an adapter position. On confirmation the entry
	 * leaves the list only if its file was deleted; otherwise an error toast is shown.
	 */
	private void confirmDelete(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.u(R.string.delete);
		builder.i(R.string.delete_pic_message);
		builder.l(android.R.string.cancel, null);
		builder.q(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String file = pictures.get(position);
				if (new File(file).delete()) {
					pictures.remove(position);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.a().show();
	}

	/**
	 * Set when the add tile is tapped without read-storage permission. onPermissionGranted clears
	 * it before picking, so the pick resumes only once.
	 */
	private boolean pendingPick = false;

	public void onPermissionGranted(String permission) {
		if (pendingPick) {
			pendingPick = false;
			// Request code 2 is the one onActivityResult treats as a gallery pick.
			pickImage(2);
		}
	}

	/**
	 * Tries the MediaStore pick intent first; if starting it throws, falls back to an openable
	 * image GET_CONTENT intent, and if that also throws the error is only printed.
	 */
	public void pickImage(int requestCode) {
		try {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
		} catch (Exception e) {
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, requestCode);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void refreshPictures() {
		loadPictures();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Requests a crop matching the window, so a 1080 by 1920 window gives aspect 1080:1920 and
	 * output 1080x1920. The result comes back as request 3, and if starting the crop throws,
	 * CropTask scales the image directly.
	 */
	public void cropImage(Uri oriUri, Uri destUri) {
		int width = getActivity().getWindow().getDecorView().getWidth();
		int height = getActivity().getWindow().getDecorView().getHeight();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(oriUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("circleCrop", false);
		intent.putExtra("return-data", false);
		if (destUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		try {
			// Pinning the first matching activity as the explicit component skips any chooser;
			// with no match, starting the implicit intent throws and the catch falls back.
			final List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);
			if (list.size() > 0) {
				final ResolveInfo res = list.get(0);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			}
			startActivityForResult(intent, 3);
		} catch (Exception e) {
			e.printStackTrace();
			new CropTask()
					.start(oriUri);
		}
	}

	/**
	 * 显示壁纸
	 */
	class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureViewHolder> {

		/**
		 * The name and selection views stay null when the inflated layout lacks them, which is why
		 * onBindViewHolder skips the selection view for ADD_TYPE.
		 */
		public class PictureViewHolder extends RecyclerView.ViewHolder {

			public ImageView imageView;

			public TextView textView;

			public ImageView selectImageView;

			public PictureViewHolder(View view) {
				super(view);

				imageView = view.findViewById(R.id.image);

				if (view.findViewById(R.id.tvName) != null) {
					textView = view.findViewById(R.id.tvName);
				}

				if (view.findViewById(R.id.imgSelect) != null) {
					selectImageView = view.findViewById(R.id.imgSelect);
				}

				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

				float width = getActivity().getWindow().getDecorView().getWidth();
				float height = getActivity().getWindow().getDecorView().getHeight();

				// Three columns share the window width minus eight item margins, and the tile
				// height keeps the window's aspect ratio. Example: width 1080 and margin 8 give
				// (1080 - 64) / 3 = 338, and with height 1920 the tile height is 338 * 1920 /
				// 1080, which truncates to 600.
				layoutParams.width = (int) ((width - getResources()
						.getDimensionPixelOffset(R.dimen.bg_item_margin) * 8) / 3f);
				itemWidth = layoutParams.width;
				layoutParams.height = (int) (itemWidth * (height / width));
				view.setLayoutParams(layoutParams);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tile 0 turns the background off, tile 1 selects the wallpaper, the add
						// tile starts a pick, and a picture tile stores pictures[position - 2].
						// Every tap rebinds all tiles so the mark follows the new prefs.
						int position = getAdapterPosition();
						int type = getItemViewType();
						if (ADD_TYPE == type) {
							if (!((BaseActivity) getActivity()).checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
								pendingPick = true;
                                 return;
							}
							pickImage(2);
						} else if (THEME_TYPE == type) {
							PrefsHelper.getInstance(getContext()).setBackgroundEnabled(false);
						} else if (SYSTEM_WALLPAPER_TYPE == type) {
							PrefsHelper.getInstance(getContext()).setBackgroundEnabled(true);
							PrefsHelper.getInstance(getContext()).setUseWallpaper(true);
						} else {
							PrefsHelper.getInstance(getContext()).setBackgroundEnabled(true);
							PrefsHelper.getInstance(getContext()).setUseWallpaper(false);
							PrefsHelper.getInstance(getContext()).setBackgroundPath(pictures.get(position - 2));
						}
						notifyDataSetChanged();
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Only saved-picture tiles can be deleted; returning true there consumes
						// the long press.
						if (getItemViewType() == NORMAL_TYPE) {
							int position = getAdapterPosition();
							// Subtracting the two leading fixed tiles gives the pictures index.
							confirmDelete(position - 2);
							return true;
						}
						return false;
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(PictureViewHolder holder, final int position) {

			// getSelectedIndex reads prefs on each bind, and the mark shows only on the position
			// it returns.
			if (holder.getItemViewType() != ADD_TYPE) {
				if (getSelectedIndex() == position) {
					holder.selectImageView.setVisibility(View.VISIBLE);
				} else {
					holder.selectImageView.setVisibility(View.GONE);
				}
			}

			if (position == 0) {
				holder.imageView.setImageResource(R.color.gray_white);
				holder.textView.setVisibility(View.VISIBLE);
				holder.textView.setText(R.string.none);
			} else if (position == 1) {//系统的
				BitmapDrawable bitmapDrawable = null;

				try {
					// If fetching or casting the wallpaper throws, or it is null, the method
					// returns and the tile keeps its previous contents.
					bitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmapDrawable == null) {
					return;
				}
				Bitmap bitmap = bitmapDrawable.getBitmap();

				if (bitmap != null) {
					holder.imageView.setImageBitmap(bitmap);
				}
				holder.textView.setVisibility(View.VISIBLE);
				holder.textView.setText(R.string.wallpaper);
			} else if (position == getItemCount() - 1) {
				holder.imageView.setImageResource(R.drawable.add_circle);
			} else {

				holder.textView.setVisibility(View.GONE);
				// The path also keys both caches. When the strong cache has no entry, a weak entry
				// is used only if it is still alive and not recycled; otherwise loadImage is
				// called.
				String path = pictures.get(position - 2);

				//如果缓存中有，就直接从缓存中拿
				if (BackgroundFragment.this.bitmapCache.get(path) != null) {
					Bitmap bitmap = BackgroundFragment.this.bitmapCache.get(path);
					holder.imageView.setImageBitmap(bitmap);
				} else if (BackgroundFragment.this.weakBitmapCache.containsKey(path)
						&& BackgroundFragment.this.weakBitmapCache.get(path).get() != null
						&& !BackgroundFragment.this.weakBitmapCache.get(path).get().isRecycled()) {
					Bitmap bitmap = BackgroundFragment.this.weakBitmapCache.get(path).get();
					holder.imageView.setImageBitmap(bitmap);
				} else {
					BackgroundFragment.this.loadImage(path, holder.imageView);
				}
			}
		}

		@Override
		public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Only the add tile has its own layout; the three other types share
			// background_grid_item.
			if (ADD_TYPE == viewType) {
				return new PictureViewHolder(getActivity().getLayoutInflater().inflate(R.layout.background_grid_add_item, parent, false));
			} else {
				View view = getActivity().getLayoutInflater().inflate(R.layout.background_grid_item, parent, false);
				return new PictureViewHolder(view);
			}
		}

		@Override
		public int getItemCount() {
			// Two leading tiles and one trailing add tile wrap the pictures, so an empty list
			// still gives 3 items.
			return pictures.size() + 3;
		}

		private static final int NORMAL_TYPE = 0;

		private static final int THEME_TYPE = 1;

		private static final int SYSTEM_WALLPAPER_TYPE = 2;

		private static final int ADD_TYPE = 3;

		@Override
		public int getItemViewType(int position) {

			// The add check comes first, and it cannot clash with 0 or 1 because the count is at
			// least 3.
			if (position == getItemCount() - 1) {
				return ADD_TYPE;
			} else if (position == 0) {
				return THEME_TYPE;
			} else if (position == 1) {
				return SYSTEM_WALLPAPER_TYPE;
			}

			return NORMAL_TYPE;
		}
	}

	/**
	 * Decodes a grid thumbnail at itemWidth, with 0 as the height argument. Returns null once
	 * stopped is set or when decoding fails.
	 */
	@Override
	public Drawable loadDrawable(String path) {
		if (stopped){
			return null;
		}
		Bitmap bitmap = BitmapUtils.decodeFile(path, itemWidth, 0);
		if (bitmap != null) {
			return new BitmapDrawable(getResources(), bitmap);
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 2) {
			Uri uri = data.getData();
			// From Android 11 (API 30) no output Uri is passed to the crop; earlier versions tell
			// it to write imageFile.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				cropImage(uri, null);
			} else {
				cropImage(uri, Uri.fromFile(imageFile));
			}
		} else if (resultCode == RESULT_OK && requestCode == 1) {
			// Request 1 crops imageFile itself, with no output Uri.
			cropImage(Uri.fromFile(imageFile), null);
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK && data != null) {
				// Saved under a millisecond name in bg, like CropTask output. A result without a
				// URI, or a failed copy, drops the partial copy and saves imageFile, which the
				// crop writes, through CropTask.
				File dest = new File(getBackgroundDir(), System.currentTimeMillis() + ".jpg");
				boolean copied = false;
				try {
					Uri uri = data.getData();
					copied = copyUri(getContext(), uri, Uri.fromFile(dest));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (copied) {
					refreshPictures();
				} else {
					dest.delete();
					new CropTask()
							.start(Uri.fromFile(imageFile));
				}
			} else if (resultCode != RESULT_CANCELED) {//裁剪没有返回数据时，自己缩放图片
				// Also reached for OK with null data; a canceled crop saves nothing.
				new CropTask()
						.start(Uri.fromFile(imageFile));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any result arrives, since every crop fallback reads imageFile.
		imageFile = new File(Environment.getExternalStorageDirectory(), "bg.jpg");
		wallpaperManager = WallpaperManager.getInstance(getContext());
		Drawable drawable = getResources().getDrawable(R.drawable.default_pic);
		// The cast requires default_pic to be a bitmap drawable.
		setDefaultBitmap(((BitmapDrawable) drawable).getBitmap());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.background_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Binding has to come before setupRecyclerView uses recyclerView, and loadPictures fills
		// the list before the adapter first counts it.
		ButterKnife.bind(this, view);
		loadPictures();
		setupRecyclerView();
	}

	private void setupRecyclerView() {
		// Three columns, matching the division by 3 in the holder's width.
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		adapter = new PictureAdapter();
		recyclerView.setAdapter(adapter);
	}
}
