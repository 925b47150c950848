/*
 * Wraps a single AlertDialog built once with the dialog theme. Callers show it with a layout
 * resource and then reach into that layout by id to set text and click listeners. The layout is
 * attached only after show(), so every view lookup returns null until a show call has run, and
 * setters quietly do nothing in that case.
 */
package com.tallerix.w05.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.prireto.p0063.R;

public class DialogUtil {

	private AlertDialog mAlertDialog;

	public DialogUtil(Context context) {
		// The dialog exists from construction on, so the later null checks do not fail.
		mAlertDialog = (new AlertDialog.Builder(context, R.style.Theme_dialog)).create();
	}

	public void show(int layoutRes) {

		// A visible dialog is left untouched, so a second call cannot swap in another layout.
		if (mAlertDialog == null || mAlertDialog.isShowing()) {
			return;
		}

		// The content view must be set after show(), so the order of these two calls cannot be
		// swapped.
		mAlertDialog.show();
		mAlertDialog.setContentView(layoutRes);
	}
 
	public void setLayoutParams(Context context) {
		Window mWindow = mAlertDialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();  
		lp.alpha = 0.9f; // 窗口透明度 0f完全透明 1f完全不透明
		mWindow.setAttributes(lp);
	}
	

	public void dismiss() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			
			// A failing dismiss is retried once; a second failure is discarded.
			try{
				mAlertDialog.dismiss();
			}catch(Exception e){
				try{
					mAlertDialog.dismiss();
				}catch(Exception ee){
					
				}
			}
		}
	}

	public void setCancelable(final boolean cancelable) {
		if (mAlertDialog != null) {
			mAlertDialog.setCancelable(cancelable);
		}
	}

	public void setOnClickListener(View.OnClickListener l) {
		// Always targets the connect_again_confirm_tv view, so the shown layout must contain that
		// id for this overload to do anything.
		View view = mAlertDialog.getWindow().findViewById(R.id.connect_again_confirm_tv);

		if (view != null) {

			view.setOnClickListener(l);

		}
	}

	public void setOnClickListener(View.OnClickListener l, int id) {
		View view = mAlertDialog.getWindow().findViewById(id);

		if (view != null) {
			view.setOnClickListener(l);
		}
	}

	public View findViewById(final int id) {
		return mAlertDialog.findViewById(id);
	}

	/**
	 * Unlike show(int), this still sets the text while the dialog is already visible. That allows
	 * text to be updated on the current layout; layoutRes is ignored then.
	 */
	public void show(int layoutRes,String text,int tvId) {

		if (mAlertDialog != null && !mAlertDialog.isShowing()) {
			mAlertDialog.show();
			mAlertDialog.setContentView(layoutRes);
		}
		
		TextView view = (TextView) findViewById(tvId);
		
		if(view!=null){
			
			view.setText(text);
		}
	}

	public void setOnClickListener(View.OnClickListener l, int id1,int id2) {
		
		View view1 = findViewById(id1);
		
		View view2 = findViewById(id2);
		
		if (view1 != null) {
			view1.setOnClickListener(l);
		}
		
			if (view2 != null) {
			view2.setOnClickListener(l);
		}
	}
	
	public void setText(String text,int id){
		
		View view = findViewById(id);
		
		// A view that is not a TextView is skipped rather than cast.
		if(view!=null && view instanceof TextView){
			
			TextView textView = (TextView) view;
			
			textView.setText(text);
		}
	}
}
