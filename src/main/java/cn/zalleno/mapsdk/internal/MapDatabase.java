/*
 * Stores offline map data (roads, POIs, buildings and water bodies) and recorded survey tracks in
 * a local SQLite database, and builds or migrates its schema on create, upgrade and open. After
 * beginOnlineSession, map reads and writes go to in-memory session lists instead of tables. Survey
 * methods always use the database. Road and building outlines are stored as text through
 * encodePoints and decodePoints. Destination search combines POI matches, building matches and
 * water-name matches into one list of ZallenoPoi.
 */
package cn.zalleno.mapsdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;
import cn.zalleno.mapsdk.api.ZallenoWater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 离线地图的本地 SQLite 持久层，保存道路、POI 和实地采集轨迹。
 */
public final class MapDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "zalleno-map.db";
    /**
     * onCreate builds the schema at this version. An existing file with a lower version triggers
     * onUpgrade, whose blocks are keyed on oldVersion thresholds up to 9.
     */
    private static final int DB_VERSION = 9;
    /**
     * Only beginOnlineSession sets this, and nothing in this class clears it. Every map read and
     * write checks it first, while the survey methods ignore it.
     */
    private volatile boolean onlineSession;
    /**
     * Set by onOpen. getRoads reads name_hidden only when this is true, and otherwise selects a
     * constant 0.
     */
    private boolean roadNameVisibilityAvailable;
    /**
     * This class swaps in whole new lists rather than editing these in place, and readers return a
     * fresh ArrayList copy.
     */
    private volatile List<ZallenoRoad> sessionRoads = Collections.emptyList();
    private volatile List<ZallenoPoi> sessionPois = Collections.emptyList();
    private volatile List<ZallenoBuilding> sessionBuildings = Collections.emptyList();
    private volatile List<ZallenoWater> sessionWaters = Collections.emptyList();

    public MapDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets every roads column here, including isolated, navigation_rules and
        // name_hidden, which older files receive later by ALTER in onUpgrade or onOpen.
        db.execSQL("CREATE TABLE roads (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, road_class TEXT NOT NULL, one_way INTEGER NOT NULL, speed_kph REAL NOT NULL, points TEXT NOT NULL, isolated INTEGER NOT NULL DEFAULT 0, navigation_rules TEXT NOT NULL DEFAULT '{}', name_hidden INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE pois (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, category TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, entrance_latitude REAL, entrance_longitude REAL, entrance_road_id INTEGER, display_settings TEXT NOT NULL DEFAULT '{}', updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX pois_name_idx ON pois(name)");
        // These helpers use CREATE ... IF NOT EXISTS, so onUpgrade can call them again on old
        // files without failing.
        createWaterTable(db);
        createBuildingTable(db);
        createSurveyTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 建筑人工核验字段需要在旧库升级时补齐，既有数据保持未核验。
        if (oldVersion >= 3 && oldVersion < 9) {
            db.execSQL("ALTER TABLE buildings ADD COLUMN manually_verified INTEGER NOT NULL DEFAULT 0");
        }
        // Any file below 8 lacks the waters table; IF NOT EXISTS makes the call harmless
        // otherwise.
        if (oldVersion < 8) {
            createWaterTable(db);
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE pois ADD COLUMN display_settings TEXT NOT NULL DEFAULT '{}'");
            // Below version 3 the buildings table does not exist yet at this point. It is created
            // later by createBuildingTable, which already includes display_settings.
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE buildings ADD COLUMN display_settings TEXT NOT NULL DEFAULT '{}'");
            }
        }
        if (oldVersion < 2) {
            createSurveyTables(db);
        }
        if (oldVersion < 3) {
            createBuildingTable(db);
        }
        // Only versions 3 to 5 have a buildings table without field_verified; older files get it
        // from createBuildingTable.
        if (oldVersion >= 3 && oldVersion < 6) {
            db.execSQL("ALTER TABLE buildings ADD COLUMN field_verified INTEGER NOT NULL DEFAULT 0");
        }
        // These roads and pois ALTERs run for every older version, since both tables existed from
        // the first schema without these columns.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE roads ADD COLUMN isolated INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE roads ADD COLUMN navigation_rules TEXT NOT NULL DEFAULT '{}'");
            db.execSQL("ALTER TABLE pois ADD COLUMN entrance_latitude REAL");
            db.execSQL("ALTER TABLE pois ADD COLUMN entrance_longitude REAL");
            db.execSQL("ALTER TABLE pois ADD COLUMN entrance_road_id INTEGER");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // name_hidden is checked on every open rather than in onUpgrade, so any file missing the
        // column is caught whatever its version number.
        roadNameVisibilityAvailable = hasRoadNameVisibility(db);
        // A read-only handle cannot ALTER, so the flag stays false and getRoads falls back to 0
        // for every road.
        if (!roadNameVisibilityAvailable && !db.isReadOnly()) {
            db.beginTransaction();
            try {
                // 旧库缺少 name_hidden 列时在此补齐。
                if (!hasRoadNameVisibility(db)) {
                    db.execSQL("ALTER TABLE roads ADD COLUMN name_hidden INTEGER NOT NULL DEFAULT 0");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            roadNameVisibilityAvailable = true;
        }
    }

    private static boolean hasRoadNameVisibility(SQLiteDatabase db) {
        try (Cursor columns = db.rawQuery("PRAGMA table_info(roads)", null)) {
            int name = columns.getColumnIndexOrThrow("name");
            while (columns.moveToNext()) if ("name_hidden".equals(columns.getString(name))) return true;
            return false;
        }
    }

    private static void createWaterTable(SQLiteDatabase db) {
        // id has no AUTOINCREMENT because replaceAll always writes the id taken from each
        // ZallenoWater.
        db.execSQL("CREATE TABLE IF NOT EXISTS waters (id INTEGER PRIMARY KEY, name TEXT, type TEXT, geometry TEXT, latitude REAL, longitude REAL, entrance_latitude REAL, entrance_longitude REAL, display_settings TEXT NOT NULL DEFAULT '{}')");
    }

    /**
     * In a session this returns a copy of sessionWaters. Otherwise it reads every row with no
     * ORDER BY.
     */
    public List<ZallenoWater> getWaters() {
        if (onlineSession) return new ArrayList<>(sessionWaters);
        List<ZallenoWater> result = new ArrayList<>();
        // Only entrance_latitude is tested for NULL; columns 4 and 5 are the label position passed
        // to ZallenoWater.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,name,type,geometry,latitude,longitude,entrance_latitude,entrance_longitude,display_settings FROM waters", null)) {
            while (c.moveToNext()) result.add(new ZallenoWater(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4), c.getDouble(5), c.isNull(6) ? null : new ZallenoLatLng(c.getDouble(6), c.getDouble(7)), DisplaySettings.read(c.getString(8))));
        }
        return result;
    }

    private static void createBuildingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS buildings (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, building_class TEXT NOT NULL, levels INTEGER, points TEXT NOT NULL, field_verified INTEGER NOT NULL DEFAULT 0, manually_verified INTEGER NOT NULL DEFAULT 0, display_settings TEXT NOT NULL DEFAULT '{}', updated_at INTEGER NOT NULL)");
    }

    private static void createSurveyTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS survey_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, started_at INTEGER NOT NULL, ended_at INTEGER, status TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS survey_points (id INTEGER PRIMARY KEY AUTOINCREMENT, survey_id INTEGER NOT NULL, sequence_no INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL NOT NULL, speed_mps REAL NOT NULL, bearing REAL NOT NULL, recorded_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS survey_points_session_idx ON survey_points(survey_id,sequence_no)");
    }

    /**
     * In a session the POI is appended to a new copy of sessionPois, and the database is not
     * touched.
     */
    public long insertPoi(String name, String category, ZallenoLatLng location) {
        if (onlineSession) {
            List<ZallenoPoi> pois = new ArrayList<>(sessionPois);
            // The new id is one more than the largest id present, with 1 as the floor. For
            // example, ids 3 and 7 give 8, and an empty list gives 1.
            long id = 1;
            for (ZallenoPoi p : pois) id = Math.max(id, p.getId() + 1);
            pois.add(new ZallenoPoi(id, name, category, location));
            sessionPois = Collections.unmodifiableList(pois);
            return id;
        }
        // The row omits entrance and display columns, so it gets NULL entrances and the '{}'
        // display default.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().insertOrThrow("pois", null, values);
    }

    /**
     * In a session the road is added with isolated and name-hidden both false and a copied point
     * list. In the database those columns and navigation_rules take their defaults.
     */
    public long insertRoad(String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points) {
        if (onlineSession) {
            List<ZallenoRoad> roads = new ArrayList<>(sessionRoads);
            long id = 1;
            // Same id rule as insertPoi: max existing id plus one, starting from 1.
            for (ZallenoRoad r : roads) id = Math.max(id, r.getId() + 1);
            roads.add(new ZallenoRoad(id, name, roadClass, oneWay, speedKph, new ArrayList<>(points), false, false));
            sessionRoads = Collections.unmodifiableList(roads);
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("road_class", roadClass);
        values.put("one_way", oneWay ? 1 : 0);
        values.put("speed_kph", speedKph);
        values.put("points", encodePoints(points));
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().insertOrThrow("roads", null, values);
    }

    public List<ZallenoPoi> getPois() {
        if (onlineSession) return new ArrayList<>(sessionPois);
        List<ZallenoPoi> result = new ArrayList<>();
        // Rows come back in id order. display_settings text is turned into settings by
        // DisplaySettings.read.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,name,category,latitude,longitude,entrance_latitude,entrance_longitude,entrance_road_id,display_settings FROM pois ORDER BY id", null)) {
            while (cursor.moveToNext()) result.add(new ZallenoPoi(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    new ZallenoLatLng(cursor.getDouble(3), cursor.getDouble(4)))
                    .withVehicleEntrance(cursor.isNull(5) || cursor.isNull(6) ? null : new ZallenoLatLng(cursor.getDouble(5), cursor.getDouble(6)),
                            cursor.isNull(7) ? null : cursor.getLong(7))
                    .withDisplay(DisplaySettings.read(cursor.getString(8))));
        }
        return result;
    }

    public List<ZallenoRoad> getRoads() {
        if (onlineSession) return new ArrayList<>(sessionRoads);
        List<ZallenoRoad> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // When onOpen could not confirm the column, the SQL selects the literal 0 in its place, so
        // column 8 still exists and reads as not hidden.
        String nameHidden = roadNameVisibilityAvailable ? "name_hidden" : "0";
        try (Cursor cursor = db.rawQuery("SELECT id,name,road_class,one_way,speed_kph,points,isolated,navigation_rules," + nameHidden + " FROM roads ORDER BY id", null)) {
            while (cursor.moveToNext()) result.add(new ZallenoRoad(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3) == 1, cursor.getDouble(4), decodePoints(cursor.getString(5)), cursor.getInt(6) != 0,
                    cursor.getInt(8) != 0).withNavigationRules(cursor.getString(7)));
        }
        return result;
    }

    public List<ZallenoBuilding> getBuildings() {
        if (onlineSession) return new ArrayList<>(sessionBuildings);
        List<ZallenoBuilding> result = new ArrayList<>();
        // Column order differs from the table: display_settings is index 6 and manually_verified
        // is index 7.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,name,building_class,levels,points,field_verified,display_settings,manually_verified FROM buildings ORDER BY id", null)) {
            while (cursor.moveToNext()) result.add(new ZallenoBuilding(cursor.getLong(0), cursor.getString(1),
                    cursor.getString(2), cursor.isNull(3) ? null : cursor.getInt(3), decodePoints(cursor.getString(4)), cursor.getInt(5) != 0)
                    .withManuallyVerified(cursor.getInt(7) != 0)
                    .withDisplay(DisplaySettings.read(cursor.getString(6))));
        }
        return result;
    }

    /**
     * Both paths cap results at 50. The session path uses case-sensitive String.contains and keeps
     * list order. The SQL path uses LIKE, which ignores ASCII case in SQLite, and sorts by name; a
     * % or _ in the query acts as a wildcard there.
     */
    public List<ZallenoPoi> searchPois(String query) {
        if (onlineSession) {
            List<ZallenoPoi> result = new ArrayList<>();
            for (ZallenoPoi p : sessionPois) {
                if (p.getName().contains(query) || p.getCategory().contains(query)) {
                    result.add(p);
                    if (result.size() == 50) break;
                }
            }
            return result;
        }
        List<ZallenoPoi> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("pois",
                new String[]{"id", "name", "category", "latitude", "longitude", "entrance_latitude", "entrance_longitude", "entrance_road_id", "display_settings"},
                "name LIKE ? OR category LIKE ?",
                new String[]{"%" + query + "%", "%" + query + "%"}, null, null, "name", "50")) {
            while (cursor.moveToNext()) result.add(new ZallenoPoi(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    new ZallenoLatLng(cursor.getDouble(3), cursor.getDouble(4)))
                    .withVehicleEntrance(cursor.isNull(5) || cursor.isNull(6) ? null : new ZallenoLatLng(cursor.getDouble(5), cursor.getDouble(6)),
                            cursor.isNull(7) ? null : cursor.getLong(7))
                    .withDisplay(DisplaySettings.read(cursor.getString(8))));
        }
        return result;
    }

    public List<ZallenoPoi> searchDestinations(String query) {
        // null becomes "" and surrounding spaces are removed before any matching.
        String text = query == null ? "" : query.trim();
        // In a session, every building and every POI are handed to BuildingDestination.merge with
        // the POI matches, and then water matches are appended.
        if (onlineSession) return withWaters(text, BuildingDestination.merge(text, searchPois(text), getBuildings(), getPois()));
        List<ZallenoPoi> pois = searchPois(text);
        // Offline, an empty query returns the POI results alone (up to 50, since LIKE '%%' matches
        // every row), with no buildings or waters.
        if (text.isEmpty()) return pois;
        List<ZallenoBuilding> buildings = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("buildings",
                new String[]{"id", "name", "building_class", "levels", "points", "field_verified", "display_settings", "manually_verified"},
                "name LIKE ? OR building_class LIKE ? OR CAST(id AS TEXT) = ?",
                new String[]{"%" + text + "%", "%" + text + "%", text.replace("建筑 #", "")}, null, null, "name", "50")) {
            while (cursor.moveToNext()) buildings.add(new ZallenoBuilding(cursor.getLong(0), cursor.getString(1),
                    cursor.getString(2), cursor.isNull(3) ? null : cursor.getInt(3), decodePoints(cursor.getString(4)), cursor.getInt(5) != 0)
                    .withManuallyVerified(cursor.getInt(7) != 0)
            .withDisplay(DisplaySettings.read(cursor.getString(6))));
        }
        // The building matches, all stored POIs and the POI matches go to
        // BuildingDestination.merge, and water matches are appended after its result.
        return withWaters(text, BuildingDestination.merge(text, pois, buildings, getPois()));
    }
    /**
     * Adds one POI for each water whose non-empty name contains the text; an empty text matches
     * every named water. Its position is the entrance when present, otherwise the label point, and
     * only waters with an entrance are marked navigable. The id is shifted into a large negative
     * range, apart from the positive stored ids. For example, water 42 becomes
     * -3000000000000000042.
     */
    private List<ZallenoPoi> withWaters(String text, List<ZallenoPoi> places){List<ZallenoPoi> result=new ArrayList<>(places);for(ZallenoWater w:getWaters()) if(!w.getName().isEmpty()&&w.getName().contains(text)){ZallenoLatLng point=w.getEntrance()==null?new ZallenoLatLng(w.getLabelLatitude(),w.getLabelLongitude()):w.getEntrance();result.add(new ZallenoPoi(-3_000_000_000_000_000L-w.getId(),w.getName(),w.getType(),point).withNavigable(w.getEntrance()!=null).withVehicleEntrance(w.getEntrance(),null));}return result;}

    public boolean isEmpty() {
        // Emptiness is judged by roads alone; POIs, buildings and waters are not counted.
        if (onlineSession) return sessionRoads.isEmpty();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM roads", null)) {
            // A missing result row is treated as empty.
            return !cursor.moveToFirst() || cursor.getLong(0) == 0L;
        }
    }

    /**
     * 开启在线会话；此后地图数据只保存在内存中。
     */
    public void beginOnlineSession() {
        // The database is left untouched; all four session lists restart empty, so reads show
        // nothing until data is applied.
        onlineSession = true;
        sessionRoads = Collections.emptyList();
        sessionPois = Collections.emptyList();
        sessionBuildings = Collections.emptyList();
        sessionWaters = Collections.emptyList();
    }

    /**
     * 提交已解析的图包数据：在线会话写入内存，否则在一次事务中入库。
     */
    void applyPrepared(MapPackageImporter.PreparedPackage prepared, boolean roadsOnly) {
        // roadsOnly replaces roads and waters only, keeping existing POIs and buildings, both in
        // memory and in the database path through replaceRoads.
        if (onlineSession) {
            sessionRoads = prepared.getRoads();
            sessionWaters = prepared.getWaters();
            if (!roadsOnly) {
                sessionPois = prepared.getPois();
                sessionBuildings = prepared.getBuildings();
            }
        } else if (roadsOnly) replaceRoads(prepared.getRoads(), prepared.getWaters());
        else replaceAll(prepared.getRoads(), prepared.getPois(), prepared.getBuildings(), prepared.getWaters());
    }

    /**
     * Keeps the current waters by reading them before the rewrite.
     */
    public void replaceRoads(List<ZallenoRoad> roads) { replaceRoads(roads, getWaters()); }
    public void replaceRoads(List<ZallenoRoad> roads, List<ZallenoWater> waters) {
        // Offline, the current POIs and buildings are read back and passed to replaceAll, which
        // deletes and rewrites every map table along with the new roads.
        if (onlineSession) { sessionRoads = Collections.unmodifiableList(new ArrayList<>(roads)); sessionWaters = Collections.unmodifiableList(new ArrayList<>(waters)); }
        else replaceAll(roads, getPois(), getBuildings(), waters);
    }

    /**
     * Keeps the current waters by reading them first, because replaceAll clears the waters table.
     */
    public void replaceAll(List<ZallenoRoad> roads, List<ZallenoPoi> pois, List<ZallenoBuilding> buildings) { replaceAll(roads,pois,buildings,getWaters()); }
    public void replaceAll(List<ZallenoRoad> roads, List<ZallenoPoi> pois, List<ZallenoBuilding> buildings, List<ZallenoWater> waters) {
        if (onlineSession) {
            // The inputs are copied into unmodifiable lists, so later changes to the caller's
            // lists do not reach the session.
            sessionWaters = Collections.unmodifiableList(new ArrayList<>(waters));
            sessionRoads = Collections.unmodifiableList(new ArrayList<>(roads));
            sessionPois = Collections.unmodifiableList(new ArrayList<>(pois));
            sessionBuildings = Collections.unmodifiableList(new ArrayList<>(buildings));
            return;
        }
        // One transaction covers every delete and insert. If any insertOrThrow throws,
        // endTransaction runs without success and the earlier contents stay in place. Survey
        // tables are not touched.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("roads", null, null);
            db.delete("pois", null, null);
            db.delete("buildings", null, null);
            for (ZallenoRoad road : roads) {
                ContentValues values = new ContentValues();
                // A positive id is kept so stored ids stay stable across a rewrite; zero or
                // negative lets SQLite assign a new one.
                if (road.getId() > 0) values.put("id", road.getId());
                values.put("navigation_rules", road.getNavigationRulesJson());
                values.put("name", road.getName());
                values.put("name_hidden", road.isNameHidden() ? 1 : 0);
                values.put("road_class", road.getRoadClass());
                values.put("one_way", road.isOneWay() ? 1 : 0);
                values.put("isolated", road.isIsolated() ? 1 : 0);
                values.put("speed_kph", road.getSpeedKph());
                values.put("points", encodePoints(road.getPoints()));
                values.put("updated_at", System.currentTimeMillis());
                db.insertOrThrow("roads", null, values);
            }
            for (ZallenoPoi poi : pois) {
                ContentValues values = new ContentValues();
                if (poi.getId() > 0) values.put("id", poi.getId());
                // Entrance columns and the entrance road id are written only when a vehicle
                // entrance exists; otherwise they stay NULL.
                if (poi.getVehicleEntrance() != null) {
                    values.put("entrance_latitude", poi.getVehicleEntrance().getLatitude());
                    values.put("entrance_longitude", poi.getVehicleEntrance().getLongitude());
                    values.put("entrance_road_id", poi.getEntranceRoadId());
                }
                values.put("name", poi.getName());
                values.put("category", poi.getCategory());
                // Display settings are stored as the JSON text of a JSONObject built from
                // getDisplay().
                values.put("display_settings", new JSONObject(poi.getDisplay()).toString());
                values.put("latitude", poi.getLocation().getLatitude());
                values.put("longitude", poi.getLocation().getLongitude());
                values.put("updated_at", System.currentTimeMillis());
                db.insertOrThrow("pois", null, values);
            }
            for (ZallenoBuilding building : buildings) {
                ContentValues values = new ContentValues();
                if (building.getId() > 0) values.put("id", building.getId());
                values.put("name", building.getName());
                values.put("building_class", building.getBuildingClass());
                values.put("field_verified", building.isFieldVerified() ? 1 : 0);
                values.put("manually_verified", building.isManuallyVerified() ? 1 : 0);
                values.put("display_settings", new JSONObject(building.getDisplay()).toString());
                // A null level count is stored as NULL; getBuildings reads that back as null.
                if (building.getLevels() == null) values.putNull("levels"); else values.put("levels", building.getLevels());
                values.put("points", encodePoints(building.getPoints()));
                values.put("updated_at", System.currentTimeMillis());
                db.insertOrThrow("buildings", null, values);
            }
            // Waters are cleared and reinserted inside the same transaction. Unlike the other
            // tables, their id is always written as given.
            db.delete("waters", null, null);
            for (ZallenoWater w : waters) {
                ContentValues v = new ContentValues(); v.put("id", w.getId()); v.put("name", w.getName()); v.put("type", w.getType()); v.put("geometry", w.getGeometry()); v.put("latitude", w.getLabelLatitude()); v.put("longitude", w.getLabelLongitude());
                if (w.getEntrance() != null) { v.put("entrance_latitude", w.getEntrance().getLatitude()); v.put("entrance_longitude", w.getEntrance().getLongitude()); }
                v.put("display_settings", new JSONObject(w.getDisplay()).toString()); db.insertOrThrow("waters", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Survey methods ignore onlineSession and always write to the database. A new session starts
     * in RECORDING status with ended_at NULL.
     */
    public long startSurvey(String name, long startedAt) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("started_at", startedAt);
        values.put("status", "RECORDING");
        return getWritableDatabase().insertOrThrow("survey_sessions", null, values);
    }

    /**
     * The caller supplies the sequence number; getSurvey orders samples by it. The index on
     * survey_id and sequence_no is not unique, so duplicate numbers are not rejected.
     */
    public void insertSurveyPoint(long surveyId, int sequence, ZallenoLocationSample sample) {
        ContentValues values = new ContentValues();
        values.put("survey_id", surveyId);
        values.put("sequence_no", sequence);
        values.put("latitude", sample.getLocation().getLatitude());
        values.put("longitude", sample.getLocation().getLongitude());
        values.put("accuracy_m", sample.getAccuracyMeters());
        values.put("speed_mps", sample.getSpeedMetersPerSecond());
        values.put("bearing", sample.getBearingDegrees());
        values.put("recorded_at", sample.getRecordedAtMillis());
        getWritableDatabase().insertOrThrow("survey_points", null, values);
    }

    /**
     * Marks the survey COMPLETED with its end time, then rereads the whole track. An unknown id
     * updates nothing, and getSurvey then throws.
     */
    public ZallenoSurveyTrack finishSurvey(long surveyId, long endedAt) {
        ContentValues values = new ContentValues();
        values.put("ended_at", endedAt);
        values.put("status", "COMPLETED");
        getWritableDatabase().update("survey_sessions", values, "id=?", new String[]{String.valueOf(surveyId)});
        return getSurvey(surveyId);
    }

    public ZallenoSurveyTrack getSurvey(long surveyId) {
        String name;
        long startedAt;
        long endedAt;
        try (Cursor cursor = getReadableDatabase().query("survey_sessions",
                new String[]{"name", "started_at", "ended_at"}, "id=?",
                new String[]{String.valueOf(surveyId)}, null, null, null)) {
            // A missing survey row is reported as IllegalArgumentException rather than an empty
            // track.
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("采集任务不存在");
            name = cursor.getString(0);
            startedAt = cursor.getLong(1);
            // A survey still recording has NULL ended_at, reported as 0.
            endedAt = cursor.isNull(2) ? 0L : cursor.getLong(2);
        }
        List<ZallenoLocationSample> samples = new ArrayList<>();
        double distance = 0d;
        ZallenoLatLng previous = null;
        try (Cursor cursor = getReadableDatabase().query("survey_points",
                new String[]{"latitude", "longitude", "accuracy_m", "speed_mps", "bearing", "recorded_at"},
                "survey_id=?", new String[]{String.valueOf(surveyId)}, null, null, "sequence_no")) {
            while (cursor.moveToNext()) {
                ZallenoLatLng location = new ZallenoLatLng(cursor.getDouble(0), cursor.getDouble(1));
                // Distance is the sum of hops between consecutive samples in sequence order. For
                // example, samples A, B and C give d(A,B)+d(B,C), and zero or one sample gives 0.
                if (previous != null) distance += OfflineRouter.distanceMeters(previous, location);
                previous = location;
                samples.add(new ZallenoLocationSample(location, cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4), cursor.getLong(5)));
            }
        }
        return new ZallenoSurveyTrack(surveyId, name, startedAt, endedAt, distance, samples);
    }

    /**
     * Each point is written longitude first as lon,lat, with points joined by semicolons. For
     * example, (lat 30.5, lon 120.1) followed by (lat 30.6, lon 120.2) gives
     * 120.1,30.5;120.2,30.6. An empty list gives "".
     */
    private static String encodePoints(List<ZallenoLatLng> points) {
        StringBuilder value = new StringBuilder();
        for (ZallenoLatLng point : points) {
            if (value.length() > 0) value.append(';');
            value.append(point.getLongitude()).append(',').append(point.getLatitude());
        }
        return value.toString();
    }

    /**
     * The inverse of encodePoints: pair[0] is longitude and pair[1] latitude. A piece without
     * exactly two comma parts is skipped, so "" yields an empty list. A non-numeric part throws
     * NumberFormatException.
     */
    private static List<ZallenoLatLng> decodePoints(String value) {
        List<ZallenoLatLng> points = new ArrayList<>();
        for (String encoded : value.split(";")) {
            String[] pair = encoded.split(",");
            if (pair.length == 2) {
                points.add(new ZallenoLatLng(Double.parseDouble(pair[1]), Double.parseDouble(pair[0])));
            }
        }
        return points;
    }
}
