/*
 * Loads the filter list, a default icon and the default vertex and fragment shader sources once in
 * the background. It keeps them in static fields shared by the whole process, and builds GPU
 * filter objects for each FilterType. init reads a JSON resource on a TaskExecutor thread and
 * drops the beauty, skin-whiten and healthy entries for device models registered through
 * addNotSupportFilterAndModelList, so registration must happen before init runs. The result is
 * reported to the listener on the UI thread. loadFilterThumbnail renders the shared icon through a
 * new filter to preview it, and clear releases everything until init runs again.
 */
package com.netease.unisdk.ngvideo.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.data.info.FilterInfo;
import com.netease.unisdk.ngvideo.gl.filter.MagicAmaroFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicAntiqueFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicBeautyFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicBlackCatFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicBrannanFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicCoolFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicHealthyFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicInkwellFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicNashvilleFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicSkinWhitenFilter;
import com.netease.unisdk.ngvideo.gl.filter.MagicXproIIFilter;
import com.netease.unisdk.ngvideo.gl.filter.SharpenFilter;
import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.gl.image.ImageRenderer;
import com.netease.unisdk.ngvideo.gl.image.PixelBuffer;
import com.netease.unisdk.ngvideo.helper.BitmapHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterManager {

	private static final String TAG = "FilterManager";

	private static final String RAW_FILTERS_FILE_NAME = "filters_json";

	private static final String DEFAULT_FILTER_ICON = "uni_video_default_filter_icon";

	/**
	 * Filled by init in JSON order, minus excluded entries; null until init succeeds and again
	 * after clear.
	 */
	private static List<FilterInfo> sDatas;

	/**
	 * Source image for every thumbnail; recycled by clear.
	 */
	private static Bitmap sIconBitmap;

	private static String sDefaultVertex; // 顶点着色器代码

	private static String sDefaultFragment; // 片断着色器代码
	
	private static Map<String, String[]> sNotSupportFilterAndModelMap; // 针对特定型号，不支持的滤镜 <滤镜名称，机型数组>

	/**
	 * An empty type or an empty model array is ignored, and registering the same type again
	 * replaces its array. The key must equal FilterType.toString(), e.g.
	 * FilterType.BEAUTY.toString(), for init to find it. Exclusions are only read while init's
	 * task builds the list, so register them before calling init.
	 */
	public static void addNotSupportFilterAndModelList(String filterType, String model[]) {
		if (sNotSupportFilterAndModelMap == null) {
			sNotSupportFilterAndModelMap = new HashMap<String, String[]>();
		}
		if (!filterType.isEmpty() && model.length > 0) {
			sNotSupportFilterAndModelMap.put(filterType, model);
		}
	}

	public static void init(final Context context, final InitListener initListener) {

		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				// An empty or missing resource ends init at once with a false result, before the
				// icon or shaders are loaded.
				String filterStr = FileUtils.readTextFromRawResource(context, RAW_FILTERS_FILE_NAME);
				if (TextUtils.isEmpty(filterStr)) {
					callOnUiThread(initListener, false);
					return;
				}
				try {
					sIconBitmap = BitmapHelper.readBitmapFromResource(context, DEFAULT_FILTER_ICON);
					sDefaultVertex = FileUtils.readTextFromRawResource(context, "default_vertex");
					sDefaultFragment = FileUtils.readTextFromRawResource(context, "default_fragment");

					// If the JSON has no "filters" array, filterArr is null and length() throws;
					// the catch below turns that into a false result.
					JSONArray filterArr = new JSONObject(filterStr).optJSONArray("filters");
					int count = filterArr.length();
					sDatas = new ArrayList<FilterInfo>(count);
					for (int i = 0; i < count; i++) {
						FilterInfo filterInfo = new FilterInfo();
						filterInfo.id = filterArr.optJSONObject(i).optString("id");
						filterInfo.name = filterArr.optJSONObject(i).optString("name");
						filterInfo.setFilterType();
						// 过滤掉特定机型不支持的滤镜
						boolean isNeed = true;
						// Only these three ids are checked against the model table; the ids
						// compare case-insensitively, so "beauty" also matches.
						if ("BEAUTY".equalsIgnoreCase(filterInfo.id) && !isSupportFilter(FilterType.BEAUTY.toString())) {
							isNeed = false;
						}
						if ("SKINWHITEN".equalsIgnoreCase(filterInfo.id) && !isSupportFilter(FilterType.SKINWHITEN.toString())) {
							isNeed = false;
						}
						if ("HEALTHY".equalsIgnoreCase(filterInfo.id) && !isSupportFilter(FilterType.HEALTHY.toString())) {
							isNeed = false;
						}

						if (isNeed) {
							sDatas.add(filterInfo);
						}
					}
					// Reported as success even if every entry was filtered out and sDatas is
					// empty.
					callOnUiThread(initListener, true);
				} catch (Exception e) {
					NgLog.e(TAG, "init error : " + e.getMessage());
					callOnUiThread(initListener, false);
				}
			}
		});
	}

	/**
	 * Each call builds and destroys its own filter, so it can be called once per type; init must
	 * have loaded sIconBitmap first.
	 */
	public static Bitmap loadFilterThumbnail(Context context, FilterType type) {
		GPUFilter filter = createFilterForType(context, type);
		Bitmap bitmap = filter == null ? sIconBitmap : getBitmapForFilter(sIconBitmap, filter);

		return BitmapHelper.resizeBitmap(bitmap, 0.6f);
	}

	/**
	 * Renders the bitmap offscreen at its own size through the filter and reads the pixels back.
	 * The filter, image and pixel buffer are all released before returning, so the caller must not
	 * reuse the filter it passed in.
	 */
	private static Bitmap getBitmapForFilter(Bitmap bitmap, GPUFilter filter) {
		ImageRenderer imageRenderer = new ImageRenderer(filter);
		imageRenderer.setImageBitmap(bitmap, false);
		PixelBuffer pixelBuffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
		pixelBuffer.setRenderer(imageRenderer);
		imageRenderer.setFilter(filter);
		Bitmap filterBitmap = pixelBuffer.getBitmap();

		filter.destroy();
		imageRenderer.deleteImage();
		pixelBuffer.destroy();

		return filterBitmap;
	}

	/**
	 * Moves the callback to the UI thread so listeners can touch views whichever worker thread
	 * finished init.
	 */
	private static void callOnUiThread(final InitListener initListener, final boolean success) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				initListener.inited(success);
			}
		});
	}

	/**
	 * Every branch assigns a new filter, so the result is never null, and types without a case
	 * fall back to a plain GPUFilter like NONE. HEIBAI and DANSE share the inkwell filter and
	 * differ only in the resource name passed to it.
	 */
	public static GPUFilter createFilterForType(Context context, FilterType type) {
		GPUFilter filter;
		switch (type) {
			case NONE:
				filter = new GPUFilter(type);
				break;
			case SULIAO:
				filter = new MagicBlackCatFilter(context, type);
				break;
			case HUAIJIU:
				filter = new MagicAntiqueFilter(context, type);
				break;
			case HEIBAI:
				filter = new MagicInkwellFilter(context, type, "inkwell1");
				break;
			case SEDIAO:
				filter = new SharpenFilter(type, 2.0f);
				break;
			case SUIYUE:
				filter = new MagicNashvilleFilter(context, type);
				break;
			case DANSE:
				filter = new MagicInkwellFilter(context, type, "inkwell2");
				break;
			case TUISE:
				filter = new MagicXproIIFilter(context, type);
				break;
			case CHONGYIN:
				filter = new MagicCoolFilter(context, type);
				break;
			case LUOHUANG:
				filter = new MagicAmaroFilter(context, type);
				break;
			case FANZI:
				filter = new MagicBrannanFilter(context, type);
				break;
			case HEALTHY:
				filter = new MagicHealthyFilter(context, type);
				break;
			case SKINWHITEN:
				filter = new MagicSkinWhitenFilter(context, type);
				break;
			case BEAUTY:
				filter = new MagicBeautyFilter(context, type);
				break;
			default:
				filter = new GPUFilter(type);
				break;
		}
		return filter;
	}
	
	//判断该机型是否支持滤镜
	private static boolean isSupportFilter(String filterType) {
		// With no table registered or no model name available, every filter counts as supported.
		if (sNotSupportFilterAndModelMap == null || Build.MODEL == null){
			return true;
		}
			
		String[] models = sNotSupportFilterAndModelMap.get(filterType);
		if (models == null || models.length <= 0){
			return true;
		}
		
		for (String model : models) {
			// Exact, case-sensitive match against the device model string.
			if (Build.MODEL.equals(model)) {
				return false;
			}
		}
		return true;
	}

	public static List<FilterInfo> getDatas() {
		return sDatas;
	}

	public static String getDefaultVertex() {
		return sDefaultVertex;
	}

	public static String getDefaultFragment() {
		return sDefaultFragment;
	}

	/**
	 * Recycles the shared icon, so loadFilterThumbnail needs init again afterwards; each
	 * FilterInfo is cleared before the list is dropped.
	 */
	public static void clear() {
		sDefaultVertex = null;
		sDefaultFragment = null;

		if (sIconBitmap != null) {
			sIconBitmap.recycle();
			sIconBitmap = null;
		}

		if (sDatas != null) {
			for (FilterInfo info : sDatas) {
				info.clear();
			}
			sDatas.clear();
			sDatas = null;
		}
	}

	public interface InitListener {
		public void inited(boolean success);
	}
}
