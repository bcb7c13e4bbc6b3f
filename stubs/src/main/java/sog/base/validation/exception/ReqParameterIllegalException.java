/* Stand-in for the maker's sog.base.validation library (not served by any registry): a request parameter broke its constraints. */
package sog.base.validation.exception;

public class ReqParameterIllegalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReqParameterIllegalException(String message) {
        super(message);
    }
}
