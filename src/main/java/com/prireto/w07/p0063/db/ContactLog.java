/*
 * Defines the contact table of a content provider under AUTHORITY, with its URIs, column names and
 * flag values, plus static helpers that insert, update and delete its rows through the Context's
 * ContentResolver. Each contact row carries two on/off flags, CALL_TYPE and SMS_TYPE, which can be
 * set on one row by _ID or on several rows in one update.
 */
package com.prireto.w07.p0063.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public final class ContactLog {
	
	/**
	 * Authority shared by every URI in Contact; the calls below reach whichever provider is
	 * registered under it.
	 */
	public static final String AUTHORITY = "com.tallerix.w05.data";

    /**
     * Contact table
     */
    public static final class Contact implements BaseColumns {

        /**
         * The table name offered by this provider
         */
        public static final String TABLE_NAME = "contactlog";

        /**
         * The scheme part for this provider's URI
         */
        private static final String SCHEME = "content://";

        /**
         * Path part for the contact URI
         */
        private static final String PATH_NOTES = "/contact";

        /**
         * 0-relative position of an ID segment in the path part of an ID URI
         */
        public static final int NOTE_ID_PATH_POSITION = 1;

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_NOTES);

        /**
         * The content URI match pattern for a single contact, specified by its ID
         */
        public static final Uri CONTENT_URI_ID =  Uri.parse(SCHEME + AUTHORITY + PATH_NOTES + "/#");

        /**
         * The content URI base for a single contact; callers append a numeric ID
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_NOTES + "/");
        
        /**
         * Values stored in CALL_TYPE and SMS_TYPE; the helpers map true to TYPE_ON and false to
         * TYPE_OFF.
         */
        public static final int TYPE_OFF = 0;
        public static final int TYPE_ON = 1;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "date DESC";

        /*
         * Column definitions
         */

        /**
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "name";

        /**
         * <P>Type: TEXT</P>
         */
        public static final String NUMBER = "number";
        
        /**
         * <P>Type: TEXT</P>
         */
        public static final String CONTACT_ID = "contact_id";
        
        /**
         * <P>Type: INTEGER</P>
         */
        public static final String CALL_TYPE = "call_type";
        
        /**
         * <P>Type: INTEGER</P>
         */
        public static final String SMS_TYPE = "sms_type";
        
        /**
         * <P>Type: TEXT</P>
         */
        public static final String SORT_KEY = "sort_key";
    }
    
    
    /**
     * Returns the URI that the provider gives back from insert for the new row. A new row always
     * starts with both flags off.
     */
    public static Uri addContact(Context context, String name, String number, String id, String sort_key) {
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(6);
    	values.put(Contact.NAME, name);
        values.put(Contact.NUMBER, number);
        values.put(Contact.CONTACT_ID, id);
        // sort_key must be non-null; it is trimmed and upper-cased with the default locale, so "
        // smith " is stored as "SMITH".
        values.put(Contact.SORT_KEY, sort_key.trim().toUpperCase(Locale.getDefault()));
        values.put(Contact.CALL_TYPE, Contact.TYPE_OFF);
        values.put(Contact.SMS_TYPE, Contact.TYPE_OFF);
    	return resolver.insert(Contact.CONTENT_URI, values);
    }
    
    public static void setCallType(Context context, String id, boolean isChecked) {
    	
    	int type = isChecked ? Contact.TYPE_ON : Contact.TYPE_OFF;
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(1);
    	values.put(Contact.CALL_TYPE, type);
    	// Matches one row by _ID, with the id bound as a selection argument; the count of updated
    	// rows is discarded.
    	resolver.update(Contact.CONTENT_URI, values, Contact._ID+" = ? ", new String[]{ id });
    }
    
    /**
     * Sets the call flag on every row whose _ID appears in ids, using a single update.
     */
    public static void updateCallType(Context context, String[] ids, boolean isChecked) {
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(1);
    	// Builds a parenthesised comma list: ids {"3", "7"} give "(3,7)" and the selection "_id in
    	// (3,7)". The ids are joined into the selection text itself, so no selection arguments are
    	// passed, and a null or empty array leaves "()".
    	String selection = "(";
    	if (ids != null) {
    		for (int i = 0; i < ids.length; i++) {
				if (i == 0) {
					selection += ids[i];
				} else {
					selection += ("," + ids[i]);
				}
			}
		}
    	selection += ")";
    	values.put(Contact.CALL_TYPE, isChecked ? Contact.TYPE_ON : Contact.TYPE_OFF);
    	resolver.update(Contact.CONTENT_URI, values, Contact._ID+" in "+selection, null);
    }
    
    public static void setSMSType(Context context, String id, boolean isChecked) {
    	
    	int type = isChecked ? Contact.TYPE_ON : Contact.TYPE_OFF;
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(1);
    	values.put(Contact.SMS_TYPE, type);
    	resolver.update(Contact.CONTENT_URI, values, Contact._ID+" = ? ", new String[]{ id });
    }
    
    /**
     * Same list building as updateCallType, applied to SMS_TYPE instead.
     */
    public static void updateSMSType(Context context, String[] ids, boolean isChecked) {
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(1);
    	values.put(Contact.SMS_TYPE, isChecked ? Contact.TYPE_ON : Contact.TYPE_OFF);
    	String selection = "(";
    	if (ids != null) {
    		for (int i = 0; i < ids.length; i++) {
    			if (i == 0) {
    				selection += ids[i];
    			} else {
    				selection += ("," + ids[i]);
    			}
    		}
    	}
    	selection += ")";
    	resolver.update(Contact.CONTENT_URI, values, Contact._ID + " in " + selection, null);
    }
    
    /**
     * Unlike addContact, stores key exactly as given, without trimming or upper-casing, and leaves
     * both flags unchanged.
     */
    public static void updateContact(Context context, String id, String name, String number, String key) {
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues(3);
    	values.put(Contact.NAME, name);
    	values.put(Contact.NUMBER, number);
    	values.put(Contact.SORT_KEY, key);
    	resolver.update(Contact.CONTENT_URI, values, Contact._ID+" = ? ", new String[]{ id });
    }
    
    /**
     * Deletes the row whose _ID equals id.
     */
    public static void removeContact(Context context, String id) {
    	ContentResolver resolver = context.getContentResolver();
    	resolver.delete(Contact.CONTENT_URI, Contact._ID+" = ? ", new String[]{ id });
    }
    
    
}
