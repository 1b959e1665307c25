/*
 * Lets a user edit a path's vertices on the map through draggable markers: one handle per vertex
 * plus one per segment, placed at the segment's midpoint. Subclasses supply read, write and
 * targetRemoved. Each edit reads the list, changes it, writes it back, rebuilds the markers and
 * reports the re-read list to the listener. The constructor registers the editor as a map tool so
 * the map can feed it markerClick, markerDrag and cameraIdle. Handles appear only after open, and
 * destroy unregisters the editor.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.zalleno.mapsdk.maps.model.BitmapDescriptor;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Live vertex and midpoint handles for a polyline or polygon. */
public abstract class PathEditor implements ZallenoMap.MapTool{
    public interface OnEditListener {
        void onChange(List<LatLng> points);
        void onEnd(List<LatLng> points);
    }

    protected final ZallenoMap map;
    /**
     * removeNode refuses to delete once the vertex count is at or below this value.
     */
    private final int minimum;
    /**
     * Maps each vertex handle marker to the index of the vertex it moves.
     */
    private final Map<Marker,Integer> handles = new LinkedHashMap<>();
    /**
     * Maps each midpoint marker to the index where its point would be inserted, one past the
     * segment's first vertex.
     */
    private final Map<Marker,Integer> midpoints = new LinkedHashMap<>();
    private OnEditListener listener;
    private BitmapDescriptor handleIcon;
    private boolean opened;
    private boolean destroyed;

    PathEditor(ZallenoMap map,int minimum){
        this.map = Objects.requireNonNull(map);
        this.map.check();
        this.minimum = minimum;
        this.map.addTool(this);
    }

    protected abstract List<LatLng> read();
    protected boolean closedPath(){return false;}
    /** Inserts a vertex at the midpoint between {@code segment} and its successor. */
    public final void addMidpoint(int segment){
        this.check();
        List<LatLng> points = read();
        // A closed path has as many segments as points, and the last segment wraps to the first
        // point through the modulo below. An open path has one segment fewer, so with 4 points the
        // valid segments are 0..3 when closed and 0..2 when open.
        int count = closedPath()?points.size():points.size()-1;
        if(segment<0||segment>=count) throw new IndexOutOfBoundsException();
        LatLng first = points.get(segment);
        LatLng second = points.get((segment+1)%points.size());
        addNode(midpoint(first,second),segment+1);
    }

    /**
     * Averages the latitudes and moves halfway along the shorter way round in longitude. Adding
     * 540 keeps the modulo operand positive. For example, 170 and -170 give a delta of 20 and a
     * longitude of (170+10+540)%360-180 = -180 rather than 0.
     */
    static LatLng midpoint(LatLng first,LatLng second){
        double delta = ((second.longitude-first.longitude+540d)%360d)-180d;
        double longitude = ((first.longitude+(delta/2d)+540d)%360d)-180d;
        return new LatLng((first.latitude+second.latitude)/2d,longitude);
    }
    protected abstract void write(List<LatLng> points);
    protected abstract boolean targetRemoved();
    protected final void check() {
        this.map.check();
        if(destroyed) throw new IllegalStateException("Editor destroyed");
    }

    public final void setOnEditListener(OnEditListener listener){
        this.check();
        this.listener = listener;
    }

    public final void open(){
        this.check();
        // Reading before the opened test means a failing read, such as on a removed polygon,
        // throws even if the editor is already open.
        this.read();
        if(opened) return;
        opened = true;
        refresh();
    }
    public final boolean isOpen(){
        this.check();
        return opened;
    }
    public final void close() {
        this.check();
        if(!opened) return;
        opened = false;
        this.clearHandles();
        // onEnd is skipped for a removed target, because reading a removed polygon would throw.
        if(listener!=null&&!targetRemoved()){
            listener.onEnd(Collections.unmodifiableList(
                    new ArrayList<>(this.read())
            ));
        }
    }
    public final void addNode(LatLng point,int index) {
        this.check();
        List<LatLng> points = this.read();
        // An index equal to the size appends. The whole marker set is then rebuilt, so every
        // handle index matches the new list.
        if(index<0||index>points.size()) {
            throw new IndexOutOfBoundsException();
        }
        points.add(index, Objects.requireNonNull(point));
        this.write(points);
        this.refresh();
        this.changed();
    }
    public final void removeNode(int index){
        this.check();
        List<LatLng> points = this.read();
        // The size is tested before removal, so with a minimum of 3 a four-point path can drop to
        // three but no lower. A bad index is rejected by List.remove.
        if(points.size()<=minimum) throw new IllegalArgumentException("Cannot remove required vertices");
        points.remove(index);
        this.write(points);
        this.refresh();
        this.changed();
    }
    private void changed(){
        if(listener!=null){
            // Re-reads after write, so listeners get an unmodifiable copy of what the target
            // actually stored.
            listener.onChange(Collections.unmodifiableList(
                    new ArrayList<>(this.read())
            ));
        }
    }
    private void refresh(){
        // Old markers are removed first, so a closed or destroyed editor is left with none.
        this.clearHandles();
        if(!opened||destroyed) return;
        List<LatLng> points = this.read();
        for(int i=0;i<points.size();i++){
            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .position(points.get(i))
                            .icon(this.handleIcon())
                            .draggable(true)
                            .infoWindowEnable(false)
            );
            handles.put(marker, i);
        }
        // Each midpoint marker stores i+1, the index its point would take if inserted.
        int midpointCount = this.closedPath()?points.size():points.size()-1;
        for(int i=0;i<midpointCount;i++){
            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .position(midpoint(points.get(i),points.get((i+1)%points.size())))
                            .icon(handleIcon())
                            .draggable(true)
                            .infoWindowEnable(false)
            );
            midpoints.put(marker,i+1);
        }
    }
    protected BitmapDescriptor handleIcon(){
        if(handleIcon==null){
            // The icon size is 20 scaled by density, with a floor of 16 pixels: density 2 gives 40
            // and density 0.5 gives 16. The descriptor is cached until destroy.
            int size = Math.max(16,Math.round(20f*map.density()));
            Bitmap bitmap = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);
            try{
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xFF1268E5);
                canvas.drawCircle(size/2f,size/2f,size*.48f,paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(size/2f,size/2f,size*.32f,paint);
                handleIcon = BitmapDescriptorFactory.fromBitmap(
                        bitmap
                );
            }finally {
                bitmap.recycle();
            }
        }
        return handleIcon;
    }

    private void clearHandles(){
        for(Marker marker : handles.keySet()){
            marker.remove();
        }
        handles.clear();
        for(Marker marker:midpoints.keySet()){
            marker.remove();
        }
        midpoints.clear();
    }

    @Override
    public final boolean markerClick(Marker marker) {
        // Returning true consumes the event for either kind of handle. False leaves markers that
        // are not this editor's to other handlers.
        Integer position = midpoints.get(marker);
        if(position!=null){
            this.addNode(marker.getPosition(),position);
            return true;
        }
        return handles.containsKey(marker);
    }

    @Override
    public final boolean markerDrag(Marker marker,int phase){
        // Taking a marker out of midpoints promotes it to a vertex: its position is inserted,
        // later vertex indices shift up by one, and the marker joins handles. The code below then
        // treats it as a vertex drag. The other midpoint entries keep their old indices until
        // refresh rebuilds them.
        Integer midPosition = midpoints.remove(marker);
        if(midPosition!=null){
            if(targetRemoved()) {
                this.close();
                return true;
            }
            List<LatLng> points = read();
            points.add(midPosition,marker.getPosition());
            write(points);
            for(Map.Entry<Marker,Integer> handle : handles.entrySet()){
                if(handle.getValue()>=midPosition){
                    handle.setValue(handle.getValue()+1);
                }
            }
            handles.put(marker,midPosition);
            this.changed();
            // The listener called by changed may have closed or destroyed the editor.
            if(destroyed||!opened) return true;
        }
        Integer position = handles.get(marker);
        if(position==null) return false;
        if(targetRemoved()) {
            this.close();
            return true;
        }
        // Phase 0 writes nothing. Any positive phase stores the marker's position, and phase 2
        // also rebuilds every marker.
        if(phase>0){
            List<LatLng> points = this.read();
            // A stored list shorter than the handle's index cannot be updated, so editing stops.
            if(position>=points.size()) {
                this.close();
                return true;
            }
            points.set(position,marker.getPosition());
            this.write(points);
            this.changed();
        }
        if(phase==2&&!destroyed&&opened) this.refresh();
        return true;
    }

    @Override
    public final void cameraIdle() {
        if(opened && this.targetRemoved()) {
            this.close();
        }
    }

    @Override
    public final void destroy() {
        // Calls map.check rather than check, so a second destroy returns quietly instead of
        // throwing.
        map.check();
        if(destroyed) return;
        destroyed = true;
        opened = false;
        this.clearHandles();
        handleIcon = null;
        listener = null;
        map.removeTool(this);
    }
}
