/*
 * Submits rows to a Google Forms form by posting each row's values, url-encoded, as fields named
 * by their position. The Bundle carries the form key and either one row or a list of rows with a
 * thread cap. execute checks the parameters and sends a list through JSAThreadUtil.map, which runs
 * executeRow per row with at most maxThreadCount threads; a row that throws is passed to
 * onExecuteRowException and counted as failed. The Result holds the overall flag and, for a list,
 * one flag per row.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class JSASubmitGoogleFormJob extends JSABackgroundJob.SimpleBackgroundJob<JSASubmitGoogleFormJob.Result>{
	protected static final String FORM_KEY="form_key";
	protected static final String ROWS="rows";
	protected static final String MAX_THREAD_COUNT="max_thread_count";
	protected static final String ROW_VALUES="row_values";
	protected static final int DEFAULT_MAX_THREAD_COUNT=4;
	
	public static Bundle buildBundle(String formKey,String...rowValues){
		// A single-row bundle carries no thread count; it is not needed because one row is sent on
		// the calling thread.
		if(formKey==null||rowValues==null||rowValues.length==0)throw new IllegalArgumentException();
		Bundle bundle=new Bundle();
		bundle.putString(FORM_KEY,formKey);
		bundle.putSerializable(ROW_VALUES,rowValues);
		return bundle;
	}
	
	public static Bundle buildBundle(String formKey,List<String[]>rows){
		return buildBundle(formKey,rows,DEFAULT_MAX_THREAD_COUNT);
	}
	
	public static Bundle buildBundle(String formKey,List<String[]>rows,int maxThreadCount){
		if(formKey==null||rows==null)throw new IllegalArgumentException();
		Bundle bundle=new Bundle();
		bundle.putString(FORM_KEY,formKey);
		// A list that is not Serializable is copied into an ArrayList so the Bundle can store it.
		bundle.putSerializable(ROWS,rows instanceof Serializable?(Serializable)rows:new ArrayList<String[]>(rows));
		bundle.putInt(MAX_THREAD_COUNT,maxThreadCount);
		return bundle;
	}
	
	@Override
	public Result execute(Context context,Bundle parameters,Handler uiThreadHandler)throws Exception{
		String formKey=parameters.getString(FORM_KEY);
		String[]rowValues=(String[])parameters.getSerializable(ROW_VALUES);
		@SuppressWarnings("unchecked")
		List<String[]>rows=(List<String[]>)parameters.getSerializable(ROWS);
		// getInt gives 0 when the key is missing, as in a single-row bundle; that value is used
		// only on the rows path.
		int maxThreadCount=parameters.getInt(MAX_THREAD_COUNT);
		if(formKey==null)throw new IllegalArgumentException();
		if(rowValues==null&&rows==null)throw new IllegalArgumentException();
		if(rowValues!=null&&rowValues.length==0)throw new IllegalArgumentException();
		if(rows!=null&&rows.size()==0)throw new IllegalArgumentException();
		// If a bundle holds both keys, the row list wins.
		return rows!=null?executeRows(formKey,rows,maxThreadCount):executeRow(formKey,rowValues);
	}
	
	private Result executeRows(final String formKey,List<String[]>rows,int maxThreadCount){
		List<Boolean>rowResults=JSAThreadUtil.map(rows,new JSAArrayUtil.MapFunction<String[],Boolean>(){
			@Override
			public Boolean map(String[]item){
				try{
					// Catching here keeps one failed row from failing the whole map; that row's
					// result becomes false.
					return executeRow(formKey,item).mSuccess;
				}catch(Exception e){
					onExecuteRowException(formKey,item,e);
				}
				return false;
			}
		},maxThreadCount,JSASubmitGoogleFormJob.class.getSimpleName());
		// Example: per-row results [true, false, true] give overall false and the flags {true,
		// false, true}; with no false, overall is true.
		return new Result(rowResults.indexOf(false)==-1,JSAArrayUtil.toPrimitiveBoolean(rowResults));
	}
	
	private Result executeRow(String formKey,String[]rowValues)throws ClientProtocolException,IOException{
		List<BasicNameValuePair>rowNameValuePairs=JSAArrayUtil.map(rowValues,new JSAArrayUtil.MapIndexedFunction<String,BasicNameValuePair>(){
			@Override
			public BasicNameValuePair map(String item,int index){
				// The field name embeds each value's index, so values must be in the order of the
				// form's entries.
				return new BasicNameValuePair(String.format("entry.%d.single",index),item);
			}
		});
		HttpClient httpClient=getHttpClient();
		HttpPost httpPost=new HttpPost(String.format("https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=%s",formKey));
		httpPost.setEntity(new UrlEncodedFormEntity(rowNameValuePairs,"UTF-8"));
		// Only the status is read; a reply with an error status counts as failure.
		HttpResponse response;
		if(!(httpClient instanceof HttpClient))response=httpClient.execute(httpPost);
		else response=HttpInstrumentation.execute(httpClient,httpPost);
		// Only the status is checked: 302 counts as success, 404 or 500 as failure.
		return new Result(response.getStatusLine().getStatusCode()<400);
	}
	
	protected void onExecuteRowException(String formKey,String[]row,Exception exception){
		JSALogUtil.e("error submitting google form",exception);
	}
	
	@Override
	public Result handleException(Context context,Bundle parameters,Exception exception,Handler uiThreadHandler){
		// Any exception in execute gives a failure with no per-row flags.
		return new Result(false);
	}

	protected HttpClient getHttpClient(){
		// Called once per row; override to share or configure a client.
		return new DefaultHttpClient();
	}
	
	public static class Result{
		private final boolean mSuccess;
		private final boolean[]mRowSuccess;

		public Result(boolean success){
			this(success,null);
		}
		
		public Result(boolean success,boolean[]rowSuccess){
			mSuccess=success;
			mRowSuccess=rowSuccess;
		}
		
		public boolean isSuccess(){
			return mSuccess;
		}
		
		public boolean[]getRowSuccess(){
			return mRowSuccess;
		}
		
		@Override
		public int hashCode(){
			// Built only from the flag and the array length, e.g. true with 3 rows gives 103;
			// equal Results share both, so the hash agrees with equals.
			int hashCode=mSuccess?100:0;
			if(mRowSuccess!=null)hashCode+=mRowSuccess.length;
			return hashCode;
		}
		
		@Override
		public boolean equals(Object o){
			if(o instanceof Result){
				Result result=(Result)o;
				return result.mSuccess==mSuccess&&JSAObjectUtil.equals(result.mRowSuccess,mRowSuccess);
			}
			return false;
		}
		
		@Override
		public String toString(){
			return mSuccess+" "+Arrays.toString(mRowSuccess);
		}
	}
}
