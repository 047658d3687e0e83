/*
 * Shows a startup cover image over the TV activity and refreshes the locally cached set of
 * scheduled cover images from a server. At launch, init picks the stored image whose start time is
 * the latest one not after construction time, and showEnterCover displays it, falling back to a
 * configured default file and then a bundled drawable. The cover closes only after the main page
 * reports loaded and the configured showing time has passed, whichever comes last; a location
 * lookup then sends a display-duration log. checkStartupImageWithServer runs the refresh on a
 * background HandlerThread: the server list prunes and refills the StartImageList preferences,
 * starts downloads from the main thread, and deletes files no longer listed. Three volatile flags
 * record when those steps end, and the worker looper is quit once all are set.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.tvapp88888888.ximalayafm.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.chromium.caster_receiver_apk.CustomApp.LefantFreeTvController;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartupScreenControl {
    
    private TvMainActivity mTvMainActivity;
    FrameLayout mPosterScreen;
    private static final String TAG = "StartupScreenControl";
    FrameLayout image_qrcode;
    private JSONArray mEffectiveImgJsonList;
    private Date mCurTime;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private String mImageFilePath;
    private String[] mImageList;
    private String[] mImageShouldDownload;
    private String mShowImgUrl = "";
    /**
     * Completion flags for the prune, download and delete steps. They are volatile because they
     * are written from the worker thread, from posted runnables and from download callbacks, and
     * judgeTaskFinished reads them together.
     */
    private volatile boolean mUpdatePrefsFinished = false;
    private volatile boolean mDownloadImgFinished = false;
    private volatile boolean mDeleteUselessImgFinished = false;
    /**
     * Number of downloads requested for the current server list. Download completion is declared
     * when mFinishedDownloadTask, counting successes, errors and rejected names alike, becomes
     * equal to it.
     */
    private int mSendDownloadTask = 0;
    private int mFinishedDownloadTask = 0;
    private boolean mShouldSendLog = false;
    private String mImageLogID = "";
    private long mImageDuration = 0;


    /**
     * Cached schedule: each key is a start time in epoch milliseconds written as a decimal string,
     * and its value is the downloaded file path; the companion key with the _id suffix holds that
     * image's log ID.
     */
    private SharedPreferences mSharedPreferences;

    private ImageResourceManager mImageResourceManager;
    
    /**
     * Guards tryCloseEnterCover so the close steps and the display log run at most once per
     * showEnterCover.
     */
    private boolean mIsShowing = false;
    
    /**
     * Set by startupMainpageLoadDone; the cover cannot close while it is false.
     */
    private boolean mStartupHtmlReady = false;

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    
    private SharedPreferences mPrefs = null;
    
    //计时器，判断是否显示〉》时间到了吗(与HTML逻辑合并）
	private long mStartTime = 0;
	
	/**
	 * Minimum cover time in milliseconds, read from the dyload_info preferences. With the default
	 * of 0, the cover closes as soon as the main page has loaded.
	 */
	private int mStartupScreenShowingTime = 0;
	private final int STARTUP_COVER_SHOWING_TIME = 0;
	
	/**
	 * Keys into the dyload_info preferences; of these, this class reads only the default-path and
	 * showing-time entries.
	 */
	protected static final String startup_image_name = "startup_image_name";
	protected static final String startup_image_path = "startup_image_path";
	protected static final String startup_image_defpath = "startup_image_defpath";
	protected static final String startup_image_last_modified = "startup_image_last_modified";
	protected static final String startup_image_date_updated = "startup_image_date_updated";
	protected static final String startup_image_expire = "startup_image_expire";
	protected static final String startup_image_showing_time = "startup_image_showing_time";

	protected static final String PREFS_FILE = "dyload_info";


    public StartupScreenControl(TvMainActivity parent) {
		Log.i(TAG, "StartupScreenControl():");

        mTvMainActivity = parent;
        mImageResourceManager = ImageResourceManager.getInstance();

        mSharedPreferences = parent.getSharedPreferences("StartImageList",
                Context.MODE_PRIVATE);
        // Fixed once here, so every schedule comparison, both at launch and when the server reply
        // arrives, uses the construction instant rather than the current time.
        mCurTime = new Date();

        // Created but not started; checkStartupImageWithServer starts it.
        mHandlerThread = new HandlerThread("StartUPCoverThread");
        mImageFilePath = imageFilePath();
        mPosterScreen = (FrameLayout) mTvMainActivity.findViewById(R.id.introduce_screen);

		// May be null; every later use of mPrefs checks for that.
		mPrefs = DyLoadConstantsDup.getDyLoadInfoPrefs(parent.getActualActivity());
		if(mPrefs != null){
			mStartupScreenShowingTime = mPrefs.getInt(startup_image_showing_time, STARTUP_COVER_SHOWING_TIME);
		}
    }
    
    public void init(){
        // When no stored time matches, the key is the empty string, both lookups return empty
        // strings, and the empty log ID later disables the display log.
        String key = getMatchedTime();
        String image_path = getImagePath(key);
        mImageLogID = getImageId(key);

        showEnterCover(image_path);
    }
    
    /**
     * Call at most once, since starting the same HandlerThread twice throws
     * IllegalThreadStateException. getLooper blocks until the thread has prepared its looper, so
     * requestImageList runs on the worker thread.
     */
    public void checkStartupImageWithServer(){
       
        mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mHandler.post(new Runnable() { 
            @Override
            public void run() { 
                requestImageList();
            }
          });

    }
    
    private String imageFilePath(){
        // The trailing slash lets a bare file name be appended directly to form a download path.
        return "/data/data/" + mTvMainActivity.getPackageName() + "/startup_image/";
    }
    
    /**
     * Deletes each file in the image folder whose name does not occur as a substring of any URL in
     * mImageList, so mImageList must be filled first. Because the match is by substring, a local
     * file a.jpg is kept while a listed URL ends in banana.jpg.
     */
    private void deleteUselessImage(){
        File file = new File(mImageFilePath);
        File[] array = file.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read.
        if (array == null) {
            return; // no folder yet
        }
        Log.i(TAG, "deleteUselessImage(): mImageList" + mImageList.toString());
        for(int i=0,j = array.length; i < j; i++){
            boolean should_del = true;
            int k = mImageList.length;

            String name = array[i].getName();
            Log.i(TAG, "deleteUselessImage(): local image" + array[i].toString());
            for(int m = 0; m < k; m++){
                if(mImageList[m].indexOf(name)>= 0){
                    should_del = false;
                    break;
                }
            }
            
            if(should_del){

                array[i].delete();
            }
        }
    }
    
    private void requestImageList(){
        try{
            String launchername = CurrentAppVersion.getLauncherVerName(mTvMainActivity.getActualActivity()); 
            // The market code is the third dot-separated part of the launcher version name. A name
            // with fewer than three parts throws here, and the catch below logs it with no flags
            // set.
            String string_list[] = launchername.split("\\.");
            Log.i(TAG, "requestImageList(): string_list = " + string_list.toString());
            String market_code = string_list[2];
            String uri = "http://service.vendor.example/v1/ad/getAddPlanByVendor.php?vendor=" + market_code;
            Log.i(TAG, "requestImageList(): marketcode = " + market_code);

            String image_json = HttpCommunication.getFileStringFromServerNoCache(uri); 
            JSONArray imgList;
            JSONObject jsonObj;
            Log.i(TAG, "requestImageList():" + image_json);
            jsonObj = new JSONObject(image_json);
            int status = jsonObj.getInt("status");
            // Any other status leaves all three flags false, so the worker looper is not quit.
            if(status == 0){
                imgList = jsonObj.getJSONArray("info");
                JSONArray usedImageList = new JSONArray();
                int length = imgList.length();
                long cur_time = mCurTime.getTime();
                long gap;
                long closest_gap = -1;
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ArrayList<String> future_img_list = new ArrayList<String>();

                int closest_index = -1;
                // Keep the images that start in the future, plus the first one that has already started.
                for (int i = 0; i<length; i++){
                    JSONObject imgItem = imgList.getJSONObject(i);
                    String aim_time_str = imgItem.getString("starttime");
                    Date date = dateformat.parse(aim_time_str);
                    long aim_time = date.getTime();
                    // Entries starting at or after the construction time are kept. The first entry
                    // that has already started is recorded, and the loop stops there, so later
                    // entries are never examined. For now 12:00 and entries 14:00, 13:00, 11:00,
                    // 10:00, the kept entries are 14:00, 13:00 and 11:00.
                    if(cur_time - aim_time <= 0){
                        future_img_list.add(imgItem.getString("image"));
                        usedImageList.put(imgItem);
                    }else{
                        gap = cur_time - aim_time;
                        // Because of the break, this runs at most once, so closest_index is simply
                        // the first started entry.
                        if(closest_index <0 || gap < closest_gap){
                            closest_index = i;
                        }
                        break;
                    }
                }

                if(closest_index >= 0){
                    future_img_list.add(imgList.getJSONObject(closest_index).getString("image"));
                    usedImageList.put(imgList.getJSONObject(closest_index));
                }
                mEffectiveImgJsonList = usedImageList;
                // Prunes stale preferences and requests the downloads before the file sweep below.
                // mImageList gets the same URLs as usedImageList, in the same order.
                updateLocalImageList(usedImageList);
                Log.i(TAG, "requestImageList(): usedImageList" + usedImageList.toString());

                int arr_size = future_img_list.size();

                mImageList = future_img_list.toArray(new String[arr_size]);

                deleteUselessImage();

                mDeleteUselessImgFinished = true;

                judgeTaskFinished();
            }
        }catch (Exception e){
            // Network, JSON, date-parse and preference-key errors all land here at whatever step
            // they reached, and flags not yet set stay false.
            Log.e(TAG, "Download image list error");
        }
    }
    
    private void judgeTaskFinished(){
        // Only a call that sees all three flags set posts the quit, and the quit runs on the main
        // thread rather than on the worker itself.
        boolean AllFinished = mUpdatePrefsFinished && mDownloadImgFinished && mDeleteUselessImgFinished;
        
        
        if(AllFinished){
            Log.i(TAG, "quit thread handler");
            mMainThreadHandler.post(new Runnable() { 
                @Override
                public void run() { 
                    mHandlerThread.getLooper().quit();
                }
            });
        }
    }
    
    /**
     * key is the start time in milliseconds as a string and becomes the preference key once the
     * file is saved. Each of the three outcomes below, rejected name, done or error, increments
     * mFinishedDownloadTask.
     */
    private void downloadImage(String key, String url, String img_log_id){
        Log.i(TAG, "downloadImage():" + "key:" + key + "  url: " + url);
        final String image_url = url;
        final String time = key;
        String image_name = getImageNameFromUrl(image_url);
        final String path = mImageFilePath + image_name;
        final String image_log_id = img_log_id;
        // The result is only logged; the download proceeds either way.
        boolean writeable = DiskIOUtils.isWriteable(mImageFilePath);
        Log.i(TAG, "downloadImage():writeable:" + writeable);

        // Rejects names that resolve outside the folder. For example, a URL ending in /.. gives
        // the name .., whose canonical path is the folder's parent. A rejected entry still counts
        // as finished, so download completion can be reached.
        if (!isInsideImageFolder(path)) {
            Log.i(TAG, "downloadImage(): invalid image name " + image_name);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFinishedDownloadTask ++;
                    if(mFinishedDownloadTask == mSendDownloadTask){
                        mDownloadImgFinished = true;
                        judgeTaskFinished();
                    }
                }
            });
            return;
        }
        
        Log.i(TAG, "downloadImage():path:" + path);
        // The download is started from the main thread.
        mMainThreadHandler.post(new Runnable() { 
            @Override
            public void run() { 
                new HttpDownload(image_url, path,
                        new HttpDownload.StatusCallback() {

                            @Override
                            public void onProgress(double percent) {
                                Log.i(TAG, "startup image downloading");
                            }

                            @Override
                            public void onDone() {
                                Log.i(TAG, "startup image download done");
                                // A time key and its _id are stored only after the download
                                // reports done, so init never sees an entry for a download that
                                // failed.
                                saveDateToSharedpreference(time, path, image_log_id);
                                mFinishedDownloadTask ++;
                                if(mFinishedDownloadTask == mSendDownloadTask){
                                    mDownloadImgFinished = true;
                                    judgeTaskFinished();
                                }
                            }

                            @Override
                            public void onError(int errorCode) {
                                Log.i(TAG, "startup image download error, error_code=" + errorCode);
                                // Removes any partial file left at the target path.
                                DiskIOUtils.deleteFileOrDir(path);
                                
                                mFinishedDownloadTask ++;
                                if(mFinishedDownloadTask == mSendDownloadTask){
                                    mDownloadImgFinished = true;
                                    judgeTaskFinished();
                                }
                            }
                        });
            }
        }
        );
    }

    /**
     * An entry is kept only when a stored time key equals an item's start time in milliseconds and
     * the stored file name equals the last segment of the item's URL. Every other time key is
     * removed along with its _id partner, and every item left without a match is downloaded.
     */
    private void updateLocalImageList(JSONArray imgList){
        Log.i(TAG, "updateLocalImageList():");

        final Map<String,?> map = mSharedPreferences.getAll();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curdate = mCurTime;
        int length = imgList.length();
        long cur_time = curdate.getTime();
        long aim_time;
        //key: index into imgList
        Map<String, Integer> image_map = new HashMap<String, Integer>();

        // image_map starts with every index as a string key, and matched indices are removed
        // below. For three items where only item 1 is already stored, it ends as {0, 2}, and two
        // downloads are requested.
        for(int m = 0; m < length; m++){
            image_map.put(String.valueOf(m), m);}

        //delete useless key
        for(String key: map.keySet()){
            // Skips the companion log-ID keys. Every other key must be a decimal millisecond time,
            // because Long.parseLong throws otherwise, and that exception propagates to
            // requestImageList's catch.
            if(key.indexOf("id") >= 0){
                continue;
            }
            long local_time = Long.parseLong(key);
            String path = (String) map.get(key);
            String local_img_name = getImageNameFromPath(path);
            boolean should_delete = true;
            for(int i = 0; i<length; i++){
                // An item that fails to parse matches nothing, so a stored entry that only it
                // could match is deleted.
                try{
                    JSONObject image_item = imgList.getJSONObject(i);
                    String start_date = image_item.getString("starttime");
                    String image_url = image_item.getString("image");
                    String image_name = getImageNameFromUrl(image_url);
                    aim_time= dateformat.parse(start_date).getTime();
                    if(aim_time == local_time && local_img_name.equals(image_name)){
                        should_delete = false;
                        image_map.remove(String.valueOf(i));
                        break;
                    }
                }catch (Exception e){
                }
            }
            if(should_delete){
                deleteSharedpreferenece(key);
                String key_id = key+"_id";
                deleteSharedpreferenece(key_id);
            }
        }
        Log.i(TAG, "updateLocalImageList():updated map = " + map.toString());
        // Must be set before downloadImage is called, because the completion handlers compare the
        // finished count against it.
        mSendDownloadTask = image_map.size();

        Log.i(TAG, "updateLocalImageList():downloadtask = " + mSendDownloadTask);
        if(mSendDownloadTask == 0){
            mDownloadImgFinished = true;
            judgeTaskFinished();
        }else{
            for(String key: image_map.keySet()){
                int index = image_map.get(key);
                try{
                    JSONObject image_item = imgList.getJSONObject(index);
                    String start_date = image_item.getString("starttime");
                    String image_url = image_item.getString("image");
                    String image_log_id = image_item.getString("id");
                    Log.i(TAG, "updateLocalImageList(): image_log_id = " + image_log_id);
                    // Uses the same millisecond string format that getMatchedTime parses back.
                    String key2 = String.valueOf(dateformat.parse(start_date).getTime());
                    Log.i(TAG, "updateLocalImageList():start download " + image_map.toString());
                    downloadImage(key2, image_url, image_log_id);
                }catch (Exception e){
                    Log.i(TAG, "updateLocalImageList(): failure");
                }                
            }
        }

        // The prune step reports done only after every download has been requested.
        mUpdatePrefsFinished = true;
        judgeTaskFinished();

    }
    
    
 
    /**
     * Canonical forms resolve . and .. segments and symbolic links before the file's direct parent
     * is compared with the image folder; an IOException counts as outside.
     */
    private boolean isInsideImageFolder(String path){
        try{
            File base = new File(mImageFilePath).getCanonicalFile();
            File parent = new File(path).getCanonicalFile().getParentFile();
            return base.equals(parent);
        }catch (IOException e){
            return false;
        }
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none.
     */
    private String getImageNameFromPath(String path){
        String array[] = path.split("/");
        String file_name = array[array.length-1]; 
        return file_name;
    }

    private String getImageNameFromUrl(String url){
        String array[] = url.split("/");
        String file_name = array[array.length-1]; 
        return file_name;

    }
    
    /**
     * Writes the path under the time key and the log ID under the _id key in one synchronous
     * commit, so both appear together.
     */
    private void saveDateToSharedpreference(String key, String value, String img_log_id){
        Log.i(TAG, "saveDateToSharedpreference():" + img_log_id);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.putString(key + "_id", img_log_id);

        editor.commit();
    }
    
    /**
     * Removes a single key; callers remove the _id partner with a second call.
     */
    private void deleteSharedpreferenece(String key){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns an empty string when the key is absent.
     */
    private String getImagePath(String key){
        
        String image_path = mSharedPreferences.getString(key, "");
        Log.i(TAG, "getImagePath():" + image_path);
      
        return image_path;

    }
    private String getImageId(String key){

        String new_key = key+"_id";
        String  image_id = mSharedPreferences.getString(new_key, "");
        Log.i(TAG, "getImageId" + image_id);
        return image_id;
    }

    /**
     * Returns the latest stored time at or before construction time, or the empty string when
     * there is none. For construction time 1000 and keys 400, 900, 1200: 400 has gap 600 and is
     * taken; 900 has gap 100, less than 1000 minus 400, and replaces it; 1200 is in the future and
     * skipped. The result is "900".
     */
    private String getMatchedTime(){
        Map<String,?> map = mSharedPreferences.getAll();  
        Log.i(TAG, "getMatchedTime():map:" + map.toString());
        long curdate = mCurTime.getTime();
        long closest_time = -1;
        long compare_time;
        // Pick the latest stored start time that is not in the future.
        for(String key: map.keySet()){
            Log.i(TAG, "getMatchedTime():" + key);
            if(key.indexOf("id") >= 0){
                continue;
            }
            long key2 = Long.parseLong(key);
            Log.i(TAG, "getMatchedTime(): long " + key2);
            long gap = curdate - key2;
            if(gap >= 0){
                compare_time = curdate - closest_time;
                if(closest_time < 0 || gap < compare_time){
                    closest_time = key2;
                }
            }
        }
        
        String needed_key = "";
  
        if(closest_time != -1){

            Log.i(TAG, "getMatchedTime():3");
            needed_key = Long.toString(closest_time);
        }
        return needed_key;

    }

    /**
     * Picks the cover in priority order: the quit-game tip when the dyload_info flag game_start is
     * 1, then the file at img_path, then the file named by the default-path preference, and
     * finally the bundled startup_image drawable.
     */
    public void showEnterCover(final String img_path) {
        Log.i(TAG, "showEnterCover():");
        FrameLayout mStartupScreen = (FrameLayout)mTvMainActivity.findViewById(R.id.startup_screen);
        SurfaceView sv = new SurfaceView(mTvMainActivity.getActualActivity());
        mStartupScreen.addView(sv, new LinearLayout.LayoutParams(0, 0));
        
        boolean isStartupImageReady = false;
        String image_path = null;   
        String def_img_path = null;
        
        CurrentAppVersion.getVerName(mTvMainActivity.getActualActivity());
        FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
        
        if (mPrefs!=null&&mPrefs.getInt("game_start", 0)==1) {
            mImageResourceManager.loadImage(image_container, R.drawable.tips_game_quit);

            isStartupImageReady = true;
             
            Log.d(TAG,"dbg:exit_game_start_seldanix:"+isStartupImageReady + "game_start=" + mPrefs.getInt("game_start",0));
        }
                     
        if (!isStartupImageReady) {
            image_path = img_path;
            if (DiskIOUtils.isFileExist(image_path)) {
                mImageResourceManager.loadImageFromFile(
                        image_container, image_path);
                isStartupImageReady = true;
            }
        }
        
        if (!isStartupImageReady) { 
            //load default path from shared prefs
            def_img_path = mPrefs != null ? mPrefs.getString(startup_image_defpath, null) : null;
            image_path = def_img_path;
            if(DiskIOUtils.isFileExist(image_path)) {
                mImageResourceManager.loadImageFromFile(image_container, image_path);
            } else {
                //load default one
                mImageResourceManager.loadImage(image_container, R.drawable.startup_image);
            }
        }

        mStartupScreen.setVisibility(View.VISIBLE);
        
        // Logs only when a scheduled image was shown. The game tip leaves image_path null, and the
        // default fallback makes image_path equal def_img_path, so neither case logs; an empty log
        // ID also disables logging.
        if(image_path != null && !image_path.equals(def_img_path) && !"".equals(mImageLogID)){
            mShouldSendLog = true;
        }else{
            mShouldSendLog = false;    
        }

        // Reset so a page-loaded signal from before this call cannot close the new cover.
        mStartupHtmlReady = false;

        mStartTime = System.currentTimeMillis();

        // This delayed check closes the cover when the page loaded before the showing time ended;
        // startupMainpageLoadDone covers the opposite order.
        mMainThreadHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                tryCloseEnterCover();
            }
        }, mStartupScreenShowingTime);

        mIsShowing = true;
    }

    public void startupMainpageLoadDone(){
        
      // If the showing time has already passed, the call below closes the cover now; otherwise the
      // delayed check from showEnterCover will.
      mStartupHtmlReady = true;
      
      //如果时间已到，将启动cover去掉
      tryCloseEnterCover();
        
    }
 

    /**
     * Reached from both the delayed check and the page-loaded signal; mIsShowing makes sure the
     * close steps run only once.
     */
    public void tryCloseEnterCover() {
    	
    	boolean is_ready_to_close_enter_cover = canCloseEnterCover();

        if (is_ready_to_close_enter_cover && mIsShowing){

		  mTvMainActivity.setActiviyIsReadyToUse();
            
		  FrameLayout mStartupScreen = 
		            (FrameLayout)mTvMainActivity.findViewById(R.id.startup_screen);
		  mStartupScreen.setVisibility(View.GONE);
		  
		  // Release the image bitmap memory to save memory 
			FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
			mImageResourceManager.unloadImage(image_container);
		  
		  if(mPrefs!= null){
			SharedPreferences.Editor mEditor = mPrefs.edit();
			// Clears the flag so the quit-game tip appears only on the first cover after
			// game_start was set.
			mEditor.putInt("game_start", 0);
			mEditor.commit();
		  }
		  Log.i("StartUpTimeStamp","StartupScreenControl::closeEnterCover() timestamp(msec): " + SystemClock.elapsedRealtime());

		  mIsShowing = false;
		  if(mShouldSendLog){
				long end_time = System.currentTimeMillis();
				// Whole seconds, truncated: 3400 ms gives 3.
				mImageDuration = (int) ((end_time - mStartTime)/1000);
                requestLocation();
             
		  }
		}
    }
    
    
    /**
     * The display log is sent from the location callback, not here, so it waits for the location
     * result.
     */
    private void requestLocation() {
		BaiduLoc mBaiduLoc = BaiduLoc.getInstance(mTvMainActivity.getActualActivity());
		mBaiduLoc.startLocating_Java(new startLogCallBack());
    }

    /**
     * Expects a JSON message with province and city fields and sends the display log with the
     * duration, the image log ID and province/city. A message missing either field is dropped by
     * the empty catch, and no log is sent.
     */
    class startLogCallBack implements BaiduLoc.BaiduLocCallBack {

		@Override
		public void BaiduLocMessage(String baiduLocMessage) {
			try{
				JSONObject loction = new JSONObject(baiduLocMessage);
				String city = loction.getString("city");
				String province = loction.getString("province");
				String location_info = province+"/"+city;
				UserLog.packUserLogMessage(69, mImageDuration, mImageLogID, location_info, "", true);
				Log.i(TAG, "SendLog:" + mImageDuration + " " + mImageLogID + " " + location_info);
			}catch (Exception e){
			}
		}
   
    }

    /**
     * For market codes 91 and 96, the cover also stays until LefantFreeTvController reports valid.
     * Otherwise, closing needs the page-loaded flag, a started timer, and elapsed time greater
     * than the showing time minus 100 ms. With 3000 ms configured, a delayed check firing a little
     * early at 2950 ms still passes, because 2950 is greater than 2900.
     */
    private boolean canCloseEnterCover() {

		// 增加更严格的判断
		int mcode = CurrentAppVersion.getMarketCode(mTvMainActivity
				.getActualActivity());
		if (mcode == 91 || mcode == 96) {

			// 判断是否取到配置的值
			if (!LefantFreeTvController.isValid()) {
				Log.e(TAG,
						"canCloseEnterCover() Lefant valid check is failed");
				return false;
			}
		}

		Log.i(TAG, "canCloseEnterCover() try to close enter cover.");
		// mStartTime of 0 means showEnterCover has not run yet.
		if (!mStartupHtmlReady || mStartTime == 0) {
			return false;
		}
    	
        if((System.currentTimeMillis() - mStartTime) <= (mStartupScreenShowingTime - 100)) {
            return false;
        }
    	
    	return true;
    	
    }
}
