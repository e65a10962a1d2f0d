/*
 * Runs when the service starts: it formats the current time as hour:minute and compares it with
 * the saved alarm time. If they match and pflg is not on, it plays either a recording from
 * external storage or one of the bundled tracks, as chosen by saved preferences. The choice and
 * the play flag live in the private "pref" SharedPreferences shared with MainActivity, which
 * writes time_string and resets pflg. Playback sets pflg to on, and its completion listener sets
 * it back to off. Whatever happens, onCreate ends by starting a worker thread that waits about two
 * seconds on mBinder and then calls stopSelf.
 */
package tv.iam.magicalwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.Calendar;

//設定時刻ならアラーム音を鳴らし、2秒後にサービスを終了させる
public class AlarmService_Service extends Service {
    /**
     * Fetched in onCreate; onDestroy cancels the notification keyed by the alarm_service_started
     * string id, the same id showNotification posts under.
     */
    NotificationManager mNM;
    /**
     * Holds the current playback; each branch of onCreate replaces it with MediaPlayer.create, and
     * stopSound releases and clears it.
     */
    private MediaPlayer player = null;
	private SharedPreferences sp;
    /**
     * Runs on the worker thread started at the end of onCreate, blocking about two seconds before
     * stopping the service; mBinder serves only as the monitor it waits on.
     */
    Runnable mTask = new Runnable() {
        public void run() {
            long endTime = System.currentTimeMillis()
                         + 2 * 1000;
            // The remaining time is recomputed on each pass because wait() can return early, and is
            // at least 1 ms because wait(0) would wait with no timeout. Any
            // exception from wait() is ignored, and the loop just checks the clock again.
            while (System.currentTimeMillis() < endTime) {
                synchronized (mBinder) {
                    try {
                        mBinder.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    } catch (Exception e) {
                    }
                }
            }
            // サービスを終了させる
            AlarmService_Service.this.stopSelf();
        }
    };

    /**
     * Returned from onBind and also the monitor mTask waits on; onTransact defers to the default
     * Binder handling.
     */
    private final IBinder mBinder = new Binder() { 
        @Override 
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flag) throws RemoteException { 
            return super.onTransact(code, data, reply, flag); 
        }
    };

    //サービスを起動した時の処理
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		long currentTime = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		
		// 現在時刻を24時間表記の「時:分」文字列にする
		String timeStr;
		// Calendar.HOUR runs 0 to 11, so adding 12 for PM gives 24-hour form; minutes are not
		// padded, so 2:05 PM gives "14:5" and 12:30 PM gives "12:30", the same form MainActivity
		// writes into time_string.
		if (c.get(Calendar.AM_PM) == Calendar.PM) {
			timeStr = new StringBuilder().append(12 + c.get(Calendar.HOUR)).append(":").append(c.get(Calendar.MINUTE)).toString();
		} else {
			timeStr = new StringBuilder().append(c.get(Calendar.HOUR)).append(":").append(c.get(Calendar.MINUTE)).toString();
		}
        // Shared with MainActivity: time_string is the alarm time and pflg marks playback in
        // progress.
        sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
		String set_time = sp.getString("time_string","");
		String plflg = sp.getString("pflg", "");
		// 設定時刻と一致し、まだ再生中でなければ鳴らす
		if ((timeStr.equals(set_time)) && (!plflg.equals("on"))){	
		
		

	        //MediaPlayerが既に存在する場合
	        if(player != null){
	            //音声出力を停止
	            player.stop();
	        }
	    // Every branch starts playback from position 0.
	    int seek = 0;
	    
	    // The recording lives at mousou2/t.3gp under external storage; the folder is created if
	    // absent, and the mkdir result is not checked.
	    File path = Environment.getExternalStorageDirectory();
	    File dir = new File(path, "mousou2");
	    if (!dir.exists()) {
	      dir.mkdir();
	    }
	    File file = new File(dir, "t.3gp");
	    Uri r = Uri.fromFile(file);
	    
	    sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
	    // alarm_set0 picks the source: "off" plays the recording, "on" the bundled track named by
	    // alarm_set, and empty the bundled track named by imgname; any other value plays nothing,
	    // but the service still stops after its wait.
	    String alarm_set0 = sp.getString("alarm_set0", "");

	   //オリジナルの音楽が選択されてたら
	    
		    if(alarm_set0.equals("off")){
		    	 String filepath = new File(dir, "t.3gp").getAbsolutePath();
	
		    	// A missing recording leaves pflg untouched, and nothing plays.
		    	if (!new File(filepath).exists()) {
		    		//エラー処理は特になし
		    	
			    }else{
			    	
			    	
					sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
					Editor e = sp.edit();
					// pflg goes on before playback, so a later start of this service within the
					// same minute sees the flag and skips; the completion listener sets it back to
					// off.
					e.putString("pflg", "on");
					e.commit();

			        player = MediaPlayer.create(this, r);
			        // create returns null when the recording cannot be played.
			        if (player != null) {
			        // On completion the player is stopped and released and pflg is cleared, which
			        // lets the next matching start ring again.
			        player.setOnCompletionListener(new OnCompletionListener() {
						
						public void onCompletion(MediaPlayer player) {
							player.stop();
							player.release();
							sp = AlarmService_Service.this.getSharedPreferences("pref",Context.MODE_PRIVATE);
							Editor e = sp.edit();
							e.putString("pflg", "off");
							e.commit();
							
							
						}
					});
			        player.seekTo(seek);
			        player.start();
			        }
			    }
		    }
	    
	    
	    
	    
	    
	    
		 if(alarm_set0.equals("on")){
		        sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
				String alarm_set = sp.getString("alarm_set", "");
				
		      	      // Each sample key maps to one raw track; an empty alarm_set falls back to
		      	      // the same track as sample2.
		      	      if (alarm_set.equals("sample1")) {
		      	    	  player = MediaPlayer.create(this, R.raw.taketatsu);
				       }	
				      if (alarm_set.equals("sample2")) {
				    		    player = MediaPlayer.create(this, R.raw.ruta);
				      }
				     if (alarm_set.equals("sample3")) {
				    		    player = MediaPlayer.create(this, R.raw.horikawa);
				      }
				     if (alarm_set.equals("sample4")) {
				    		    player = MediaPlayer.create(this, R.raw.volte);
				      }
					 if ((alarm_set.equals(""))) {
			    		    player = MediaPlayer.create(this, R.raw.ruta);
					 }
				   
			    	sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
					Editor e = sp.edit();
					e.putString("pflg", "on");
					e.commit();

		    
	                // Same completion handling as the recording branch: release the player and
	                // clear pflg.
	                player.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.stop();
						player.release();
						sp = AlarmService_Service.this.getSharedPreferences("pref",Context.MODE_PRIVATE);
						Editor e = sp.edit();
						e.putString("pflg", "off");
						e.commit();
						
					}
				});
	                player.seekTo(seek);
	                player.start();
	 }	
		 
		 
		 
		 
		 
		 
		 
		 
		 
		  // An empty alarm_set0 reads the track choice from imgname instead, with the same four
		  // keys and the same fallback.
		  if(alarm_set0.equals("")){
		      	  sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
		         String imgname = sp.getString("imgname", "");
		      	      if (imgname.equals("sample1")) {
		      	    	  player = MediaPlayer.create(this, R.raw.taketatsu);
				       }	
				      if (imgname.equals("sample2")) {
				    		    player = MediaPlayer.create(this, R.raw.ruta);
				      }
				     if (imgname.equals("sample3")) {
				    		    player = MediaPlayer.create(this, R.raw.horikawa);
				      }
				     if (imgname.equals("sample4")) {
				    		    player = MediaPlayer.create(this, R.raw.volte);
				      }
					 if ((imgname.equals(""))) {
			    		    player = MediaPlayer.create(this, R.raw.ruta);
					 }
				   
			    	sp = this.getSharedPreferences("pref",Context.MODE_PRIVATE);
					Editor e = sp.edit();
					e.putString("pflg", "on");
					e.commit();

		    
	                player.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.stop();
						player.release();
						sp = AlarmService_Service.this.getSharedPreferences("pref",Context.MODE_PRIVATE);
						Editor e = sp.edit();
						e.putString("pflg", "off");
						e.commit();
						
					}
				});
	                player.seekTo(seek);
	                player.start();
	 }
		}


      // Start up the thread running the service.  Note that we create a
      // separate thread because the service normally runs in the process's
      // main thread, which we don't want to block.
      Thread thr = new Thread(null, mTask, "AlarmService_Service");
      // The thread starts whether or not anything played, so every start of the service ends with
      // stopSelf about two seconds later.
      thr.start();
    }

    //音を停止する
    public void stopSound() {
        // Clearing the listener before release keeps onCompletion from running and resetting pflg;
        // setting player to null makes a second call do nothing, and any exception is swallowed.
        try {
            if (player != null) {
                player.stop();
                player.setOnCompletionListener(null);
                player.release();
                player = null;
            }
        }catch(Exception e) {
        }
    }
    //サービスが終了した時の処理
    @Override
    public void onDestroy() {
        // 通知を表示させない
        mNM.cancel(R.string.alarm_service_started);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //通知を表示する場合
    private void showNotification() {
        // Posted under the string resource id, so the cancel in onDestroy removes it.
        CharSequence text = getText(R.string.alarm_service_started);
        Notification notification = new Notification(R.drawable.stat_sample, text, System.currentTimeMillis());
        mNM.notify(R.string.alarm_service_started, notification);
    }
}
