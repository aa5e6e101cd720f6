/*
 * Base for jobs that talk HTTP: each get, post and delete overload fills in a default (no gzip
 * header, no extra headers, UTF-8, '&' as separator) and passes on to a fuller overload, until the
 * one that takes an HttpClient calls JSANetworkUtil. Overloads without a client parameter build a
 * new client per call through constructClient(), so overriding that one method changes the client
 * for all of them. getResponseString and unzip read a response body, the latter for replies
 * fetched with the gzip header.
 */
package nz.co.meldavia.android.background.job;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public abstract class JSASimpleNetworkJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T>{
	protected String encodeParameters(List<NameValuePair>nameValuePairs)throws UnsupportedEncodingException{
		// Defaults to UTF-8 and '&', the usual form for a query string or form body.
		return encodeParameters(nameValuePairs,"UTF-8",'&');
	}
	
	protected String encodeParameters(List<NameValuePair>nameValuePairs,String encoding,char parameterSeparator)throws UnsupportedEncodingException{
		return JSANetworkUtil.encodeParameters(nameValuePairs,encoding,parameterSeparator);
	}
	
	protected HttpResponse get(String url)throws ClientProtocolException,IOException{
		return get(url,false);
	}
	
	protected HttpResponse get(String url,boolean addGzipHeader)throws ClientProtocolException,IOException{
		// The cast to List selects the list overload; a bare null would match both the varargs and
		// the list forms.
		return get(url,addGzipHeader,(List<Header>)null);
	}
	
	protected HttpResponse get(String url,Header...headers)throws ClientProtocolException,IOException{
		return get(url,false,headers);
	}
	
	protected HttpResponse get(String url,boolean addGzipHeader,Header...headers)throws ClientProtocolException,IOException{
		// A null varargs array becomes a null header list, not an empty one.
		return get(url,addGzipHeader,headers!=null?JSAArrayUtil.toArrayList(headers):null);
	}
	
	protected HttpResponse get(String url,List<? extends Header>headers)throws ClientProtocolException,IOException{
		return get(url,false,headers);
	}
	
	protected HttpResponse get(String url,boolean addGzipHeader,List<? extends Header>headers)throws ClientProtocolException,IOException{
		// A fresh client per request; the overloads that take a client let a caller reuse one.
		return get(constructClient(),url,addGzipHeader,headers);
	}
	
	protected HttpResponse get(HttpClient client,String url,boolean addGzipHeader,List<? extends Header>headers)
			throws ClientProtocolException,IOException{
		return JSANetworkUtil.get(client,url,addGzipHeader,headers);
	}
	
	protected HttpResponse postUrlEncodedForm(String url,List<? extends NameValuePair>parameters,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		// Form posts from this shortcut are always encoded as UTF-8.
		return postUrlEncodedForm(constructClient(),url,parameters,"UTF-8",headers);
	}
	
	protected HttpResponse postUrlEncodedForm(HttpClient client,String url,List<? extends NameValuePair>parameters,String encoding,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		return JSANetworkUtil.postUrlEncodedForm(client,url,parameters,encoding,headers);
	}
	
	protected HttpResponse postJsonEncodedString(String url,String jsonEncodedString,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		// The JSON body defaults to UTF-8 as well.
		return postJsonEncodedString(url,jsonEncodedString,"UTF-8",headers);
	}
	
	protected HttpResponse postJsonEncodedString(String url,String jsonEncodedString,String encoding,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		return postJsonEncodedString(constructClient(),url,jsonEncodedString,encoding,headers);
	}
	
	protected HttpResponse postJsonEncodedString(HttpClient client,String url,String jsonEncodedString,String encoding,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		return JSANetworkUtil.postJsonEncodedString(client,url,jsonEncodedString,encoding,headers);
	}
	
	protected HttpResponse delete(String url)throws UnsupportedEncodingException,ClientProtocolException,IOException{
		// A null header list means only the request's default headers are sent.
		return delete(url,null);
	}
	
	protected HttpResponse delete(String url,List<? extends Header>headers)throws UnsupportedEncodingException,ClientProtocolException,IOException{
		return delete(constructClient(),url,headers);
	}
	
	protected HttpResponse delete(HttpClient client,String url,List<? extends Header>headers)
			throws UnsupportedEncodingException,ClientProtocolException,IOException{
		return JSANetworkUtil.delete(client,url,headers);
	}
	
	protected String getResponseString(HttpResponse response)throws Exception{
		return JSANetworkUtil.getResponseString(response);
	}
	
	/**
	 * Meant for responses fetched with the gzip header requested through get.
	 */
	protected String unzip(HttpResponse gzippedHttpResponse)throws Exception{
		return JSANetworkUtil.unzip(gzippedHttpResponse);
	}
	
	protected HttpClient constructClient(){
		// HTTP/1.1 is the version every shortcut overload uses.
		return constructClient(HttpVersion.HTTP_1_1);
	}
	
	protected HttpClient constructClient(HttpVersion httpVersion){
		return JSANetworkUtil.constructClient(httpVersion);
	}
}
