/*
 * Runs a settings screen for an alarm: it shows the stored alarm time, lets the user pick a colour
 * and a screen from two spinners, preview bundled sounds, record and replay a microphone clip, and
 * start or stop a repeating alarm. Choices are written to the private "pref" preferences file,
 * which is the state it shares with the rest of the program, while the purchase flags go to the
 * default preferences. Recording writes a fixed file under external storage and then copies it to
 * a timestamped name, and playback reads that fixed file. One MediaPlayer field serves both
 * previews and playback, and stopSound runs before every new player is created, so only one is
 * held at a time.
 */
package tv.iam.magicalwatch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements OnCompletionListener so that the end of playback started by onPlay_z resets the play
 * button.
 */
public class NextActivity extends Activity
                          implements MediaPlayer.OnCompletionListener
{
	/**
	 * The one player in use, or null when nothing is loaded; it is replaced only after stopSound
	 * has released the previous one.
	 */
	private MediaPlayer player ;
	private TextView d2;
	private TextView d3;
	SharedPreferences.Editor editor;
	SharedPreferences sharedPreferences;
    private MediaRecorder mRecorder;	 
    private Spinner s1;
    /**
     * flagb1 and flagb2 are the play and record button toggles, where 0 means idle and 1 means
     * active. They flip on every tap, whether or not the media call behind it succeeded.
     */
    private int flagb1;
    private int flagb2;

	private Spinner s2;
	private Spinner s3;
	/**
	 * Built once in onCreate and used by both alarm listeners; cancel only matches the
	 * PendingIntent given to setRepeating, so both must use this same one.
	 */
	private PendingIntent mAlarmSender;
	private TextView mTextView2;
	private TextView mTextView3;
	private DigitalClock DigitalClock1;
	private TextView mTextView;
    
    
    
	/**
	 * True only between a successful start in onStart_x and the next onStop_x, and guards both
	 * against running twice.
	 */
	private boolean isRecording = false;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The window feature and flags are set before setContentView, which the platform requires
        // for hiding the title bar.
        super.onCreate(savedInstanceState);
        player = null;
        setVolumeControlStream( AudioManager.STREAM_MUSIC );//音量ボタンを押すと
        requestWindowFeature(Window.FEATURE_NO_TITLE);// タイトルバーを非表示にします
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//常にバックライト点灯
    
        setContentView(R.layout.next);
        
		admob();

		flagb1 = 0;
		flagb2 = 0;
		
       mTextView2 = (TextView) findViewById(R.id.TextView02);
       mTextView3 = (TextView) findViewById(R.id.TextView03);
       
       SharedPreferences sp = getSharedPreferences("pref",MODE_PRIVATE);
       int mHour = sp.getInt("mHour", 0);
       int mMinute = sp.getInt("mMinute", 0);
       // Hour and minute default to 0 when unset, so a fresh install shows 00:00.
       mTextView3.setText(pad(mHour) + (":") + pad(mMinute));
       
       
       // アラームセレクション・スピンナー
       
       SharedPreferences sp2 = getSharedPreferences("pref",MODE_PRIVATE);
       // The empty default matches none of the labels below, leaving the spinner on its first
       // entry.
       String alarm_color = sp2.getString("alarm_color", "");
            
       s1 = (Spinner) findViewById(R.id.spinner1);

       // アラート１
       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
               this, R.array.colors, android.R.layout.simple_spinner_item);
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       s1.setAdapter(adapter);
       
       
       // Each stored label maps to a fixed position from 0 to 9, which holds only while the order
       // of R.array.colors matches these checks.
       if(alarm_color.equals("赤")){
    	   s1.setSelection(0);
       }
       if(alarm_color.equals("橙")){
    	   s1.setSelection(1);
       }
       if(alarm_color.equals("黄")){
    	   s1.setSelection(2);
       }
       if(alarm_color.equals("緑")){
    	   s1.setSelection(3);
       }
       if(alarm_color.equals("青")){
    	   s1.setSelection(4);
       }
       if(alarm_color.equals("桃")){
    	   s1.setSelection(5);
       }
       if(alarm_color.equals("水")){
    	   s1.setSelection(6);
       }
       if(alarm_color.equals("白")){
    	   s1.setSelection(7);
       }
       if(alarm_color.equals("黒")){
    	   s1.setSelection(8);
       }
       if(alarm_color.equals("透明")){
    	   s1.setSelection(9);
       }
       
       
       
	   s1.setOnItemSelectedListener(new OnItemSelectedListener(){
			 
	      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	         // The label text itself is stored rather than the position, which is why the checks
	         // above compare strings.
	         String item = (String) parent.getSelectedItem();

	         Log.v("item", item);

	         SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
			 
			 SharedPreferences.Editor e = pref.edit(); 
	         e.putString("alarm_color",item);
	         e.commit();

	      }
	 
	      public void onNothingSelected(AdapterView<?> arg0) {
	      }
	 
	   });
       
       
       
       // アラーム画面セレクション2
       SharedPreferences sp4 = getSharedPreferences("pref",MODE_PRIVATE);
       // Same scheme as the colour spinner, with three labels mapped to positions 0 to 2 of
       // R.array.pages and written under the key "gamen".
       String gamen1 = sp4.getString("gamen", "");
       
       s2 = (Spinner) findViewById(R.id.spinner2);
       ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.pages, android.R.layout.simple_spinner_item);
       adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       s2.setAdapter(adapter1);
       
       if(gamen1.equals("画面１")){
    	   s2.setSelection(0);
       }
       if(gamen1.equals("画面２")){
    	   s2.setSelection(1);
       }
       if(gamen1.equals("画面３")){
    	   s2.setSelection(2);
       }
       
	   s2.setOnItemSelectedListener(new OnItemSelectedListener(){
			 
	      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	         String item = (String) parent.getSelectedItem();
	         
	         Log.v("item", item);  

	         
	         SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
  			 SharedPreferences.Editor e = pref.edit();  
	          e.putString("gamen",item);   
	         e.commit();

	      }
	 
	      public void onNothingSelected(AdapterView<?> arg0) {
	      }
	 
	   });
	   
	   
	   
       // アラーム状態の表示

       SharedPreferences sp3 = getSharedPreferences("pref",MODE_PRIVATE);
       // Three states are shown: "off", "on", and the empty string when the key was never written;
       // any other value leaves the text view at its layout default.
       String alflg = sp3.getString("alarm", "");
       if(alflg.equals("off")){
       	mTextView2.setText("アラームＯＦＦ");
       	
       }
       if(alflg.equals("on")){
       	mTextView2.setText("アラームＯＮ");
       	
       }
       if(alflg.equals("")){
       	mTextView2.setText("アラーム未設定");
       }
       

     // PendingIntent作成（AlarmManagerに登録用）
     mAlarmSender = PendingIntent.getService(this, 0,
				new Intent(this,AlarmService_Service.class), 0);
    
        // mStartAlarmButton　アラーム起動ボタン
		Button button = (Button)findViewById(R.id.alarm_set);
		// The listeners are fields assigned when the activity object is constructed, so they
		// already exist when onCreate attaches them here.
		button.setOnClickListener(mStartAlarmListener);

	    //mStopAlarmButton　アラーム停止ボタン
    	Button button1 = (Button)findViewById(R.id.alarm_stop);
    	button1.setOnClickListener(mStopAlarmListener);
    	
	}
	
	/**
	 * Zero-pads to two digits, so 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int c) {
	  if (c >= 10)
	    return String.valueOf(c);
	  else
	    return "0" + String.valueOf(c);
	}	

		
	/**
	 * Record button handler, where flagb2 decides whether this tap starts or stops. onStop_x does
	 * nothing when no recording is running, so a tap after a failed start only resets the label
	 * and icon.
	 */
	public void onStartButton(View view){
		d2 = (TextView)findViewById(R.id.ch3);// id:ch3
		Button d3 = (Button)findViewById(R.id.ch1);// id:ch1
		if(flagb2 == 0){
			flagb2 = 1;
			onStart_x();
			d2.setText("録音開始");
			d3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rec_on_img2));
		}
		else if(flagb2 == 1){
			flagb2 = 0;
			onStop_x();
			d2.setText("録音終了");
			d3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rec_off_img2));
			
		}	
	}
	
	
	/**
	 * Records the microphone into mousou2/t.3gp, overwriting the previous take. MediaRecorder
	 * needs the source before the format and the encoder after it, or it throws
	 * IllegalStateException. If prepare or start fails, the recorder is released and isRecording
	 * stays false.
	 */
	public void onStart_x() {
        // Prevents a second recorder from being created while one is still running.
        if (!isRecording) {
            
        	File dir = Environment.getExternalStorageDirectory();
            File appDir = new File(dir, "mousou2");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
           
            String name = "t.3gp";
            String path = new File(appDir, name).getAbsolutePath();
        
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(path);
            try {
                mRecorder.prepare();
                mRecorder.start();
                isRecording = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mRecorder.release();
            } catch (IOException e) {
                e.printStackTrace();
                mRecorder.release();
            }
        }
    }
	
	
	/**
	 * Sound preview buttons. Each stops the current sound and calls the method that stores a
	 * sample id and plays it: ruta calls sion, horikawa calls amami and volte calls ryota.
	 */
	public void ruta (View view) {
		stopSound();
		sion();
	 }
	
	public void horikawa (View view) {
		stopSound();
		amami();
	 }
	
	public void volte (View view) {
		stopSound();
		ryota();
	 }
	
	/**
	 * Purchase flags live in the default preferences, not in "pref". kakin_on and kakin_off set
	 * BUY_FLAG to 1 or 0, and the variants ending in 1 do the same for BUY_FLAG2.
	 */
	public void kakin_on (View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BUY_FLAG", 1);    
        editor.commit();
	 }
	
	public void kakin_off (View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BUY_FLAG", 0);    
        editor.commit();
	 }
	
	public void kakin_on1 (View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BUY_FLAG2", 1);    
        editor.commit();
	 }
	
	public void kakin_off1 (View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BUY_FLAG2", 0);    
        editor.commit();
	 }
	
	
	
	
	/**
	 * Stores sample1 as both the alarm sound and the image name, marks alarm_set0 on, then
	 * previews taketatsu. The three methods below follow the same pattern with sample2 to sample4.
	 */
	public void aoi() {
		
		stopSound();
		
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
	    SharedPreferences.Editor e = pref.edit();
	    e.putString("alarm_set0", "on");
	    e.putString("alarm_set", "sample1");
	    e.putString("imgname", "sample1");
	    e.commit();

		if (player != null) {  
	        player.stop();  
	     }  
		 // MediaPlayer.create returns a player that is already prepared, so start can follow
		 // directly, and seekTo(0) makes the preview begin at the start.
		 player = MediaPlayer.create(this, R.raw.taketatsu);
		 player.seekTo(0);  
		 player.start();  
    }
	
	public void sion() {
		
		stopSound();  
		
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
	    SharedPreferences.Editor e = pref.edit();
	    e.putString("alarm_set0", "on");
	    e.putString("alarm_set", "sample2");
	    e.putString("imgname", "sample2");
	    e.commit();

		if (player != null) {  
	        player.stop();  
	     }  
		 player = MediaPlayer.create(this, R.raw.ruta);
		 player.seekTo(0);  
		 player.start();
    }
	
	public void amami() {
		
		stopSound(); 
		
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
	    SharedPreferences.Editor e = pref.edit();
	    e.putString("alarm_set0", "on");
	    e.putString("alarm_set", "sample3");
	    e.putString("imgname", "sample3");
	    e.commit();

		if (player != null) {  
	        player.stop();  
	     }  
		 player = MediaPlayer.create(this, R.raw.horikawa);   
		 player.seekTo(0);  
		 player.start();
    }
	
	public void ryota() {
		
		stopSound();  
		
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
	    SharedPreferences.Editor e = pref.edit();
	    e.putString("alarm_set0", "on");
	    e.putString("alarm_set", "sample4");
	    e.putString("imgname", "sample4");
	    e.commit();

		if (player != null) {  
	        player.stop();  
	     }  
		 player = MediaPlayer.create(this, R.raw.volte);
		 player.seekTo(0);  
		 player.start();
    }
	
	
	//録音
	public void onStop_x() {
        // Runs only if onStart_x actually started a recording.
        if (isRecording) {
            // stop throws when no audio was captured yet; the recorder is released either way.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            // The flag is cleared before the copy, so a failure below cannot leave it set.
            isRecording = false;
            
            File dir = Environment.getExternalStorageDirectory();
            File appDir = new File(dir, "mousou2");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            
           
            String name = "t.3gp";
            // Builds a timestamped copy name: at 1234567890123 ms it becomes t1234567890123.3gp.
            // Each take is kept this way, while t.3gp is overwritten by the next recording.
            String name2 = "t"+ System.currentTimeMillis()+".3gp";
            
            File soundFile = new File(appDir+"/"+name);
            
            
            Uri uri = Uri.fromFile(soundFile);
            
            
            
            stopSound();
            // Loads the new recording into player without starting it, and the next stopSound
            // releases it.
            player = MediaPlayer.create(this, uri);
            
            // 録音ファイルを時刻付きの名前でコピー
            String path = new File(appDir, name).getAbsolutePath();
            String path2 = new File(appDir, name2).getAbsolutePath();
            InputStream in = null;
            OutputStream out = null;
            try{
  	       
  	    	  in = new FileInputStream(path);
  	          out = new FileOutputStream(path2);

  	          // Copies in chunks of 102400 bytes. read returns -1 at the end of the file and
  	          // otherwise the count n, so only the bytes actually read are written.
  	          final int DEFAULT_BUFFER_SIZE = 1024 * 100;
  	          byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
  	          int n = 0;
  	          while (-1 != (n = in.read(buffer))) {
  	              out.write(buffer, 0, n);
  	          }
  	      
  	      
  	      	} catch (IllegalStateException e) {
  	                e.printStackTrace();
  	            } catch (IOException e) {
  	                e.printStackTrace();
  	            } finally {
  	                // Both streams are closed whether or not the copy failed.
  	                try {
  	                    if (in != null) in.close();
  	                    if (out != null) out.close();
  	                } catch (IOException e) {
  	                    e.printStackTrace();
  	                }
  	            }
            
            
            SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
      	    SharedPreferences.Editor e = pref.edit();
      	    // Recording and playback both write alarm_set0 as off, while the sample previews write
      	    // it as on.
      	    e.putString("alarm_set0", "off");
      	    e.commit();
            
            
        }
    }
	
	
	
	
	/**
	 * Play toggle, where flagb1 picks start or stop. onCompletion also resets flagb1 to 0, so
	 * after the clip ends the next tap starts playback again.
	 */
	public void onPlayButton(View view){
		d3 = (TextView)findViewById(R.id.ch4);// id:ch4
		Button d = (Button)findViewById(R.id.ch2);// id:ch2
		if(flagb1 == 0){
			flagb1 = 1;
			onPlay_z();
			d3.setText("録音再生");
			d.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_stop2_img2));
		}
		else if(flagb1 == 1){
			flagb1 = 0;
			onPlayStop_z();
			d3.setText("再生終了");
			d.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_img2));
			
		}
	}
	
	public void onPlay_z() {
        
		File dir = Environment.getExternalStorageDirectory();
        File appDir = new File(dir, "mousou2");
        
        if (!appDir.exists()) {
            appDir.mkdir();
        }
       
        String name = "t.3gp";
        File soundFile = new File(appDir+"/"+name);
        
        
            // When no recording exists, nothing is stopped or created, and the listener below is
            // attached to whatever player is still held, such as a preview.
            if(soundFile.exists()) {
                Uri uri = Uri.fromFile(soundFile);
                stopSound();
                // create returns null when the file cannot be played, e.g. an empty recording.
                player = MediaPlayer.create(this, uri);
                if (player != null) {
                player.seekTo(0);  
                player.start();
                }
                
                SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
          	    SharedPreferences.Editor e = pref.edit();
          	    e.putString("alarm_set0", "off");
          	    e.commit();
                
            }
        if (player != null) {
            // This listener is what makes onCompletion run when the clip ends.
            player.setOnCompletionListener(this);
        }
    }
	
	public void onPlayStop_z () {
        stopSound();
    }
	
	@Override
	protected void onDestroy() {
		// Leaving the screen ends a recording as a second tap on the record button would, and frees the player.
		onStop_x();
		stopSound();
		super.onDestroy();
	}
	
	/**
	 * Clearing the completion listener before release keeps a released player from calling
	 * onCompletion. Exceptions are ignored, and player becomes null only when every step before
	 * the assignment succeeded.
	 */
	public void stopSound() {
		try {
			if(player != null) {
				player.stop();
				player.setOnCompletionListener(null);
				player.release();
				player = null;
		    }
	    } catch(Exception e) {
	    }
	}
	
	
 	
 	//再生完了時呼ばれる(最後まで再生)
 	public void onCompletion(MediaPlayer mediaPlayer) {
 		// The second stop through onPlayStop_z finds player already null and does nothing.
 		stopSound();
 		d3 = (TextView)findViewById(R.id.ch4);// id:ch4
 		Button d = (Button)findViewById(R.id.ch2);// id:ch2
 		flagb1 = 0;
	    onPlayStop_z();
	    d3.setText("再生終了");
	    d.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_img2));
 	}
 	
 	// admob
 	public void admob() {
 		   
 		// Expects a LinearLayout with id footer in the current layout, and the banner is appended
 		// after its existing children.
 		LinearLayout linear = (LinearLayout)findViewById(R.id.footer);

 		AdView ad = new AdView(this , AdSize.BANNER , "YOUR_ADMOB_PUBLISHER_ID");
 		
 		linear.addView(ad);
 	   
 		AdRequest req = new AdRequest();
 	   
 		ad.loadAd(req);
 	}
 	
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Adds one item with id 0, and selecting it finishes the activity. Every item selection
    	// returns true as handled.
    	menu.add(0,0,0,"TOPへ戻る");
    	
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case 0:
        	finish();
    		break;
    	}
    	return true;
    }
 	
	/**
	 * Marks the alarm on and resets pflg to off. It then asks AlarmManager to start the service
	 * now and again every 1000 ms of elapsed time, waking the device if it is asleep. Tapping
	 * again replaces the earlier schedule, because the same PendingIntent is used.
	 */
	private OnClickListener mStartAlarmListener = new OnClickListener() {

        public void onClick(View v) {
	        // アラームの起動
	        mTextView2.setText("アラームＯＮ");
	        
     	    SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
			 
			 SharedPreferences.Editor e = pref.edit();  
	         e.putString("alarm", "on");
	         e.putString("pflg", "off");
	         e.commit();

			  //呼び出し時間（現在）
			  long firstTime = SystemClock.elapsedRealtime();

			  // アラームのセット
			  AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			  am.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime,
					  1000, mAlarmSender );
		}
	};
	
	/**
	 * Marks the alarm off and cancels the schedule registered with mAlarmSender.
	 */
	private OnClickListener mStopAlarmListener = new OnClickListener() {

        public void onClick(View v) {
	        // アラームの停止
	        mTextView2.setText("アラームＯＦＦ");

     	    SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
			 
			 SharedPreferences.Editor e = pref.edit();  
	         e.putString("alarm", "off");
	         e.commit();
			
	        // アラームの取り消し
	        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	        am.cancel(mAlarmSender);
        }
    };
 	
}
