/*
 * Declares an empty public class with no fields or methods.
 */
package au.gov.welsarix.childsupport;

public class DataBindingInfo {
}
