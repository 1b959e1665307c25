/*
 * Keeps a MapLibre style in sync with building-inspection records from a collection server. The
 * constructor installs the sources, images and layers, and each camera idle calls refresh, which
 * bumps a generation counter and delays load by 250 ms. load pages through the visible bounding
 * box on a single worker thread and posts each page back to the main thread, where visible is
 * updated and paint rebuilds label images and GeoJSON. The generation number is the shared token:
 * pages and errors whose token no longer matches are dropped. Taps and long presses resolve
 * rendered features back to entries in visible through hit.
 */
package cn.zalleno.mapsdk.internal;

import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleRadius;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.iconAnchor;
import static org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOffset;
import static org.maplibre.android.style.layers.PropertyFactory.iconPadding;
import static org.maplibre.android.style.layers.PropertyFactory.iconSize;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.symbolSortKey;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Map layer for building inspections: fetches pages off the UI thread and coalesces camera moves.
 */
final class BuildingInspectionLayer implements AutoCloseable {
    private final Context context;
    private final MapLibreMap map;
    private final Consumer<String> message;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Features from the current fetch, keyed by building id in arrival order; a later page
     * carrying the same id replaces the earlier entry.
     */
    private final Map<Long,Feature> visible = new LinkedHashMap<>();
    /**
     * Maps building id to the name-and-marker key of the label image registered as
     * inspection-name-<id>. paint uses it to skip redrawing unchanged labels and to remove the
     * images of buildings that have left visible.
     */
    private final Map<Long,String> labels = new HashMap<>();
    /**
     * Kept as a single instance so that removeCallbacks in refresh can drop a queued load.
     */
    private final Runnable fetch = this::load;
    private final MapLibreMap.OnCameraIdleListener camera = this::refresh;
    /**
     * Bumped on the main thread by refresh and close. A worker task captures it, stops once it
     * changes, and its posted results are then ignored.
     */
    private volatile long generation;
    private volatile boolean closed;
    /**
     * The last submitted fetch; it is read and written only on the main thread.
     */
    private Future<?> pending;
    private final String server;
    private AlertDialog editor;
    private final String actionLabel;
    private final LongConsumer action;
    private CategoryDisplayRules categoryRules = new CategoryDisplayRules(null);

    void setCategoryRules(CategoryDisplayRules rules) {
        // Clearing labels forces every label image to be redrawn with the new marker on the next
        // paint; icons are registered only when a style is loaded.
        categoryRules = rules;
        labels.clear();
        if (map.getStyle()!=null) rules.registerIcons(map.getStyle(), context.getResources().getDisplayMetrics().density);
        paint();
    }

    BuildingInspectionLayer(Context context,String server,MapLibreMap map,Consumer<String> message,String actionLabel,
            LongConsumer action) {
        // Assumes map.getStyle() is already loaded, since a null style fails at the first
        // addSource. Layers draw in the order they are added, so the selection outline is topmost
        // and the error badge sits above type icons and names.
        this.actionLabel=actionLabel; this.action=action; this.context=context;this.server=server;this.map=map;this.message=message;Style style=map.getStyle();
        for(String id:new String[]{"inspection-shapes","inspection-labels","inspection-selected"})
            style.addSource(new GeoJsonSource(id,FeatureCollection.fromFeatures(new Feature[0])));
        style.addLayer(new FillLayer("inspection-fill","inspection-shapes").withProperties(
            fillColor(Expression.get("color")),fillOpacity(0.22f)));
        style.addLayer(new LineLayer("inspection-outline","inspection-shapes").withProperties(
            lineColor(Expression.get("color")),lineWidth(1f)));
        style.addLayer(new CircleLayer("inspection-point","inspection-shapes")
            .withFilter(Expression.eq(Expression.geometryType(),Expression.literal("Point")))
            .withProperties(circleColor(Expression.get("color")),circleRadius(7f),
                circleStrokeColor("#fff"),circleStrokeWidth(2f)));
        for(String type:BuildingPresentation.TYPES)
            style.addImage("inspection-type-"+type,BuildingPresentation.icon(type,
                    context.getResources().getDisplayMetrics().density));
        // The icon and name layers share symbolSortKey, so lower sortKey values from
        // BuildingPresentation.decorate are placed first when symbols collide; paint sets their
        // zoom filters.
        style.addLayer(new SymbolLayer("inspection-icon","inspection-labels").withProperties(
            iconImage(Expression.get("icon")),iconAllowOverlap(false),iconIgnorePlacement(false),
            iconPadding(4f),symbolSortKey(Expression.get("sortKey")),iconSize(0.72f)));
        style.addLayer(new SymbolLayer("inspection-name","inspection-labels").withProperties(
            iconImage(Expression.get("label")),iconAllowOverlap(false),
            iconOffset(new Float[]{-12f,0f}),iconAnchor("left"),symbolSortKey(Expression.get("sortKey"))));
        // Draws a 32x32 badge of a white ring, a red disc and a bold exclamation mark centred
        // horizontally at x 16; the error layer shows it for OPEN inspections.
        Bitmap badge=Bitmap.createBitmap(32,32,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(badge);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);canvas.drawCircle(16,16,15,paint);
        paint.setColor(0xffdc2626);canvas.drawCircle(16,16,13,paint);
        paint.setColor(0xffffffff);paint.setTextSize(23);paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);canvas.drawText("!",16,24,paint);
        style.addImage("inspection-error",badge);
        // Allowing overlap and ignoring placement keep the badge visible even where collision
        // dropped the type icon or the name.
        style.addLayer(new SymbolLayer("inspection-error-icon","inspection-labels")
            .withFilter(Expression.eq(Expression.get("state"),Expression.literal("OPEN")))
            .withProperties(iconImage("inspection-error"),iconAllowOverlap(true),iconIgnorePlacement(true),iconSize(0.8f)));
        style.addLayer(new LineLayer("inspection-selection","inspection-selected").withProperties(lineColor("#1268e5"),lineWidth(1.5f)));
        // Empties any existing buildings source; close does not restore it.
        GeoJsonSource old=style.getSourceAs("buildings");
        if(old!=null)old.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        map.addOnCameraIdleListener(camera);
        refresh();
    }

    void refresh() {
        // Each call cancels the running fetch and the queued load, so a burst of camera moves
        // produces one load 250 ms after the last one. Incrementing generation first makes pages
        // that were already posted stale.
        if(closed)return; generation++;
        if(pending!=null) pending.cancel(true);
        main.removeCallbacks(fetch); main.postDelayed(fetch,250);
    }

    private void load() {
        // Runs on the main thread, posted by refresh. It reads the camera and projection there and
        // hands only the bbox string to the worker.
        if(closed)return;
        final long token=generation;
        // Below zoom 15 no request is made: the layer is emptied and the user is prompted to zoom
        // in.
        if(map.getCameraPosition().zoom<15){
            visible.clear(); paint(); message.accept(SdkUiText.text(context,"请放大地图到建筑附近，再长按核实"));return;
        }
        LatLngBounds b=map.getProjection().getVisibleRegion().latLngBounds;
        // The bbox order is west,south,east,north in degrees.
        String box=b.getLonWest()+","+b.getLatSouth()+","+b.getLonEast()+","+b.getLatNorth();
        pending=worker.submit(() -> {
            try{
                long after=0;
                // The loop stops when the layer is closed, when a newer refresh has bumped
                // generation, or when cancel(true) has interrupted the thread; first marks the
                // page that replaces visible.
                for(boolean first=true;!closed && token==generation && !Thread.currentThread().isInterrupted();first=false){
                    JSONObject response=CollectionClient.request(server,"/building-inspections?bbox="+
                        box+"&after="+after+"&limit=100",null);
                    JSONArray rows=response.getJSONArray("items");
                    List<Feature> features=new ArrayList<>();
                    for(int i=0;i<rows.length();i++)features.add(feature(rows.getJSONObject(i)));
                    // Copied to an effectively final local for the lambda. Only page one clears
                    // the old features; later pages add to them.
                    boolean replace=first;
                    // The token is checked again on the main thread because a refresh may run
                    // between posting and execution.
                    main.post(() -> { if(!closed && token==generation){
                        if(replace)visible.clear();
                        for(Feature f:features)visible.put(f.getNumberProperty("id").longValue(),f);
                        paint();
                    }});
                    // Paging uses a cursor: nextAfter must strictly grow, otherwise the same page
                    // would repeat forever, so the fetch fails instead. For example, after=0
                    // returning nextAfter 240 leads to the next request using after=240.
                    if(!response.optBoolean("hasMore"))return;
                    long next=response.getLong("nextAfter");
                    if(next<=after)throw new IllegalStateException("无效分页");
                    after=next;
                }
            }catch(Exception error){main.post(() -> {if(!closed && token==generation)
                    message.accept(error instanceof CollectionClient.AuthenticationRequired?
                        SdkUiText.text(context,"请登录已获批维护权限的账号，登录后重新进入建筑采集"):
                        SdkUiText.text(context,"建筑资料加载失败，请移动地图重试：")+
                            SdkUiText.error(context,error));});}
        });
    }

    /**
     * Converts one response row holding building and inspection objects into a Feature; it throws
     * JSONException on missing fields or an empty point list.
     */
    static Feature feature(JSONObject row) throws JSONException {
        JSONObject b=row.getJSONObject("building"); JSONObject review=row.getJSONObject("inspection");
        JSONArray points=b.getJSONArray("points"); List<Point> ring=new ArrayList<>();
        for(int i=0;i<points.length();i++){JSONObject p=points.getJSONObject(i);ring.add(Point.fromLngLat(
            p.getDouble("longitude"),p.getDouble("latitude")));}
        if(ring.isEmpty())throw new JSONException("建筑没有坐标");
        // Closes the ring for GeoJSON, so points A,B,C become A,B,C,A; a single point stays a
        // Point geometry.
        if(ring.size()>1&&!ring.get(0).equals(ring.get(ring.size()-1)))ring.add(ring.get(0));
        Feature f=Feature.fromGeometry(ring.size()==1?ring.get(0):Polygon.fromLngLats(Collections.singletonList(ring)));
        // A missing state counts as UNCHECKED, which gets the amber colour below, as does any
        // state not matched there.
        String state=review.optString("state","UNCHECKED");
        f.addNumberProperty("id",b.getLong("id"));f.addStringProperty("name",BuildingPresentation.name(
                b.getLong("id"),b.optString("name")));
        f.addStringProperty("icon","inspection-type-"+
                BuildingPresentation.type(b.optString("buildingClass")));
        List<ZallenoLatLng> outline=new ArrayList<>();
        for(Point point:ring)outline.add(new ZallenoLatLng(point.latitude(),point.longitude()));
        // Passes the raw name rather than the fallback, and the closed ring, whose closing edge
        // adds nothing to the area sum.
        BuildingPresentation.decorate(f,b.optString("buildingClass"),b.optString("name"),outline,
                "VERIFIED".equals(state));
        f.addStringProperty("class",b.optString("buildingClass","yes"));
        f.addStringProperty("state",state);
        f.addStringProperty("color",state.equals("OPEN")?"#dc2626":state.equals("VERIFIED")||
                state.equals("RESOLVED")?"#15803d":"#a16207");return f;
    }

    private void paint() {
        // Must run on the main thread, and it rebuilds both sources from visible each time. The
        // zoom filters bake in the current zoom as literals, so they are only as current as the
        // last paint.
        Style style=map.getStyle(); if(style==null)return; List<Feature> names=new ArrayList<>();
        ((SymbolLayer)style.getLayer("inspection-icon")).setFilter(Expression.all(
            Expression.lte(Expression.get("buildingIconMinZoom"),Expression.literal(map.getCameraPosition().zoom)),
            Expression.gt(Expression.get("buildingNameMinZoom"),Expression.literal(map.getCameraPosition().zoom))));
        ((SymbolLayer)style.getLayer("inspection-name")).setFilter(
            Expression.lte(Expression.get("buildingNameMinZoom"),Expression.literal(map.getCameraPosition().zoom)));
        for(Feature f:visible.values()){long id=f.getNumberProperty("id").longValue();String name=
            f.getStringProperty("name");String key="inspection-name-"+id;String kind=
            f.getStringProperty("class");CategoryDisplayRules.Marker marker=
            categoryRules.marker(context,"building",kind);String cacheKey=name+"|"+marker.key;
            // A name zoom of 99 or more draws no image. Otherwise the image is redrawn only when
            // the name or the marker changed, and the marker bitmap is recycled once composed.
            if(f.getNumberProperty("buildingNameMinZoom").doubleValue()<99&&
                    !cacheKey.equals(labels.get(id))){float density=context.getResources()
                .getDisplayMetrics().density;Bitmap icon=marker.bitmap(density);
                try{style.addImage(key,MapLabelBitmap.withIcon(name,density,false,icon,marker.color));}
                finally{icon.recycle();}
                labels.put(id,cacheKey);}
            List<Point> ring=f.geometry() instanceof Point?
                    Collections.singletonList((Point)f.geometry()):((Polygon)f.geometry()).coordinates().get(0);
            // The label point is the centre of the ring's bounding box; longitudes 116.1 to 116.3
            // and latitudes 39.9 to 40.0 give (116.2, 39.95). The starting values are inverted
            // world extremes, so the first point sets each bound.
            double w=180,e=-180,s=90,n=-90;
            for(Point p:ring){w=Math.min(w,p.longitude());e=Math.max(e,p.longitude());
                s=Math.min(s,p.latitude());n=Math.max(n,p.latitude());}
            Feature label=Feature.fromGeometry(Point.fromLngLat((w+e)/2,(s+n)/2));
            label.addNumberProperty("buildingIconMinZoom",f.getNumberProperty("buildingIconMinZoom"));
            label.addNumberProperty("buildingNameMinZoom",f.getNumberProperty("buildingNameMinZoom"));
            label.addNumberProperty("sortKey",f.getNumberProperty("sortKey"));
            String image=categoryRules.imageId("building",kind);
            // Category rules override the built-in type icon only when they return an id with the
            // category- prefix.
            label.addStringProperty("icon",image.startsWith("category-")?image:f.getStringProperty("icon"));
            label.addNumberProperty("id",id);label.addStringProperty("label",key);
            label.addStringProperty("state",f.getStringProperty("state"));names.add(label);
        }
        // Iterates over a copy of the keys so that labels can be edited inside the loop; it drops
        // the images of buildings no longer in visible.
        for(Long id:new ArrayList<>(labels.keySet()))if(!visible.containsKey(id)){
            style.removeImage("inspection-name-"+id);labels.remove(id);
        }
        ((GeoJsonSource)style.getSource("inspection-shapes")).setGeoJson(FeatureCollection.fromFeatures(
            new ArrayList<>(visible.values())));
        ((GeoJsonSource)style.getSource("inspection-labels")).setGeoJson(FeatureCollection.fromFeatures(names));
    }

    private Feature hit(LatLng point) {
        // Queries the listed layers at the tap's screen position and returns the first hit whose
        // id is still in visible. Label points carry the building id, so a tap on a name or icon
        // resolves to the full building feature.
        for(Feature f:map.queryRenderedFeatures(map.getProjection().toScreenLocation(point),
                "inspection-error-icon","inspection-icon","inspection-name","inspection-point","inspection-fill")) {
            if(!f.hasProperty("id"))continue; Feature found=visible.get(f.getNumberProperty("id").longValue());
            if(found!=null)return found;
        }
        return null;
    }

    /** Ordinary tap: only shows the selection. */
    boolean select(LatLng point) {
        // Highlights the full feature from visible rather than the rendered label point.
        Feature f=hit(point);if(f==null)return false;
        ((GeoJsonSource)map.getStyle().getSource("inspection-selected")).setGeoJson(FeatureCollection
                .fromFeatures(new Feature[]{f}));
        message.accept(SdkUiText.text(context,"已选择 ")+f.getStringProperty("name")+SdkUiText.text(context," · 长按可修改信息或标记有错"));return true;
    }

    /** Long press: opens the editor for the building under the point. */
    boolean edit(LatLng point) {
        // Returns true in every case, so the long press counts as handled even when nothing is hit
        // or a dialog is already open.
        if(closed||editor!=null&&editor.isShowing())return true; Feature f=hit(point);
        if(f==null){
            message.accept(SdkUiText.text(context,"请长按已显示的建筑轮廓或名称；空白处单击可采集新建筑"));
            return true;
        }
        select(point);
        // After a save the layer refetches so the new state and colour appear; the action callback
        // receives the building id.
        editor=BuildingEditDialog.show(context,server,f.getNumberProperty("id").longValue(),
                () -> {if(!closed){message.accept(SdkUiText.text(context,"核实结果已保存，红色 ! 表示待后台处理"));refresh();}},
                actionLabel,() -> action.accept(f.getNumberProperty("id").longValue()));
        return true;
    }

    @Override public void close() {
        // Setting closed and bumping generation stop a running page loop at its next check and
        // turn queued main-thread posts into no-ops. Removing all handler messages drops the
        // pending load and any posted results.
        closed=true;generation++;main.removeCallbacksAndMessages(null);map.removeOnCameraIdleListener(camera);
        if(editor!=null)editor.dismiss();if(pending!=null)pending.cancel(true);worker.shutdownNow();
    }
}
