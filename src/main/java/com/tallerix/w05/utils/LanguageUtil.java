/*
 * Checks whether the default locale's language code contains "zh" or "pt", reading the locale
 * afresh on each call.
 */
package com.tallerix.w05.utils;

import java.util.Locale;

public class LanguageUtil {

    public static boolean isChinese() {
        String language = Locale.getDefault().getLanguage();
        return language.contains("zh");
    }
    
    
    public static boolean isPT(){
    	
    	String language = Locale.getDefault().getLanguage();
    	return language.contains("pt");
    }
}
