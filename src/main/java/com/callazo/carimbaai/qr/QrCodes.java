/*
 * Renders text as QR code bitmaps with ZXing. createScreenQr makes a 300dp black-on-white code
 * sized for the screen's density. getCachedQr makes a 128px white-on-transparent code and keeps
 * only the one for the last text it was given. Both draw through encodeQr, which returns null when
 * ZXing rejects the input.
 */
package com.callazo.carimbaai.qr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

public class QrCodes {
	/**
	 * Single static entry shared by all callers: the last text and its bitmap.
	 */
	private static Pair<String,Bitmap> qrCache;
	public static int dpToPx(DisplayMetrics metrics, int dp) {
		// Multiplies by the display density and truncates; for example, 300dp at density 2.0 gives
		// 600px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	public static Bitmap createScreenQr(Activity activity, String text) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dim = dpToPx(metrics, 300);
		return encodeQr(text, dim, dim, Color.BLACK, Color.WHITE);
	}
	// Keeps only the most recently generated code
	public static Bitmap getCachedQr(String text) {
		// TextUtils.equals treats two nulls as equal. A null bitmap from a failed encode is cached
		// too, and later calls with the same text return it again.
		if (qrCache == null|| !TextUtils.equals(text, qrCache.first)) {
			qrCache = new Pair<String,Bitmap>(text, encodeQr(text, 128, 128, Color.WHITE, Color.TRANSPARENT));
		}
		return qrCache.second;
	}
	private static Bitmap encodeQr(String text, int width, int height, int dark, int light) {
		BitMatrix bitMatrix;
		try {
			MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
			bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height, null);
		} catch (IllegalArgumentException|WriterException e) {
			return null;
		}
		// Uses the matrix's own size rather than the requested width and height to size the
		// bitmap.
		int w = bitMatrix.getWidth();
		int h = bitMatrix.getHeight();
		int[] pixels = new int[w*h];
		for (int y = 0; y < h; ++y) {
			int offset = y*w;
			for (int x = 0; x < w; ++x) {
				// Row-major fill: the pixel at column x, row y goes to index y*w + x, which is the
				// layout setPixels expects with stride w.
				pixels[offset+x] = bitMatrix.get(x, y) ? dark : light;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
