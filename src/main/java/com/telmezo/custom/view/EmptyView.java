/*
 * A scroll view shows an optional title, image and message read from xml attributes, and hides
 * each one that is not set. The layout is inflated at construction, but the child views are bound
 * only in onAttachedToWindow and unbound on detach. _updateView copies the stored values into them
 * only while attached.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telmezo.custom.prod.app_52443.R;

public class EmptyView extends ScrollView {

  @BindView(R.id.empty_view_title) TextView _titleView;
  @BindView(R.id.empty_view_image) ImageView _imageView;
  @BindView(R.id.empty_view_message) TextView _messageView;

  private String _title;
  private String _message;
  private Drawable _image;
  private Unbinder _unbinder;
  /**
   * True between attach and detach; _updateView returns early otherwise, since the bound views are
   * null then.
   */
  private boolean _attached;

  public EmptyView(Context context) {
    super(context);
    _initFromAttributes(context, null);
  }

  public EmptyView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _initFromAttributes(context, attrs);
  }

  public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    _initFromAttributes(context, attrs);
  }

  private void _initFromAttributes(Context context, AttributeSet attrs) {
    // Inflating with attachToRoot true adds list_empty's views as children, which ButterKnife
    // later finds in onAttachedToWindow.
    LayoutInflater.from(context).inflate(R.layout.list_empty, this, true);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.telmezo.custom.R.styleable.EmptyView, 0, 0);

    try {
      // Each unset attribute yields null, which _updateView turns into a hidden child.
      _title = a.getString(com.telmezo.custom.R.styleable.EmptyView_emptyTitle);
      _message = a.getString(com.telmezo.custom.R.styleable.EmptyView_emptyMessage);
      _image = a.getDrawable(com.telmezo.custom.R.styleable.EmptyView_emptyImage);

    } finally {
      a.recycle();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Bound here rather than at construction, so each attach rebinds and pairs with the unbind in
    // onDetachedFromWindow.
    _unbinder = ButterKnife.bind(this);
    _attached = true;

    _updateView();
  }


  /**
   * @inheritDoc
   */
  @Override
  protected void onDetachedFromWindow() {
    _attached = false;

    // Unbind
    if(_unbinder != null) {
      _unbinder.unbind();
      _unbinder = null;
    }

    super.onDetachedFromWindow();
  }


  /**
   * Update view controls.
   */
  private void _updateView() {
    if(!_attached) {
      return;
    }

    // In the layout editor, a view with no attributes gets placeholder text and the launcher icon
    // so it shows up in preview.
    if(isInEditMode() && (_title == null && _message == null && _image == null)) {
      _title = "Empty title";
      _message = "Empty message";
      _image = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null);
    }

    _titleView.setText(_title);
    _titleView.setVisibility(_title == null ? GONE : VISIBLE);

    _messageView.setText(_message);
    _messageView.setVisibility(_message == null ? GONE : VISIBLE);

    _imageView.setImageDrawable(_image);
    _imageView.setVisibility(_image == null ? GONE : VISIBLE);
  }
}
