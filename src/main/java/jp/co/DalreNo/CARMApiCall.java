/*
 * Fetches a recommendation list in the background, checks for each returned URL scheme whether
 * some installed activity can open it, and then, on the main thread, builds the wall URL and loads
 * it into the supplied web view. The constructor reads every parameter from the Intent once.
 * doInBackground calls callTargetApi, which stores the raw body in targetApiResponse, then
 * convertResponse, which turns that body into the targetUrlPrm query fragment. onPostExecute reads
 * the fragment through getWallRequestUrl. If the call or the parsing fails, targetUrlPrm stays
 * empty and the wall is still shown without it.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.NorlaRa.CARAckGetHttp;
import jp.co.NorlaRa.CARController;

public class CARMApiCall extends AsyncTask<Void,Void,Void>{
	/**
	 * Placeholders are filled in the order m_id, api key, user id, and none of the three is
	 * URL-encoded.
	 */
	private final String apiUrl = "https://api.adnetwork.example/reward/newapi/api_recommend/ApiRecommend.php?m_id=%s&api_key=%s&user_id=%s";
	private LinearLayout linearLayout;
	private CARMWebView mCARMWebView;
	private ProgressDialog dialog;
	private String wallUrl;
	private String mid;
	private String mediaOwnerId;
	private String userId;
	private String platformId = "3";
	private String apiKey;
	private String appKey;
	private String loadingMsg;
	/**
	 * Default connect timeout in milliseconds, replaced only when the Intent carries a "timeout"
	 * extra; it is kept as a String and passed on unchanged.
	 */
	private String timeout = "10000";
	private String fromId;
	private String dpId;
	private String deviceOutput;
	/**
	 * Written by the background stage and read by the main-thread stage, so both start as empty
	 * strings rather than null.
	 */
	private String targetApiResponse = "";
	private String targetUrlPrm = "";
	private Context context;
	private Bundle savedInstanceState;
	/**
	 * Flags appended once per scheme, in scheme order, to build the target_exist list.
	 */
	private final String RET_APP_EXIST = "1";
	private final String RET_APP_NOT_EXIST = "0";
	private final int mWC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/**
	*constructor
	*/
	public CARMApiCall(Intent mIntent, Context context, LinearLayout linearLayout, CARMWebView mCARMWebView, ProgressDialog dialog, Bundle savedInstanceState){
		setInitPrm(mIntent);
		this.context = context;
		this.linearLayout = linearLayout;
		this.mCARMWebView = mCARMWebView;
		this.dialog = dialog;
		this.savedInstanceState = savedInstanceState;
	}
	/**
	*read parameters from the intent
	*/
	private void setInitPrm(Intent mIntent){
		// getStringExtra yields null for an absent extra; only timeout has a fallback, so the
		// other fields may stay null and print as "null" when formatted or concatenated.
		this.wallUrl = mIntent.getStringExtra("url");
    	this.mid = mIntent.getStringExtra("m_id");
    	this.mediaOwnerId = mIntent.getStringExtra("m_owner_id");
    	this.userId = mIntent.getStringExtra("user_id");
    	this.apiKey = mIntent.getStringExtra("api_key");
    	this.appKey = mIntent.getStringExtra("app_key");
    	this.loadingMsg = mIntent.getStringExtra("loading_msg");
    	this.fromId = mIntent.getStringExtra("from_id");
    	this.dpId = mIntent.getStringExtra("dpid");
    	this.deviceOutput = mIntent.getStringExtra("deviceout");
    	String tmptimeout = mIntent.getStringExtra("timeout");
    	if(tmptimeout != null){
    		this.timeout = tmptimeout;
    	}
	}
	/**
	*call apirecommend
	*return : true=connection error, intent can not call, false = nothing error
	*/
	private boolean callTargetApi(){
		// Returns true on any failure, meaning "skip parsing": an exception, a body containing
		// "[ERR]", or an empty body.
		String reqUrl = String.format(apiUrl,mid,apiKey,userId);
		CARAckGetHttp carHttp = new CARAckGetHttp();
        boolean errFlg = false;
    	try{
    		// The logged copy masks the api key, while the real request uses reqUrl.
    		Log.d("CARMIntent->", "API_URL:"+String.format(apiUrl,mid,"***",userId));
    		carHttp.setUrl(reqUrl);
            // Uses a fixed 5000 rather than the timeout read from the Intent.
            carHttp.setHttpConnection(5000);
            carHttp.isResponseOk();
            targetApiResponse = carHttp.getContent();
            Log.d("CARMIntent->", "API-RESPONSE:"+targetApiResponse);
        	if(targetApiResponse.indexOf("[ERR]") != -1){
        		errFlg = true;
        		Log.d("CARMIntent->", "API_ERROR:"+targetApiResponse);
        	}
        	if("".equals(targetApiResponse)){
        		errFlg = true;
        		Log.d("CARMIntent->", "api response is blank");
        	}
    	}catch(Exception e){
    		errFlg = true;
    		Log.d("CARMIntent->", "API CALL ERROR:"+e.toString());
    	}
        return errFlg;
    }
	
    /**
     * On the error path it returns at once and targetUrlPrm keeps its empty value; a parsing
     * exception is only logged, so onPostExecute always runs with whatever fragment exists.
     */
    @Override
    protected Void doInBackground(Void ...params) {
    	if(callTargetApi()){
    		return null;
    	}
    	try{
        	convertResponse();
    	}catch(Exception e){
    		Log.d("CARMIntent->", "API_RESPONSE_ERROR:"+e.toString());
    		Log.d("CARMIntent->", "API_RESPONSE:"+targetApiResponse);
    	}
        return null;
    }
    /**
    *convert targetApiResponse
    */
    private void convertResponse(){
    	String[] resParam = targetApiResponse.split("\\|");
    	String[] urlSchemes = resParam[0].split(",");
    	List<String> cids = new ArrayList<String>(Arrays.asList(resParam[1].split(",")));
    	List<String> exists = new ArrayList<String>(cids.size()); 
    	// The two lists must pair up one to one; a count mismatch aborts before targetUrlPrm is
    	// assigned.
    	if(urlSchemes.length != cids.size()){
    		throw new RuntimeException("not equal count:"+targetApiResponse);
    	}
    	for(int i=0;i<urlSchemes.length;i++){
    		if(isInstalled(urlSchemes[i])){
    			exists.add(RET_APP_EXIST);
    		}else{
    			exists.add(RET_APP_NOT_EXIST);
    		}
    	}
    	this.targetUrlPrm = "&target_cid=" + convertListToString(cids,",");
    	this.targetUrlPrm += "&target_exist=" + convertListToString(exists,",");
    }
    /**
    *List to String 
    */
    private String convertListToString(List<String> params,String delimiter) { 
        // Joins with commas and no leading or trailing separator; an empty list yields "".
        StringBuilder ret = new StringBuilder(); 
        for(int i=0;i<params.size();i++) { 
            if(i != 0) { 
                ret.append(","); 
            } 
            ret.append(params.get(i)); 
        } 
        return ret.toString(); 
    }
    /**
    *calculate each app install
    */
    private boolean isInstalled(String urlScheme){
    	// "Installed" here means some activity in the default category answers a VIEW intent for
    	// the scheme URI, not that a particular package is present.
    	PackageManager pm = context.getPackageManager();
        boolean installFlg = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(urlScheme);
        intent.setData(uri);
        if(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0 ){
            installFlg = true;
        }
        return installFlg;
    }
    /**
     * Runs on the main thread, so the dialog is dismissed before the web view is set up.
     */
    @Override
    protected void onPostExecute(Void params) {
    	// A nonzero _usePointManage makes getWallRequestUrl append the one-time key as gaid.
    	boolean usePointManager =  (CARController.upm_prms._usePointManage != 0);
        String onetimeKey = CARController.upm_prms._onetime_key;
        try{
        	// MainThread 
            dialog.dismiss();
            // context must be an Activity; otherwise the cast throws, the catch below logs it, and
            // no view is added.
            mCARMWebView.init((Activity)context,getWallRequestUrl(usePointManager,onetimeKey),loadingMsg,mid,mediaOwnerId,userId,platformId,apiKey,appKey,timeout,usePointManager);
            mCARMWebView.addJavascriptInterface(
        			new CARMIntentInterface(context,
        					apiKey,
        					userId,
        					mid,
        					timeout,
        					appKey,
        					mediaOwnerId,
        					platformId,
        					CARController.upm_prms._callback,
        					mCARMWebView),
        					"CARMIntentInterface");
            // State is restored before the view is attached to the layout.
            if(savedInstanceState != null){
            	mCARMWebView.restoreState(savedInstanceState);
            }
            linearLayout.addView(mCARMWebView, createParam(mWC, mWC));
        }catch(Exception e){
        	Log.d("CAR-API-CALL", "WEB-VIEW-ERR:"+e.toString());
        }
    }
    /**
    *build wall request url
    */
    private String getWallRequestUrl(boolean usePointManager,String onetimeKey){
    		String url = "";
    		if (wallUrl.indexOf("?") != -1) {
                url = wallUrl + "&user_id=";
            }
            else {
                url = wallUrl + "?user_id=";
            }
        	url += userId;
        	if(fromId != null && !"".equals(fromId)){
        		url += "&from_id=" + fromId;
        	}
        	if(dpId != null && !"".equals(dpId)){
        		url += "&dpid=" + dpId;
        	}else{
        		url += "&dpid=";
        	}
        	if(deviceOutput != null && !"".equals(deviceOutput)){
        		url += "&do=" + deviceOutput;
        	}else{
        		url += "&do=";
        	}
        	url += "&pt=2";
        	url += "&crypt=" + getCrypt();
        	// Appended after crypt; this is empty when the recommendation call or parsing failed.
        	url += this.targetUrlPrm;
        	url += "&v=730";
        	if(usePointManager){
        		url += "&gaid=" + onetimeKey;
        	}
        	Log.d("CARMIntent->", "WALL_URL:"+url);
        	return url;
    }
    /**
    *get crypt
    */
    private String getCrypt(){
    	// Hashes userId followed by apiKey with encodeSHA1 into 40 hex characters; a failed hash
    	// yields "", so the crypt parameter is then empty.
    	CARMCommon common = new CARMCommon(); 
    	String crypt = null;
        try {
            String data = userId + apiKey;
            crypt = common.encodeSHA1(data);
        }catch(Exception e) {
        	Log.d("CARMIntent->", "crypt failre");
        	crypt = "";
        }
    	return crypt;
    }
    private LinearLayout.LayoutParams createParam(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }
}
