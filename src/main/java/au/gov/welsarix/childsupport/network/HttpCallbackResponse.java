/*
 * Receives the outcome of an asynchronous HTTP call: a filled HttpResponse, or the exception that
 * ended it.
 */
package au.gov.welsarix.childsupport.network;

/**
 * Interface API callers can implement to handle response.
 */
public interface HttpCallbackResponse {
	void onResponse(HttpResponse resp);

	void onFailure(Exception e);
}
