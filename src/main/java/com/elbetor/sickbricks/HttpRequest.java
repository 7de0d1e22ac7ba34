/*
 * Runs HTTP GET or form POST requests on new threads with Apache HttpClient and reports results
 * through the activity's Handler. Each call first resets the response slot at the given index to
 * an empty body with code 3. The thread then posts one message: what 1 with the body text on
 * status 200, or what 0 with an error text otherwise, carrying index in arg1 and StatusSceneNext
 * in arg2. The timeout argument is in seconds and applies to both connecting and each socket read.
 */
package com.elbetor.sickbricks;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpRequest {
	//GET request on a background thread, result posted to the activity handler
	public static void GetDataFromUrl(final int index, final String url, final int StatusSceneNext, final int timeout, KandActivity a_Activity){
		// The slot is reset on the calling thread before the request starts, so a body left from
		// an earlier request is cleared first.
		KandActivity.httpResponses[index].ReponseBody ="";
		KandActivity.httpResponses[index].Code =3;
		final Handler handler = a_Activity.handler;
		new Thread()
		{
		    public void run()
		    {
		    	try
			    {
		            final HttpGet request = new HttpGet(url);
		            final HttpParams httpParameters = new BasicHttpParams();
		        	// Seconds become milliseconds: a timeout of 5 gives 5000 ms for connecting and
		        	// for each read.
		        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout*1000);
		        	HttpConnectionParams.setSoTimeout(httpParameters, timeout*1000);
		            final HttpClient httpclient = new DefaultHttpClient(httpParameters);
		            
		            final HttpResponse response = httpclient.execute(request);
		            final StatusLine la_statusLine = response.getStatusLine();
		            if (la_statusLine.getStatusCode() == HttpStatus.SC_OK){
		            	final ByteArrayOutputStream out = new ByteArrayOutputStream();
		                // The whole body is buffered in memory and turned into a String with the
		                // platform default charset.
		                response.getEntity().writeTo(out);
		                out.close();
		                handler.sendMessage(handler.obtainMessage(1, index, StatusSceneNext, out.toString()));
		            } else{
		                //Closes the connection.
		                if (response.getEntity() != null) response.getEntity().getContent().close();
		                Log.e("KERNEL", url + " : " + la_statusLine.getReasonPhrase());
		                // The message text carries only the numeric status, such as "Http error :
		                // 404"; the reason phrase goes to the log.
		                handler.sendMessage(handler.obtainMessage(0, index, StatusSceneNext, "Http error : " + la_statusLine.getStatusCode()));
		            }
		        } catch (Exception e) {
		        	// Any failure, including a timeout or a 200 reply without an entity, is posted
		        	// as what 0 with the exception's toString as text.
		        	Log.e("KERNEL", url + " : " + e.getMessage());
		        	handler.sendMessage(handler.obtainMessage(0, index, StatusSceneNext, e.toString()));
		        }
		    }
		 }.start();
	}

	//POST request with a single "postdata" field, on a background thread
		public static void GetPostDataFromUrl(final int index, final String url, final String postdata, final int StatusSceneNext, final int timeout, KandActivity a_Activity){
			KandActivity.httpResponses[index].ReponseBody ="";
			KandActivity.httpResponses[index].Code =3;
			final Handler handler = a_Activity.handler;
			new Thread()
			{
			    public void run()
			    {
			    	try
				    {
			    		final HttpParams httpParameters = new BasicHttpParams();
			        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout*1000);
			        	HttpConnectionParams.setSoTimeout(httpParameters, timeout*1000);
			            final HttpClient httpclient = new DefaultHttpClient(httpParameters);
			            final HttpPost request = new HttpPost(url);
			            
			            // The whole postdata string travels as one form field named postdata: "a
			            // b" becomes the body postdata=a+b.
			            final BasicNameValuePair postdataBasicNameValuePair = new BasicNameValuePair("postdata", postdata);
						final List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
						nameValuePairList.add(postdataBasicNameValuePair);
						final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
						request.setEntity(urlEncodedFormEntity);
			            
			            
			            // From here on the response handling matches GetDataFromUrl.
			            final HttpResponse response = httpclient.execute(request);
			            final StatusLine la_statusLine = response.getStatusLine();
			            if (la_statusLine.getStatusCode() == HttpStatus.SC_OK){
			            	final ByteArrayOutputStream out = new ByteArrayOutputStream();
			                response.getEntity().writeTo(out);
			                out.close();
			                handler.sendMessage(handler.obtainMessage(1, index, StatusSceneNext, out.toString()));
			            } else{
			                //Closes the connection.
			                if (response.getEntity() != null) response.getEntity().getContent().close();
			                Log.e("KERNEL", url + " : " + la_statusLine.getReasonPhrase());
			                handler.sendMessage(handler.obtainMessage(0, index, StatusSceneNext, "Http error : " + la_statusLine.getStatusCode()));
			            }
			        } catch (Exception e) {
			        	Log.e("KERNEL", url + " : " + e.getMessage());
			        	handler.sendMessage(handler.obtainMessage(0, index, StatusSceneNext, e.toString()));
			        }
			    }
			 }.start();
		}

	
}
