/*
 * Binds an EntryPageModel's four observable fields to the entry page views. Setting the model or
 * changing any of its fields ORs a bit into mDirtyFlags and requests a rebind. executeBindings
 * then takes and clears those bits under the lock, re-registers listeners on whichever fields the
 * model now holds, and updates only the views whose bits are set. The signed-up flag sets the
 * visibility of the name text and the not-you button. The three strings set the welcome text, the
 * name text and the sign-in button text.
 */
package au.gov.welsarix.childsupport.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.gov.welsarix.childsupport.BR;
import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.models.EntryPageModel;

public class ActivityEntryPageBindingImpl extends ActivityEntryPageBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.logoIv, 5);
    sViewsWithIds.put(R.id.locatorV, 6);
    sViewsWithIds.put(R.id.testLoginButton, 7);
  }

  public ActivityEntryPageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Eight slots cover the five tagged views and the three id-mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private ActivityEntryPageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The count of four matches the four observable slots handled in onFieldChange.
    super(bindingComponent, root, 4
        , (ConstraintLayout) bindings[0]
        , (LinearLayout) bindings[6]
        , (ImageView) bindings[5]
        , (Button) bindings[4]
        , (Button) bindings[3]
        , (Button) bindings[7]
        , (TextView) bindings[2]
        , (TextView) bindings[1]
        );
    // The tags used to locate these views during mapping are removed once the views are held in
    // fields.
    this.entryConstraintLayout.setTag(null);
    this.notYouBtn.setTag(null);
    this.signInBtn.setTag(null);
    this.welcomeNameTv.setTag(null);
    this.welcomeTv.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigns rather than ORs, because 0x20 alone matches every mask in executeBindings, so the
      // next pass refreshes all views.
      mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only the entryDetails id is accepted; any other id leaves state unchanged and returns false.
    if (BR.entryDetails == variableId) {
      setEntryDetails((EntryPageModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setEntryDetails(@Nullable EntryPageModel entryDetails) {
    this.mEntryDetails = entryDetails;
    synchronized(this) {
      // 0x10 is in every view mask, so a new model, including null, refreshes all four views and
      // re-registers all four listeners.
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.entryDetails);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot numbers match the updateRegistration calls in executeBindings: 0 signedUp, 1
    // customerName, 2 welcomeText, 3 customerSignInText.
    switch (localFieldId) {
      case 0 :
        return onChangeEntryDetailsSignedUp((ObservableField<Boolean>) object, fieldId);
      case 1 :
        return onChangeEntryDetailsCustomerName((ObservableField<String>) object, fieldId);
      case 2 :
        return onChangeEntryDetailsWelcomeText((ObservableField<String>) object, fieldId);
      case 3 :
        return onChangeEntryDetailsCustomerSignInText((ObservableField<String>) object, fieldId);
    }
    return false;
  }
  // field id 0 means the whole observable changed
  private boolean onChangeEntryDetailsSignedUp(ObservableField<Boolean> entryDetailsSignedUp, int fieldId) {
    // A nonzero fieldId sets no bit and returns false, so the change is not treated as needing a
    // rebind.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeEntryDetailsCustomerName(ObservableField<String> entryDetailsCustomerName, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeEntryDetailsWelcomeText(ObservableField<String> entryDetailsWelcomeText, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeEntryDetailsCustomerSignInText(ObservableField<String> entryDetailsCustomerSignInText, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Reads and clears the bits in one locked step, so changes that arrive during this pass set
    // fresh bits and get their own rebind.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    EntryPageModel entryDetails = mEntryDetails;
    ObservableField<Boolean> entryDetailsSignedUp = null;
    ObservableField<String> entryDetailsCustomerName = null;
    ObservableField<String> entryDetailsWelcomeText = null;
    ObservableField<String> entryDetailsCustomerSignInText = null;
    java.lang.String entryDetailsCustomerSignInTextGet = null;
    int entryDetailsSignedUpViewVISIBLEViewINVISIBLE = 0;
    java.lang.String entryDetailsWelcomeTextGet = null;
    java.lang.Boolean entryDetailsSignedUpGet = null;
    java.lang.String entryDetailsCustomerNameGet = null;

    // 0x3f is the union of the six input bits; when none is set, the reads are skipped and every
    // view check below fails as well.
    if ((dirtyFlags & 0x3fL) != 0) {


      // 0x31 combines the signedUp bit 0x1 with the model bit 0x10 and the full-refresh bit 0x20.
      if ((dirtyFlags & 0x31L) != 0) {

        if (entryDetails != null) {
          // read entryDetails.signedUp
          entryDetailsSignedUp = entryDetails.signedUp;
        }
        // Moves listener slot 0 to the model's current field, so later changes to it reach
        // onFieldChange with id 0; with no model the field stays null.
        updateRegistration(0, entryDetailsSignedUp);


        if (entryDetailsSignedUp != null) {
          // read entryDetails.signedUp.get()
          entryDetailsSignedUpGet = entryDetailsSignedUp.get();
        }

        // Compares against Boolean.TRUE by identity, so a null field or a null value counts as
        // false; for example, a null model leaves both views INVISIBLE.
        boolean entryDetailsSignedUpGetBoolean = entryDetailsSignedUpGet == Boolean.TRUE;

        if ((dirtyFlags & 0x31L) != 0) {
          if (entryDetailsSignedUpGetBoolean) {
              dirtyFlags |= 0x80L;
          }
          else {
              dirtyFlags |= 0x40L;
          }
        }


        // read entryDetails.signedUp.get() ? View.VISIBLE : View.INVISIBLE
        entryDetailsSignedUpViewVISIBLEViewINVISIBLE = ((entryDetailsSignedUpGetBoolean) ? (View.VISIBLE) : (View.INVISIBLE));
      }
      // 0x32 selects the name bit 0x2 plus the model and full-refresh bits; 0x34 and 0x38 follow
      // the same pattern for the welcome and sign-in texts.
      if ((dirtyFlags & 0x32L) != 0) {

        if (entryDetails != null) {
          // read entryDetails.customerName
          entryDetailsCustomerName = entryDetails.customerName;
        }
        updateRegistration(1, entryDetailsCustomerName);


        // A missing field leaves the value null, and that null is passed on to setText below.
        if (entryDetailsCustomerName != null) {
          // read entryDetails.customerName.get()
          entryDetailsCustomerNameGet = entryDetailsCustomerName.get();
        }
      }
      if ((dirtyFlags & 0x34L) != 0) {

        if (entryDetails != null) {
          // read entryDetails.welcomeText
          entryDetailsWelcomeText = entryDetails.welcomeText;
        }
        updateRegistration(2, entryDetailsWelcomeText);


        if (entryDetailsWelcomeText != null) {
          // read entryDetails.welcomeText.get()
          entryDetailsWelcomeTextGet = entryDetailsWelcomeText.get();
        }
      }
      if ((dirtyFlags & 0x38L) != 0) {

        if (entryDetails != null) {
          // read entryDetails.customerSignInText
          entryDetailsCustomerSignInText = entryDetails.customerSignInText;
        }
        updateRegistration(3, entryDetailsCustomerSignInText);


        if (entryDetailsCustomerSignInText != null) {
          // read entryDetails.customerSignInText.get()
          entryDetailsCustomerSignInTextGet = entryDetailsCustomerSignInText.get();
        }
      }
    }
    // The one computed visibility goes to both views, so they are always shown or hidden together.
    if ((dirtyFlags & 0x31L) != 0) {

      this.notYouBtn.setVisibility(entryDetailsSignedUpViewVISIBLEViewINVISIBLE);
      this.welcomeNameTv.setVisibility(entryDetailsSignedUpViewVISIBLEViewINVISIBLE);
    }
    // Each text is set only when its own bit or a model-wide bit is set;
    // TextViewBindingAdapter.setText skips the update when the text has not changed.
    if ((dirtyFlags & 0x38L) != 0) {

      TextViewBindingAdapter.setText(this.signInBtn, entryDetailsCustomerSignInTextGet);
    }
    if ((dirtyFlags & 0x32L) != 0) {

      TextViewBindingAdapter.setText(this.welcomeNameTv, entryDetailsCustomerNameGet);
    }
    if ((dirtyFlags & 0x34L) != 0) {

      TextViewBindingAdapter.setText(this.welcomeTv, entryDetailsWelcomeTextGet);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): entryDetails.signedUp
      flag 1 (0x2L): entryDetails.customerName
      flag 2 (0x4L): entryDetails.welcomeText
      flag 3 (0x8L): entryDetails.customerSignInText
      flag 4 (0x10L): entryDetails
      flag 5 (0x20L): null
      flag 6 (0x40L): signedUp ? View.VISIBLE : View.INVISIBLE
      flag 7 (0x80L): signedUp ? View.VISIBLE : View.INVISIBLE
    flag mapping end*/
}
