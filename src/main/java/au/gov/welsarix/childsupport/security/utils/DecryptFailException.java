/*
 * Unchecked wrapper that carries the cause of a failed decryption.
 */
package au.gov.welsarix.childsupport.security.utils;

public class DecryptFailException extends RuntimeException{
    public DecryptFailException(Exception e) {
        super(e);
    }
}
