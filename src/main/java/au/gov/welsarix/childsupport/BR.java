package au.gov.welsarix.childsupport;

/**
 * Ids of the data binding variables used by the application's layouts.
 */
public class BR {
    /**
     * Id 0 stands for every variable; the ids key the mapper's name lookup.
     */
    public static final int _all = 0;
    public static final int entryDetails = 1;
}
