/*
 * doBlur copies the bitmap's pixels into an int array, blur rewrites that array, and the pixels go
 * back into the same bitmap. blur first blurs each row into separate r, g, b arrays, then blurs
 * each column of those back into pix. Each pass slides a window of 2*radius+1 samples weighted
 * 1,2,…,radius+1,…,2,1, updating running sums rather than re-adding the whole window.
 */
package com.tallerix.w05.utils;

import android.graphics.Bitmap;

/**
 * Stack blur (Mario Klingemann's algorithm): a blur close to a Gaussian, in time independent of the
 * radius. Alpha is kept as it is.
 */
public class FastBlur {

	/** Blurs src, in place if canReuseInBitmap (src must then be mutable), else on a copy. */
	public static Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? src : src.copy(src.getConfig(), true);
		// Below radius 1 the pixels are left untouched; without reuse the caller still gets a
		// copy.
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		blur(pix, w, h, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Blurs the ARGB pixels of a w x h image: a horizontal pass, then a vertical one. */
	private static void blur(int[] pix, int w, int h, int radius) {
		int wm = w - 1, hm = h - 1, div = radius + radius + 1, r1 = radius + 1;
		int[] r = new int[w * h], g = new int[w * h], b = new int[w * h];
		int[] vmin = new int[Math.max(w, h)];
		// divsum is the weight total (radius+1)²; radius 2 gives weights 1,2,3,2,1, which sum to
		// 9.
		int divsum = (div + 1) >> 1;
		divsum *= divsum;
		// This table turns a weighted sum into its average, e.g. 9*200 = 1800 maps to 200, so no
		// division is done per pixel.
		int[] dv = new int[256 * divsum];
		for (int i = 0; i < dv.length; i++)
			dv[i] = i / divsum;
		// A ring buffer of the window's samples; sp points at the slot of the centre sample.
		int[][] stack = new int[div][3];
		int[] sir;
		int rsum, gsum, bsum, rin, gin, bin, rout, gout, bout, p, sp, yi = 0, yw = 0;

		for (int y = 0; y < h; y++) {
			rsum = gsum = bsum = rin = gin = bin = rout = gout = bout = 0;
			for (int i = -radius; i <= radius; i++) {
				// Indices below 0 or above w-1 are clamped, so edge pixels are repeated past the
				// image border.
				p = pix[yi + Math.min(wm, Math.max(i, 0))];
				sir = stack[i + radius];
				sir[0] = (p >> 16) & 0xff;
				sir[1] = (p >> 8) & 0xff;
				sir[2] = p & 0xff;
				int rbs = r1 - Math.abs(i);
				rsum += sir[0] * rbs;
				gsum += sir[1] * rbs;
				bsum += sir[2] * rbs;
				// rin holds the samples right of centre and rout the centre and those to its left;
				// each slide moves one sample between them to update rsum.
				if (i > 0) {
					rin += sir[0]; gin += sir[1]; bin += sir[2];
				} else {
					rout += sir[0]; gout += sir[1]; bout += sir[2];
				}
			}
			sp = radius;
			for (int x = 0; x < w; x++) {
				r[yi] = dv[rsum];
				g[yi] = dv[gsum];
				b[yi] = dv[bsum];
				rsum -= rout; gsum -= gout; bsum -= bout;
				sir = stack[(sp - radius + div) % div];
				rout -= sir[0]; gout -= sir[1]; bout -= sir[2];
				if (y == 0)
					vmin[x] = Math.min(x + r1, wm);
				p = pix[yw + vmin[x]];
				sir[0] = (p >> 16) & 0xff;
				sir[1] = (p >> 8) & 0xff;
				sir[2] = p & 0xff;
				rin += sir[0]; gin += sir[1]; bin += sir[2];
				rsum += rin; gsum += gin; bsum += bin;
				sp = (sp + 1) % div;
				sir = stack[sp];
				rout += sir[0]; gout += sir[1]; bout += sir[2];
				rin -= sir[0]; gin -= sir[1]; bin -= sir[2];
				yi++;
			}
			yw += w;
		}

		for (int x = 0; x < w; x++) {
			rsum = gsum = bsum = rin = gin = bin = rout = gout = bout = 0;
			int yp = -radius * w;
			for (int i = -radius; i <= radius; i++) {
				yi = Math.max(0, yp) + x;
				sir = stack[i + radius];
				sir[0] = r[yi];
				sir[1] = g[yi];
				sir[2] = b[yi];
				int rbs = r1 - Math.abs(i);
				rsum += r[yi] * rbs;
				gsum += g[yi] * rbs;
				bsum += b[yi] * rbs;
				if (i > 0) {
					rin += sir[0]; gin += sir[1]; bin += sir[2];
				} else {
					rout += sir[0]; gout += sir[1]; bout += sir[2];
				}
				// Stopping at the last row makes short images repeat their bottom row.
				if (i < hm)
					yp += w;
			}
			yi = x;
			sp = radius;
			for (int y = 0; y < h; y++) {
				// The alpha byte of the original pixel is kept; only RGB is replaced.
				pix[yi] = (pix[yi] & 0xff000000) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
				rsum -= rout; gsum -= gout; bsum -= bout;
				sir = stack[(sp - radius + div) % div];
				rout -= sir[0]; gout -= sir[1]; bout -= sir[2];
				if (x == 0)
					vmin[y] = Math.min(y + r1, hm) * w;
				p = x + vmin[y];
				sir[0] = r[p];
				sir[1] = g[p];
				sir[2] = b[p];
				rin += sir[0]; gin += sir[1]; bin += sir[2];
				rsum += rin; gsum += gin; bsum += bin;
				sp = (sp + 1) % div;
				sir = stack[sp];
				rout += sir[0]; gout += sir[1]; bout += sir[2];
				rin -= sir[0]; gin -= sir[1]; bin -= sir[2];
				yi += w;
			}
		}
	}
}
