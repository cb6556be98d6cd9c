/*
 * A compound view that inflates a row layout, styles its title TextView from the XML attributes
 * optionText, optionTextSize and optionTextColor, and adds it as its single child. The title is
 * bound during construction, so the setters, which update both the stored field and the TextView,
 * can be called right after construction.
 */
package com.welnoria.deskup.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnoria.deskup.R;

public class SettingOption extends RelativeLayout {

    private String text;

    private float textSize;

    private int textColor;

    public SettingOption(Context context) {
        this(context, null);
    }

    public SettingOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingOption, defStyleAttr, 0);
        text = typedArray.getString(R.styleable.SettingOption_optionText);
        // With the attribute absent this returns 14 unchanged, so the default is 14 pixels, not 14
        // sp. Text falls back to null and colour to black.
        textSize = typedArray.getDimension(R.styleable.SettingOption_optionTextSize, 14);
        textColor = typedArray.getColor(R.styleable.SettingOption_optionTextColor, Color.BLACK);
        // Inflating with a null root drops the layout_ attributes of the layout's root, and
        // addView then gives it default parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.setting_option_item, null);
        init(v);
        addView(v);
    }

    /**
     * Set only in init; stays null until the constructor has run init.
     */
    TextView title;

    private void init(View v) {
        title = v.findViewById(R.id.tx_option_title);
        title.setText(text);
        // getDimension gave pixels
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setTextColor(textColor);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // The one-argument setTextSize takes the value in sp, while the XML path in init applies
        // pixels, so the same number gives a different size.
        title.setTextSize(textSize);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        title.setTextColor(textColor);
    }

    public void setText(String text) {
        this.text = text;
        title.setText(text);
    }
}
