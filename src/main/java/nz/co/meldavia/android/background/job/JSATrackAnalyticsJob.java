/*
 * Runs one analytics call per job: the static builders put an action tag and that action's
 * arguments into a Bundle, and execute reads the tag and calls the matching abstract hook that a
 * subclass implements. A page view, an event and a custom variable with or without scope are the
 * choices. execute returns true after a hook returns, and false without calling any hook when the
 * tag is missing or unknown.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSATrackAnalyticsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>{
	/**
	 * Limits and scope codes are only declared here; no code shown checks an index or a scope
	 * against them.
	 */
	public static final int MAX_CUSTOM_VARS=5;
	public static final int CUSTOM_VAR_SCOPE_PAGE_LEVEL=3;
	public static final int CUSTOM_VAR_SCOPE_SESSION_LEVEL=2;
	public static final int CUSTOM_VAR_SCOPE_VISITOR_LEVEL=1;
	protected static final String ANALYTICS_ACTION="analytics_action";
	protected static final String ANALYTICS_ACTION_TRACK_PAGE_VIEW="analytics_action_track_page_view";
	protected static final String ANALYTICS_ACTION_TRACK_EVENT="analytics_action_track_event";
	protected static final String ANALYTICS_ACTION_SET_CUSTOM_VAR="analytics_action_set_custom_var";
	protected static final String PAGE="page";
	protected static final String CATEGORY="category";
	protected static final String LABEL="label";
	/**
	 * The same key holds an int for events and a String for custom variables; the action tag
	 * decides which getter reads it.
	 */
	protected static final String VALUE="value";
	protected static final String INDEX="index";
	protected static final String NAME="name";
	protected static final String SCOPE="scope";
	protected static final String ACTION="action";
	
	protected abstract void trackPageView(String page);
	
	protected abstract void trackEvent(String category,String action,String label,int value);
	
	protected abstract void setCustomVar(int index,String name,String value,int scope);
	
	protected abstract void setCustomVar(int index,String name,String value);
	
	public static Bundle buildBundleTrackEvent(String category,String action,String label,int value){
		Bundle bundle=new Bundle();
		bundle.putString(ANALYTICS_ACTION,ANALYTICS_ACTION_TRACK_EVENT);
		bundle.putString(CATEGORY,category);
		bundle.putString(ACTION,action);
		bundle.putString(LABEL,label);
		bundle.putInt(VALUE,value);
		return bundle;
	}
	
	public static Bundle buildBundleTrackPageView(String page){
		Bundle bundle=new Bundle();
		bundle.putString(ANALYTICS_ACTION,ANALYTICS_ACTION_TRACK_PAGE_VIEW);
		bundle.putString(PAGE,page);
		return bundle;
	}
	
	public static Bundle buildBundleSetCustomVar(int index,String name,String value){
		Bundle bundle=new Bundle();
		bundle.putString(ANALYTICS_ACTION,ANALYTICS_ACTION_SET_CUSTOM_VAR);
		bundle.putInt(INDEX,index);
		bundle.putString(NAME,name);
		bundle.putString(VALUE,value);
		return bundle;
	}
	
	public static Bundle buildBundleSetCustomVar(int index,String name,String value,int scope){
		// Adds only the scope to the three-argument bundle, and its presence is what routes
		// execute to the four-argument hook.
		Bundle bundle=buildBundleSetCustomVar(index,name,value);
		bundle.putInt(SCOPE,scope);
		return bundle;
	}

	@Override
	public Boolean execute(Context context,Bundle parameters,Handler uiThreadHandler)throws Exception{
		String analyticsAction=parameters.getString(ANALYTICS_ACTION);
		if(JSAObjectUtil.equals(analyticsAction,ANALYTICS_ACTION_TRACK_PAGE_VIEW)){
			String page=parameters.getString(PAGE);
			trackPageView(page);
		}else if(JSAObjectUtil.equals(analyticsAction,ANALYTICS_ACTION_TRACK_EVENT)){
			String category=parameters.getString(CATEGORY);
			String action=parameters.getString(ACTION);
			String label=parameters.getString(LABEL);
			// getInt gives 0 if the value was never put.
			int value=parameters.getInt(VALUE);
			trackEvent(category,action,label,value);
		}else if(JSAObjectUtil.equals(analyticsAction,ANALYTICS_ACTION_SET_CUSTOM_VAR)){
			// The key's presence, not its value, chooses the hook, so a stored scope of 0 still
			// goes to the scoped one.
			if(parameters.containsKey(SCOPE)){
				int index=parameters.getInt(INDEX);
				String name=parameters.getString(NAME);
				String value=parameters.getString(VALUE);
				int scope=parameters.getInt(SCOPE);
				setCustomVar(index,name,value,scope);
			}else{
				int index=parameters.getInt(INDEX);
				String name=parameters.getString(NAME);
				String value=parameters.getString(VALUE);
				setCustomVar(index,name,value);
			}
		}else return false;
		return true;
	}
}
