package com.dralatec.traceback.attribution;

/**
 * Represent an http response.
 *
 */
public final class ServerResponse {

	/** http response body. */
	private String body;
	/** server status. */
	private ResponseStatus status;

	/**
	 * construct server response from the given body, status code, and status
	 * message.
	 * @param jsonBody the body
	 * @param httpResponseCode the status code
	 * @param httpResponseMessage the status message
	 */
	public ServerResponse(String jsonBody, int httpResponseCode, String httpResponseMessage) {
		this.body = jsonBody;
		this.status = new ResponseStatus(httpResponseCode, httpResponseMessage);
	}

	public final String getBody() {
		return body;
	}

	public final ResponseStatus getStatus() {
		return status;
	}

	/**
	 * Represent the http server status.
	 *
	 */
	public static final class ResponseStatus {
		/** status code. */
		private int code;
		/** status message. */
		private String message;

		/**
		 * construct new http response status.
		 * @param statusCode the code.
		 * @param statusMessage the message.
		 */
		public ResponseStatus(int statusCode, String statusMessage) {
			this.code = statusCode;
			this.message = statusMessage;
		}

		public final int getCode() {
			return code;
		}

		public final String getMessage() {
			return message;
		}
	}
}
