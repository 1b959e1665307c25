/*
 * Static helpers that turn raw building attributes into display values: a normalized type, a
 * fallback name, an icon category key and glyph bitmap, a planar area estimate, and the zoom and
 * sort properties that the inspection layer filters on. decorate relies on area and on
 * MapDisplayPolicy for its thresholds.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapstyle.CategoryIconDesign;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.Arrays;
import java.util.List;

import org.maplibre.geojson.Feature;

public final class BuildingPresentation {
    /**
     * TYPES and GLYPHS are parallel arrays of 26 entries each: a type's glyph sits at the same
     * index, so both arrays must change together.
     */
    public static final String[] TYPES={"yes","house","apartments","commercial","retail","office",
        "hotel","school","hospital","civic","cultural","sports","religious","temple","transport",
        "parking","industrial","warehouse","agricultural","village","ktv","bar","internet_cafe",
        "cinema","billiards","chess_room"};
    private static final String[] GLYPHS={"楼","宅","住","商","店","办","宿","学","医","政","文",
        "体","宗","寺","站","P","工","仓","农","寨","K","酒","网","影","球","棋"};
    private BuildingPresentation(){}

    /**
     * Any value not in TYPES, null included, normalizes to yes.
     */
    public static String type(String value){ return Arrays.asList(TYPES).contains(value)?value:"yes"; }
    /**
     * A null or blank name, or one starting with the placeholder prefix, falls back to a label
     * built from the id.
     */
    public static String name(long id,String name){return name==null||name.isBlank()||name.startsWith("未命名")?
            "建筑 #"+id:name;}
    /**
     * Types not listed, such as hotel or school, use their own name as the key.
     */
    public static String iconKey(String type){switch(type(type)){case "house": case "apartments":
            return "residential";case "commercial": return "shopping";case "retail": return "shop";
        case "office": return "company";case "civic": return "government";case "cultural": return "library";
        case "sports": case "billiards": return "sport";
        case "religious": return "worship";case "transport": return "transit";case "industrial": return "factory";
        case "warehouse": return "parcel";case "agricultural": return "village";
        case "internet_cafe": case "chess_room": return "entertainment";case "yes": return "place";
        default: return type;}}

    /** Draws the glyph icon for a building type in its category colour. */
    public static Bitmap icon(String type,float density) {
        // type() always yields an index that exists, so unknown types draw the glyph for yes.
        return CategoryIconBitmap.create(GLYPHS[Arrays.asList(TYPES).indexOf(type(type))],
                Color.parseColor(CategoryIconDesign.color(iconKey(type))),density);
    }

    /** Approximate area in square metres. */
    public static double area(List<ZallenoLatLng> points) {
        // Projects the points onto a flat plane around the first point, at 111320·cos(lat) metres
        // per degree east and 110540 metres per degree north, then applies the shoelace formula;
        // fewer than three points give 0. At the equator, a square of 0.001° per side is 111.32 m
        // × 110.54 m ≈ 12305 m².
        double latitude=points.isEmpty()?0:points.get(0).getLatitude(); double area=0;
        if(points.size()<=2) return 0; double lat=latitude,lon=points.get(0).getLongitude();
        double sx=111320*Math.cos(Math.toRadians(lat));
        for(int i=0;i<points.size();i++){ZallenoLatLng a=points.get(i),b=points.get((i+1)%points.size());
            area+=((a.getLongitude()-lon)*(b.getLatitude()-lat)-(b.getLongitude()-lon)*
                    (a.getLatitude()-lat))*sx*110540;} return Math.abs(area)/2;
    }

    /** Adds visibility zoom and label-priority properties. */
    public static void decorate(Feature feature,String type,String name,List<ZallenoLatLng> points,boolean fieldVerified){
        double latitude=points.isEmpty()?0:points.get(0).getLatitude(),area=area(points);
        feature.addNumberProperty("buildingIconMinZoom",
                MapDisplayPolicy.buildingIconZoom(type,name,area,latitude,fieldVerified));
        feature.addNumberProperty("footprintMinZoom",MapDisplayPolicy.footprintZoom(latitude,area));
        feature.addNumberProperty("buildingNameMinZoom",
                MapDisplayPolicy.buildingNameZoom(type,name,area,latitude,fieldVerified));
        // Lower keys win symbol placement: hotel gets 0, apartments 10, named buildings 40 and all
        // others 80, less up to 5 for larger area. An unnamed building of 12305 m² gets 80 -
        // log1p(12305)/4 ≈ 77.65.
        feature.addNumberProperty("sortKey",("hotel".equals(type)?0:"apartments".equals(type)?10:
                MapDisplayPolicy.named(name)?40:80)-Math.min(5,Math.log1p(area)/4));
    }
}
