/*
 * Text field that shows a clear icon at its right end while it has focus and holds text, and
 * empties itself when a touch ends over that icon. initView loads and sizes the icon, and
 * initListener wires the focus, text and touch handlers. Every change runs through
 * setClearButtonVisible, which swaps the right compound drawable. Callers can hook focus and text
 * events through the two listener interfaces.
 */
package com.rensafen.simplelife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.rensafen.simplelife.R;

/**
 * 可清除的EditText
 */
public class ClearEditText extends EditText implements View.OnTouchListener {
  /**
   * Icon shown as the right compound drawable; its bounds are set once so setCompoundDrawables
   * draws it at intrinsic size.
   */
  private Drawable mClearDrawable;

  /**
   * When false the icon stays hidden whatever the text or focus; a change takes effect at the next
   * focus or text event.
   */
  private boolean isShowDeleteBtn = true;

  private OnTextChangedListener mListener;
  private OnAfterTextListener mAfterListener;

  public ClearEditText(Context context) {
    super(context);
    initView(context, null);
    initListener();
  }

  public ClearEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
    initListener();
  }

  private void initView(Context context, AttributeSet attrs) {
    int resId = R.drawable.ic_edit_clear;
    if (attrs != null) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClearEditText);
      resId = ta.getResourceId(R.styleable.ClearEditText_clearIcon, R.drawable.ic_edit_clear);
      ta.recycle();
    }
    // The icon comes from the clearIcon attribute, falling back to ic_edit_clear when the
    // attribute is absent or no attributes are given.
    float density = context.getResources().getDisplayMetrics().density;
    mClearDrawable = getResources().getDrawable(resId);
    if (mClearDrawable != null) {
      mClearDrawable.setBounds(
              0,
              0,
              mClearDrawable.getIntrinsicWidth(),
              mClearDrawable.getIntrinsicHeight()
      );
    }

    // With no right padding, this sets 10dp rounded to pixels (at density 2, 10 * 2 + 0.5 gives
    // 20), so the icon does not sit on the edge.
    if (getPaddingRight() == 0) {
      setPadding(getPaddingLeft(), getPaddingTop(), (int) (10 * density + 0.5f), getPaddingBottom());
    }
  }

  private void initListener() {
    setOnTouchListener(this);
    setOnFocusChangeListener((v, hasFocus) -> {
      // The outside focus callback fires only while the field holds text, but icon visibility is
      // updated on every focus change.
      if (mListener != null && !TextUtils.isEmpty(getText().toString())) {
        mListener.onFocusChange(v, hasFocus);
      }
      setClearButtonVisible(!TextUtils.isEmpty(getText().toString()) && hasFocus);
    });
    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean isEmpty = TextUtils.isEmpty(getText().toString());
        setClearButtonVisible(!isEmpty && hasFocus());

        if (mListener != null) {
          mListener.onTextChanged(s, start, before, count);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (mAfterListener != null) {
          mAfterListener.afterTextChanged(s);
        }
      }
    });
  }

  /**
   * 设置是否显示清空按钮
   */
  public void setShowClearBtn(boolean isShow) {
    isShowDeleteBtn = isShow;
  }

  /**
   * 控制清空按钮的显示隐藏
   */
  private void setClearButtonVisible(boolean show) {
    Drawable[] drawables = getCompoundDrawables();
    // Keeps the other three compound drawables and replaces only the right one.
    if (drawables.length == 4) {
      drawables[2] = show && isShowDeleteBtn ? mClearDrawable : null;
      setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
  }

  public void setOnTextChangedListener(OnTextChangedListener listener) {
    mListener = listener;
  }

  public void setOnAfterTextListener(OnAfterTextListener listener) {
    mAfterListener = listener;
  }

  /**
   * The right drawable tells whether the icon is showing. Touches are never consumed, so normal
   * editing still receives them.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    Drawable[] drawables = getCompoundDrawables();
    if (drawables[2] == null) {
      return false;
    }
    // 监听清空按钮的点击
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        // The hit area is the icon's width just left of the right padding. setText("") then fires
        // the text watcher, which hides the icon.
        if (event.getX() > getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
          this.setText("");
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Focus changes are forwarded only while text is present; text changes are always forwarded.
   */
  public interface OnTextChangedListener {
    void onFocusChange(View v, boolean focus);

    void onTextChanged(CharSequence s, int start, int before, int count);
  }

  public interface OnAfterTextListener {
    void afterTextChanged(Editable s);
  }
}
