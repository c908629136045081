package nu.welriza.moondeck.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

/**
 * Exception carrying a fail category (one of the int constants below) and, for HTTP failures, the
 * status code and response body. code stays -1 when no HTTP status applies.
 */
public class FailWhale extends Exception {
	private static final long serialVersionUID = -2160536069490517310L;

	public int fail;

	public String response;
	public int code = -1;

	public static final int ConnectivitySuspect = 13;
	public static final int InvalidResponse = 11;
	public static final int NotAcceptable = 7;
	public static final int NotFound = 6;
	public static final int ParseError = 2;
	public static final int ProgrammerError = 0;
	public static final int RateLimited = 3;
	public static final int TimedOut = 12;
	public static final int TwitterSucks = 8;
	public static final int Unauthorized = 4;
	public static final int UnexpectedError = 1;
	public static final int UnexpectedRedirect = 10;
	public static final int UnexpectedResponseCode = 9;
	public static final int UpdateLimited = 5;
	public static final int FacebookGenericError = 14;
	public static final int FacebookInvalidSignature = 15;
	public static final int FacebookInvalidOAuth2Token = 16;

	/**
	 * Generic cause constructor
	 * 
	 * @param cause
	 *            The cause
	 */
	private FailWhale(Exception cause) {
		super(cause);
	}

	/**
	 * Generic message constructor
	 * 
	 * @param message
	 *            The message
	 */
	private FailWhale(String message) {
		super(message);
	}

	/**
	 * Constructor for a valid but undesired response code
	 * 
	 * @param conn
	 *            The HTTP Connection
	 * @throws IOException
	 */
	public FailWhale(HttpURLConnection conn, String response_body) throws IOException {
		super("Received undesired reponse code: " + conn.getResponseCode());
		// If reading the status fails here, fail becomes UnexpectedError and code and response
		// keep their defaults of -1 and null.
		try {
			code = conn.getResponseCode();
			fail = responseCodeToFailType(code);
			response = response_body;
		} catch (IOException e) {
			fail = UnexpectedError;
		}
	}

	/**
	 * Constructor for a MalformedURLException, which indicates misuse of this
	 * class and is indicative of a programmer error
	 * 
	 * @param cause
	 *            The cause
	 */
	public FailWhale(MalformedURLException cause) {
		super(cause);
		fail = ProgrammerError;
	}

	/**
	 * Constructor for a read timeout
	 *  
	 */
	public FailWhale(SocketTimeoutException cause) {
		super(cause);
		fail = TimedOut;
	}

	/**
	 * The given responseCode is stored as is, so it may be -1 if no status was read.
	 */
	public FailWhale(IOException cause, int responseCode) {
		super(cause);
		code = responseCode;
		fail = ConnectivitySuspect;
	}

	/**
	 * Only a fixed message and ParseError are kept; the JSONException is not attached as the
	 * cause.
	 */
	public FailWhale(JSONException cause) {
		super("JSON response was invalid or unexpected.");
		fail = ParseError;
	}
	
	public FailWhale(nu.welriza.moondeck.facebook.Error error) {
		// A null error_msg becomes an empty message.
		super( (error.error_msg == null) ? "" : error.error_msg);
		// Facebook error codes 104 and 190 get their own categories; any other code becomes
		// FacebookGenericError.
		switch(error.error_code){
			case 104:
				fail=FacebookInvalidSignature;
				break;
			case 190:
				fail=FacebookInvalidOAuth2Token;
				break;
			default:
				fail=FacebookGenericError;
				break;
		}
		
	}

	/**
	 * Constructor for a programmer error
	 * 
	 * @return A FailWhale instance
	 */
	public static FailWhale programmer_error() {
		FailWhale ret = new FailWhale("Undefined programmer error");
		ret.fail = ProgrammerError;
		return ret;
	}

	/**
	 * Constructor for a programmer error
	 * 
	 * @param e
	 *            The cause
	 * @return A FailWhale instance
	 */
	public static FailWhale programmer_error(Exception e) {
		FailWhale ret = new FailWhale(e);
		ret.fail = ProgrammerError;
		return ret;
	}

	/**
	 * Constructor for an unexpected error
	 * 
	 * @param e
	 *            The cause
	 * @return A FailWhale instance
	 */
	public static FailWhale unexpected_error(Exception e) {
		// The private constructors leave fail at 0, which is ProgrammerError, so it must be
		// overwritten here.
		FailWhale ret = new FailWhale(e);
		ret.fail = UnexpectedError;
		return ret;
	}

	/**
	 * Convert an HTTP response code to the best suited FailWhale-class.
	 * 
	 * @param response
	 * @return FailWhale class
	 */
	private int responseCodeToFailType(int response) {
		// 300 to 307 mean UnexpectedRedirect, 400 and 420 mean RateLimited, and 500, 502 and 503
		// mean TwitterSucks. HttpURLConnection reports -1 when no valid status line is read. Every
		// other code, including 2xx and 504, is UnexpectedResponseCode.
		switch (response) {
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
			return UnexpectedRedirect;
		case 420:
		case 400:
			return RateLimited;
		case 401:
			return Unauthorized;
		case 403:
			return UpdateLimited;
		case 404:
			return NotFound;
		case 406:
			return NotAcceptable;
		case 502: // Bad Gateway
		case 503: // Service Unavailable
		case 500:
			return TwitterSucks;
		case -1:
			return InvalidResponse;
		default:
			return UnexpectedResponseCode;
		}
	}
}
