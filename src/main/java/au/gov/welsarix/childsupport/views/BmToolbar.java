package au.gov.welsarix.childsupport.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.gov.welsarix.childsupport.R;

/**
 * A Toolbar for use on screens of the app.
 * Customise by using attrs or setters.<br>
 * Main label and up navigation area are available either through get,set methods or attributes in
 * xml.<br>
 * Visibility of up navigation (icon, label and button) is controlled by an attribute.<br>
 * The help button is shown/hidden with an attribute.<br>
 * If background is set directly (eg from xml) it will remain and not be overridden.
 */
public class BmToolbar extends Toolbar {

    private TextView title, upNavLabel;
    private ImageView upNavIcon;
    private Button upNavBtn;
    private ImageButton helpBtn;
    private String upNavDescFormat;

    public BmToolbar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BmToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BmToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflate the layout, locate child views, setup behaviour for widget.
     */
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        // This runs before inflation and reads only the toolbar's own state. A background or id
        // from xml is already applied by the super constructor by then, so the null checks below
        // keep it.
        setOwnProperties(context);
        // With attachToRoot true, the layout's children become direct children of this toolbar.
        // obtainViews() can only find them after this call.
        LayoutInflater.from(context).inflate(R.layout.bm_toolbar, this, true);
        // This must be loaded before applyStyles(). setUpNavigationLabel() passes it to
        // String.format, which throws on a null format.
        upNavDescFormat = context.getString(R.string.bm_toolbar_up_nav_desc_format);

        obtainViews();
        // This needs the views from obtainViews(), because it sets text and visibility on them
        // straight away.
        applyStyles(context, attrs, defStyleAttr);
    }

    /**
     * Set self within parent activity as actionbar.
     */
    private void setSelfActionBar(Context context) {
        if (context instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) context;
            // This only happens when the context itself is an AppCompatActivity. A wrapped context
            // fails the instanceof check and leaves the activity's action bar unchanged.
            act.setSupportActionBar(this);
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                // Don't show the activity's default title.
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Apply custom properties for this widget.
     */
    private void setOwnProperties(Context context) {

        // Give the toolbar a default id if none has been set.
        if (getId() == NO_ID) {
            // An id set in xml is kept. Only a toolbar without one gets this shared default.
            setId(R.id.bm_toolbar);
        }

        // Use 0dp insets - child views (padding, margins) supply them, including 'back button'.
        setContentInsetsAbsolute(0,0);
        // All four inset kinds are zeroed. Any one left at its default would add start or end
        // space around the navigation or action area.
        setContentInsetsRelative(0,0);
        setContentInsetStartWithNavigation(0);
        setContentInsetEndWithActions(0);

        // Minimum height for accessible touch targets.
        setMinimumHeight(context.getResources().getDimensionPixelSize(R
                .dimen.bm_clickable_accessibility_min_dimen));

        // If no background has been set, use the default toolbar colour from resources.
        if (getBackground() == null) {
            // The colour is applied only when nothing was set. A background from xml or a style is
            // never replaced.
            setBackgroundColor(ContextCompat.getColor(context, R.color.bm_toolbar_background));
        }
    }

    /**
     * Obtain references to views. These are provided by this widget's R (it inflates that
     * layout as its content).
     */
    private void obtainViews() {
        upNavBtn = findViewById(R.id.bm_toolbar_up_button);
        upNavIcon = findViewById(R.id.bm_toolbar_up_button_image);
        upNavLabel = findViewById(R.id.bm_toolbar_up_button_text);
        title = findViewById(R.id.bm_toolbar_title);
        helpBtn = findViewById(R.id.bm_toolbar_help_button);
    }

    /**
     * Get properties from library styles in context and apply them to the views. Library styles
     * provide theme-dependent values. Values from xml definitions, if defined, will prevail.
     */
    private void applyStyles(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray a = null;
        try {
            // Any values from attrs will override library styles
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BmToolbar,
                    defStyleAttr, R.style.bm_toolbar);

            // Make self the Activity's actionBar.
            boolean setSelf = a.getBoolean(R.styleable.BmToolbar_bm_set_action_bar, true);
            if (setSelf) {
                this.setSelfActionBar(context);
            }

            title.setText(a.getText(R.styleable.BmToolbar_bm_title));
            // If the label attribute is absent this gets null. The text is cleared and the content
            // description is left as it was.
            this.setUpNavigationLabel(a.getText(R.styleable.BmToolbar_bm_up_label));

            // Up nav: Button, icon, text
            int upNavVis = a.getBoolean(R.styleable.BmToolbar_bm_up_visible, true)
                    ? View.VISIBLE : View.INVISIBLE;
            // INVISIBLE keeps each side's space, so hiding only one side still reserves its slot.
            // When both are hidden they become GONE and the space is freed.
            int helpBtnVis = a.getBoolean(R.styleable.BmToolbar_bm_help_visible, true)
                    ? View.VISIBLE : View.INVISIBLE;
            // If neither icons are visible, remove the visual placeholder.
            if (upNavVis == View.INVISIBLE && helpBtnVis == View.INVISIBLE) {
                upNavVis = View.GONE;
                helpBtnVis = View.GONE;
            }
            this.setUpNavigationVisibility(upNavVis);
            this.helpBtn.setVisibility(helpBtnVis);
            // A hidden help button is made unfocusable so keyboard and accessibility focus skip
            // it.
            this.helpBtn.setFocusable(helpBtnVis == View.VISIBLE);

        } finally {
            if (a != null) {
                // Recycled in finally, so the TypedArray is returned even if applying a value
                // throws.
                a.recycle();
            }
        }
    }

    ////////////////////
    // Property access getters & setters

    /**
     * Expose TextView for title so its appearance can be customised.
     */
    public TextView getMainLabelView() {
        return title;
    }

    public CharSequence getMainLabel() {
        return title.getText();
    }
    public void setMainLabel(CharSequence label) {
        title.setText(label);
    }

    public void setUpNavigationLabel(CharSequence upNavLabelText) {
        this.upNavLabel.setText(upNavLabelText);
        // Keep contentdescription in sync with text.
        if (upNavLabelText != null) {
            // The format receives the label as its single argument. For example, "Home" gives the
            // button a description built from the format with "Home" inserted. A null label leaves
            // the previous description in place.
            this.upNavBtn.setContentDescription(String.format(upNavDescFormat, upNavLabelText
                    .toString()));
        }
    }

    ////////////////////
    // Up navigation group

    /**
     * Get the state for the up navigation area: button, icon and label.<br>
     *
     * Returns the visibility of the icon.
     */
    public int getUpNavigationVisibility() {
        // Only setUpNavigationVisibility() changes these three private views, and it sets all
        // three together. The icon's visibility therefore stands for the whole group.
        return upNavIcon.getVisibility();
    }

    /**
     * Set the visibility for the up navigation area: button, icon and label.<br><br>
     *
     * Caution! {@code visibility} applies to all three child views. 'Gone' takes them out of
     * view hierarchy.<br>
     * Cannot make button not visible but keep text.<br><br>
     *
     * The help button is separately controlled.
     *
     * @param visibility must be one of View.VISIBLE, .INVISIBLE or .GONE.
     * @throws IllegalArgumentException if visibility is not one of the above 3 values.
     */
    public void setUpNavigationVisibility(int visibility) {
        // Anything other than the three View constants is rejected, so the button, icon and label
        // can never receive an arbitrary int.
        if (visibility != View.VISIBLE
                && visibility != View.INVISIBLE
                && visibility != View.GONE) {
            throw new IllegalArgumentException("Visibility must be one of View.VISIBLE, "
                    + ".INVISIBLE, .GONE");
        }
        upNavBtn.setVisibility(visibility);
        upNavIcon.setVisibility(visibility);
        upNavLabel.setVisibility(visibility);
    }

    /**
     * Set up navigation button's onClickListener. Set to null to disable.
     */
    public void setUpNavClickListener(OnClickListener listener) {
        this.upNavBtn.setOnClickListener(listener);
    }

    public ImageButton getHelpButton() {
        return helpBtn;
    }

}
