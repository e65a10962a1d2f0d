/*
 * Shows a full-screen digital clock over a frame animation, with an ad banner and the screen kept
 * on, and lets the user set the alarm time and open other screens. Settings live in the private
 * "pref" SharedPreferences: Color_set and Page_set read the clock color and animation, while the
 * time picker writes time_string, mHour and mMinute for AlarmService_Service. Several paths reset
 * the play flag pflg to off. A menu button dialog and the options menu offer the same three
 * actions. Calling finish only asks for confirmation; OK cancels the alarm PendingIntent and
 * closes through appEnd.
 */
package tv.iam.magicalwatch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements SensorEventListener
{
    private TextView mDateDisplay;
    private TextView mTextView;
    private int mYear;
  	private MediaPlayer player;
    private int mMonth;
    private int mDay;
    private ImageView mImageView;
	SharedPreferences sharedPreferences;

	// メニューID
	private static final int MENU_ID_MENU1 = 2;
	/**
	 * Id of the exit confirmation built in onCreateDialog; id 0 is the time picker.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 100;
	private static final int MENU_ID_MENU2 = 3;
	private static final int MENU_ID_MENU3 = 4;
	private static final int MENU_ID_MENU4 = 5;
    private static final int MENU_ID_MENU5 = 6;
    /**
     * Starts AlarmService_Service; built in onCreate and cancelled through AlarmManager when the
     * exit dialog's OK is pressed.
     */
    private PendingIntent mAlarmSender;
	
	// リクエストコード
	private static final int REQUEST_CODE = 1;
	private static final int REQUEST_CODE1 = 11;
	private static final int REQUEST_CODE2 = 2;
	private static final int REQUEST_CODE3 = 3;
	private boolean visible = true;
	private DigitalClock DigitalClock1;
	private MediaRecorder mRecorder;
    // 録音中かどうか
    private boolean isRecording = false;
	private AnimationDrawable frameAnimation;
    private Bitmap mBitmap = null;
    private ImageView ImageViewb;
	private SharedPreferences sp;
	private SensorManager mSensorManager;
	private int cx = 0;
	private int cx2 = 0;
	/**
	 * Count of accelerometer readings above the shake threshold; only ShakeDiterm changes it.
	 */
	private int val = 0;
	private TextView mTimeDisplay;
	/**
	 * Set from the clock when the time action is chosen and from the picker in onTimeSet;
	 * onPrepareDialog reads its own values from prefs instead.
	 */
	private int mHour;
	private int mMinute;

	protected void onCreate(Bundle savedInstanceState)
    {
		
	
        super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    
	    // アプリのタイトルを非表示にする
	    this.requestWindowFeature( Window.FEATURE_NO_TITLE );
	    // FULLSCREENに設定
	    getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// Keeps the screen from sleeping while the clock is shown.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
      // メニューボタン
      final Button b1; // メニューボタン
		// Opens a list dialog whose item index selects the time picker, the settings screen or the
		// links screen.
		b1 = (Button) this.findViewById(R.id.menubtn);
		b1.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
					final CharSequence[] items = {
			    	"アラーム時刻設定",
			    	"アラーム設定",
			    	"関連リンク",
			    };
					
			    AlertDialog.Builder alertDlg = new AlertDialog.Builder(MainActivity.this);
			    alertDlg.setTitle("MENU");
			    alertDlg.setItems(items, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int item) {
			        if (item == 0) {
						//アラーム時刻設定
			            Log.d("AlertDialog", "1を選択");
			        		// The picker's shown time comes from onPrepareDialog, which reads the
			        		// saved mHour and mMinute prefs (0:00 before any save), not from the
			        		// clock values read below.
			        		MainActivity.this.showDialog(0);	        		
			        		
			        		
			        		
			        		final Calendar c = Calendar.getInstance();
			        		        		
			        		//現在の年、月、日、分を取得する
			        		mYear = c.get(Calendar.YEAR);
			        		mMonth = c.get(Calendar.MONTH);
			        		mDay = c.get(Calendar.DAY_OF_MONTH);
			        		mHour = c.get(Calendar.HOUR_OF_DAY);
			        		mMinute = c.get(Calendar.MINUTE);
			        		
					        SharedPreferences pref =
		                        MainActivity.this.getSharedPreferences("pref", MODE_PRIVATE);
	                        Editor e = pref.edit();
	                        // Clearing pflg lets the next alarm ring even if an earlier playback
	                        // left it on.
	                        e.putString("pflg", "off");
	                        e.commit();

			                } else if ( item == 1){
							//アラーム設定
			                    Log.d("AlertDialog", "2を選択");
					    	Intent intent3 = new Intent();				 
					    	intent3.setClassName("tv.iam.magicalwatch", "tv.iam.magicalwatch.NextActivity");					 
					    	// The result returns to onActivityResult, which reapplies the clock
					    	// color and animation.
					    	startActivityForResult(intent3, REQUEST_CODE2);
					    	
			                } else if ( item == 2) {
							//関連リンク
			                    Log.d("AlertDialog", "3を選択");
                                Intent intent4 = new Intent(MainActivity.this, link.class);
					    	    startActivity(intent4);
					    	}
			    	}
			    }).show();
				   }
		});
        // 再生中フラグを解除
      SharedPreferences pref =
          this.getSharedPreferences("pref", MODE_PRIVATE);
    // Reset at every launch, so a flag left on by unfinished playback does not block the alarm.
    Editor e = pref.edit();
    e.putString("pflg", "off");
    e.commit();


    admob();
        // 時刻表示用DigitalClock
        DigitalClock1 = (DigitalClock) findViewById(R.id.DigitalClock);
		// 起動時無条件に色を赤にする
        DigitalClock1.setTextColor(Color.RED);
        // Overrides the red set just above when a different color is saved.
        Color_set();

        // 画像設定
        mImageView = (ImageView)findViewById(R.id.choice_image);
        Page_set();

        //アラーム用サービスを起動するPendingIntentを作成する
        mAlarmSender = PendingIntent.getService(this, 0, new Intent(this, AlarmService_Service.class), 0);

		  mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		    // 加速度センサーのリスナーとして登録
		        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		        if (sensors.size() > 0) {
		            Sensor sensor = sensors.get(0);
				    // Only the first accelerometer is used, and a device without one gets no
				    // listener.
				    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	        }


     }
    
	@Override
	protected void onDestroy() {
		// Stops accelerometer callbacks once the activity is gone.
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	// Sensor精度変更時のイベントハンドラ
	public void onAccuracyChanged(Sensor sensor, int acuracy) {
	}
	
	// Sensor値変更時のイベントハンドラ
	public void onSensorChanged(SensorEvent event) {
	    // Only accelerometer events reach the shake counter.
	    if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
	    {
	        ShakeDiterm(event);
	    }
		
	}

	
	/**
	 * 方向毎のセンサー値の絶対値の総和取得
	 * @param event
	 * @return 絶対値総和値
	 */
	private float orientSenVal(SensorEvent event)
	{	
        // 配列から各方向の値を取得
        float x = event.values[SensorManager.DATA_X];
        float y = event.values[SensorManager.DATA_Y];
        float z = event.values[SensorManager.DATA_Z];
        
        // 各方向の値の絶対値の総和を取得
        float targetVal = Math.abs(x) + Math.abs(y) + Math.abs(z);
        // At rest the sum stays near gravity, about 9.8 and at most about 17 when tilted, well
        // under the threshold of 70 in ShakeDiterm.
        return targetVal;
	}
	
	
	/**
	 * Shake判定ロジック
	 * @param event
	 * @return 基準値超えが10回を上回ったらtrue
	 */
	public boolean ShakeDiterm(SensorEvent event)
	{
		boolean ret = false;
        // 基準の揺れレベル
        float mShakeLevel = 5;
        // With level 5 the threshold is 30 + 5 * 8 = 70.
        float shakeLev = 30 + (mShakeLevel * 8);
        
        float targetValue = orientSenVal(event);
        	        
        // センサー値が基準値を上回ったかチェック
        if(targetValue > shakeLev)
        {	
        	// Readings below the threshold do not reset val, so the count spans the whole session;
        	// the 11th reading above 70 returns true and the count restarts at 0.
        	val++;
        	if(val > 10){
        	val = 0;
        	ret =true;
        	}
        }
        return ret;	
	}
	
	
	
	// 画面設定
	    public void Page_set() {
	        // An unknown gamen value keeps the view's existing background, which must still be an
	        // AnimationDrawable for the cast below.
	        sp =     this.getSharedPreferences("pref",Context.MODE_PRIVATE);
		String gamen1 = sp.getString("gamen", "");
			if (gamen1.equals("画面１")) {
	    	mImageView.setBackgroundResource(R.anim.anime0);
			}
			if (gamen1.equals("画面２")) {
		    	mImageView.setBackgroundResource(R.anim.anime01);
			}
			if (gamen1.equals("画面３")) {
		    	mImageView.setBackgroundResource(R.anim.anime02);
			}
			  if ((gamen1.equals(""))) {
		    	mImageView.setBackgroundResource(R.anim.anime0);
			  }
			frameAnimation = (AnimationDrawable) mImageView.getBackground();
			frameAnimation.start();
	    }
	
	
		    /**
		     * At most one key matches; an unrecognised value leaves the clock's current color, and
		     * an empty value means red.
		     */
		    public void Color_set() {
		String alarm_color1;
			sp =     this.getSharedPreferences("pref",Context.MODE_PRIVATE);
		    alarm_color1 = sp.getString("alarm_color", "");
		    
				  if ((alarm_color1.equals("赤"))) {
						DigitalClock1.setTextColor(Color.RED);
				  }
				  if (alarm_color1.equals("橙")) {
						DigitalClock1.setTextColor(0xffff5500);
                }
     		  if ((alarm_color1.equals("黄"))) {
						DigitalClock1.setTextColor(Color.YELLOW);
     		  }
			  if (alarm_color1.equals("緑")) {
					DigitalClock1.setTextColor(Color.GREEN);
               }
     		  if ((alarm_color1.equals("青"))) {
						DigitalClock1.setTextColor(Color.BLUE);
     		  }

			  if (alarm_color1.equals("桃")) {
					DigitalClock1.setTextColor(Color.MAGENTA);
              }
     		  if ((alarm_color1.equals("水"))) {
					DigitalClock1.setTextColor(Color.CYAN);
     		  }
			  if (alarm_color1.equals("白")) {
					DigitalClock1.setTextColor(Color.WHITE);
              }
     		  if ((alarm_color1.equals("黒"))) {
					DigitalClock1.setTextColor(Color.BLACK);
     		  } 
     		 if (alarm_color1.equals("透明")) {
					DigitalClock1.setTextColor(Color.TRANSPARENT);
             }
			  if ((alarm_color1.equals(""))) {
					DigitalClock1.setTextColor(Color.RED);
			  }

		    } 
		    
       // メニュー設定
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
          menu.add(0, MENU_ID_MENU2,   0, "アラーム時刻設定");
          menu.add(0, MENU_ID_MENU3,   0, "アラーム設定");
          menu.add(0, MENU_ID_MENU4,   0, "おすすめアプリ");
        return super.onCreateOptionsMenu(menu);
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
          // MENU_ID_MENU2 to MENU_ID_MENU4 repeat the three choices of the menu button dialog,
          // including the pflg reset before the time picker.
          switch(item.getItemId()) {
          case MENU_ID_MENU2:
    		MainActivity.this.showDialog(0);

    		final Calendar c = Calendar.getInstance();
    		        		
    		//現在の年、月、日、分を取得する
    		mYear = c.get(Calendar.YEAR);
    		mMonth = c.get(Calendar.MONTH);
    		mDay = c.get(Calendar.DAY_OF_MONTH);
    		mHour = c.get(Calendar.HOUR_OF_DAY);
    		mMinute = c.get(Calendar.MINUTE);

  	        SharedPreferences pref2 =
  	            this.getSharedPreferences("pref", MODE_PRIVATE);
	        Editor e2 = pref2.edit();
	        e2.putString("pflg", "off");
	        e2.commit();

    		
            return true;
          case MENU_ID_MENU3:
        	Intent intent3 = new Intent();				 
			intent3.setClassName("tv.iam.magicalwatch", "tv.iam.magicalwatch.NextActivity");					 
			startActivityForResult(intent3, REQUEST_CODE2);
            return true;
          case MENU_ID_MENU4:
          	Intent intent4 = new Intent(MainActivity.this, link.class);
			startActivity(intent4);
          return true;
          }
          return super.onOptionsItemSelected(item);
        
      }
      
	  /**
	   * Back presses and other finish calls only show the exit confirmation and clear pflg; the
	   * activity closes through appEnd when OK is pressed.
	   */
	  public void finish(){
	        showDialog(DIALOG_YES_NO_MESSAGE);
	        SharedPreferences pref =
	 	            this.getSharedPreferences("pref", MODE_PRIVATE);
		  			    
	        Editor e = pref.edit();
	        e.putString("pflg", "off");
	        e.commit();
	  }
	  
	  public void appEnd(){
	  // Calls Activity.finish directly, bypassing the confirmation override above.
	  super.finish();
	  }
	  


		
		// 時刻設定
	  
	 // showDialogが呼ばれるとonCreateDialogが呼ばれる
	    protected Dialog onCreateDialog(int id) {
	    	TimePickerDialog tpd = null;
	        // Runs once per id while the dialog stays cached; id 0 yields a 12-hour
	        // TimePickerDialog, DIALOG_YES_NO_MESSAGE the exit confirmation, and any other id
	        // null.
	        switch(id) {
	        case 0 :
	            // 時刻設定ダイアログを作成
	        	tpd = new TimePickerDialog(
						this,
	                    mTimeSetListener,
	                    mHour, mMinute, false);
	        	
	            break;
	        case DIALOG_YES_NO_MESSAGE:
	          return new AlertDialog.Builder(this)
	          .setTitle("終了確認")
	          .setMessage("アプリを終了しますか？")
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {

                       //アラーム停止
                       AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                       // Cancels the pending start of AlarmService_Service built in onCreate.
                       am.cancel(mAlarmSender);
                       
                       Toast.makeText(MainActivity.this, "アラーム終了", Toast.LENGTH_LONG).show();
                          SharedPreferences pref =
                              MainActivity.this.getSharedPreferences("pref", MODE_PRIVATE);
                          Editor e = pref.edit();
                          // Marks the alarm off in the shared prefs before the activity closes.
                          e.putString("alarm", "off");
                          e.commit();
                        MainActivity.this.appEnd();
                   }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                     /* User clicked Cancel */
                   }
                })
               .create();
	        }
	        return tpd;
	    }
	 
	    // 時刻変更後に呼ばれるイベントリスナー
	    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	        new TimePickerDialog.OnTimeSetListener() { 
	        public void onTimeSet(TimePicker view,
	                                   int hourOfDay, int minute) {
	            // 時刻を保存
	            mHour = hourOfDay;
	            mMinute = minute;
	            // プリファレンスに保存
	            SharedPreferences pref =
                    MainActivity.this.getSharedPreferences("pref", MODE_PRIVATE);
                Editor e = pref.edit();
                e.putString("time_string", new StringBuilder().append(mHour).append(":").append(mMinute).toString());
                e.putInt("mHour", mHour);
                e.putInt("mMinute", mMinute);
                e.commit();

	        }
	    };
		
	    // ダイアログ表示前に呼ばれる
	    protected void onPrepareDialog(int id, Dialog dialog) {
	        switch(id) {
	        case 0 :

		    	SharedPreferences sp2 =
	        	           this.getSharedPreferences("pref", MODE_PRIVATE);
				// Missing keys give 0:00; these locals shadow the fields of the same name.
				int mHour = sp2.getInt("mHour", 0);
				int mMinute = sp2.getInt("mMinute", 0);

	        	((TimePickerDialog)dialog).updateTime(mHour, mMinute);
	            break;
	        default:
	            break;
	        }
	    }
	    private static String pad(int c) {//pad:0数値を表示する時に一桁だとゼロを補う
	        // Pads single digits, so 7 gives "07" and 12 gives "12".
	        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	    }
	    
	    
	    
	    
	// 画像選択から戻った時の処理
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			 // Color and animation are reapplied after any returning activity, so changes made in
			 // NextActivity show without a restart.
			 Color_set();
		 Page_set();
		 String ex_string;
		// Only a result for REQUEST_CODE is treated as a picked image.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (mBitmap != null) {
                // Frees the previous bitmap's pixels before it is replaced.
                mBitmap.recycle();
            }
            InputStream in = null;
            try {
                Uri mediaUri = data.getData();
                // MediaStoreからInputStreamを取得
                in = getContentResolver().openInputStream(mediaUri);
                mBitmap = BitmapFactory.decodeStream(in);
                mImageView.setImageBitmap(mBitmap);
                
                // 画像URIを保存する
                  ex_string = data.getData().toString();
            	// getPreferences uses this activity's own preferences file, separate from the
            	// shared "pref" file.
            	sp =     this.getPreferences(Context.MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putString("ex_string", ex_string);
                editor.commit();
                
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // MediaStoreから取得したInputStreamは必ずクローズする
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
		}}
		    
    // admob
    public void admob(){
    	     // widget layout.XMLファイル内のLinearLayoutの定義に付けたidを使う
    	     LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
    	                 
    	     // Builds an IAB banner and adds it to the layout's admob container before loading an
    	     // ad.
    	     AdView adview = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	     layout.addView(adview);	     
    	     AdRequest adr = new AdRequest();
    	     adview.loadAd(adr);
    }                         


}
