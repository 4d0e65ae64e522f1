/*
 * Loads the Cordova launch page and polls an update service every five minutes, asking the user to
 * upgrade when the service reports a newer version than the installed one. A Timer thread posts a
 * message to handlerUpdate, which calls checkUpdate. The JSON reply fills the Web* fields and apk,
 * which showUpdate and its confirm button read later. downloadFile stores the URL in httpFileName
 * and starts ProcessThread. That thread streams the file to external storage while advancing
 * dlgLoading, then opens the installer only for an .apk whose package name and signatures match
 * this app.
 */
package com.solnotro.qlh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
	private final static String LOG_TAG = MainActivity.class.getSimpleName();
	// 描述升级新版本和子版本
	String WebVersionString="";
	/**
	 * Parsed from the response's version field and compared against the installed versionCode.
	 */
	float WebVersion=0;
	/**
	 * Sub version is stored as a number, e.g. sub "5" becomes 5.
	 */
	float WebSubVersion=0;
	/**
	 * Download URL from the most recent update response, read only when the user confirms the
	 * dialog.
	 */
	String apk="";
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

		//定时器
		timer = new Timer();
		// The first run is immediate (delay 0), then every 1000*60*5 = 300000 ms. The task only
		// posts message 1, so the check itself runs on handlerUpdate's thread rather than the
		// timer thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handlerUpdate.sendMessage(message);
			}
		}, 0, 1000 * 60 * 5);
	}

	@Override
	public void onDestroy() {
		// Stops the periodic task so no more update checks are posted once the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	// 接收定时器消息
	Handler handlerUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 1, which the timer sends, triggers a check.
			if (msg.what == 0x1) {
				checkUpdate();
            }
			super.handleMessage(msg);
		}
	};

    private void checkUpdate(){
        // 获取
        String url="http://update.example/wap/GetVersionAppH5/?key=YOUR_API_KEY&appid=YOUR_APP_ID&flag=com.solnotro.qlh&encoding=utf-8&resulttype=json";
        HttpRequest.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, response.toString());
                try {
                    boolean NewVersionExist=false;
                    // The apk, version and sub fields are all required; a missing one throws
                    // JSONException, which is caught below, and no dialog appears.
                    apk=response.getString("apk").trim();
                    String version=response.getString("version").trim();
                    String sub=response.getString("sub").trim();

                    WebVersionString=version+"."+sub;
                    // Example: version "3", sub "5" gives WebVersion 3.0, WebSubVersion 5.0 and
                    // WebVersionString "3.5".
                    WebVersion=Float.valueOf(version);
                    WebSubVersion=Float.valueOf(sub);

                    // 当前版本
                    float LocalVersion=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
                    // 当前小版本
                    String LocalSubVersionString= getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
                    // Drops the first two characters of versionName: "1.5" becomes "5", and
                    // "1.0.3" becomes "0.3" (3 via the branch below). A null versionName throws
                    // at startsWith and ends the check.
                    if(LocalSubVersionString != null && LocalSubVersionString.length() > 2){
                        LocalSubVersionString=LocalSubVersionString.substring(2);
                    }
                    float LocalSubVersion;
                    // Example: versionName "2.10" leaves "10" and gives 10, so a server sub of 9
                    // is not newer.
                    if(LocalSubVersionString.startsWith("0.")){
                        LocalSubVersion=Float.valueOf(LocalSubVersionString.substring(2));
                    }else{
                        LocalSubVersion=Float.valueOf(LocalSubVersionString);
                    }

                    // Sub versions are compared only when the web version equals versionCode.
                    if(WebVersion>LocalVersion){
                        NewVersionExist=true;
                    }else if(WebVersion==LocalVersion && WebSubVersion>LocalSubVersion){
                        NewVersionExist=true;
                    }

                    // Example: installed versionCode 3 with versionName "1.5", against server
                    // version 3 and sub 6, gives equal main versions and 6 > 5, so the dialog
                    // opens.
                    if(NewVersionExist){
                        showUpdate();
                    }

                } catch (Exception ex) {
                    // Any parse or package lookup failure only logs, and the next timer tick
                    // checks again.
                    Log.d(LOG_TAG, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d(LOG_TAG, "定时检查升级："+throwable.getMessage());
                Log.d(LOG_TAG, "定时检查升级："+responseString);
            }
        });
    }

	// 显示升级对话框
	public void showUpdate()
	{
		// The negative button does nothing, so the dialog opens again at every later tick while
		// the server version is still newer.
		new AlertDialog.Builder(this)
				.setTitle("升级提示")
				.setMessage("<" + getString(R.string.app_name) + ">发现新版本" + WebVersionString + "，现在升级吗？")
				.setPositiveButton("马上升级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadFile("", apk);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
	}

    ////////////////////////////////////////////////////////////////////////////////////
    // 下载升级文件并打开安装页面
	private ProgressDialog dlgLoading;
	/**
	 * Shared with ProcessThread, which reads it when run starts.
	 */
	String httpFileName;
	
	public void downloadFile(String Url_Update,String apkUrl)
	{ 
		
	    String title="正在升级，请稍候";
	    String message="当前处理进度>>>>>>";
	    httpFileName= apkUrl;
	    
	    Log.i(LOG_TAG,"httpFileName == "+httpFileName); 
	    // isNetworkUrl accepts http and https URLs; anything else, including an empty apk, only
	    // logs and shows no dialog.
	    if(!URLUtil.isNetworkUrl(httpFileName)){  
	    	 Log.i(LOG_TAG,"没有网络 == "); 
	    }else{
	      
	    	ProcessThread mThread =new ProcessThread();
	    	dlgLoading = new ProgressDialog(this); 
	  
	    	dlgLoading.setTitle(title); 
	    	dlgLoading.setMessage(message); 
	    	dlgLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
	    	// One ProcessThread serves as the cancel button, the cancel listener and the dismiss
	    	// listener, so any of them sets isCancel and stops the read loop before its next read.
	    	dlgLoading.setButton("取消",mThread); 
	    	dlgLoading.setOnCancelListener(mThread); 
	    	dlgLoading.setOnDismissListener(mThread); 
	    	dlgLoading.show(); 
	    	// dlgLoading is assigned before start because run calls setProgress on it without a
	    	// null check.
	    	mThread.start(); 
		}  
	} 
	
	// 校验安装包与当前应用的包名和签名一致
	private boolean hasMatchingSignature(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Any of these gives false, which skips installing: a null or unparsable archive, no
			// signatures, or a package name different from this app's.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so signature order and duplicates don't matter; any exception also
			// returns false.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.d(LOG_TAG, "签名校验失败：" + e.getMessage());
			return false;
		}
	}

	private static boolean isCancel = false;
	private class ProcessThread 
		extends Thread
		implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener 
	{ 
		
		public void run(){
			
			// Reset at start so a cancel from an earlier download doesn't stop this one; the flag
			// is static and shared by every ProcessThread.
			isCancel = false; 
		    String fileName=httpFileName.substring(httpFileName.lastIndexOf("/")+1,httpFileName.lastIndexOf("."));
		    String fileExt=httpFileName.substring(httpFileName.lastIndexOf(".")+1,httpFileName.length()).toLowerCase();  
	
			int downLoadFileSize = 0;
			InputStream is;
			FileOutputStream fos;
			URL myURL; 
			try{ 
				myURL = new URL(httpFileName); 
			}catch (MalformedURLException e) { 
				// Each setup failure below dismisses the dialog and ends the thread without
				// installing.
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
				} 
				e.printStackTrace(); 
				return; 
			} 
			
			URLConnection conn; 
			try{ 
				conn = myURL.openConnection(); 
			}catch(IOException e){ 
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
		         } 
				e.printStackTrace(); 
				return;  
			}  
			
			try{
				conn.connect(); 
			}catch(IOException e){ 
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
		         } 
				e.printStackTrace(); 
				return;  
			}  
			
			try{ 
				is = conn.getInputStream(); 
			}catch(IOException e){ 
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
		         } 
				e.printStackTrace(); 
				return;  
			}  
			if (is == null) { 
				throw new RuntimeException("errurlnotexist"); 
			}
			
			String  SDPATH=Environment.getExternalStorageDirectory()+"/";
		    File myTempFile;
		
			try{ 
		       Log.i(LOG_TAG,"3333 444 555 currentTempFilePath666666666====="); 
		       myTempFile = new File(SDPATH,fileName+"."+fileExt);
		       // createNewFile leaves an existing file in place; the FileOutputStream opened below
		       // truncates it.
		       myTempFile.createNewFile(); 
		     }catch (Exception e) { 
					if(dlgLoading!=null){ 
						dlgLoading.dismiss(); 
					} 
		       e.printStackTrace(); 
		       return; 
		     } 
		
			try{ 
				fos = new FileOutputStream(SDPATH+fileName+"."+fileExt); 
			}catch(FileNotFoundException e) { 
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
				} 
				e.printStackTrace(); 
				return; 
		    } 
			
			// getContentLength() is -1 when the length is unknown; then the loop reads to the end.
			int fileSize = conn.getContentLength(); 
			
			// Progress counts 1024-byte units. A 10240-byte file gives max 10, and each loop pass
			// adds 2 no matter how many bytes the read returned. An unknown length (-1) gives max
			// -1/1024 = 0.
			int PackageSize=2;
			int BlockSize=1024;
			byte[] buf = new byte[PackageSize*BlockSize]; 
			dlgLoading.setProgress(0);
			dlgLoading.setMax(fileSize/BlockSize); 
			int numread; 
			// Ends on cancel, on reaching the reported length, on a read returning 0 or -1, or on
			// a read error.
			while (!isCancel && (fileSize < 0 || downLoadFileSize < fileSize)){ 
				dlgLoading.incrementProgressBy(PackageSize); 
			  
		    	try{ 
		    		numread = is.read(buf);
		    		if(numread>0)
		    		{
						fos.write(buf, 0, numread); 
						downLoadFileSize += numread; 
			    	}else{
			    		break;
					}
		    	}catch(Exception ex) { 
						if(dlgLoading!=null){ 
							dlgLoading.dismiss(); 
				         } 
				ex.printStackTrace(); 
				break;
			 }
			}  		
				  
			// Both streams are closed before install so the file is complete on disk.
			try{ 
				is.close(); 
				fos.close(); 
			}catch(IOException e) { 
				if(dlgLoading!=null){ 
					dlgLoading.dismiss(); 
				} 
				e.printStackTrace(); 
				return;  
			}
			// Read before dismiss, because dismissing fires onDismiss, which sets isCancel to
			// true.
			boolean cancelled = isCancel;
			dlgLoading.dismiss(); 
			    
			//打开安装页面
			if(!cancelled){
				try{     
			     // A mismatch or a non-apk extension leaves the file downloaded without opening
			     // the installer. A match starts the package installer view with
			     // FLAG_ACTIVITY_NEW_TASK and the package archive MIME type.
			     if(fileExt.equals("apk") && hasMatchingSignature(myTempFile)){
					 Intent intent = new Intent(Intent.ACTION_VIEW);
					 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 intent.setAction(Intent.ACTION_VIEW);
					 intent.setDataAndType(Uri.fromFile(myTempFile), "application/vnd.android.package-archive");
					 startActivity(intent);
					
			     }else{
					if(dlgLoading!=null){ 
						dlgLoading.dismiss(); 
					} 
				 }
				}catch(Exception e) { 			
					if(dlgLoading!=null){ 
						dlgLoading.dismiss(); 
					} 
					e.printStackTrace(); 
				} 
			}
		}

		public void onClick(DialogInterface dialog, int which) { 
			isCancel = true; 
		}

		/**
		 * Also runs after a normal finish, because run dismisses the dialog itself.
		 */
		public void onDismiss(DialogInterface dialog) { 
			isCancel = true; 
		}
	   
		public void onCancel(DialogInterface dialog) { 
			isCancel = true; 
	    } 
	} 

}
