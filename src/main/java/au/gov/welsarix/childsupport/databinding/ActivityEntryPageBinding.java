/*
 * Declares the typed view holder for the entry page layout: its final fields expose the layout's
 * views, and mEntryDetails holds the model those views show. The static inflate and bind methods
 * create or attach an instance from activity_entry_page, and the subclass supplies setEntryDetails
 * and the view updates. The getter returns null until a model is set.
 */
package au.gov.welsarix.childsupport.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.models.EntryPageModel;

public abstract class ActivityEntryPageBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout entryConstraintLayout;

  @NonNull
  public final LinearLayout locatorV;

  @NonNull
  public final ImageView logoIv;

  @NonNull
  public final Button notYouBtn;

  @NonNull
  public final Button signInBtn;

  @NonNull
  public final Button testLoginButton;

  @NonNull
  public final TextView welcomeNameTv;

  @NonNull
  public final TextView welcomeTv;

  @Bindable
  protected EntryPageModel mEntryDetails;

  /**
   * Receives views already found in the layout, plus the number of observable fields the subclass
   * watches, which the base class uses to size its listener slots.
   */
  protected ActivityEntryPageBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout entryConstraintLayout, LinearLayout locatorV,
      ImageView logoIv, Button notYouBtn, Button signInBtn, Button testLoginButton,
      TextView welcomeNameTv, TextView welcomeTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.entryConstraintLayout = entryConstraintLayout;
    this.locatorV = locatorV;
    this.logoIv = logoIv;
    this.notYouBtn = notYouBtn;
    this.signInBtn = signInBtn;
    this.testLoginButton = testLoginButton;
    this.welcomeNameTv = welcomeNameTv;
    this.welcomeTv = welcomeTv;
  }

  /**
   * The subclass stores the model, marks it dirty and schedules a rebind; null is accepted, and
   * the views then get null texts and are hidden.
   */
  public abstract void setEntryDetails(@Nullable EntryPageModel entryDetails);

  @Nullable
  public EntryPageModel getEntryDetails() {
    return mEntryDetails;
  }

  @NonNull
  public static ActivityEntryPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the library-wide default component when the caller has none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityEntryPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    // With attachToRoot true the inflated view is added to root; otherwise root only supplies
    // layout params.
    return (ActivityEntryPageBinding)DataBindingUtil.inflate(inflater, R.layout.activity_entry_page, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityEntryPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityEntryPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // No parent and no attaching, so the caller must add the returned root view itself.
    return (ActivityEntryPageBinding)DataBindingUtil.inflate(inflater, R.layout.activity_entry_page, null, false, bindingComponent);
  }

  public static ActivityEntryPageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityEntryPageBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // Attaches to a view already inflated from this layout instead of inflating a new one; the
    // cast needs the view to come from activity_entry_page.
    return (ActivityEntryPageBinding)bind(bindingComponent, view, R.layout.activity_entry_page);
  }
}
