/*
 * Shows one image from a location passed in the launching Intent. onCreate makes sure the shared
 * local HTTP server is running, and onStart asks that server for a URL and has Glide load it as a
 * bitmap with caching off. When the bitmap arrives, setBitmapToImg decodes it again in horizontal
 * strips and draws them onto a new bitmap for the ImageView. The static start methods build the
 * Intent with the action and extra that ShowImage checks for.
 */
package lornedor.fsudisk.fsmediaplayers.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer2;
import lornedor.fsudisk.fsmediaplayers.R;

public class ImageViewerActivity extends Activity {
    /**
     * ShowImage reads the itemLocation extra only when the Intent carries this action; with any
     * other action nothing is shown.
     */
    public static final String PLAY_FROM_IMAGEGRID = "lornedor.fsudisk.fsmediaplayer.imageviewer.PLAY_FROM_IMAGEGRID";
    public static final String TAG = "ImageViewerActivity";
    private ImageView mImageView;
    private HttpLocalServer2 mServer2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE marks the window content as secure, so the system blocks screenshots of it
        // and its display on non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_image_viewer);
        mImageView = (ImageView) findViewById(R.id.image_viewer);
        mServer2 = HttpLocalServer2.getInstance();
        // The server is a shared instance, so it is started only when it is not already running. A
        // failed start is only logged.
        if (!mServer2.isAlive())
            try {
                mServer2.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "ImageViewer onStart");
        // Loading runs on every start, not just on create, so returning to the activity fetches
        // the image again.
        ShowImage();
    }

    public static void start(Context context, String itemLocation){
        start(context, itemLocation, "");
    }

    public static void start(Context context, String itemLocation, String itemTitle){
        start(context, itemLocation, itemTitle, false);
    }

    /**
     * Every overload ends here. addNewTask adds NEW_TASK, which a non-Activity context needs, plus
     * MULTIPLE_TASK so that each launch may open its own task.
     */
    public static void start(Context context, String itemLocation, String itemTitle, boolean addNewTask){
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.setAction(PLAY_FROM_IMAGEGRID);
        intent.putExtra("itemLocation",itemLocation);
        if(itemTitle!=null && itemTitle !="")
            intent.putExtra("itemTitle",itemTitle);
        if(addNewTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    private void ShowImage(){
        String itemLocation = "";
        if(getIntent().getAction()!=null&&getIntent().getAction().equals(PLAY_FROM_IMAGEGRID) && getIntent().getExtras()!=null)
        {
            itemLocation = getIntent().getExtras().getString("itemLocation");
        }
        // An Intent without the expected action or extras keeps the empty default, so nothing is
        // loaded.
        if("".equals(itemLocation))
            return;
        String localURL = "";
        try {
            localURL = mServer2.getLocalURL(itemLocation);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(localURL=="")
            return;
        // A new timestamp signature, with memory and disk caching off, makes Glide treat each call
        // as a new request, so an old copy is never reused.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Glide.with(this)
                .load(localURL)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new StringSignature(timestamp))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        setBitmapToImg(resource);
                    }
                });
    }
    // Decodes tall images in strips of splitHeight rows and stitches them onto one bitmap
    private  void setBitmapToImg(Bitmap src){
        try {
            int decodeWidth = 0;
            int decodeHeight = 0;
            // BitmapRegionDecoder reads only encoded data, so the decoded bitmap is encoded again
            // as lossless PNG in memory; the quality value has no effect for PNG.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            src.compress(Bitmap.CompressFormat.PNG, 100, baos);
            InputStream in = new ByteArrayInputStream(baos.toByteArray());
            int splitHeight = 3000;
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(in,true);
            decodeWidth = brd.getWidth();
            decodeHeight = brd.getHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // For a height of 7500, times is 2 and residue is 1500, giving strips 0–3000,
            // 3000–6000 and 6000–7500. For a height of 2000, times is 0 and src is drawn whole.
            int times=decodeHeight/splitHeight;
            int residue=decodeHeight%splitHeight;
            Rect rect = new Rect();
            List<Bitmap> bitmapList = new ArrayList<>();
            int top = 0;
            if(times==0) {
                bitmapList.add(src);
            }else {
                for(int i=0;i<times;i++){
                    rect.set(0,i*splitHeight,decodeWidth,(i+1)*splitHeight);
                    bitmapList.add(brd.decodeRegion(rect,options));
                }
                if(residue>0){
                    rect.set(0,times*splitHeight,decodeWidth,decodeHeight);
                    bitmapList.add(brd.decodeRegion(rect,options));
                }
            }
            // Strips are drawn from top to bottom, with top advancing by each strip's height so
            // they meet without gaps on this full-size ARGB_8888 bitmap.
            Bitmap result= Bitmap.createBitmap(decodeWidth, decodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(result);
            Paint paint=new Paint();
            for(int i=0;i<bitmapList.size();i++) {
                Bitmap bitmap=bitmapList.get(i);
                canvas.drawBitmap(bitmap, 0, top, paint);
                top += bitmap.getHeight();
                // Each strip is recycled once it is drawn. When times is 0, the list holds src,
                // which Glide owns and takes back, so it is left alone.
                if (bitmap != src)
                    bitmap.recycle();
            }
            // If an IOException happens before this point, it is only logged and the ImageView
            // keeps its previous image.
            brd.recycle();
            mImageView.setImageBitmap(result);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
