/*
 * Shows a read-only strip of photos already saved on the server, identified by 64-character
 * lowercase hex ids. Each valid id gets a placeholder tile at once, and a private single-thread
 * worker downloads its bytes through CollectionClient.photo, decodes a reduced thumbnail and posts
 * it back to the main thread. The downloaded bytes stay captured in the tile's click handler, so a
 * tap decodes the full image without fetching again. The closed flag, checked on the main thread,
 * makes results that arrive after close recycle themselves; close also shuts the worker down.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class CollectionSavedPhotosView extends LinearLayout implements AutoCloseable {
    /**
     * With a single-thread worker, downloads and full-size decodes run one at a time in submission
     * order.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();private final Handler main=new Handler(Looper.getMainLooper());
    private final List<Bitmap> thumbnails=new ArrayList<>();private final LinearLayout row;private boolean closed;private AlertDialog preview;
    CollectionSavedPhotosView(Context c,String server,JSONArray photos){super(c);setTag("collection-saved-photos");setOrientation(VERTICAL);int gap=CollectionUi.dp(c,8);setPadding(0,gap,0,0);
        addView(CollectionUi.text(c,SdkUiText.text(c,"\u73b0\u573a\u7167\u7247"),13,0xFF748398,true));HorizontalScrollView scroll=new HorizontalScrollView(c);scroll.setHorizontalScrollBarEnabled(false);row=new LinearLayout(c);scroll.addView(row);addView(scroll,new LayoutParams(-1,CollectionUi.dp(c,74)));
        // Invalid ids are skipped but the loop index keeps counting, so labels and the preview
        // total follow array positions: for ["bad", valid] the only tile is labelled 2 and its
        // preview shows "2 / 2".
        for(int i=0;i<photos.length();i++){String id=photos.optString(i);if(!id.matches("[a-f0-9]{64}"))continue;final int index=i;ImageView image=new ImageView(c);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(CollectionUi.surface(c,0xFFF3F6FA,10,0));image.setClipToOutline(true);image.setContentDescription(SdkUiText.text(c,"\u73b0\u573a\u7167\u7247")+" "+(i+1));
            LayoutParams position=new LayoutParams(CollectionUi.dp(c,64),CollectionUi.dp(c,64));position.topMargin=CollectionUi.dp(c,6);position.rightMargin=CollectionUi.dp(c,8);row.addView(image,position);
            // Downloads the photo and decodes a thumbnail of at most about 320 px on its longer side.
            worker.execute(()->{try{byte[] bytes=CollectionClient.photo(server,id);BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);options.inSampleSize=1;while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>320)options.inSampleSize*=2;options.inJustDecodeBounds=false;Bitmap thumbnail=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
                // Using the sample-size loop above, a 4000×3000 photo steps 1, 2, 4, 8, 16 until
                // 4000/16 = 250 is at most 320, giving about 250×187. The click listener is
                // attached only after the download succeeds, so a failed tile does nothing on tap
                // and gets a failure content description instead.
                main.post(()->{if(closed){if(thumbnail!=null)thumbnail.recycle();return;}if(thumbnail!=null){thumbnails.add(thumbnail);image.setImageBitmap(thumbnail);}image.setOnClickListener(v->{if(closed)return;worker.execute(()->{Bitmap full=BitmapFactory.decodeByteArray(bytes,0,bytes.length);main.post(()->{if(closed){if(full!=null)full.recycle();return;}if(full!=null)preview=CollectionPhotosView.showPhoto(c,full,index+1,photos.length());});});});});
            }catch(Exception error){main.post(()->{if(!closed)image.setContentDescription(SdkUiText.text(c,"\u7167\u7247\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"));});}});}}
    /**
     * shutdownNow interrupts any download in progress, and closed stops anything it had already
     * posted from being shown.
     */
    @Override public void close(){closed=true;if(preview!=null)preview.dismiss();row.removeAllViews();for(Bitmap b:thumbnails)b.recycle();thumbnails.clear();worker.shutdownNow();}
}
