package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdErrorObj
 *
 */
public final class DACMASDKAdError extends Exception {

	/**
	 * Keep this value fixed so serialized errors stay readable across builds.
	 */
	private static final long serialVersionUID = 4433612619116461748L;

	/** エラーメッセージ */
	private final String detailMessage;

	/** エラー種別 */
	private final AdErrorType errorType;

	/** エラーコード */
	private final AdErrorCode errorCode;

	/**
	 * AdErrorコンストラクタ
	 * @param errorType the type of the error that occurred.
	 * @param errorCode the error that occurred.
	 */
	public DACMASDKAdError(final AdErrorType errorType, final AdErrorCode errorCode) {
		// The detail message defaults to the code's stock text; a null errorCode throws
		// NullPointerException here.
		this(errorType, errorCode, errorCode.getMessage());
	}

	/**
	 * AdErrorコンストラクタ
	 * @param errorType the type of the error that occurred.
	 * @param errorCode the error that occurred.
	 * @param detailMessage detail message text.
	 */
	public DACMASDKAdError(final AdErrorType errorType, final AdErrorCode errorCode, final String detailMessage) {
		super(detailMessage);
		this.detailMessage = detailMessage;
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	/**
	 * エラーコードを取得する
	 * @return エラーコード
	 */
	public AdErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * エラー種別を取得する
	 * @return エラー種別
	 */
	public AdErrorType getErrorType() {
		return errorType;
	}

	/**
	 * エラーコードを数値型で取得する
	 * @return エラーコード番号
	 */
	public int getErrorCodeNumber() {
		// Same as getErrorCode().getErrorNumber(), for example 402 for VAST_ASSET_NOT_FOUND.
		return errorCode.errorNumber;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// Returns the stored detail, which may differ from the code's stock message.
		return detailMessage;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		final String errorTypeString = "  errorType = " + errorType + "\n";
		final String errorCodeString = "  errorCode = " + errorCode + "\n";
		final String detailString = "  detailMessage = " + detailMessage + "\n";
		return "DACMASDKAdError {\n" + errorTypeString + errorCodeString + detailString + "}\n";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean rtn = true;
		if (obj == this) {
		} else if (obj == null || !(obj instanceof DACMASDKAdError)) {
			rtn = false;
		} else {
			final DACMASDKAdError rhs = (DACMASDKAdError) obj;
			// Two errors are equal only when code, type and detail text all match; two null
			// messages count as equal, one null does not.
			if (rhs.errorCode != this.errorCode || rhs.errorType != this.errorType) {
				rtn = false;
			} else if (rhs.detailMessage != this.detailMessage) {
				if (rhs.detailMessage == null) {
					rtn = false;
				} else if (this.detailMessage == null) {
					rtn = false;
				} else if (!rhs.detailMessage.equals(this.detailMessage)) {
					rtn = false;
				}
			}
		}
		return rtn;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (errorType == null ? 0 : errorType.hashCode());
		result = 31 * result + (errorCode == null ? 0 : errorCode.hashCode());
		result = 31 * result + (detailMessage == null ? 0 : detailMessage.hashCode());
		return result;
	}

	/** エラーコード種別型 */
	public enum AdErrorType {
		LOAD, PLAY
	}

	/** エラーコード型 */
	@SuppressWarnings("javadoc")
	public enum AdErrorCode {
		INTERNAL_ERROR(-1, "An error internal to the SDK occurred."), //
		ADS_REQUEST_NETWORK_ERROR(400, "There was a problem requesting ads from the server."), //
		UNKNOWN_AD_RESPONSE(401, "The ad response was not understood and cannot be parsed."), //
		VAST_ASSET_NOT_FOUND(402, "No assets were found in the VAST ad response."), //
		VAST_MALFORMED_RESPONSE(403, "The ad response was not recognized as a valid VAST ad."), //
		VAST_TOO_MANY_REDIRECTS(404, "The maximum number of VAST wrapper redirects has been reached."), //
		VAST_LOAD_TIMEOUT(405, "wrapper or inline ad load has timed out."), //
		VIDEO_PLAY_ERROR(500, "There was an error playing the video ad."), //
		UNKNOWN_ERROR(900, "An unexpected error occurred and the cause is not known. ");

		private final int errorNumber;
		private final String message;

		/**
		 * AdErrorCodeコンストラクタ
		 * @param errorNumber エラーコード番号
		 * @param message エラーメッセージ
		 */
		private AdErrorCode(final int errorNumber, final String message) {
			this.errorNumber = errorNumber;
			this.message = message;
		}

		/**
		 * エラーコード番号を取得する
		 * @return エラーコード番号
		 */
		public int getErrorNumber() {
			return this.errorNumber;
		}

		/**
		 * エラーメッセージを取得する
		 * @return エラーメッセージ
		 */
		public String getMessage() {
			return this.message;
		}

		/**
		 * デフォルトエラーメッセージを取得する
		 * @return デフォルトエラーメッセージ
		 */
		String defaultMessage() {
			// Gives the constant name, such as "VIDEO_PLAY_ERROR", not the message text.
			return this.toString();
		}

		/**
		 * エラーコードをAdErrorCode型で取得する
		 * @param errorNumber エラーコード番号
		 * @return AdErrorCode
		 */
		static AdErrorCode get(final int errorNumber) {
			// Looks up the code by number; every listed number is unique, so the first match is
			// the only match.
			AdErrorCode rtn;
			final AdErrorCode[] values = AdErrorCode.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].getErrorNumber() == errorNumber) {
					rtn = values[i];
					return rtn;
				}
			}

			// 1204 is not a listed number but still maps to INTERNAL_ERROR; every other unlisted
			// number becomes UNKNOWN_ERROR, so this never returns null.
			if (1204 == errorNumber) {
				// SDKライブラリのエラー
				rtn = INTERNAL_ERROR;
			} else {
				// 未定義のエラー
				rtn = UNKNOWN_ERROR;
			}

			return rtn;
		}
	}
}
