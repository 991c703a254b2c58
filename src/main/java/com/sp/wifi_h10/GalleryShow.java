/*
 * Full-screen photo viewer that auto-plays a slideshow over the playlist paths passed in the
 * intent, with a gallery browse mode entered by touch or the Stop menu item. Two main-thread
 * Runnables share fields to cooperate. readPhoto polls every 200 ms and starts one LoadImages task
 * at a time for indexes queued in readStack. slideShow waits until read_active is false, shows the
 * photo at play, advances play and queues the next indexes. LoadImages writes scaled bitmaps into
 * the static imagesCache, keyed by index string, and signals mainHandler, which also draws
 * page-turn frames and stops playback; the chosen interval and effect persist in the PLAY_TIME
 * preferences.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;

public class GalleryShow extends Activity {

    /**
     * readSwap asks readPhoto to switch readStack windows; playshow is true while the slideshow
     * runs; image_entry is true while a LoadImages task is in flight, so only one runs at a time;
     * read_active is true while queued indexes may still need loading, and slideShow waits on it;
     * start turns true once the startup thread ends and gates the gallery listener.
     */
    boolean         readSwap=false,playshow=false,image_entry=false,read_active=true,start=false;
    /**
     * readStack holds two windows of three photo indexes, slots 0-2 and 3-5, with -1 marking an
     * empty or consumed slot. read_index up to read_stop is the window readPhoto drains;
     * inquire_index is the first slot of the other window, where new requests are written before a
     * swap.
     */
    int             screen_width, read_index, read_stop, inquire_index, play,
                    loop, readStack[] = new int[6], ViewWidth=0, ViewHeight=0,
                    ScreenOrientation, SlideOrientation;
    /**
     * Slideshow intervals in milliseconds; timer_sel indexes this table and timer holds the chosen
     * value. Preferences store timer_sel+1 so that 0 can mean no saved choice.
     */
    int             timertable[]={2000,3000,5000,10000,20000},
                    timer=2000,timer_sel=0;
    String          temp,sec_two,sec_three,sec_five,sec_ten,sec_twenty,
                    fade,slide,page;
    private Bitmap  bp;
    Bitmap          bm1,bm2;
    LoadImages      loadImageTask;
    private ImageAdapter ia;
    View            headView;
    TextView        headText;
    SPimageView     img;
    ImageView       iv,iv1;
    public Handler  readTimer=new Handler();
    public Handler  showTimer=new Handler();
    private GalleryExt gallery;
    PageChange      pw;
    SPClass         SP = new SPClass();
    private ViewFlipper flipper;
    /**
     * Static, so it outlives this activity instance until onDestroy clears it. Photo bitmaps are
     * keyed by playlist index as a decimal string, e.g. "7".
     */
    public static HashMap<String,Bitmap>    imagesCache = new HashMap<String,Bitmap>();
    WindowManager   wm;
    /**
     * True while pw is attached to wm, so it is added only once and removed only if attached.
     */
    boolean         pw_exist=false;
    String[]        playlist;
    /**
     * Item ids for the options menu, which onPrepareOptionsMenu rebuilds on every open.
     */
    protected static final int MENU_Play  = Menu.FIRST;
    protected static final int MENU_Stop  = Menu.FIRST+1;
    protected static final int MENU_Type  = Menu.FIRST+2;
    protected static final int MENU_Time  = Menu.FIRST+3;
    private Intent intent;

    /**
     * 0 fade, 1 slide, 2 page turn, matching the order of the Type dialog choices and the
     * PLAY_TYPE_SEL preference.
     */
    int             animation_type=0;								//播放效果

// ------------------------------------------------------------------------------------------------------------------------------
// 相冊目錄顯示
// ------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
// hide view
        headView = findViewById(R.id.RelativeLayoutHome);
        // The header with the n/total counter stays hidden while playing and is shown when
        // playback stops.
        headView.setVisibility(View.INVISIBLE);
        headText = (TextView)findViewById(R.id.textView0);
        headText.setVisibility(View.INVISIBLE);

   //首先得到DisplayMetrics对象
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;

        // The size is captured once here; every size later passed to pw comes from these two
        // values, swapped in landscape.
        setViewWidth( dm.widthPixels );
        setViewHeight( dm.heightPixels );
        ScreenOrientation = getResources().getConfiguration().orientation;

        sec_two = getResources().getText(R.string.msg_2sec).toString();
        sec_three = getResources().getText(R.string.msg_3sec).toString();
        sec_five = getResources().getText(R.string.msg_5sec).toString();
        sec_ten = getResources().getText(R.string.msg_10sec).toString();
        sec_twenty = getResources().getText(R.string.msg_20sec).toString();
        fade = getResources().getText(R.string.msg_fade).toString();
        slide = getResources().getText(R.string.msg_slide).toString();
        page = getResources().getText(R.string.msg_page).toString();

        // playlist is required, since its length is read below without a null check; position
        // selects the first photo and defaults to 0.
        playlist=getIntent().getStringArrayExtra("playlist");
        play = getIntent().getIntExtra("position", 0);

        SharedPreferences PlayTimeData = getSharedPreferences("PLAY_TIME", MODE_PRIVATE);
        timer_sel = PlayTimeData.getInt("PLAY_TIME_SEL", 0);

        // The stored value is 1-based: a stored 3 gives timer_sel 2 and timer 5000 ms. A stored 0
        // means no choice yet, so 1 is written, matching the default timer_sel 0 and 2000 ms.
        if(timer_sel != 0 ){
            timer_sel = timer_sel -1;
            timer = timertable[timer_sel];
        }else{
            PlayTimeData.edit().putInt("PLAY_TIME_SEL" , 1).commit();
        }

        animation_type = PlayTimeData.getInt("PLAY_TYPE_SEL" , 0);

        flipper=(ViewFlipper) findViewById(R.id.photoViewFlipper1);

        // Start by draining slots 0-2, with slots 3-5 as the request window.
        read_index=0;
        read_stop = 3;
        inquire_index=3;

        // With more than one photo, playback starts at once. For two photos the previous and next
        // index are the same, so only current and next are queued; otherwise previous, current and
        // next, e.g. 10 photos and play 0 give {9, 0, 1}.
        if(playlist.length>1){
            playshow=true;
            if(playlist.length==2){
                readStack[0]=play;
                readStack[1]=photoIndex(play,1);
                readStack[2]=-1;
            }
            else{
                readStack[0]=photoIndex(play,-1);
                readStack[1]=play;
                readStack[2]=photoIndex(play,1);
            }
        }
        else{
            readStack[0]=play;
            readStack[1]=-1;
            readStack[2]=-1;
        }

        gallery=(GalleryExt) findViewById(R.id.ga);
        Bitmap image;
// 非載入照片畫面圖示
        image = BitmapFactory.decodeResource(getResources(), R.drawable.photo_big);
        // This key is not a number, so the eviction loops in readPhoto never remove it.
        imagesCache.put("background_non_load", image);

// full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        iv = (ImageView) findViewById(R.id.imageView1);
        iv1 = (ImageView) findViewById(R.id.imageView2);

        // Shared output file for every load; since only one LoadImages task runs at a time, writes
        // to it do not overlap.
        temp=Environment.getExternalStorageDirectory()+"/SkyShare/OneTemp/temp.jpg";

// read photo thread 1
// 圖片讀取放在主畫面上
        p_dialog = ProgressDialog.show(GalleryShow.this, "",
                getString(R.string.msg_photoreading), true);

        // Startup worker: after 2 s it schedules readPhoto and the first slideShow tick, then
        // polls every 500 ms until readPhoto finds the first window fully cached and clears
        // read_active. On an exception it dismisses the dialog; either way start is set
        // afterwards, enabling refills from the gallery listener.
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    read_active=true;
                    // readTimer and showTimer were created with the activity on the main thread,
                    // so readPhoto and slideShow run there rather than on this worker.
                    readTimer.postDelayed(readPhoto, 100);
//          photo slide task
                    showTimer.postDelayed(slideShow, timer);
                    do{
                        Thread.sleep(500);
                    }while(read_active);
                } catch (Exception e) {
                    p_dialog.dismiss();
                }finally{
                    start=true;
                }
            }
        });
        mThread.start();

        // The adapter is given the photo count, and selecting play aligns the gallery with the
        // first slideshow photo.
        ia = new ImageAdapter(this, playlist.length);
        gallery.setAdapter(ia);
        gallery.setSelection(play);

        gallery.setVisibility(View.INVISIBLE);
        // Gallery browsing: each selection moves play and, once startup is done and there are more
        // than four photos, queues previous, current and next into the request window and asks
        // readPhoto to swap to it. Example: 10 photos, selecting 9 queues {8, 9, 0}.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  play = position;
                  if(start && playlist.length>4){
                      readStack[inquire_index]=photoIndex(play,-1);
                      readStack[inquire_index+1]=play;
                      readStack[inquire_index+2]=photoIndex(play,1);
                      readSwap=true;
                      read_active=true;
                  }
                  // The counter is refreshed on every selection, even before startup finishes.
                  setPhotoIndex();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });

        // Keeps the display on while this activity lives; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // pw starts with the width-then-height size; slideShow calls initial again before each
        // page turn.
        pw = new PageChange(this);
        pw.initial(getViewWidth(), getViewHeight());

        // The launching intent is returned as the result with RESULT_OK.
        intent = getIntent();
        //设置返回数据
        setResult(RESULT_OK, intent);
    }

// ------------------------------------------------------------------------------------------------------------------------------
// 取得照片的index
// ------------------------------------------------------------------------------------------------------------------------------
    public int photoIndex(int index,int next){
        // Wraps a single step around the playlist ends, so next is expected to be -1 or +1: with 5
        // photos, (0, -1) gives 4 and (4, 1) gives 0.
        int index1=index;
        index1+=next;
        if(index1<0)
            index1+=playlist.length;
        else if(index1==playlist.length)
            index1=0;
        return index1;
    }

// ------------------------------------------------------------------------------------------------------------------------------
// 設置ImageView
// ------------------------------------------------------------------------------------------------------------------------------
    private ImageView addImageView(Bitmap bm){
        // Each call builds a new SPimageView and also stores it in img, replacing the previous
        // reference.
        img = new SPimageView(this);
        img.setImageBitmap(bm);

        return img;
    }

// ------------------------------------------------------------------------------------------------------------------------------
// 照相index
// ------------------------------------------------------------------------------------------------------------------------------
    public void setPhotoIndex(){

        // One-based counter for the header: play 0 of 12 shows "1/12".
        String str=String.valueOf(play+1)+ "/"+String.valueOf(playlist.length);

        headText.setText(str);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Any touch during playback stops it before the event is dispatched. slideShow advances
        // play after showing a photo, so play is stepped back by one to select the photo on screen
        // in the gallery.
        if(playshow){
            playshow=false;
            showTimer.removeCallbacks(slideShow);

            play=photoIndex(play,-1);
            gallery.setSelection(play);

            flipper.setVisibility(View.INVISIBLE);
            gallery.setVisibility(View.VISIBLE);

            // LoadImages skips adapter refreshes while playing; here one is requested through
            // message 0 only when the flipper holds exactly one child.
            if(flipper.getChildCount()==1){
                Message msg = new Message();
                msg.what = 0;
                mainHandler.sendMessage(msg);
            }
            headView.setVisibility(View.VISIBLE);
            headText.setVisibility(View.VISIBLE);
            setPhotoIndex();
         }

        // The event still goes through normal dispatch, so the stopping touch also reaches the
        // gallery.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each open so the first item follows playshow: Stop while playing, Play
        // otherwise.
        menu.clear();

        if(playshow)
           menu.add(0, MENU_Stop, 0, getResources().getText(R.string.msg_stopplay) );
        else
           menu.add(0, MENU_Play, 1, getResources().getText(R.string.msg_play));

        menu.add(0, MENU_Type, 2, getResources().getText(R.string.msg_transition) );
        menu.add(0, MENU_Time, 3, getResources().getText(R.string.msg_timeinterval) );

        return super.onPrepareOptionsMenu(menu);
    }

// ------------------------------------------------------------------------------------------------------------------------------
// Menu
// ------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_Play:
             // Play restarts from an empty flipper, so the first slideShow tick adds one child and
             // shows it without a transition; later ticks animate from the second child on.
             flipper.removeAllViews();

             gallery.setVisibility(View.INVISIBLE);
             flipper.setVisibility(View.VISIBLE);
             headView.setVisibility(View.INVISIBLE);
             headText.setVisibility(View.INVISIBLE);

             //每次動作間隔0.2秒
//           photo animation
             showTimer.postDelayed(slideShow,200);
             playshow=true;
             break;

            case MENU_Stop:
             playshow=false;
             showTimer.removeCallbacks(slideShow);
             // Same stop steps as a touch, without the counter refresh.
             play=photoIndex(play,-1);
             gallery.setSelection(play);
             flipper.setVisibility(View.INVISIBLE);
             gallery.setVisibility(View.VISIBLE);

             if(flipper.getChildCount()==1){
                 Message msg = new Message();
                 msg.what = 0;
                 mainHandler.sendMessage(msg);
              }

             headView.setVisibility(View.VISIBLE);
             headText.setVisibility(View.VISIBLE);
             break;

            case MENU_Type:
               new AlertDialog.Builder(GalleryShow.this)
                   .setTitle(getResources().getText(R.string.msg_transition))
                   .setIcon(android.R.drawable.ic_dialog_info)
                   .setSingleChoiceItems(new String[] { fade, slide, page }, animation_type,
                         new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 animation_type=which;


                                  SharedPreferences PlayTimeData = getSharedPreferences("PLAY_TIME", MODE_PRIVATE);
                                  // The file is cleared and both values rewritten together, with
                                  // timer_sel+1 keeping the 1-based form that onCreate reads.
                                  PlayTimeData.edit().clear().commit();
                                  PlayTimeData.edit().putInt("PLAY_TIME_SEL" , (timer_sel+1)).commit();
                                  PlayTimeData.edit().putInt("PLAY_TYPE_SEL" , animation_type).commit();
                                }
                            })
                  .setNegativeButton(getResources().getText(R.string.msg_cancel), null)
                  .show();
                break;

            case MENU_Time:
                new AlertDialog.Builder(GalleryShow.this).setTitle(getResources().getText(R.string.msg_timeinterval)).setIcon(
                        android.R.drawable.ic_dialog_info).setSingleChoiceItems(
                        new String[] { sec_two, sec_three, sec_five, sec_ten,sec_twenty }, timer_sel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                                   // which is 0-4 in timertable order: the fourth choice gives
                                   // timer_sel 3 and timer 10000 ms, stored as 4. The new interval
                                   // applies from the next time slideShow reposts itself.
                                   timer_sel=which;
                                   timer=timertable[which];

                                      SharedPreferences PlayTimeData = getSharedPreferences("PLAY_TIME", MODE_PRIVATE);
                                        PlayTimeData.edit().clear().commit();
                                        PlayTimeData.edit().putInt("PLAY_TIME_SEL" , (which+1)).commit();
                                        PlayTimeData.edit().putInt("PLAY_TYPE_SEL" , animation_type).commit();
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.msg_cancel), null).show();
                break;
            default:
                break;
            }
        return super.onOptionsItemSelected(item);
    }

    public int getViewWidth() {
        return ViewWidth;
    }

    public void setViewWidth(int viewWidth) {
        ViewWidth = viewWidth;
    }

    public int getViewHeight() {
        return ViewHeight;
    }

    public void setViewHeight(int viewHeight) {
        ViewHeight = viewHeight;
    }

    /**
     * Progress dialog shown from onCreate and dismissed by slideShow, or by the startup thread on
     * an exception.
     */
    ProgressDialog p_dialog;

// ------------------------------------------------------------------------------------------------------------------------------
// 讀取照片
// ------------------------------------------------------------------------------------------------------------------------------
    public Runnable readPhoto = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread and reposts itself every 200 ms. It starts at most one load
            // per pass, and only while no load is in flight and read_active asks for reads.
            if (!image_entry && read_active) {

                // Swap windows: the one just filled at inquire_index becomes the read window and
                // the old read window takes new requests. Example: reading 0-2 with inquire 3
                // becomes reading 3-5 with inquire 0.
                if (readSwap) {
                    inquire_index=read_index;
                    readSwap=false;
                    read_index=(read_index==0)?3:0;
                    read_stop = read_index+3;
                    read_active=true;
                }

                // Evicts cached photos far from play. Past index 4, entries below play-4 and from
                // play+4 on are dropped, but when play is within the last two positions indexes 0
                // and 1 are kept as the wrapped next photos; e.g. 20 photos, play 18 removes
                // 2..13. Near the start only play+8 up to length-3 go, keeping the last two as
                // wrapped previous photos.
                if(play > 4){
                      for(int i=((play<(playlist.length-2))?0:2);i<play-4;i++){
                          if (imagesCache.get(""+i) != null)
                              imagesCache.remove(""+i);
                      }

                      for(int i=play+4;i<playlist.length;i++){
                          if (imagesCache.get(""+i) != null)
                              imagesCache.remove(""+i);
                      }
                }else{
                    for(int i=play+8;i<playlist.length-2;i++){
                        if (imagesCache.get(""+i) != null){
                            imagesCache.remove(""+i);
                        }
                    }
                }

                // Find the first queued slot that is neither empty nor already cached; cached
                // slots are skipped without being cleared.
                int j;
                for (j = read_index; j < read_stop; j++) {
                    if (readStack[j] == -1 || imagesCache.get(""+readStack[j]) != null)
                        continue;
                    else
                        break;
                }

                // Load that index and mark the slot consumed, so a failed load is not retried from
                // this window. With nothing left to load, read_active goes false, which releases
                // slideShow and the startup thread.
                if (j != read_stop) {
                    image_entry=true;
                    loadImageTask = new LoadImages();
                    loadImageTask.execute(playlist[readStack[j]], temp, ""+readStack[j]);
                    readStack[j]=-1;
                } else
                    read_active=false;

            }

            // Reposted whether or not work was done; polling continues until onDestroy removes it.
            readTimer.postDelayed(readPhoto, 200);

            // In page mode this poll also checks pw.isTouch(true): when it returns true, pw is
            // detached from wm if attached and message 2 stops playback on the main handler.
            if(animation_type==2){
// flip page check user touch, then image click close
               if(pw.isTouch(true)){
                             if (pw_exist) {
                                 wm.removeView(pw);
                                 pw_exist = false;
                             }
              Message msg = new Message();
              msg.what = 2;
              mainHandler.sendMessage(msg);
                         }
                     }
            }
    };

// ------------------------------------------------------------------------------------------------------------------------------
// 相片播放動作
// ------------------------------------------------------------------------------------------------------------------------------
    public Runnable slideShow = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread. While loads are pending it only polls again in 200 ms, so a
            // slow load stretches the interval instead of cutting it short.
            if (!read_active) {
                p_dialog.dismiss();

                // check child count. keep no more than one.
                while (flipper.getChildCount()>1)
                   flipper.removeViewAt(0);
                  // Page-turn mode. SlideOrientation records the orientation this turn started in,
                  // so the frame thread can stop once onConfigurationChanged changes
                  // ScreenOrientation.
                  if(animation_type==2){
                      SlideOrientation=ScreenOrientation;
                      // In landscape the stored width and height are passed to pw.initial in
                      // swapped order.
                      if(SlideOrientation==Configuration.ORIENTATION_LANDSCAPE)
                          pw.initial(getViewHeight(), getViewWidth());
                      else
                          pw.initial(getViewWidth(), getViewHeight());
                      flipper.setVisibility(View.VISIBLE);
                      iv.setVisibility(View.VISIBLE);
                      iv1.setVisibility(View.VISIBLE);
                      // Each if here guards only the decode line after it; the background, image
                      // and drawing-cache steps run for both the cached photo and the photo_big
                      // fallback. bm1 comes from the current photo, bm2 from the next one.
                      bp=imagesCache.get(""+play);
                      if (bp==null)
                         bp = BitmapFactory.decodeResource(getResources(),R.drawable.photo_big);
                         iv.setBackgroundColor(0xFFAAAAAA);
                         iv.setImageBitmap(bp);
                         iv.buildDrawingCache();
                         bm1 = iv.getDrawingCache();
                         bp = imagesCache.get(""+photoIndex(play,1));
                      if (bp==null)
                          bp= BitmapFactory.decodeResource(getResources(), R.drawable.photo_big);
                          iv1.setBackgroundColor(0xFFAAAAAA);
                          iv1.setImageBitmap(bp);
                          iv1.buildDrawingCache();
                          bm2 = iv1.getDrawingCache();
                          // pw receives both bitmaps and frame 1 is shown before any step messages
                          // arrive.
                          pw.setBitmap(bm1, bm2);
                          pw.showBitmap(1);
                         // pw is attached as a full-screen window only once; readPhoto detaches it
                         // after a touch.
                         if (!pw_exist) {
                             WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
                             wlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                             wm.addView(pw,wlp);
                              pw_exist = true;
                          }
                            // --- wait animate finish ------
                            Thread mThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                 // An exception, including an interrupted sleep, ends the step
                                 // sequence silently; the frames themselves are drawn by
                                 // mainHandler case 1 on the main thread.
                                 try{
                                      // Sends one frame step every 50 ms, from frame 2 up to
                                      // showSize. It stops early on a touch or when
                                      // onConfigurationChanged changes ScreenOrientation. Each
                                      // message carries its own frame, so no frame is skipped.
                                      for(loop=2;loop<=pw.showSize() && !pw.isTouch(false) && ( SlideOrientation==ScreenOrientation ); loop++) {
                                      Message msg = new Message();
                                      msg.what = 1;
                                      msg.arg1 = loop;
                                      mainHandler.sendMessage(msg);
                                      Thread.sleep(50);
                                      }
                                   } catch (Exception e) {}
                                  }
                               });
                               mThread.start();
                     }else{
                         // Fade or slide mode: the current photo, or photo_big when it is not
                         // cached, is added as a new child.
                         bp=imagesCache.get(""+play);
                             if (bp!=null)
                                 flipper.addView(addImageView(bp));
                             else{
                                 bp = BitmapFactory.decodeResource(getResources(),R.drawable.photo_big);
                                 flipper.addView(addImageView(bp));
                             }

                             // With two children the transition for animation_type is set and the
                             // flipper moves to the new child; any other type value keeps the
                             // animations already set.
                             if(flipper.getChildCount()>1){
                                switch(animation_type){
                                  case 0:
                                      flipper.setInAnimation(AnimationUtils.loadAnimation(GalleryShow.this,R.anim.alpha_to_one));
                                      flipper.setOutAnimation(AnimationUtils.loadAnimation(GalleryShow.this,R.anim.alpha_to_zero));
                                      break;
                                  case 1:
                                      flipper.setInAnimation(AnimationUtils.loadAnimation(GalleryShow.this,R.anim.move_left_in));
                                      flipper.setOutAnimation(AnimationUtils.loadAnimation(GalleryShow.this,R.anim.move_left_out));
                                      break;
                                  default:
                                      break;
                                  }
                               flipper.showNext();
                            }
                          }

                 // Advance to the next photo and queue it plus the one after into the request
                 // window; e.g. 10 photos with 9 shown makes play 0 and queues {0, 1, -1}.
                 // readPhoto swaps to it on its next pass, and read_active holds the next tick
                 // until both are cached or consumed.
                 play=photoIndex(play,1);
                 readStack[inquire_index]=play;
                 readStack[inquire_index+1]=photoIndex(play,1);
                 readStack[inquire_index+2]=-1;

                   readSwap=true;
                   read_active=true;

                    // The next tick uses the interval in effect at this moment.
                    showTimer.postDelayed(slideShow, timer);
            }else{
                showTimer.postDelayed(slideShow,200);
            }
        }
    };

// ------------------------------------------------------------------------------------------------------------------------------
// 取得照相
// ------------------------------------------------------------------------------------------------------------------------------
    class LoadImages extends AsyncTask<String, Void, Object> {

        /**
         * Runs on a worker thread. The arguments are the source path or URL, the shared temp
         * output file and the playlist index as a decimal string.
         */
        @Override
        protected String doInBackground(String... strFile) {
            Bitmap bitmap;
            boolean change=false;

// 數位相框截圖
            if(strFile[0].regionMatches(0, "http", 0, 4)){
                boolean create_flag=false;
                // Up to three attempts with a 1 s pause after each failure, so a failing URL costs
                // about 3 s; SP receives height before width.
                for(int i =0;i<3;i++){
                  create_flag=SP.CreateCompressUrlPhoto(getViewHeight(), getViewWidth(),strFile[0], strFile[1]);
                  if (create_flag )
                      break;
                  else{
                      try{
                          Thread.sleep(1000); //設置暫停運行 1 秒鐘,
                      }catch(Exception e){
                          e.printStackTrace();
                      }
                  }
                 }

                 // The decoded temp file is cached under the index; if nothing is cached, the slot
                 // readPhoto already cleared leaves that index unloaded until it is queued again,
                 // and slideShow shows photo_big.
                 if (create_flag ) {
                       String num = strFile[2];
                       int select_index = Integer.parseInt(num);
                       bitmap=BitmapFactory.decodeFile(strFile[1]);
                       if (bitmap != null) {
                           imagesCache.put(""+select_index, bitmap);
                           change = true;
                        }
                   }
// 手機相片
            }else{
                // Local files get a single attempt.
                if(SP.CreateCompressSDPhoto(getViewHeight(), getViewWidth(), strFile[0], strFile[1])){
                    String num = strFile[2];
                    int select_index = Integer.parseInt(num);
                    bitmap=BitmapFactory.decodeFile(strFile[1]);
                    if (bitmap != null) {
                        imagesCache.put(""+select_index, bitmap);
                        change = true;
                    }
                 }
             }

            // While playing the adapter is not refreshed; the stop paths request that instead.
            if (change && !playshow) {
            Message msg = new Message();
                msg.what = 0;
                mainHandler.sendMessage(msg);
            }

            // Cleared last, after the cache write, so readPhoto cannot start the next load while
            // this one still uses the temp file.
            image_entry=false;

            return "";
        }

        @Override
        public void onProgressUpdate(Void... value) {
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    //主执行绪
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Created as a field on the main thread, so worker threads reach the UI through it: 0
            // refreshes the gallery adapter, 1 draws page-turn frame arg1, 2 stops page-mode
            // playback.
            switch (msg.what) {

              case 0:
                  ia.notifyDataSetChanged();
                  break;

              case 1:
                  pw.showBitmap(msg.arg1);
                  pw.invalidate();
                  break;

              // Same stop steps as a touch, plus hiding the two page-turn image views; readPhoto
              // detached pw before sending this message.
              case 2:
                  playshow=false;
                  showTimer.removeCallbacks(slideShow);
                  play=photoIndex(play,-1);
                  gallery.setSelection(play);
                  iv.setVisibility(View.INVISIBLE);
                  iv1.setVisibility(View.INVISIBLE);
                  flipper.setVisibility(View.INVISIBLE);
                  gallery.setVisibility(View.VISIBLE);
                  headView.setVisibility(View.VISIBLE);
                  headText.setVisibility(View.VISIBLE);
                  setPhotoIndex();
                  break;

            default:
                break;
            }
        };
    };

// ------------------------------------------------------------------------------------------------------------------------------
// 畫面結束
// ------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Cancels the in-flight load with interruption allowed and removes pending runs of both
        // Runnables.
        if(loadImageTask!=null)
            loadImageTask.cancel(true);
        showTimer.removeCallbacks(slideShow);
        readTimer.removeCallbacks(readPhoto);
        if(flipper.getChildCount()>1)
          flipper.removeAllViews();

        // The cache is static, so clearing it drops the bitmaps for every instance of this
        // activity.
        imagesCache.clear();

        // Only the last bitmap held in bp is recycled.
        if(bp!=null)
           bp.recycle();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

       super.onDestroy();
    }

// ------------------------------------------------------------------------------------------------------------------------------
// 屏幕方向改變
// ------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A running page-turn thread compares this with SlideOrientation and stops when they
        // differ, and the next slideShow tick sizes pw for the new orientation.
        ScreenOrientation=newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }
}
