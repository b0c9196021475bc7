/*
 * Wires the views and click handlers of OfflineSettingActivity for ButterKnife and undoes that
 * wiring on unbind. The constructor looks up each annotated view in the source view and assigns it
 * to the activity's field. It then attaches listeners that forward clicks on the two buttons to
 * cancelBtnClick and okBtnClick. The button views are also kept in fields here, so unbind can
 * detach their listeners after clearing the activity's references.
 */
package com.belnenex.client.activity;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.belnenex.client.R;

public class OfflineSettingActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind call finds null and throws.
   */
  private OfflineSettingActivity target;

  /**
   * Holds the cancel button so its click listener can be removed in unbind.
   */
  private View view2131165220;

  /**
   * Holds the OK button for the same reason.
   */
  private View view2131165221;

  public OfflineSettingActivity_ViewBinding(final OfflineSettingActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view has the wrong type. The
    // quoted text names the field in that error message.
    target.offlineBtn = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbtn_offline, "field 'offlineBtn'", RadioButton.class);
    target.onlineBtn = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbtn_online, "field 'onlineBtn'", RadioButton.class);
    target.rbgSwitch = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbg_offline_switch, "field 'rbgSwitch'", RadioGroup.class);
    target.tvDescribe = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_mode_describe, "field 'tvDescribe'", TextView.class);
    target.llServerEdit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ll_server_edit, "field 'llServerEdit'", LinearLayout.class);
    target.edtServer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.edt_server, "field 'edtServer'", EditText.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_setting_cancel, "field 'btnCancel' and method 'cancelBtnClick'");
    target.btnCancel = butterknife.internal.Utils.castView(view, R.id.btn_setting_cancel, "field 'btnCancel'", Button.class);
    view2131165220 = view;
    // ButterKnife's debouncing listener drops a click that arrives right after another, so a quick
    // double tap does not run the handler twice.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelBtnClick();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_setting_ok, "field 'btnOK' and method 'okBtnClick'");
    target.btnOK = butterknife.internal.Utils.castView(view, R.id.btn_setting_ok, "field 'btnOK'", Button.class);
    view2131165221 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.okBtnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    OfflineSettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.offlineBtn = null;
    target.onlineBtn = null;
    target.rbgSwitch = null;
    target.tvDescribe = null;
    target.llServerEdit = null;
    target.edtServer = null;
    target.btnCancel = null;
    target.btnOK = null;

    view2131165220.setOnClickListener(null);
    view2131165220 = null;
    view2131165221.setOnClickListener(null);
    view2131165221 = null;
  }
}
