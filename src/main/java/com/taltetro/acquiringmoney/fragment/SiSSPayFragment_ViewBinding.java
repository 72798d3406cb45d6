/*
 * Binds a SiSSPayFragment's views from an inflated layout to its fields and sends scan-button
 * clicks to onTheScanButtonClicked. unbind undoes both steps and releases the fragment.
 */
package com.taltetro.acquiringmoney.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltetro.acquiringmoney.R;

public class SiSSPayFragment_ViewBinding<T extends SiSSPayFragment> implements Unbinder {
  protected T target;

  private View view2131624158;

  @UiThread
  public SiSSPayFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.theTextViewShouldPayAmount = Utils.findRequiredViewAsType(source, R.id.theTextViewShouldPayAmount, "field 'theTextViewShouldPayAmount'", TextView.class);
    target.theQRCodeImageView = Utils.findRequiredViewAsType(source, R.id.theQRCodeImageView, "field 'theQRCodeImageView'", ImageView.class);
    target.theScanFrameLayout = Utils.findRequiredViewAsType(source, R.id.theScanFrameLayout, "field 'theScanFrameLayout'", FrameLayout.class);
    target.theMessageTextView = Utils.findRequiredViewAsType(source, R.id.theMessageTextView, "field 'theMessageTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.theScanButton, "field 'theScanButton' and method 'onTheScanButtonClicked'");
    target.theScanButton = Utils.castView(view, R.id.theScanButton, "field 'theScanButton'", Button.class);
    // Keeps the scan button view so unbind can detach its listener after the target's field has
    // been cleared.
    view2131624158 = view;
    // The debouncing listener drops a quick second tap instead of calling the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTheScanButtonClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.theTextViewShouldPayAmount = null;
    target.theQRCodeImageView = null;
    target.theScanFrameLayout = null;
    target.theMessageTextView = null;
    target.theScanButton = null;

    view2131624158.setOnClickListener(null);
    view2131624158 = null;

    this.target = null;
  }
}
