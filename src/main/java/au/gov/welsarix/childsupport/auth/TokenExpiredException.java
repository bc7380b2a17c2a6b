/*
 * Checked exception raised by getAuthenticationToken once the token's expiry has passed.
 */
package au.gov.welsarix.childsupport.auth;

public class TokenExpiredException extends Exception {

    public  TokenExpiredException(String message)
    {
        super(message);
    }
}
