/*
 * Carries out storage calls for the rest of the program over HTTP, against keys kept under the
 * account's API key on the data server. Each call joins the API key and the caller's key, escapes
 * the result with FixPath, and sends it as the key query value of one endpoint: FetchString issues
 * a GET for search, download and delete, and Post issues a POST for uploads. Replies are read as
 * UTF-8 text, and checkIfNotExistsException turns the server's not-found replies into
 * KeyDoesntExistException, which BackupFolder.list depends on. One HTTP client, built in the
 * constructor, serves every request.
 */
package si.valrinia.POS_local.data;

import android.util.Base64;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;

public
class BiroboxDataAccessor implements IDataAccessor
{
	/**
	 * Static, so the server the constructor picks applies to every instance from then on.
	 */
	private static String ADDRESS = "http://production.example/api/data/";

	private String apiKey;

	/**
	 * One client shared by every call.
	 */
	private final CloseableHttpClient sharedHttpClient;

	public BiroboxDataAccessor(
		String apiKey,
		IDataAccessorCaller caller )
	{

		this.apiKey = apiKey;

		// The server is picked from GGlobals.IS_PRODUCTION on each construction, before the client
		// is built.
		if( GGlobals.IS_PRODUCTION )
		{
			ADDRESS = "http://production.example/api/data/";
		}
		else /* Development Server */
		{
			ADDRESS = "http://development.example/api/data/";
		}

		// Sixty seconds, which createHttpClient applies to connecting, to waiting for a pooled
		// connection and to reading.
		sharedHttpClient = createHttpClient( 60 );

		// The caller is told only after the address and client are set, so it can use the accessor
		// at once.
		caller.onDataAccessorInstantiationCompleted(
			this
		);
	}

	@Override
	public void AppendTextToFile(
		final String theKey,
		final String append )

		throws
		Exception
	{
	}

	@Override
	public void Delete(
		String theKey )

		throws
		Exception
	{
		String response = this.FetchString(
			"delete?key=" + this.FixPath( this.apiKey + "/" + theKey )
		);
	}

	/**
	 * Lists all keys matching a filter.
	 */
	@Override
	public
	ArrayList<String> Search(
		String theDirectory,
		String theFilter )
		throws
		Exception
	{
		// With an empty filter, as BackupFolder.list passes, the key ends in a slash, which
		// FixPath escapes to %2F.
		String response = this.FetchString(
			"search?key=" + this.FixPath( this.apiKey + "/" + theDirectory + "/" + theFilter )
		);

		checkIfNotExistsException( response );

		// The reply must be a JSON array of strings; other text throws JsonSyntaxException, which
		// BackupFolder.list treats as an empty folder for any folder except the root.
		@SuppressWarnings("unchecked")
		ArrayList<String> keys = GsonProvider.get().fromJson( response, new ArrayList<String>().getClass() );

		return keys;
	}

	@Override
	public String DownloadBase64(
		String theKey )
		throws
		Exception
	{

		String response = this.FetchString(
			"getbin?key=" + this.FixPath( this.apiKey + "/" + theKey )
		);

		checkIfNotExistsException( response );

		return response;
	}

	@Override
	public String DownloadFile(
		String theKey )
		throws
		Exception
	{

		String data = this.FetchString(
			"get?key=" + this.FixPath( this.apiKey + "/" + theKey )
		);

		checkIfNotExistsException( data );

		// The server sends file contents as Base64, which is decoded and read as Cp1250 text, the
		// same charset Post encodes with.
		data = new String( Base64.decode( data, 0 ), "Cp1250" );

		return data;
	}

	@Override
	public String DownloadTouchscreen(
		String theKey )
		throws
		Exception
	{

		String data = this.FetchString(
			"get/touchscreen?key=" + this.FixPath( this.apiKey + "/" + theKey )
		);

		checkIfNotExistsException( data );

		return data;
	}

	@Override
	public void CreateFolder(
		String theKey )
		throws
		Exception
	{
	}

	@Override
	public void UploadWithoutOverwriteHrvoslog(
		String theKey,
		String theData )

		throws
		Exception
	{

		String response = this.Post(
			"post/hrvoslog?key=" + this.FixPath( this.apiKey + "/" + theKey ),
			theData
		);

		// Only the exact reply Success counts, and any other reply goes into the exception
		// message.
		if( !response.equals( "Success" ) )
		{
			throw new Exception( "Upload eslog call failed! " + response );
		}
	}

	@Override
	public void UploadWithOverwrite(
		String theKey,
		String theData )

		throws
		Exception
	{

		String rspns = this.Post(
			"post?key=" + this.FixPath( this.apiKey + "/" + theKey ),
			theData
		);

		if( rspns == null )
		{
			throw new Exception( "Upload call failed! No response from server." );
		}

		checkIfNotExistsException( rspns );
	}

	@Override
	public void UploadWithoutOverwrite(
		String theKey,
		String theData )
		throws Exception
	{
	}

	private
	String Post(
		String theCall,
		String theData )
		throws
		IOException
	{
		String address = ADDRESS + theCall;

		HttpPost request = new HttpPost( address );

		// The body is sent as Base64 of its Cp1250 bytes, the reverse of what DownloadFile
		// decodes.
		theData = Base64.encodeToString( theData.getBytes( "Cp1250" ), 0 );

		StringEntity stringEntity = new StringEntity( theData );

		request.setEntity( stringEntity );

		HttpResponse response = this.sharedHttpClient.execute( request );

		/* A failed status is reported as such instead of passing its body on as an answer. */
		if( response != null )
		{
			HttpEntity httpEntity = response.getEntity();

			int status = response.getStatusLine().getStatusCode();

			if( status >= 400 )
			{
				// The body of a refused request is consumed, so that the shared client's
				// connection can serve the next call.
				EntityUtils.consumeQuietly( httpEntity );
			}

			// Status 503, for example, is reported as a server error, while 404 gives Upload
			// refused, HTTP 404.
			if( status >= 500 && status < 600 )
			{
				throw new IOException(
					"Internal server error " + response.getStatusLine().getReasonPhrase()
				);
			}

			if( status >= 400 )
			{
				throw new IOException(
					"Upload refused, HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
				);
			}

			return IOUtils.toString( httpEntity.getContent(), "UTF-8" );
		}

		return null;
	}

	private
	String FetchString(
		String theCall )
		throws
		Exception
	{
		String address = ADDRESS + theCall;

		HttpGet request = new HttpGet( address );

		HttpResponse response = this.sharedHttpClient.execute( request );

		if( response != null )
		{
			HttpEntity httpEntity = response.getEntity();

			return IOUtils.toString( httpEntity.getContent(), "UTF-8" );
		}

		return null;
	}

	private
	String FixPath(
		String theInput )
	{
		// Backslashes and doubled slashes become single slashes before every slash turns into %2F,
		// so the whole path goes out as one query value; for example, abc/Backups/a b+1.bak
		// becomes abc%2FBackups%2Fa%20b%2B1.bak.
		theInput = theInput.replace( "\\\\", "/" );
		theInput = theInput.replace( "//", "/" );
		theInput = theInput.replace( "\\", "/" );
		theInput = theInput.replace( "/", "%2F" );
		theInput = theInput.replace( " ", "%20" );
		theInput = theInput.replace( "+", "%2B" );

		return theInput;
	}

	private
	CloseableHttpClient createHttpClient( int theTimeout )
	{
		RequestConfig requestConfig = RequestConfig
											  .custom()
											  .setConnectTimeout( theTimeout * 1000 )
											  .setConnectionRequestTimeout( theTimeout * 1000 )
											  .setSocketTimeout( theTimeout * 1000 )
											  .build();

		HttpClientBuilder builder = HttpClientBuilder
											.create()
											.setDefaultRequestConfig( requestConfig );

		return builder.build();
	}

	private
	void checkIfNotExistsException(
		String theResponse )

		throws
		Exception
	{

		// Only the first 50 characters are searched, so the same words further into a file's
		// contents do not count as the message.
		if(
			!theResponse.isEmpty()
			&&
			theResponse
				.substring( 0, Math.min( 50, theResponse.length() ) )
				.contains( "The root directory of this key does not exist" )
		)
		{
			throw new KeyDoesntExistException( "The root directory of this key does not exist" );
		}

		if( theResponse.startsWith( "Could not find file" ) )
		{
			throw new KeyDoesntExistException( "Could not find file" );
		}

	}
}
