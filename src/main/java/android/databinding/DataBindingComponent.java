package android.databinding;

/**
 * The component DataBindingUtil hands to the bindings. This app's layouts use no instance binding
 * adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
