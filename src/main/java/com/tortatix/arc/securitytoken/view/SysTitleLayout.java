/*
 * Builds a title bar by inflating one of four layouts into itself according to the Direction
 * attribute, then sets the title text from TextName. Directions 1 and 2 give plain left and centre
 * titles, and 4 gives a right image button with an optional back button. Any other value,
 * including 3 and an unset attribute, gives the back-title layout, where 3 also shows a right
 * text. Back clicks go to the hosting Context, which must implement OnBackClickListener;
 * right-view clicks go to the listener set by setRightTextClickListener.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.StringUtils;

/**
 * Title bar whose layout is chosen by its Direction attribute (1 to 4; unset gives -1).
 */
public class SysTitleLayout extends LinearLayout implements View.OnClickListener {

    private static final String NAMESPACE_RES_AUTO = "http://schemas.android.com/apk/res-auto";
    private static final String ATTR_IS_BACK = "IsBack";
    private static final String ATTR_DIRECTION = "Direction";
    private static final String ATTR_TEXT_NAME = "TextName";
    private static final String ATTR_RIGHT_TEXT = "RightText";
    private static final String ATTR_RIGHT_DRAWABLE = "RightDrawable";
    private static final String ATTR_RIGHT_DRAWABLE_VISIBILITY = "RightDrawable_visibility";
    private static final int TYPE_LEFT = 1;
    private static final int TYPE_CENTER = 2;
    private static final int TYPE_RIGHT_TEXT = 3;
    private static final int TYPE_RIGHT_DRAWABLE = 4;
    /**
     * Values of RightDrawable_visibility; any value other than 0 counts as visible.
     */
    private static final int RIGHT_DRAWABLE_VISIBLE = 1;
    private static final int RIGHT_DRAWABLE_GONE = 0;
    private static final Logger LOGGER = Logger.getLogger(SysTitleLayout.class.getCanonicalName());

    /**
     * Kept so that setRightdrawableVisible acts only on the direction-4 layout.
     */
    private final int direction;

    private OnRightTextClickListener onRightTextClickListener;

    public SysTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // These attributes are recycled at the end of init and must not be used after it returns.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SysTitle);
        direction = typedArray.getInt(R.styleable.SysTitle_Direction, -1);
        init(context, typedArray);
    }

    private void init(Context context, TypedArray typedArray) {
        View view = null;
        // default is written before case 4, but Java still sends 4 to its own case; default
        // catches -1, 3 and every other value.
        switch (typedArray.getInt(R.styleable.SysTitle_Direction, -1)) {
            case TYPE_LEFT:
                view = LayoutInflater.from(context).inflate(R.layout.title_left, this);
                break;
            case TYPE_CENTER:
                view = LayoutInflater.from(context).inflate(R.layout.title_center, this);
                break;
            default:
                // Inflating with this as the root attaches the layout and returns this, so
                // view.findViewById searches the whole title bar.
                view = LayoutInflater.from(context).inflate(R.layout.title_left_back, this);
                // Without IsBack the back view keeps its layout visibility but gets no click
                // handling.
                if (typedArray.getBoolean(R.styleable.SysTitle_IsBack, false)) {
                    view.findViewById(R.id.title_back).setOnClickListener(this);
                }
                // Direction 3 reaches this branch only through default.
                if (typedArray.getInt(R.styleable.SysTitle_Direction, -1) == TYPE_RIGHT_TEXT) {
                    TextView titleRightView = (TextView) view.findViewById(R.id.titleRightView);
                    titleRightView.setVisibility(View.VISIBLE);
                    String rightString = typedArray.getString(R.styleable.SysTitle_RightText);
                    // Html.fromHtml lets the attribute hold markup. Blank or missing text leaves
                    // the right view visible but empty and not clickable.
                    if (!StringUtils.isBlank(rightString)) {
                        titleRightView.setText(Html.fromHtml(rightString));
                        titleRightView.setOnClickListener(this);
                    }
                }
                break;
            case TYPE_RIGHT_DRAWABLE:
                view = LayoutInflater.from(context).inflate(R.layout.title_left_drawable_right, this);
                ImageButton titleRightView = (ImageButton) view.findViewById(R.id.titleRightView);
                Drawable drawable = typedArray.getDrawable(R.styleable.SysTitle_RightDrawable);
                titleRightView.setImageDrawable(drawable);
                titleRightView.setOnClickListener(this);
                boolean isBack = typedArray.getBoolean(R.styleable.SysTitle_IsBack, false);
                // Without IsBack the back view keeps its layout visibility and gets no click
                // listener.
                if (isBack) {
                    View backView = view.findViewById(R.id.title_back);
                    backView.setVisibility(isBack ? View.VISIBLE : View.GONE);
                    backView.setOnClickListener(this);
                }
                // Defaults to 0, so the right button is hidden unless the attribute is set to a
                // nonzero value, even though it already has a click listener.
                int isRightDrawableVisible = typedArray.getInt(R.styleable.SysTitle_RightDrawable_visibility, RIGHT_DRAWABLE_GONE);
                view.findViewById(R.id.titleRightView).setVisibility(isRightDrawableVisible == RIGHT_DRAWABLE_GONE ? View.GONE : View.VISIBLE);
                break;
        }
        // Every one of the four layouts must contain a TextView with id title; setTitleText relies
        // on the same id.
        TextView titleTextView = (TextView)findViewById(R.id.title);
        String text = typedArray.getString(R.styleable.SysTitle_TextName);
        titleTextView.setText(text);
        typedArray.recycle();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Shared id: a TextView in direction 3 and an ImageButton in direction 4.
            case R.id.titleRightView:
                if (onRightTextClickListener != null) {
                    onRightTextClickListener.onRightTextClick();
                }
                break;
            case R.id.title_back:
                // Throws ClassCastException if the hosting Context does not implement
                // OnBackClickListener.
                OnBackClickListener onBackClickListener = (OnBackClickListener) getContext();
                onBackClickListener.onBackClick();
                break;
        }
    }

    public void setRightdrawableVisible(boolean isVisible) {
        // In other layouts this does nothing; INVISIBLE keeps the button's space in the layout.
        if (direction == TYPE_RIGHT_DRAWABLE) {
            final ImageButton view = (ImageButton) findViewById(R.id.titleRightView);
            if (view != null) {
                view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void setRightTextClickListener(OnRightTextClickListener onRightTextClickListener) {
        this.onRightTextClickListener = onRightTextClickListener;
    }

    public void setTitleText(String titleText) {
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(titleText);
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnRightTextClickListener{
        void onRightTextClick();
    }
}
