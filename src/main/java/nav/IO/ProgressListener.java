package nav.IO;

/**
 * Told by WebRequest how a request goes.
 */
public interface ProgressListener {

	/**
	 * @return false to cancel the request
	 */
	boolean onProgress(WebRequest request, int done, int total);
	
	/**
	 * Reads the response once its first line was the result code 0.
	 * @return the result code, negative for a failure
	 */
	int processResponse(WebRequest request);
	
	void onFinished(WebRequest request, int code);

}
