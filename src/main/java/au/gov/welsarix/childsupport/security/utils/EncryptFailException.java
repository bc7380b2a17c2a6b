/*
 * Unchecked wrapper that carries the cause of a failed encryption.
 */
package au.gov.welsarix.childsupport.security.utils;

public class EncryptFailException extends RuntimeException{
    public EncryptFailException(Exception e) {
        super(e);
    }
}
