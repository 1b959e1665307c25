/*
 * Turns a longitude/latitude box {west, south, east, north} into Web Mercator tiles, picks request
 * tiles and neighbour rings, and keeps a small per-instance cache of JSON responses. A TileRange
 * fixes one zoom and a clamped rectangle of columns and rows. Its tiles, together with children
 * and detailLeaves, build Tile objects that each carry a squared distance from a camera point,
 * measured in tile units. The static JSON helpers combine responses: merge joins POI and building
 * lists by id, continueDetails carries over old items that are still visible, and
 * keepRoadsDuringEmptyProgress reuses the previous roads.
 */
package cn.zalleno.mapsdk.services.map;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tile enumeration, result cache, and order-preserving merge for nearby viewport chunks. */
final class ViewportChunks {
  /**
   * bounds is {west, south, east, north} in degrees, and bbox is the same values joined by commas.
   * distance is the squared distance from the tile center (x+0.5, y+0.5) to the camera point, in
   * column/row units of zoom z.
   */
  static final class Tile { final int z,x,y; final String key,bbox; final double[] bounds; final double distance;
    /**
     * South comes from row y+1 and north from row y because rows grow southward; e.g. z=1, x=1,
     * y=0 gives west 0, east 180, north about 85.05 and south 0.
     */
    Tile(int zoom,int xx,int yy,double cameraX,double cameraY){z=zoom;x=xx;y=yy;double n=Math.pow(2,z); key=z+"/"+x+"/"+y; bounds=new double[]{x/n*360-180,latitude(y+1,n),(x+1)/n*360-180,latitude(y,n)}; bbox=bounds[0]+","+bounds[1]+","+bounds[2]+","+bounds[3]; distance=Math.pow(x+.5-cameraX,2)+Math.pow(y+.5-cameraY,2);}}
  /** Tile bounds of a viewport at one zoom, with the unrounded viewport center. */
  static final class TileRange {
    final int zoom,left,top,right,bottom; final double centerX,centerY;
    /**
     * Edges are floored to whole tiles and clamped to 0..n-1, while the center stays unrounded for
     * distance ordering.
     */
    TileRange(int zoom,double n,double west,double north,double east,double south){ this.zoom=zoom;left=Math.max(0,(int)Math.floor(west));top=Math.max(0,(int)Math.floor(north)); right=Math.min((int)n-1,(int)Math.floor(east));bottom=Math.min((int)n-1,(int)Math.floor(south)); centerX=(west+east)/2;centerY=(north+south)/2;}
    boolean sameTiles(TileRange other){return other!=null&&zoom==other.zoom&&left==other.left&&top==other.top&&right==other.right&&bottom==other.bottom;}
    /**
     * Columns are the outer loop and rows the inner one; the stable sort then puts the tiles
     * nearest the viewport center first, and equal distances keep column-major order.
     */
    List<Tile> tiles(){List<Tile> result=new ArrayList<>();for(int x=left;x<=right;x++)for(int y=top;y<=bottom;y++)result.add(new Tile(zoom,x,y,centerX,centerY));result.sort(Comparator.comparingDouble(t->t.distance));return result;}
  }
  /**
   * The zoom is the map zoom minus one, clamped to 16..20: map zoom 12 gives 16, 18 gives 17 and
   * 25 gives 20; tileRange may still lower it so that 16 tiles or fewer are used.
   */
  static List<Tile> tiles(double[] box, int mapZoom) { return atZoom(box, Math.max(16, Math.min(20, mapZoom - 1))); }
  static List<Tile> atZoom(double[] box, int requestedZoom) { return tileRange(box,requestedZoom).tiles(); }
  static TileRange tileRange(double[] box,int requestedZoom){return tileRange(box,requestedZoom,16);}
  /** Lowers the zoom until the viewport is covered by at most maxTiles tiles. */
  static TileRange tileRange(double[] box,int requestedZoom,int maxTiles){
    int z=requestedZoom;
    double n=Math.pow(2,z);
    // Fractional columns of the west and east edges; box[1] is the southern latitude and so gives
    // the larger row s.
    double w=(box[0]+180)/360*n;
    double e=(box[2]+180)/360*n;
    double s=tileY(box[1],n),north=tileY(box[3],n),width=Math.floor(e)-Math.floor(w)+1,height=Math.floor(s)-Math.floor(north)+1;
    // Halving every coordinate gives the same point one zoom coarser; e.g. 5 columns by 4 rows at
    // zoom 17 spans at most 3 by 3 at zoom 16. The loop stops at zoom 0 even if the limit is still
    // exceeded, and the counts are taken before TileRange clamps to the grid.
    while(width*height>maxTiles&&z>0){
      z--; n/=2; w/=2; e/=2; s/=2; north/=2; width=Math.floor(e)-Math.floor(w)+1; height=Math.floor(s)-Math.floor(north)+1;
    }
    return new TileRange(z,n,w,north,e,s);
  }
  /**
   * Every child gets the parent's center (2x+1, 2y+1) as its camera point, so all four have
   * distance 0.5.
   */
  static List<Tile> children(Tile t) { List<Tile> r=new ArrayList<>(); for(int x=0;x<2;x++) for(int y=0;y<2;y++) r.add(new Tile(t.z+1,t.x*2+x,t.y*2+y,t.x*2+1,t.y*2+1)); return r; }

  /** Walks down from a tile to the leaves inside the cover range; split decides whether a tile is subdivided.
      Tiles whose cover part lies in a single child descend straight into that child. */
  static void detailLeaves(Tile tile,TileRange cover,Predicate<Tile> split,Consumer<Tile> accept){
    int shift=cover.zoom-tile.z;
    if(shift<=0){
      // A tile at or finer than the cover zoom is kept only if its ancestor at the cover zoom lies
      // inside the cover.
      int right=tile.x>>-shift,bottom=tile.y>>-shift;
      if(right<cover.left||right>cover.right||bottom<cover.top||bottom>cover.bottom)return;
    }else{
      // For a coarser tile, its footprint in cover-zoom columns and rows is clipped to the cover;
      // an empty clip means there is no overlap.
      int left=Math.max(cover.left,tile.x<<shift),right=Math.min(cover.right,((tile.x+1)<<shift)-1);
      int top=Math.max(cover.top,tile.y<<shift),bottom=Math.min(cover.bottom,((tile.y+1)<<shift)-1);
      if(left>right||top>bottom)return;
      // If the clipped part lies in one child, the walk descends into that child without calling
      // split; e.g. tile 14/2/1 with cover zoom 16, columns 8..9 and rows 4..5 goes to 15/4/2.
      if(left>>(shift-1)==right>>(shift-1)&&top>>(shift-1)==bottom>>(shift-1)){
        // scale is 2^(1-shift) and converts the cover center to units of zoom tile.z+1, e.g. 0.5
        // when shift is 2.
        int x=left>>(shift-1),y=top>>(shift-1); double scale=Math.scalb(1,1-shift);
        detailLeaves(new Tile(tile.z+1,x,y,cover.centerX*scale,cover.centerY*scale),cover,split,accept);return;
      }
    }
    // Otherwise split chooses between four children, each filtered the same way, and handing the
    // tile to accept as a leaf.
    if(split.test(tile))for(Tile child:children(tile))detailLeaves(child,cover,split,accept);else accept.accept(tile);
  }

  static List<Tile> requestTiles(double[] box,int tileZoom,int serviceZoom){return requestTiles(tileRange(box,tileZoom),serviceZoom);}
  static List<Tile> requestTiles(TileRange range,int serviceZoom){
    // Range tiles enter nearest first and split children are appended at the back, so accepted
    // tiles from splits come after the unsplit ones.
    ArrayDeque<Tile> queue=new ArrayDeque<>(range.tiles()); List<Tile> result=new ArrayList<>();
    /* Tiles are split until each spans at most 2 degrees below service zoom 14, and 0.08 degrees from zoom 14 on. */
    double maxSpan=serviceZoom<14?2:.08;
    while(!queue.isEmpty()){Tile t=queue.removeFirst(); double[] b=t.bounds; double lngSpan=b[2]-b[0],latSpan=b[3]-b[1];
      // A tile spans 360/2^z degrees of longitude, so 0.08 is first met at zoom 13 (about 0.044)
      // and 2 at zoom 8 (about 1.41). More than 1024 queued plus accepted tiles, or a tile still
      // too large at zoom 22, fails the call.
      if(lngSpan<=maxSpan&&latSpan<=maxSpan)result.add(t); else if(t.z<22)queue.addAll(children(t)); else throw new IllegalArgumentException("Viewport cannot be split at this zoom"); if(queue.size()+result.size()>1024)throw new IllegalArgumentException("Viewport is too large for the current zoom");}
    return result;
  }

  /** Returns up to limit tiles of the ring around the given tiles, nearest to their center first. */
  static List<Tile> neighbours(List<Tile> visible, int limit) {
    // No tiles, a non-positive limit or mixed zooms all give an empty list.
    if(visible.isEmpty()||limit<=0)return Collections.emptyList(); int zoom=visible.get(0).z; double centerX=0,centerY=0; Set<String> current=new HashSet<>();
    // The mean of the tile centers serves as the camera point, so candidates are ranked by their
    // distance from the middle of the visible block.
    for(Tile tile:visible){ if(tile.z!=zoom)return Collections.emptyList(); centerX+=tile.x+.5; centerY+=tile.y+.5; current.add(tile.key);} centerX/=visible.size(); centerY/=visible.size();
    Map<String,Tile> candidates=new HashMap<>(); int cells=1<<zoom;
    // The 3x3 cells around every visible tile are candidates; cells outside the grid are skipped
    // without wrapping, visible keys are excluded, and the map removes duplicates.
    for(Tile base:visible)for(int dx=-1;dx<=1;dx++)for(int dy=-1;dy<=1;dy++){
      int x=base.x+dx,y=base.y+dy; if(x<0||y<0||x>=cells||y>=cells)continue; Tile candidate=new Tile(zoom,x,y,centerX,centerY); if(!current.contains(candidate.key))candidates.put(candidate.key,candidate);
    }
    // Ties break on the key string; e.g. a single visible tile gives 8 candidates, with the edge
    // neighbours at distance 1 ahead of the corners at 2.
    List<Tile> result=new ArrayList<>(candidates.values()); result.sort(Comparator.comparingDouble((Tile tile)->tile.distance).thenComparing(tile->tile.key));
    return new ArrayList<>(result.subList(0,Math.min(limit,result.size())));
  }

  /** Expands the box outward to the tile edges at the given zoom. */
  static double[] residentBounds(double[] visible, int finestZoom) {
    double cells=1<<finestZoom;
    // Columns round outward with floor and ceil.
    double left=Math.floor((visible[0]+180)/360*cells),right=Math.ceil((visible[2]+180)/360*cells);
    // Rows grow southward, so the south edge takes the ceiling of its row and the north edge the
    // floor, which puts every edge on a tile border.
    return new double[]{left/cells*360-180,latitude(Math.ceil(tileY(visible[1],cells)),cells),right/cells*360-180,latitude(Math.floor(tileY(visible[3],cells)),cells)};
  }
  /**
   * Inverse Web Mercator: row 0 maps to about 85.05 degrees north and row n/2 to the equator.
   */
  private static double latitude(double y,double n){return Math.toDegrees(Math.atan(Math.sinh(Math.PI*(1-2*y/n))));}
  /** Unrounded tile row for a latitude. */
  private static double tileY(double latitude,double n){double radians=Math.toRadians(Math.max(-85,Math.min(85,latitude)));return(1-Math.log(Math.tan(radians)+1/Math.cos(radians))/Math.PI)/2*n;}

  /** Bounded request cache; entries expire after a minute and the least recently used are evicted. */
  private static final class Entry{final JSONObject data;final long at;final int bytes;Entry(JSONObject data,long at){this.data=data;this.at=at;bytes=data.toString().length()*2;}}
  /**
   * Access order moves each entry that get finds to the end, so the first key is always the least
   * recently used; bytes sums the entry sizes at two per JSON character.
   */
  private final LinkedHashMap<String,Entry> cache=new LinkedHashMap<>(16,.75f,true);private int bytes;
  /**
   * An entry older than 60 000 ms is removed on lookup and its size subtracted.
   */
  JSONObject get(String key,long now){Entry e=cache.get(key);if(e==null)return null;if(now-e.at>60_000){cache.remove(key);bytes-=e.bytes;return null;}return e.data;}
  /**
   * An entry over 4 MiB is never stored, and a replaced key first gives back its old size.
   * Eviction from the least recently used end runs until at most 64 entries and 4 MiB remain; it
   * stops before the new entry, which is last and fits alone.
   */
  void put(String key,JSONObject data,long now){Entry next=new Entry(data,now);if(next.bytes>4_194_304)return;Entry old=cache.put(key,next);if(old!=null)bytes-=old.bytes;bytes+=next.bytes;while(cache.size()>64||bytes>4_194_304){String first=cache.keySet().iterator().next();bytes-=cache.remove(first).bytes;}}
  void clear(){cache.clear();bytes=0;}

  /** Keeps the previous roads while incoming data of the same dataset version has none. */
  static void keepRoadsDuringEmptyProgress(JSONObject current,JSONObject incoming,boolean allRequiredRegionsCompleted)throws JSONException{
    // Nothing is kept once every required region is complete or when there is no previous object.
    if(allRequiredRegionsCompleted||current==null)return;
    String version=incoming.optString("datasetVersion");
    // A blank incoming version never matches.
    if(version.isEmpty()||!version.equals(current.optString("datasetVersion")))return;
    JSONArray next=incoming.optJSONArray("roads"),live=current.optJSONArray("roads");
    // incoming is changed in place: missing or empty roads are replaced by the previous non-empty
    // array.
    if((next==null||next.length()==0)&&live!=null&&live.length()>0)incoming.put("roads",live);
  }

  /** Overlays retained buildings and POIs that still intersect the box; roads are left as they are. */
  static JSONObject continueDetails(JSONObject live,JSONObject incoming,double[] visible)throws JSONException{
    // With no previous object or a different version, incoming is returned unchanged.
    if(live==null||!live.optString("datasetVersion").equals(incoming.optString("datasetVersion")))return incoming;
    JSONObject result=incoming;for(String key:new String[]{"pois","buildings"}){
      // A list is skipped when there is nothing old or when both objects share the same array.
      JSONArray old=live.optJSONArray(key),next=incoming.optJSONArray(key);if(old==null||old.length()==0||old==next)continue;
      // Ids are compared as strings, and an item without an id throws JSONException.
      Set<String>ids=new HashSet<>();if(next!=null)for(int i=0;i<next.length();i++)ids.add(next.getJSONObject(i).get("id").toString());
      // Old items absent from the new list and still intersecting the box are kept, up to 500 POIs
      // or 2000 buildings; the cap counts only these old items.
      int limit=key.equals("pois")?500:2000;JSONArray retained=new JSONArray();for(int i=0;i<old.length()&&retained.length()<limit;i++){JSONObject item=old.getJSONObject(i);if(!ids.contains(item.get("id").toString())&&intersects(item,visible))retained.put(item);}
      // Retained old items come first, then every new one. Before the first change, incoming's
      // top-level fields are copied into a new object, so incoming itself is not modified.
      if(retained.length()==0)continue;if(next!=null)for(int i=0;i<next.length();i++)retained.put(next.get(i));if(result==incoming){result=new JSONObject();Iterator<String>it=incoming.keys();while(it.hasNext()){String name=it.next();result.put(name,incoming.get(name));}}result.put(key,retained);
    }
    return result;
  }
  private static boolean intersects(JSONObject item,double[] box)throws JSONException{
    // An item with a latitude is a point and must lie inside the box, edges included.
    if(item.has("latitude"))return item.optDouble("longitude")>=box[0]&&item.optDouble("longitude")<=box[2]&&item.optDouble("latitude")>=box[1]&&item.optDouble("latitude")<=box[3];
    // Otherwise the extent of its points is compared with the box, and no points means no overlap;
    // the inverted starting extremes are replaced by the first point.
    JSONArray points=item.optJSONArray("points");if(points==null||points.length()==0)return false;double left=180,right=-180,bottom=90,top=-90;
    for(int i=0;i<points.length();i++){JSONObject point=points.getJSONObject(i);left=Math.min(left,point.getDouble("longitude"));right=Math.max(right,point.getDouble("longitude"));bottom=Math.min(bottom,point.getDouble("latitude"));top=Math.max(top,point.getDouble("latitude"));}
    return left<=box[2]&&right>=box[0]&&bottom<=box[3]&&top>=box[1];
  }

  /** Merges POIs and buildings by object ID, preserving the first position of each ID; roads are left empty. */
  static JSONObject merge(Collection<JSONObject> responses) throws JSONException {
    // The LinkedHashMaps keep the order in which each id was first seen.
    JSONObject result=new JSONObject(); Map<String,JSONObject>pois=new LinkedHashMap<>(),buildings=new LinkedHashMap<>(); boolean truncated=false;
    // Top-level fields other than the three lists are copied, with later responses overwriting
    // earlier ones.
    for(JSONObject response:responses){ Iterator<String> names=response.keys(); while(names.hasNext()){String name=names.next(); if(!name.equals("roads")&&!name.equals("pois")&&!name.equals("buildings"))result.put(name,response.get(name));}
      add(pois,response.optJSONArray("pois")); add(buildings,response.optJSONArray("buildings")); truncated|=response.optBoolean("truncated");
    }
    // truncated is true if any response had it set.
    result.put("roads",new JSONArray()); result.put("pois",new JSONArray(pois.values())); result.put("buildings",new JSONArray(buildings.values())); result.put("truncated",truncated); return result;
  }
  /**
   * Putting an existing id keeps its first position but stores the later object, and a null array
   * adds nothing.
   */
  private static void add(Map<String,JSONObject>into,JSONArray values)throws JSONException{if(values==null)return; for(int i=0;i<values.length();i++){JSONObject value=values.getJSONObject(i); into.put(value.get("id").toString(),value);}}
}
