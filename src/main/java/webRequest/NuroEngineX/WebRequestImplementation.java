/*
 * Performs one HTTP request per call on an AsyncTask and returns either the body or an error text
 * to native code, keyed by a numeric identifier. request starts a task with seven string arguments
 * in a fixed order; the background step picks a form POST, a raw-body POST or a GET, adds headers,
 * and reads the whole response, unzipping it when the server says it is gzip. The static user
 * agent and timeout are shared by every later request. Errors are reported from the background
 * thread, while successes are reported from onPostExecute.
 */
package webRequest.NuroEngineX;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebRequestImplementation extends AsyncTask<String, Void, WebRequestImplementation.Request>
{
	//
	// Static members
	//
	private static String ms_kUserAgent = null;
	
	/**
	 * Marks that no timeout was set, so the client's own defaults are kept.
	 */
	private static final int DefaultTimeout = -1;
	private static int ms_nTimeoutInSeconds = DefaultTimeout;
	
	//
	// Nested class
	//
	public class Request
	{
		/**
		 * Kept as the caller's text and turned back into an int with Integer.parseInt before each
		 * callback.
		 */
		public String m_kIdentifier = null;
		public byte[] m_abResponseData = null;
	}
	
	//
	// Public interface
	//
	
	public static void userAgent(String kUserAgent)
	{
		ms_kUserAgent = kUserAgent;
	}
	
	/**
	 * Read when a task's background step starts, so it also affects requests already queued but
	 * not yet running.
	 */
	public static void timeout(int nTimeoutInSeconds)
	{
		ms_nTimeoutInSeconds = nTimeoutInSeconds;
	}
	
	public static void request(String kUrl, String kIdentifier, String kUsername, String kPassword, String kParameter, String kBody, String kContentType)
	{
		WebRequestImplementation kWebRequest = new WebRequestImplementation();
		// The argument order here must match the indices read in doInBackground.
		kWebRequest.execute(kUrl, kIdentifier, kUsername, kPassword, kParameter, kBody, kContentType);
	}
	
	//
	// Asynch functions
	//	
	protected Request doInBackground(String... kArguments) 
	{
		// Parameters
		String kUrl = kArguments[0];
		// Must be decimal integer text, since every callback path parses it.
		String kIdentifier = kArguments[1];
		String kUsername = kArguments[2];
		String kPassword = kArguments[3];
		// Unused parameters, body and credentials are passed as empty strings; an empty string
		// means absent.
		String kParameter = kArguments[4];
		String kBody = kArguments[5];
		String kContentType = kArguments[6];
		
		// Request
		ByteArrayOutputStream kResponseContent = new ByteArrayOutputStream();
		HttpParams kConnectionParams = new BasicHttpParams();
		if(ms_nTimeoutInSeconds != DefaultTimeout)
		{
			// The value is in seconds: 30 becomes 30000 ms, used for both the connect timeout and
			// the socket read timeout.
			HttpConnectionParams.setConnectionTimeout(kConnectionParams, ms_nTimeoutInSeconds * 1000);
			HttpConnectionParams.setSoTimeout(kConnectionParams, ms_nTimeoutInSeconds * 1000);
		}
		HttpClient kClient = new DefaultHttpClient(kConnectionParams);
		try
		{
			HttpRequestBase kHttpRequest = null;
			
			// Parameters supplied?
			if(kParameter.length() != 0)
			{
				// Form parameters take priority, so a body passed with them is ignored.
				HttpPost kRequest = new HttpPost();
				List<NameValuePair> kSeperatedParameter = new ArrayList<NameValuePair>();
				String kParamName = null, kParamValue = null;
				int nPosition = 0;
				
				// Splits "a=1&b=x=y&c&d=" into (a,"1"), (b,"x=y"), (c,null) and (d,""); empty
				// pieces between two ampersands are skipped.
				StringTokenizer kParamValuePairs = new StringTokenizer(kParameter, "&", false);
				while(kParamValuePairs.hasMoreElements())
				{
					String kParamValueToken = (String) kParamValuePairs.nextElement();
					StringTokenizer kParamValues = new StringTokenizer(kParamValueToken, "=", false);
					nPosition = 0;
					// An empty string marks "name=" and null marks a bare "name", so the two stay
					// distinct in the encoded form.
					kParamValue = kParamValueToken.contains("=") ? "" : null;
					while(kParamValues.hasMoreElements())
					{
						String kSeparatedToken = (String) kParamValues.nextElement();
						// Only the first piece is the name; every later piece rewrites the value
						// with all the text after the first '=', which keeps any further '='
						// characters.
						if(nPosition == 0)
							kParamName = kSeparatedToken;
						else
							kParamValue =  kParamValueToken.substring(kParamValueToken.indexOf('=') + 1);
						nPosition++;
					}
					
					kSeperatedParameter.add(new BasicNameValuePair(kParamName, kParamValue));
				}

				kRequest.setEntity(new UrlEncodedFormEntity(kSeperatedParameter, "UTF-8"));
				kHttpRequest = kRequest;
			}
			else if(kBody.length() != 0)
			{
				HttpPost kRequest = new HttpPost();
				kRequest.setEntity(new StringEntity(kBody, "UTF-8"));
				// The caller's content type is applied only on this raw-body path.
				kRequest.setHeader("Content-Type", kContentType);
				kHttpRequest  = kRequest;
			}
			else 
				kHttpRequest = new HttpGet();
			
			// Add user agent
			if(ms_kUserAgent != null && ms_kUserAgent.length() > 0)
				kHttpRequest.setHeader("User-Agent", ms_kUserAgent);
			
			// User credentials?
			if(!"".equals(kUsername) && !"".equals(kPassword))
			{
				String kUserString = kUsername + ":" + kPassword;
				// Basic authentication is added only when both username and password are
				// non-empty; NO_WRAP keeps the encoded value on one header line.
				String kUserBase64 = Base64.encodeToString(kUserString.getBytes(), Base64.NO_WRAP);
		        kHttpRequest.addHeader("Authorization", "Basic " + kUserBase64);				
			}
			
			// Accept compressed data
			kHttpRequest.addHeader("Accept-Encoding", "gzip");
			
			// Send request
			kHttpRequest.setURI(new URI(kUrl));			
			HttpResponse kResponse = kClient.execute(kHttpRequest);
			
			// Read content
			InputStream kInputStream = kResponse.getEntity().getContent();
			
			// Uncompress content?
			Header kContentEncoding = kResponse.getFirstHeader("Content-Encoding");
		    // The response is unzipped only when the server's Content-Encoding says gzip, which
		    // the request asked for above.
		    if (kContentEncoding != null && kContentEncoding.getValue().equalsIgnoreCase("gzip")) 
		        kInputStream = new GZIPInputStream(kInputStream);
		
		    int nReadBytes = 0;
		    // Reads 512-byte chunks until read returns -1, buffering the whole body in memory.
		    byte[] abBuffer = new byte[512];
		    while((nReadBytes = kInputStream.read(abBuffer)) != -1)
				kResponseContent.write(abBuffer, 0, nReadBytes);
		}
		catch(Exception e)
		{
			// Returning null makes onPostExecute skip the success callback, so a failed request
			// gets only this error callback.
			WebRequestImplementation.callbackOnError(e.toString(), Integer.parseInt(kIdentifier));
			return null;
		}
		catch(Error e)
		{
			WebRequestImplementation.callbackOnError(e.toString(), Integer.parseInt(kIdentifier));
			return null;
		}
		finally
		{
			// Runs on both paths, closing the connections of the client created for this task.
			kClient.getConnectionManager().shutdown();
		}
		
		// Send back content
		Request kRequest = new Request();
		kRequest.m_kIdentifier = kIdentifier;
		kRequest.m_abResponseData = kResponseContent.toByteArray();
		
		return kRequest;
	}
	
	protected void onPostExecute(Request kResult) 
	{
		// The length passed is the same as the array length.
		if(kResult != null)
			callbackOnFinishedRequest(kResult.m_abResponseData, Integer.parseInt(kResult.m_kIdentifier), kResult.m_abResponseData.length);
	}
	
	//
	// Callback functions
	//
	public native static void callbackOnFinishedRequest(byte[] kData, int nIdentifier, int nLength);
	public native static void callbackOnError(String kError, int nIdentifier);
}
