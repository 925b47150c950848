package com.tallerix.w05.utils;

import android.content.Context;

public class Utils {

	public static int dip2px(Context context, float dpValue) {
		return DisplayUtil.dip2px(context, dpValue);
	}

	/** 步长(米): about 0.415 × height, e.g. 170 cm gives 0.7 m */
	public static double getStepWidthByHeight(int heightCm) {
		// 170 × 0.415 / 100 = 0.7055 m.
		return heightCm * 0.415 / 100;
	}

	/** 卡路里(千卡): 1.036 kcal per kg per km, at a 0.7 m step */
	public static double getCalorieByWeightAndStep(int weightKg, int steps) {
		// 10,000 steps at 60 kg: 7 km × 60 × 1.036 ≈ 435.1 kcal. Height is not used here.
		return weightKg * (steps * 0.7 / 1000) * 1.036;
	}
}
