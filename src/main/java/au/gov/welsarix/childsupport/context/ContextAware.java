package au.gov.welsarix.childsupport.context;

import android.content.Context;

/**
 * Base class giving access to the application context and its strings
 */
public class ContextAware {

    /**
     * Null until DHSApplication has been constructed, because it reads that class's static
     * instance.
     */
    public Context getContext() {
        return DHSApplication.getInstance();
    }

    public String getString(int id) {
        return this.getContext().getString(id);
    }
}
