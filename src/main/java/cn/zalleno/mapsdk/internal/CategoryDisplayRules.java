/*
 * Turns a catalog of poi and building rows into lookup tables for icons, zoom thresholds, priority
 * and appearance. decorate writes the resolved thresholds onto GeoJSON features as properties.
 * registerIcons adds category images to a style, once per style. The static apply rewrites layer
 * filters against those feature properties for the current zoom. Per-style state sits in
 * weak-keyed maps, so it does not keep a discarded Style alive.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.zalleno.mapstyle.CategoryIconDesign;
import cn.zalleno.mapstyle.FeatureDisplayPolicy;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.geojson.Feature;

public final class CategoryDisplayRules {
    /**
     * Whole catalog rows, keyed by kind, a colon and the lowercased value, e.g. poi:cafe. Only the
     * value is a key here, not the label or aliases.
     */
    private final Map<String, JSONObject> metadata = new HashMap<>();
    /**
     * Icon names, stored under each row's value, label and every alias, all lowercased.
     */
    private final Map<String,String> icons = new HashMap<>();
    /**
     * Each rule is {minZoom, labelMinZoom, priority}. One array is shared by a row's value, label
     * and aliases, and 99 in both zoom slots marks a row with mapVisible false.
     */
    private final Map<String,int[]> rules=new HashMap<>();
    /**
     * Looks up the trimmed, lowercased value as a direct key first. Failing that, it scans that
     * kind's rows and compares value, label and aliases case-insensitively. Returns null when
     * nothing matches.
     */
    private JSONObject appearance(String kind,String value){String key=String.valueOf(value).trim().toLowerCase(Locale.ROOT);JSONObject exact=metadata.get(kind+":"+key);if(exact!=null)return exact;for(Map.Entry<String,JSONObject> e:metadata.entrySet()){if(!e.getKey().startsWith(kind+":"))continue;JSONObject n=e.getValue();if(key.equals(n.optString("value").toLowerCase(Locale.ROOT))||key.equals(n.optString("label").toLowerCase(Locale.ROOT)))return n;JSONArray a=n.optJSONArray("aliases");if(a!=null)for(int i=0;i<a.length();i++)if(key.equals(a.optString(i).toLowerCase(Locale.ROOT)))return n;}return null;}
    /**
     * A row's iconGlyph wins. Otherwise the building values yes and house get fixed glyphs, and
     * everything else uses the design glyph of the resolved icon.
     */
    public String glyph(String kind,String value){JSONObject n=appearance(kind,value);String glyph=n==null?"":n.optString("iconGlyph");if(!glyph.isEmpty())return glyph;return kind.equals("building")&&"yes".equals(value)?"楼":kind.equals("building")&&"house".equals(value)?"宅":CategoryIconDesign.glyph(icon(kind,value));}
    /**
     * Only a six-digit #RRGGBB iconColor is returned as it is; an empty or other value gives the
     * icon's design color.
     */
    public String colorValue(String kind,String value){JSONObject n=appearance(kind,value);String color=n==null?"":n.optString("iconColor");return color.matches("#[0-9a-fA-F]{6}")?color:CategoryIconDesign.color(icon(kind,value));}
    /**
     * Any iconColor that Color.parseColor accepts is used. If parsing throws
     * IllegalArgumentException, the palette color of the icon is used instead.
     */
    public int color(String kind,String value){JSONObject n=appearance(kind,value);String color=n==null?"":n.optString("iconColor");try{return Color.parseColor(color.isEmpty()?CategoryIconDesign.color(icon(kind,value)):color);}catch(IllegalArgumentException ignored){return PoiPalette.color(icon(kind,value));}}
    public String appearanceKey(String kind,String value){return glyph(kind,value)+":"+color(kind,value);}
    public boolean hasCustomAppearance(String kind,String value){JSONObject n=appearance(kind,value);return n!=null&&(!n.optString("iconGlyph").isEmpty()||!n.optString("iconColor").isEmpty());}
    public Bitmap bitmap(String kind,String value,float density){return CategoryIconBitmap.create(glyph(kind,value),color(kind,value),density);}
    public Bitmap markerBitmap(Context context,String kind,String value,float density){return marker(context,kind,value).bitmap(density);}
    /**
     * Picks an image in this order: atlas artwork, then the host UI icon, then a generated glyph
     * bitmap. key names art-backed markers by artwork alone and the others by host, glyph and
     * color.
     */
    static final class Marker{final String key;final int color;private final Context context;private final MapMarkerArt atlas;private final String artwork,glyph,host;Marker(Context context,MapMarkerArt atlas,String artwork,String glyph,String host,int color){this.context=context;this.atlas=atlas;this.artwork=artwork;this.glyph=glyph;this.host=host;this.color=color;key=artwork.isEmpty()?host+":"+glyph+":"+color:"art:"+artwork;}Bitmap bitmap(float density){Bitmap image=atlas.bitmap(artwork,density);if(image==null&&host!=null)image=UiIcons.bitmap(context,host,density);return image!=null?image:CategoryIconBitmap.create(glyph,color,density);}}
    /**
     * Area markers use poi metadata. A host icon is chosen only when the atlas has no artwork and
     * the row has no custom glyph or color. Its color replaces the computed fallback before
     * atlas.color gets the final say.
     */
    Marker marker(Context context,String kind,String value){MapMarkerArt atlas=MapMarkerArt.get(context);String metadataKind="area".equals(kind)?"poi":kind,icon=icon(metadataKind,value);boolean custom=hasCustomAppearance(metadataKind,value);String artwork=atlas.key(kind,value,icon,custom),host=artwork.isEmpty()&&!custom?"poi:"+icon:null;int fallback=color(metadataKind,value);if(host!=null)fallback=UiIcons.color(context,host,fallback);return new Marker(context,atlas,artwork,glyph(metadataKind,value),host,atlas.color(artwork,fallback));}
    /**
     * Catalog rows get ids built from their code. Without a row, buildings use their building type
     * and other kinds use poi- plus the resolved icon.
     */
    public String imageId(String kind,String value){JSONObject n=appearance(kind,value);return n==null?kind.equals("building")?"building-type-"+BuildingPresentation.type(value):"poi-"+icon(kind,value):"category-"+kind+"-"+n.optString("code");}private final Set<Style> registeredStyles=Collections.newSetFromMap(new WeakHashMap<Style,Boolean>());
    /**
     * Runs at most once per style. Each row's kind is the key prefix before the first colon, and
     * its image is added under the id that imageId returns for it.
     */
    public void registerIcons(Style style,float density){if(!registeredStyles.add(style))return;for(Map.Entry<String,JSONObject> e:metadata.entrySet()){String kind=e.getKey().substring(0,e.getKey().indexOf(':'));JSONObject n=e.getValue();Bitmap b=bitmap(kind,n.optString("value"),density);style.addImage(imageId(kind,n.optString("value")),b);b.recycle();}}
    /**
     * Only the poi and building arrays are read. A null catalog leaves every table empty, so all
     * lookups fall back to defaults.
     */
    public CategoryDisplayRules(JSONObject catalog){if(catalog==null)return;for(String kind:Arrays.asList("poi","building"))addCategories(kind,catalog.optJSONArray(kind));}CategoryDisplayRules(String kind,JSONArray items){addCategories(kind,items);}
    /**
     * Rows default to visible, with minZoom 16, labelMinZoom 18 and priority 40. A row with
     * mapVisible false keeps its priority but gets 99 for both zooms. Non-object entries are
     * skipped, and a later row overwrites an earlier one under the same key.
     */
    private void addCategories(String kind,JSONArray items){if(items==null)return;for(int i=0;i<items.length();i++){JSONObject row=items.optJSONObject(i);if(row==null)continue;boolean visible=row.optBoolean("mapVisible",true);int[] rule={visible?row.optInt("minZoom",16):99,visible?row.optInt("labelMinZoom",18):99,row.optInt("priority",40)};String value=row.optString("value");metadata.put(kind+":"+value.toLowerCase(Locale.ROOT),row);addCategoryAlias(kind,value,row.optString("icon"),rule);addCategoryAlias(kind,row.optString("label"),row.optString("icon"),rule);JSONArray aliases=row.optJSONArray("aliases");if(aliases!=null)for(int a=0;a<aliases.length();a++)addCategoryAlias(kind,aliases.optString(a),row.optString("icon"),rule);}}
    private void addCategoryAlias(String kind,String value,String icon,int[] rule){put(kind,value,rule);icons.put(kind+":"+value.toLowerCase(Locale.ROOT),icon);}private void put(String kind,String value,int[] r){rules.put(kind+":"+value.toLowerCase(Locale.ROOT),r);}public String label(String kind,String value,String locale){return CategoryMetadata.label(locale,appearance(kind,value),value);}
    /**
     * A worship icon becomes temple when the raw value maps to temple. When the catalog has no
     * icon, buildings use BuildingPresentation and other kinds map the raw value.
     */
    public String icon(String kind,String value){String icon=icons.get(kind+":"+String.valueOf(value).toLowerCase(Locale.ROOT));if("worship".equals(icon)&&"temple".equals(PoiCategoryIcon.key(value)))return "temple";return icon==null||icon.isEmpty()?kind.equals("building")?BuildingPresentation.iconKey(value):PoiCategoryIcon.key(value):PoiCategoryIcon.key(icon);}
    /**
     * Publication overrides are returned directly for a verified feature unless its category is
     * hidden. Otherwise thresholds come from the row, or from MapDisplayPolicy when no row exists.
     * Visible buildings not marked sharedCategory instead derive both zooms from their scale
     * fields, which default to 50 meters.
     */
    public FeatureDisplayPolicy.Result resolve(String kind,String category,boolean verified,double latitude,Map<String,?>overrides){int[]r=rules.get(kind+":"+String.valueOf(category).toLowerCase(Locale.ROOT));String symbol=icon(kind,category);FeatureDisplayPolicy.Result published=FeatureDisplayPolicy.fromPublication(overrides);if(verified&&(r==null||r[0]<99)&&published!=null)return published;double min=r==null?MapDisplayPolicy.poiZoom(symbol,latitude):r[0],label=r==null?MapDisplayPolicy.poiLabelZoom(symbol,latitude):r[1];int priority=r==null?MapDisplayPolicy.importance(symbol):r[2];JSONObject categoryData=appearance(kind,category);if(kind.equals("building")&&min<99&&(categoryData==null||!categoryData.optBoolean("sharedCategory"))){min=FeatureDisplayPolicy.zoomForScale(categoryData==null?50:categoryData.optDouble("iconScaleMeters",50),latitude);label=FeatureDisplayPolicy.zoomForScale(categoryData==null?50:categoryData.optDouble("nameScaleMeters",50),latitude);}return FeatureDisplayPolicy.resolve(kind,verified,r==null||r[0]<99,latitude,min,label,priority,overrides);}
    /**
     * The short decorate assumes a verified feature at latitude 0 with no overrides. sortKey is
     * 100 minus priority, so priority 40 gives 60. useScreenLabels hides the symbol and circle
     * layers and clears the style's cached frame, so the next apply runs in full.
     */
    public void decorate(Feature feature,String kind,String category){decorate(feature,kind,category,true,0,Collections.emptyMap());}public void decorate(Feature feature,String kind,String category,boolean verified,double latitude,Map<String,?>overrides){FeatureDisplayPolicy.Result r=resolve(kind,category,verified,latitude,overrides);feature.addNumberProperty("minZoom",r.iconZoom);feature.addNumberProperty("labelMinZoom",r.nameZoom);feature.addNumberProperty("priority",r.priority);feature.addNumberProperty("sortKey",100-r.priority);feature.addNumberProperty("displayOpacity",r.subdued?0.55:1.0);feature.addStringProperty("displayReason",r.reason);}private static final Map<Style,String> applied=new WeakHashMap<>();private static final Map<Style,Double> footprintLevels=new WeakHashMap<>();static double footprintZoom(Style style,double zoom){return footprintLevels.getOrDefault(style,zoom);}private static final Set<Style> screenLabels=Collections.newSetFromMap(new WeakHashMap<Style,Boolean>());public static void useScreenLabels(Style style){if(!screenLabels.add(style))return;applied.remove(style);for(String id:Arrays.asList("building-icon","building-name","building-other-name","poi-symbol","poi-label")){Layer layer=style.getLayer(id);if(layer instanceof SymbolLayer)((SymbolLayer)layer).setFilter(Expression.literal(false));}for(String id:Arrays.asList("building-point","poi-dot")){Layer layer=style.getLayer(id);if(layer instanceof CircleLayer)((CircleLayer)layer).setFilter(Expression.literal(false));}}
    /**
     * Does nothing when the zoom and navigation flag match the last frame applied to this style.
     * poi-symbol shows from minZoom up to labelMinZoom, and poi-label from labelMinZoom on. With
     * minZoom 16 and labelMinZoom 18, zoom 17 shows the icon and zoom 18 the label.
     */
    public static void apply(Style style,double zoom,boolean navigation){if(style==null)return;String frame=Double.toString(zoom)+":"+navigation;if(frame.equals(applied.get(style)))return;applied.put(style,frame);if(!screenLabels.contains(style)){for(String id:Arrays.asList("poi-symbol","poi-label","poi-dot")){Layer layer=style.getLayer(id);Expression filter=Expression.all(Expression.lte(Expression.get(id.equals("poi-label")?"labelMinZoom":"minZoom"),Expression.literal(zoom)));if(id.equals("poi-symbol"))filter=Expression.all(filter,Expression.lt(Expression.literal(zoom),Expression.get("labelMinZoom")));if(layer instanceof SymbolLayer)((SymbolLayer)layer).setFilter(filter);if(layer instanceof CircleLayer)((CircleLayer)layer).setFilter(Expression.literal(false));}}
    // Roads without a min-zoom property show from zoom 9. Building footprints are filtered against
    // a hysteretic zoom with a default of 15; the first frame seeds it from NaN. In screen-label
    // mode the building symbol layers stay hidden; otherwise icons show until buildingNameMinZoom
    // is reached, and absent values count as 99.
    for(String id:new String[]{"road-line","road-casing","road-name"}){Layer layer=style.getLayer(id);Expression filter=Expression.lte(Expression.coalesce(Expression.get(id.equals("road-name")?"roadNameMinZoom":"roadMinZoom"),Expression.literal(9)),Expression.literal(zoom));if(layer instanceof LineLayer)((LineLayer)layer).setFilter(filter);if(layer instanceof SymbolLayer)((SymbolLayer)layer).setFilter(filter);}WaterRenderer.visibility(style,zoom);RecentCollectionPresentation.apply(style,zoom);double footprintZoom=MapDisplayPolicy.hystereticZoom(footprintLevels.getOrDefault(style,Double.NaN),zoom);footprintLevels.put(style,footprintZoom);Layer buildings=style.getLayer("building-fill");if(buildings instanceof FillLayer)((FillLayer)buildings).setFilter(Expression.lte(Expression.coalesce(Expression.get("footprintMinZoom"),Expression.literal(15)),Expression.literal(footprintZoom)));if(screenLabels.contains(style))return;Layer point=style.getLayer("building-point");if(point instanceof CircleLayer)((CircleLayer)point).setFilter(Expression.literal(false));Layer icons=style.getLayer("building-icon");if(icons instanceof SymbolLayer)((SymbolLayer)icons).setFilter(Expression.all(Expression.lte(Expression.coalesce(Expression.get("buildingIconMinZoom"),Expression.literal(99)),Expression.literal(zoom)),Expression.gt(Expression.coalesce(Expression.get("buildingNameMinZoom"),Expression.literal(99)),Expression.literal(zoom))));for(String id:Arrays.asList("building-name","building-other-name")){Layer names=style.getLayer(id);if(names instanceof SymbolLayer)((SymbolLayer)names).setFilter(Expression.all(Expression.has("buildingLabel"),Expression.lte(Expression.coalesce(Expression.get("buildingNameMinZoom"),Expression.literal(99)),Expression.literal(zoom)),id.equals("building-name")?Expression.eq(Expression.get("class"),Expression.literal("hotel")):Expression.neq(Expression.get("class"),Expression.literal("hotel"))));}}
}
