/*
 * Maintains an editable strip of up to nine draft photos, each held as a 36-character token, with
 * a header counter, one tile per photo with a remove button, and an add tile. New photos arrive
 * through addUris, which copies each URI on the io executor via CollectionPhotoDraft.importPhoto
 * under the request id read at call time, then posts back to the main thread to append the tokens.
 * Each change to the token list is followed by render, which rebuilds the whole row and recycles
 * the thumbnails it decoded last time. The busy, locked and closed flags gate input and late
 * callbacks. The static showPhoto preview is also used by the saved-photos view.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.json.JSONArray;

final class CollectionPhotosView extends LinearLayout implements AutoCloseable {
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * requestId is read again at each use, so draft files are resolved under whatever request is
     * current; choose is run by the add tile, and changed is run after the list or busy state
     * changes.
     */
    private final String server;private final Supplier<String> requestId;private final Runnable choose,changed;private final ExecutorService io;
    /**
     * The order of tokens is the order of the tiles; thumbnails holds only the bitmaps decoded by
     * the latest render, so the next render or close can recycle them.
     */
    private final ArrayList<String> tokens=new ArrayList<>();private final ArrayList<Bitmap> thumbnails=new ArrayList<>();
    /**
     * busy is true while an import runs, locked is set through lock(), and closed is set once by
     * close() and never cleared.
     */
    private final LinearLayout row;private final TextView count;private boolean busy,locked,closed;private AlertDialog preview;
    CollectionPhotosView(Context c,String server,Supplier<String> requestId,Runnable choose,Runnable changed,ExecutorService io){super(c);this.server=server;this.requestId=requestId;this.choose=choose;this.changed=changed;this.io=io;setOrientation(VERTICAL);setTag("collection-photos");
        LinearLayout header=new LinearLayout(c);header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(CollectionUi.text(c,tr("\u7167\u7247\uff08\u9009\u586b\uff09"),13,0xFF748398,true),new LayoutParams(0,dp(24),1));
        count=CollectionUi.text(c,"0 / 9",11,0xFF748398,false);header.addView(count);addView(header);
        HorizontalScrollView scroll=new HorizontalScrollView(c);scroll.setHorizontalScrollBarEnabled(false);row=new LinearLayout(c);scroll.addView(row);
        // The first render builds the empty state: a count of "0 / 9" and only the add tile.
        addView(scroll,new LayoutParams(-1,dp(74)));render();}
    private String tr(String value) {return SdkUiText.text(getContext(), value);}
    private int dp(int v){return CollectionUi.dp(getContext(),v);}
    /**
     * snapshot builds a new JSONArray from the tokens, so later edits to the view do not change
     * it.
     */
    boolean isBusy(){return busy;}JSONArray snapshot(){return new JSONArray(tokens);}
    /**
     * Null clears the list. Only the first nine entries are read, and any entry not made of
     * exactly 36 lowercase hex digits or hyphens, or already present, is skipped; for example [A,
     * "x", A] restores to just [A].
     */
    void restore(JSONArray values){tokens.clear();if(values!=null)for(int i=0;i<Math.min(9,values.length());i++){String token=values.optString(i);if(token.matches("[a-f0-9-]{36}")&&!tokens.contains(token))tokens.add(token);}render();}
    /**
     * Re-renders only when the value actually changes, so repeated calls with the same value do
     * nothing.
     */
    void lock(boolean value){if(locked!=value){locked=value;render();}}
    // Imports off the main thread; the copies are dropped again if the view closed or the request changed meanwhile.
    void addUris(List<Uri> uris){if(closed||busy||locked||uris==null||uris.isEmpty())return;List<Uri> unique=new ArrayList<>(new LinkedHashSet<>(uris));if(unique.size()+tokens.size()>9){Toast.makeText(getContext(),tr("\u6700\u591a\u9009\u62e99\u5f20\u7167\u7247"),Toast.LENGTH_LONG).show();return;}
        // Duplicate URIs were collapsed above in their first order, and the limit counts existing
        // tokens: 7 tokens plus 3 new URIs gives 10, which is refused with a toast before any work
        // starts. The scope is captured before the worker runs; if the request id differs when the
        // result comes back, or the view closed, the new copies are deleted instead of added. If
        // any import throws, the copies made so far are deleted and busy is cleared on the main
        // thread.
        busy=true;render();changed.run();String scope=requestId.get();io.execute(()->{ArrayList<String> imported=new ArrayList<>();try{for(Uri uri:unique)imported.add(CollectionPhotoDraft.importPhoto(getContext(),server,scope,uri));main.post(()->{busy=false;if(closed||!scope.equals(requestId.get())){for(String token:imported)CollectionPhotoDraft.remove(getContext(),server,scope,token);if(!closed){render();changed.run();}return;}tokens.addAll(imported);render();changed.run();});}catch(Exception error){for(String token:imported)CollectionPhotoDraft.remove(getContext(),server,scope,token);main.post(()->{if(closed)return;busy=false;render();changed.run();Toast.makeText(getContext(),tr("\u65e0\u6cd5\u8bfb\u53d6\u7167\u7247\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"),Toast.LENGTH_LONG).show();});}});}
    /**
     * Views are removed before their bitmaps are recycled, so no attached ImageView is left
     * drawing a recycled bitmap. While busy the counter shows an ellipsis instead of "n / 9".
     */
    private void render(){row.removeAllViews();for(Bitmap b:thumbnails)b.recycle();thumbnails.clear();count.setText(busy?"\u2026":tokens.size()+" / 9");
        for(int i=0;i<tokens.size();i++){final String token=tokens.get(i);final int index=i;FrameLayout tile=new FrameLayout(getContext());ImageView image=new ImageView(getContext());image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(CollectionUi.surface(getContext(),0xFFF3F6FA,10,0));image.setClipToOutline(true);image.setContentDescription(tr("\u73b0\u573a\u7167\u7247")+" "+(i+1));
            // A thumbnail that fails to decode or returns null leaves the tile showing only its
            // background surface.
            try{Bitmap b=CollectionPhotoDraft.thumbnail(CollectionPhotoDraft.file(getContext(),server,requestId.get(),token),dp(80));if(b!=null){thumbnails.add(b);image.setImageBitmap(b);}}catch(Exception ignored){}
            FrameLayout.LayoutParams picture=new FrameLayout.LayoutParams(dp(64),dp(64));picture.topMargin=dp(5);tile.addView(image,picture);
            // A tap decodes the full file on the main thread each time, not the cached thumbnail;
            // preview is kept so close can dismiss it. The caption is position index+1 out of the
            // current token count.
            image.setOnClickListener(v->{try{Bitmap b=BitmapFactory.decodeFile(CollectionPhotoDraft.file(getContext(),server,requestId.get(),token).getPath());if(b!=null)preview=showPhoto(getContext(),b,index+1,tokens.size());}catch(Exception error){Toast.makeText(getContext(),tr("\u65e0\u6cd5\u8bfb\u53d6\u7167\u7247\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"),Toast.LENGTH_SHORT).show();}});
            // Removal deletes the draft file under the current request id as well as the token.
            // The button is disabled and faded while locked or busy, and its tag carries the tile
            // index.
            ImageButton remove=CollectionUi.iconButton(getContext(),"close",tr("\u79fb\u9664\u7167\u7247")+" "+(i+1));remove.setImageDrawable(CollectionUi.icon(getContext(),"close",0xFF24364B,14));remove.setBackground(CollectionUi.surface(getContext(),0xFFFFFFFF,14,0xFFE5EBF3));remove.setTag("collection-photo-remove-"+i);remove.setEnabled(!locked&&!busy);remove.setAlpha(locked||busy?.45f:1f);remove.setOnClickListener(v->{tokens.remove(token);CollectionPhotoDraft.remove(getContext(),server,requestId.get(),token);render();changed.run();});tile.addView(remove,new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.TOP|Gravity.RIGHT));row.addView(tile,new LayoutParams(dp(76),dp(74)));}
        // The add tile exists only below nine photos, so at the limit there is nothing to tap.
        if(tokens.size()<9){LinearLayout add=new LinearLayout(getContext());add.setOrientation(VERTICAL);add.setGravity(Gravity.CENTER);add.setBackground(CollectionUi.surface(getContext(),0xFFF3F6FA,10,0));ImageView icon=new ImageView(getContext());icon.setImageDrawable(CollectionUi.icon(getContext(),"camera",0xFF748398,24));add.addView(icon,new LayoutParams(dp(24),dp(24)));TextView label=CollectionUi.text(getContext(),tr("\u6dfb\u52a0\u7167\u7247"),11,0xFF748398,false);label.setGravity(Gravity.CENTER);LayoutParams p=new LayoutParams(-1,-2);p.topMargin=dp(5);add.addView(label,p);add.setTag("collection-add-photos");add.setContentDescription(tr("\u6dfb\u52a0\u7167\u7247"));add.setEnabled(!locked&&!busy);add.setAlpha(locked||busy?.5f:1f);add.setOnClickListener(v->choose.run());LayoutParams tile=new LayoutParams(dp(68),dp(64));tile.topMargin=dp(5);row.addView(add,tile);}}
    /**
     * Tokens and scope are copied before clearing so the background deletion still knows which
     * files to remove after the list and request id move on; changed is not run here.
     */
    void clearAfterSaved(){List<String> saved=new ArrayList<>(tokens);String scope=requestId.get();tokens.clear();render();io.execute(()->{for(String token:saved)CollectionPhotoDraft.remove(getContext(),server,scope,token);});}
    /**
     * Takes ownership of the bitmap: it is detached from the image and recycled when the dialog is
     * dismissed by any route.
     */
    static AlertDialog showPhoto(Context c,Bitmap bitmap,int index,int total){FrameLayout frame=new FrameLayout(c);frame.setBackground(CollectionUi.sheetSurface(c,0xFF102033));frame.setClipToOutline(true);ImageView image=new ImageView(c);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setImageBitmap(bitmap);frame.addView(image,new FrameLayout.LayoutParams(-1,-1));TextView position=CollectionUi.text(c,index+" / "+total,13,0xFFFFFFFF,true);FrameLayout.LayoutParams caption=new FrameLayout.LayoutParams(-2,CollectionUi.dp(c,44),Gravity.TOP|Gravity.LEFT);caption.leftMargin=CollectionUi.dp(c,16);frame.addView(position,caption);
        AlertDialog dialog=new AlertDialog.Builder(c).setView(frame).create();ImageButton close=CollectionUi.iconButton(c,"close",SdkUiText.text(c,"\u5173\u95ed"));close.setImageDrawable(CollectionUi.icon(c,"close",0xFFFFFFFF,20));close.setOnClickListener(v->dialog.dismiss());frame.addView(close,new FrameLayout.LayoutParams(CollectionUi.dp(c,44),CollectionUi.dp(c,44),Gravity.TOP|Gravity.RIGHT));dialog.setOnDismissListener(d->{image.setImageDrawable(null);bitmap.recycle();});
        // The window background is replaced only after show, and the sheet is sized to 68% of the
        // screen height, for example 1360 px on a 2000 px tall display.
        dialog.show();if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));CollectionUi.bottomSheet(dialog,(int)(c.getResources().getDisplayMetrics().heightPixels*.68f));}return dialog;}
    /**
     * closed is set first so import callbacks still pending on the main thread delete their copies
     * instead of rendering into a closed view.
     */
    @Override public void close(){closed=true;if(preview!=null)preview.dismiss();row.removeAllViews();for(Bitmap b:thumbnails)b.recycle();thumbnails.clear();}
}
