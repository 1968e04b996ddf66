/*
 * Shows a color picker inside an AlertDialog and, when OK is pressed, reports the chosen color
 * with the show() tag to a weakly held listener. Callers set the default color, the opacity
 * option, the listener and optionally a style before show(). onCreateDialog builds the view
 * through createView, which links the saturation/value and opacity bars to the picker and applies
 * the opacity setting before it seeds the default color.
 */
package com.privenex.tafEventControl.utils;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.privenex.tafEventControl.R;
import com.privenex.taflib.helpers.GraphicsHelper;

import java.lang.ref.WeakReference;

public class ColorPickerDialog extends PersistingDialogFragment {
	/**
	 * Color the picker starts at; applyParams rewrites it through GraphicsHelper.setColorAlpha
	 * when opacity is disabled.
	 */
	int mDefaultColor;
    ColorPicker picker ;
    private int mTheme;
    SVBar mSvBar;
    OpacityBar mOpacityBar;
    boolean mEnableOpacity;

	/**
	 * Held weakly so the dialog does not keep the listener alive; if the listener has been
	 * collected, OK delivers nothing.
	 */
	private WeakReference mOnColorSelectedListener;
	/**
	 * Kept from show() so one listener can tell several dialogs apart.
	 */
	String mTag="";
	public ColorPickerDialog() {
        init();
	}

    void init(){
        mTheme =0;
        mEnableOpacity = true;
    }

    /**
     * Before the dialog is added the flag is only stored and createView applies it; once added,
     * applyParams updates the bar at once.
     */
    public void enableOpacity(boolean enable){
        mEnableOpacity = enable;
        if (isAdded())
            applyParams();
    }


	public void setDefaultColor(int color){
		mDefaultColor = color;
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mOnColorSelectedListener = new WeakReference(listener);
	}

	public void show(FragmentManager fragmentManager, String tag) {
		mTag = tag;
		super.show(fragmentManager, tag);
	}

    /**
     * The theme is remembered because onCreateDialog hands it to AlertDialog.Builder; 0 from
     * init() leaves the builder's default theme.
     */
    @Override
    public void setStyle(int style, int theme) {
        super.setStyle(style, theme);
        mTheme = theme;
    }



    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
		builder.setView(createView());

			// Cancel only dismisses the dialog; no callback fires.
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			});
		    builder.setPositiveButton(android.R.string.ok,
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    // Read from the picker, so the result includes changes made on the
		                    // saturation/value and opacity bars.
		                    int newColor = picker.getColor();
                            if (mOnColorSelectedListener != null) {
                                OnColorSelectedListener listener = (OnColorSelectedListener) mOnColorSelectedListener.get();
                                if (listener != null) {
                                    listener.onColorSelected(mTag, newColor);
                                }
                            }
		                }
		            });
		return builder.create();
	}


	public View createView(){
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
	    picker = (ColorPicker) v.findViewById(R.id.color_picker);
	    mSvBar = (SVBar) v.findViewById(R.id.svbar);
        mOpacityBar = (OpacityBar)v.findViewById(R.id.opacitybar);

	    picker.addSVBar(mSvBar);
	    picker.addOpacityBar(mOpacityBar);
        // Runs before setColor so that, with opacity disabled, the adjusted default is the color
        // the picker shows.
        applyParams();

	    picker.setColor(mDefaultColor);
		return v;
	}

    public void applyParams(){
        if (mEnableOpacity){
            mOpacityBar.setVisibility(View.VISIBLE);
        } else {
            mOpacityBar.setVisibility(View.GONE);
            mDefaultColor = GraphicsHelper.setColorAlpha(mDefaultColor,1);
        }
    }

	/**
	 * Callback receiving the tag given to show() and the chosen color int.
	 */
	public interface OnColorSelectedListener {
		void onColorSelected(String tag, int color);
	}
	
}
