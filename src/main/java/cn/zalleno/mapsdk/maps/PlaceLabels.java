package cn.zalleno.mapsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import cn.zalleno.mapsdk.internal.CategoryIconBitmap;
import cn.zalleno.mapsdk.internal.MapLabelBitmap;
import cn.zalleno.mapsdk.internal.MapMarkerArt;
import cn.zalleno.mapsdk.internal.PoiCategoryIcon;
import cn.zalleno.mapsdk.internal.PoiPalette;
import cn.zalleno.mapstyle.CategoryIconDesign;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** Renders place icons and name labels into style images. */
final class PlaceLabels {
    private final Context context;
    private boolean themeDirty;
    PlaceLabels(Context context){this.context=context.getApplicationContext();}
    MapMarkerArt artwork(){return MapMarkerArt.get(context);}
    private final Map<String,String> images=new LinkedHashMap<>();
    private boolean night;
    private PlaceIconProvider iconProvider;
    private Prepared staged;
    private Runnable step;
    private boolean paused;
    private boolean scheduled;
    private Consumer<Runnable> frame;

    boolean setIconProvider(PlaceIconProvider provider){
        if(provider==iconProvider) return false;
        iconProvider=provider; themeDirty=true; return true;
    }

    /** Prepared map data owns bitmaps until they are deliberately released. */
    static final class Prepared implements AutoCloseable {
        final String json; final boolean night; final PlaceIconProvider provider; final Map<String,String> keys; final Map<String,Bitmap> bitmaps;
        private final Executor cleanup; private boolean closed;
        Prepared(FeatureCollection data,boolean night,Map<String,String> keys,Map<String,Bitmap> bitmaps,
                 Executor cleanup,PlaceIconProvider provider){
            json=data.toJson(); this.night=night; this.keys=keys; this.bitmaps=bitmaps; this.cleanup=cleanup; this.provider=provider;
        }
        @Override public synchronized void close(){
            if(closed) return;
            closed=true;
            try{
                cleanup.execute(()->{
                    for(Bitmap bitmap:bitmaps.values()){
                        if (!bitmap.isRecycled()) bitmap.recycle();
                    }
                });
            }catch (RejectedExecutionException ignored){}
        }
    }

    Map<String,String> snapshot() {
        return new LinkedHashMap<>(images);
    }
    boolean needsThemeImages(){return themeDirty;}
    PlaceIconProvider iconProvider(){return iconProvider;}

    void deferNight(boolean value){
        if(night!=value) themeDirty=true;
        night=value;
    }
    static Prepared prepare(FeatureCollection data,Map<String,String> existingKeys,
                                     boolean night,boolean redrawExistingLabels,Executor cleanup,
                                     PlaceIconProvider iconProvider){
        return prepare(data,existingKeys,night,redrawExistingLabels,cleanup,iconProvider,null);
    }

    static Prepared prepare(FeatureCollection data,Map<String,String> existingKeys,
                                     boolean night,boolean redrawExistingLabels,Executor cleanup,
                                     PlaceIconProvider iconProvider,MapMarkerArt artwork){
        Map<String,String> keys=new LinkedHashMap<>();
        Map<String,Bitmap> bitmaps=new LinkedHashMap<>();
        try {
            if (data.features() != null) for (Feature f : data.features()) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IllegalStateException("Map preparation cancelled");
                }
                String kind = text(f, "kind", "");
                if (kind.equals("poi")
                        || (kind.equals("building") && f.hasProperty("fieldVerified") && f.getBooleanProperty("fieldVerified"))) {
                    String category = PoiCategoryIcon.key(text(f, "icon", text(f, "category", text(f, "class", "place"))));
                    String iconGlyph = text(f, "iconGlyph", CategoryIconDesign.glyph(category));
                    String iconColor = text(f, "iconColor", CategoryIconDesign.color(category));
                    if (artwork != null && iconProvider == null) {
                        String topic = text(f, "category", text(f, "class", ""));
                        String artKey = artwork.key(kind, topic, category, false);
                        if (!artKey.isEmpty()) {
                            iconGlyph = "@art:" + artKey;
                            iconColor = String.format(Locale.ROOT, "#%06x", artwork.color(artKey, PoiPalette.color(category)) & 0xFFFFFF);
                        }
                    }
                    String name = text(f, "name", "").trim();
                    if (name.length() > 120) name = name.substring(0, 120);
                    String icon = "\u0001" + iconGlyph + "\u0001" + iconColor + "\u0001" + category;
                    prepareImage(f, "zallenoIcon", icon, existingKeys, keys, bitmaps, night, redrawExistingLabels, iconProvider, artwork);
                    if (name.isEmpty() || name.startsWith("\u672a\u547d\u540d") || name.startsWith("\u5efa\u7b51 #")) continue;
                    prepareImage(f, "zallenoLabel", name + icon, existingKeys, keys, bitmaps, night, redrawExistingLabels, iconProvider, artwork);
                }
            }
            return new Prepared(data, night, keys, bitmaps, cleanup, iconProvider);
        }catch (RuntimeException failure){
            for(Bitmap bitmap:bitmaps.values()) bitmap.recycle();
            throw failure;
        }
    }

    private static void prepareImage(Feature feature,String property,String image,
                                     Map<String,String> existing,Map<String,String> keys,
                                     Map<String,Bitmap> bitmaps,boolean night,
                                     boolean redrawExisting,PlaceIconProvider iconProvider,
                                     MapMarkerArt artwork){
        if(keys.size()>=1024&&!keys.containsKey(image)) return;
        String id=keys.get(image);
        if(id==null){
            id=existing.get(image);
            if(id==null||redrawExisting){
                if(id==null) id="zalleno-place-label-"+UUID.nameUUIDFromBytes(image.getBytes(StandardCharsets.UTF_8));
                bitmaps.put(image,render(image,night,iconProvider,artwork));
            }
            keys.put(image,id);
        }
        feature.addStringProperty(property,id);
    }

    void pause(boolean value){
        paused=value;
        if(!value) schedule();
    }

    private void schedule(){
        if(paused||scheduled||step==null) return;
        scheduled=true;
        frame.accept(()->{
            scheduled=false;
            if(!paused&&step!=null) step.run();
        });
    }

    private void cancelStaged(){
        staged=null;
        step=null;
    }

    void cancelPending(){
        if(staged!=null) staged.close();
        cancelStaged();
    }

    void applyPrepared(Style style,Prepared prepared,Consumer<Runnable> scheduler,
                       Consumer<String> commitPrimarySource,Runnable retry){
        if(staged!=null) staged.close();
        cancelStaged();
        frame=scheduler;
        staged=prepared;
        Iterator<Map.Entry<String,Bitmap>> added=prepared.bitmaps.entrySet().iterator();
        step=new Runnable(){boolean committed;Iterator<String> removed;
            @Override public void run(){
                if(staged!=prepared) return;
                if(night!=prepared.night||iconProvider!=prepared.provider){
                    prepared.close(); cancelStaged(); retry.run(); return;
                }
                if(committed){
                    int done=0;
                    while(removed.hasNext()&&done++<4){
                        String key=removed.next(); String id=images.remove(key);
                        if(id!=null) style.removeImage(id);
                    }
                    if(!removed.hasNext()){prepared.close(); cancelStaged();} else schedule();
                    return;
                }
                long started=System.nanoTime(); long bytes=0; int done=0;
                while(added.hasNext()){
                    Map.Entry<String,Bitmap> entry=added.next(); Bitmap bitmap=entry.getValue();
                    style.addImage(prepared.keys.get(entry.getKey()),bitmap);
                    images.put(entry.getKey(),prepared.keys.get(entry.getKey()));
                    bytes+=bitmap.getByteCount(); bitmap.recycle();
                    if(++done>=4||bytes>=64*1024||System.nanoTime()-started>=2_000_000L) break;
                }
                if(added.hasNext()){schedule();return;}
                for(Map.Entry<String,String> key:prepared.keys.entrySet()) if(!key.getValue().equals(images.get(key.getKey()))){
                    prepared.close(); cancelStaged(); retry.run(); return;
                }
                themeDirty=false;
                commitPrimarySource.accept(prepared.json);
                if(staged!=prepared) return;
                ArrayList<String> names=new ArrayList<>();
                for(String key:images.keySet()) if(!prepared.keys.containsKey(key)) names.add(key);
                removed=names.iterator(); committed=true;
                if(removed.hasNext()) schedule(); else {prepared.close(); cancelStaged();}
            }
        };
        schedule();
    }

    void setNight(Style style,boolean value){
        if((night==value&&!themeDirty)||style==null) return;night=value;
        MapMarkerArt artwork=artwork();
        for(Map.Entry<String,String>e:images.entrySet()){
            Bitmap b=render(e.getKey(),night,iconProvider,artwork);style.addImage(e.getValue(),b);b.recycle();
        }
        themeDirty=false;
    }
    private static String text(Feature f,String key,String fallback){
        return f.hasProperty(key)&&!f.getProperty(key).isJsonNull()?f.getStringProperty(key):fallback;
    }
    void apply(Style style,FeatureCollection collection){
        cancelPending();
        // Keep the complete generation inert until every bitmap exists; failed replacement leaves current labels untouched.
        Prepared prepared=prepare(collection,snapshot(),night,themeDirty,Runnable::run,iconProvider,artwork());
        try{
            for(Map.Entry<String,Bitmap> entry:prepared.bitmaps.entrySet()){
                style.addImage(prepared.keys.get(entry.getKey()),entry.getValue());
            }
            for(String key:new ArrayList<>(images.keySet())){
                if(!prepared.keys.containsKey(key)) style.removeImage(images.remove(key));
            }
            images.putAll(prepared.keys); themeDirty=false;
        }finally{
            prepared.close();
        }
    }
    private static Bitmap render(String image,boolean night,PlaceIconProvider iconProvider,
                                 MapMarkerArt artwork){
        String[]parts=image.split("\u0001",-1);
        if(parts.length!=4) return MapLabelBitmap.create(image,2f,night);
        int tint;
        try{tint=Color.parseColor(parts[2]);}catch(IllegalArgumentException ignored){tint=PoiPalette.color("place");}
        Bitmap icon=iconProvider==null?null:iconProvider.createIcon(parts[3],parts[1],tint,2f,night);
        if(icon==null&&artwork!=null&&parts[1].startsWith("@art:")) icon=artwork.bitmap(parts[1].substring(5),2f);
        if(icon==null) icon=CategoryIconBitmap.create(parts[1],tint,2f);
        if(icon.isRecycled()||icon.getWidth()>512||icon.getHeight()>512||
                (Build.VERSION.SDK_INT>=26&&icon.getConfig()==Bitmap.Config.HARDWARE)){
            if(!icon.isRecycled()) icon.recycle();
            throw new IllegalArgumentException("Place artwork must be a software bitmap at most 512 by 512");
        }
        if(parts[0].isEmpty()) return icon;
        try{return MapLabelBitmap.withIcon(parts[0],2f,night,icon,tint);}finally{icon.recycle();}
    }
    void clear(){cancelPending();images.clear();iconProvider=null;}
}
