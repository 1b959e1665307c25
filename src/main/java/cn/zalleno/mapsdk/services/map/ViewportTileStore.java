/*
 * Holds tile payloads by key and evicts least-recently-used ones once there are more than 128
 * entries, a weight above 120000 or over 8 MB of estimated size, sparing keys passed to protect.
 * It tracks the newest area revision of one dataset publication, so details tiles with older areas
 * count as stale or get their areas stripped. snapshot picks the cached payloads for a view, and
 * Merger combines them into one payload.
 */
package cn.zalleno.mapsdk.services.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewportTileStore {
    static final long HISTORY_BYTES = 8L * 1024 * 1024;

    /**
     * Weight and byte size are computed once. The copy constructor keeps the previous payload and
     * sizes and only refreshes the timestamp.
     */
    static final class Entry {
        final JSONObject data;
        final double[] box;
        final long at;
        final int weight;
        final long bytes;
        Entry(JSONObject d,double[] b,long t){data=d;box=b;at=t;weight=weight(d);bytes=estimateBytes(d);}
        Entry(Entry previous,long t){data=previous.data;box=previous.box;at=t;weight=previous.weight;bytes=previous.bytes;}
    }
    /**
     * Access order is on, so get and put move a key to the end, and trim's iteration starts at the
     * least recently used entry.
     */
    private final LinkedHashMap<String,Entry> entries=new LinkedHashMap<>(32,0.75f,true);
    private int weight;
    private long bytes;
    private Set<String> wanted=Collections.emptySet();
    /**
     * Together with areaRevision, this records the highest areaVersion seen in a details tile for
     * one datasetVersion; -1 means unknown.
     */
    private String areaPublication="";
    private long areaRevision=-1L;
    void protect(Set<String> keys){wanted=new HashSet<>(keys);trim();}
    Entry get(String key){return entries.get(key);} 
    /**
     * Fresh means stored less than 15 s ago. A details entry must also carry an areaVersion no
     * older than the known revision for its publication.
     */
    boolean fresh(String key,long now){
        Entry e=entries.get(key);
        return e!=null&&now-e.at<15000L&&(!key.contains(":details:")||matchesAreaRevision(e.data,areaRevision(e.data.optString("datasetVersion"))));
    }
    /**
     * Any publication other than the recorded one yields -1, which matchesAreaRevision accepts.
     */
    long areaRevision(String publication){return areaPublication.equals(publication)?areaRevision:-1L;}
    static boolean matchesAreaRevision(JSONObject data,long minimum){return minimum<0L||data!=null&&data.optLong("areaVersion",-1L)>=minimum;}
    /**
     * For stale areas, returns a new object with the same other field values, an empty areas array
     * and areasTruncated false. A JSONException is rethrown as IllegalStateException.
     */
    JSONObject withoutStaleAreas(JSONObject data){JSONArray areas=data.optJSONArray("areas");if(areas==null||areas.length()==0||matchesAreaRevision(data,areaRevision(data.optString("datasetVersion"))))return data;try{JSONObject filtered=new JSONObject();Iterator<String>keys=data.keys();while(keys.hasNext()){String key=keys.next();if(!key.equals("areas"))filtered.put(key,data.get(key));}return filtered.put("areas",new JSONArray()).put("areasTruncated",false);}catch(JSONException error){throw new IllegalStateException(error);}}
    void put(String key,JSONObject data,double[] box,long now){put(key,new Entry(data,box,now));}
    /**
     * A details tile with a newer areaVersion replaces the recorded publication and revision. If
     * the content hash and publication match the old entry, the old payload object is kept with
     * the new time. Totals change by the difference between the new and old entries before
     * trimming.
     */
    void put(String key,Entry e){String publication=e.data.optString("datasetVersion");long revision=e.data.optLong("areaVersion",-1L);if(key.contains(":details:")&&!publication.isEmpty()&&revision>areaRevision(publication)){areaPublication=publication;areaRevision=revision;}Entry old=entries.get(key);if(old!=null&&!e.data.optString("contentHash").isEmpty()&&e.data.optString("contentHash").equals(old.data.optString("contentHash"))&&publication.equals(old.data.optString("datasetVersion")))e=new Entry(old,e.at);entries.put(key,e);weight+=e.weight-(old==null?0:old.weight);bytes+=e.bytes-(old==null?0:old.bytes);trim();}
    /**
     * Room requires all three totals to be strictly below their caps.
     */
    boolean hasPrefetchRoom(){return bytes<HISTORY_BYTES&&entries.size()<128&&weight<120000;}
    /**
     * Protected keys are skipped, so if they alone exceed the limits they all stay and the loop
     * ends when the entries run out.
     */
    private void trim(){for(Iterator<Map.Entry<String,Entry>>it=entries.entrySet().iterator();it.hasNext()&&(entries.size()>128||weight>120000||bytes>HISTORY_BYTES);){Map.Entry<String,Entry>c=it.next();if(wanted.contains(c.getKey()))continue;weight-=c.getValue().weight;bytes-=c.getValue().bytes;it.remove();}}
    void clear(){entries.clear();weight=0;bytes=0;wanted=Collections.emptySet();areaPublication="";areaRevision=-1L;}
    /**
     * Rough recursive estimate: 64 per object plus 64 and two per key character for each field, 32
     * plus 8 per element for arrays, 40 plus two per character for strings, and 24 otherwise. For
     * example, {"a":"xy"} gives 64+64+2+44=174.
     */
    private static long estimateBytes(Object value){if(value instanceof JSONObject){JSONObject o=(JSONObject)value;long n=64;for(Iterator<String>it=o.keys();it.hasNext();){String k=it.next();n+=64+k.length()*2L+estimateBytes(o.opt(k));}return n;}if(value instanceof JSONArray){JSONArray a=(JSONArray)value;long n=32+a.length()*8L;for(int i=0;i<a.length();i++)n+=estimateBytes(a.opt(i));return n;}return value instanceof String?40+((String)value).length()*2L:24;}
    List<JSONObject> snapshot(Set<String> wanted,String roadBand,double[] visible,boolean complete){return snapshot(wanted,roadBand,visible,complete,true);}
    /**
     * When complete is false, cached road tiles outside wanted are sorted by how far their band,
     * the number before the first colon, is from roadBand. A road tile is retained if it has
     * roads, its clip to the visible box has positive area, that clip is not fully covered by the
     * cached wanted road boxes, and it does not overlap a tile already retained. Retained roads
     * and, with details, details tiles touching the view are added in key order.
     */
    List<JSONObject> snapshot(Set<String> wanted,String roadBand,double[] visible,boolean complete,boolean details){List<JSONObject> values=new ArrayList<>();List<double[]>retainedRoadBlocks=new ArrayList<>();if(!complete){List<double[]>currentRoadBlocks=new ArrayList<>();for(String key:wanted)if(key.contains(":roads:")){Entry current=entries.get(key);if(current!=null)currentRoadBlocks.add(current.box);}TreeSet<String>history=new TreeSet<>(entries.keySet());ArrayList<String>roadHistory=new ArrayList<>();for(String key:history)if(!wanted.contains(key)&&key.contains(":roads:"))roadHistory.add(key);int band=Integer.parseInt(roadBand);roadHistory.sort(Comparator.comparingInt(key->Math.abs(band-Integer.parseInt(key.substring(0,key.indexOf(':'))))));Set<String>retainedKeys=new HashSet<>();for(String key:roadHistory){Entry entry=entries.get(key);JSONArray roads=entry.data.optJSONArray("roads");if(roads==null||roads.length()==0)continue;double[]clip=new double[]{Math.max(entry.box[0],visible[0]),Math.max(entry.box[1],visible[1]),Math.min(entry.box[2],visible[2]),Math.min(entry.box[3],visible[3])};if(clip[0]>=clip[2]||clip[1]>=clip[3])continue;double covered=0;for(double[]block:currentRoadBlocks)covered+=ViewportWindows.overlap(clip,block);if(covered>=ViewportWindows.area(clip)*0.999999999)continue;if(overlapsRoadBlock(entry.box,retainedRoadBlocks))continue;retainedRoadBlocks.add(entry.box);retainedKeys.add(key);}for(String key:history){if(wanted.contains(key))continue;Entry entry=entries.get(key);if(retainedKeys.contains(key)||(details&&key.contains(":details:")&&intersects(entry.box,visible)))values.add(entry.data);}}
    // Wanted keys follow in sorted order. Uncached keys, details keys when details is false, and
    // wanted road tiles overlapping a retained box are skipped.
    for(String key:new TreeSet<>(wanted)){if(!details&&key.contains(":details:"))continue;Entry entry=entries.get(key);if(entry==null||(key.contains(":roads:")&&overlapsRoadBlock(entry.box,retainedRoadBlocks)))continue;values.add(entry.data);}return values;}
    private static boolean overlapsRoadBlock(double[] box,List<double[]>roadBlocks){for(double[]roadBlock:roadBlocks)if(ViewportWindows.overlap(box,roadBlock)>0)return true;return false;}
    /**
     * Touching edges count here, unlike overlap, which needs positive area.
     */
    static boolean intersects(double[] a,double[] b){return a[0]<=b[2]&&a[2]>=b[0]&&a[1]<=b[3]&&a[3]>=b[1];}
    static double[] box(ViewportChunks.Tile tile){return tile.bounds;}
    /**
     * Weight is 1, plus 32 per feature across the five kinds, plus 2 per points element, plus a
     * quarter of the serialized geometry length. One road with 10 points and no geometry weighs
     * 1+32+20=53.
     */
    private static int weight(JSONObject data){int n=1;for(String kind:new String[]{"roads","buildings","pois","waters","areas"}){JSONArray a=data.optJSONArray(kind);if(a==null)continue;for(int i=0;i<a.length();i++){JSONObject f=a.optJSONObject(i);n+=32;if(f==null)continue;JSONArray points=f.optJSONArray("points");if(points!=null)n+=points.length()*2;JSONObject geometry=f.optJSONObject("geometry");if(geometry!=null)n+=geometry.toString().length()/4;}}return n;}
    static JSONObject merge(List<JSONObject>chunks,boolean details)throws JSONException{return new Merger().merge(chunks,details);}
    /**
     * Metadata comes from the last chunk that has each field. Without details only roads and
     * waters are filled. With details, areas come only from chunks whose areaVersion equals the
     * highest found (at least the given minimum), with their areasTruncated flags ORed. When a
     * kind's array list equals the previous call's list, the earlier output is reused; road pieces
     * are cached per array by identity. Roads keep the first copy of each piece. Other kinds keep
     * the last feature per id, in the position where that id first appeared.
     */
    static final class Merger{private final Map<String,List<JSONArray>>inputs=new HashMap<>();private final Map<String,JSONArray>outputs=new HashMap<>();private Map<JSONArray,Map<String,JSONObject>>roadPieces=Collections.emptyMap();private void mergeRoads(List<JSONArray>arrays,Map<String,JSONObject>merged)throws JSONException{Map<JSONArray,Map<String,JSONObject>>next=new IdentityHashMap<>();for(JSONArray array:arrays){Map<String,JSONObject>pieces=roadPieces.get(array);if(pieces==null){pieces=new LinkedHashMap<>();addRoads(pieces,array);}next.put(array,pieces);pieces.forEach(merged::putIfAbsent);}roadPieces=next;}JSONObject merge(List<JSONObject>chunks,boolean details)throws JSONException{return merge(chunks,details,-1L);}JSONObject merge(List<JSONObject>chunks,boolean details,long minimumAreaRevision)throws JSONException{JSONObject out=new JSONObject();for(JSONObject chunk:chunks)for(String key:new String[]{"datasetVersion","generatedAt","categoryCatalog","attributions"})if(chunk.has(key))out.put(key,chunk.get(key));long areaVersion=details?minimumAreaRevision:-1L;if(details)for(JSONObject chunk:chunks)areaVersion=Math.max(areaVersion,chunk.optLong("areaVersion",-1L));boolean areasTruncated=false;for(String kind:new String[]{"roads","buildings","pois","waters","areas"}){List<JSONArray>arrays=new ArrayList<>();if(details||kind.equals("roads")||kind.equals("waters"))for(JSONObject chunk:chunks){if(kind.equals("areas")){if(chunk.optLong("areaVersion",-1L)!=areaVersion)continue;areasTruncated|=chunk.optBoolean("areasTruncated");}JSONArray array=chunk.optJSONArray(kind);if(array!=null&&array.length()>0)arrays.add(array);}if(!arrays.equals(inputs.get(kind))){Map<String,JSONObject>merged=new LinkedHashMap<>();if(kind.equals("roads"))mergeRoads(arrays,merged);else for(JSONArray a:arrays)add(merged,a);outputs.put(kind,new JSONArray(merged.values()));inputs.put(kind,arrays);}out.put(kind,outputs.get(kind));}if(areaVersion>=0)out.put("areaVersion",areaVersion).put("areasTruncated",areasTruncated);out.put("truncated",false);return out;}}
    /**
     * Each road is split into its displayParts, or its single points array, and each part becomes
     * a deep copy keyed by id plus the serialized points, so identical parts collapse.
     */
    private static void addRoads(Map<String,JSONObject>roads,JSONArray rr)throws JSONException{for(int i=0;i<rr.length();i++){JSONObject road=rr.getJSONObject(i);JSONArray parts=road.optJSONArray("displayParts");if(parts==null)parts=new JSONArray().put(road.getJSONArray("points"));for(int p=0;p<parts.length();p++){JSONArray points=parts.getJSONArray(p);String key=road.get("id")+":"+points.toString();if(!roads.containsKey(key)){JSONObject copy=new JSONObject();for(Iterator<String>keys=road.keys();keys.hasNext();){String field=keys.next();if(!field.equals("points")&&!field.equals("displayParts"))copy.put(field,copyJson(road.get(field)));}copy.put("points",copyJson(points));roads.put(key,copy);}}}}
    /**
     * A non-object element or a feature without an id throws JSONException.
     */
    private static void add(Map<String,JSONObject>into,JSONArray a)throws JSONException{if(a==null)return;for(int i=0;i<a.length();i++){JSONObject f=a.getJSONObject(i);into.put(f.get("id").toString(),f);}}
    /**
     * Objects and arrays are copied recursively; other values are returned as they are.
     */
    private static Object copyJson(Object value)throws JSONException{if(value instanceof JSONObject){JSONObject from=(JSONObject)value;JSONObject to=new JSONObject();for(Iterator<String>keys=from.keys();keys.hasNext();){String key=keys.next();to.put(key,copyJson(from.get(key)));}return to;}if(value instanceof JSONArray){JSONArray from=(JSONArray)value;JSONArray to=new JSONArray();for(int i=0;i<from.length();i++)to.put(copyJson(from.get(i)));return to;}return value;}
}
