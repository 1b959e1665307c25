/*
 * Loads map blocks for the camera's viewport and turns them into the map data handed to the
 * listener. Camera bounds and zoom become road and detail block jobs. Up to four of those are
 * requested at a time through the SDK client, and results go into an in-memory tile store with
 * disk revalidation. Resident blocks are then merged on a single background worker. Blocks are
 * accepted only once a published dataset version is known; until then a few visible blocks may be
 * fetched against the offline-granted version and held until publication confirms it. When an API
 * key is configured for offline maps, a time-limited grant lets saved frames and disk blocks be
 * shown while live data is missing or the network is down. Background tasks post back to the main
 * looper, and most callbacks compare an epoch ticket so that work begun before a stop or refresh
 * is dropped.
 */
package cn.zalleno.mapsdk.services.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.services.core.AndroidSdkClient;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RegionViewportLoader implements AutoCloseable{
  /**
   * MAX_IN_FLIGHT caps all pending block requests. CONCURRENT_PER_LAYER caps requests per layer
   * when the other layer has work waiting, and caps the total while requests are tentative.
   */
  private static final int MAX_IN_FLIGHT=4,CONCURRENT_PER_LAYER=2;
  /**
   * Length of the window in which pump() asks for only one visible road block at a time. While at
   * least one visible road block is still missing, the first road can then arrive before other
   * requests compete with it.
   */
  private static final long FIRST_ROAD_FOCUS_MS=3200;
  /**
   * How many times a 2001 error on a visible road block may extend the first-road window.
   */
  private static final int FIRST_ROAD_RECOVERY_ATTEMPTS=2;
  private final SdkClient client;private final ViewportLoader.Listener listener;
  /**
   * startupMain is kept apart from main because stop() clears every message on main. Startup
   * results posted here survive stop(), and only close() removes them.
   */
  private final Handler main=new Handler(Looper.getMainLooper()),startupMain=
    new Handler(Looper.getMainLooper());
  /**
   * One background thread, so merges run one after another and never overlap.
   */
  private final ExecutorService mergeWorker=Executors.newSingleThreadExecutor(r->
      new Thread(()->{Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        r.run();},"ZallenoViewportMerge"));
  /**
   * At most one writer thread, kept alive for 30 seconds when idle, with a queue of three. When
   * the queue is full the oldest waiting disk write is discarded, so disk writes are best effort.
   */
  private final ThreadPoolExecutor cacheWriter=new ThreadPoolExecutor(0,1,
    30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(3),r->new Thread(()->{
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      r.run();
    },"ZallenoViewportCache"),new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Null, like offline and offlineGrant, when offline maps are not enabled or no API key is
   * configured.
   */
  private final ExecutorService offlineIo;
  private final ViewportTileStore cache=new ViewportTileStore();private
    final ViewportTileStore.Merger merger=new ViewportTileStore.Merger();
  /**
   * offlineGrant preferences persist the granted "version", its "expires" time and the
   * "roadStamp".
   */
  private final ViewportDiskCache disk;private final String displayVersion;private final OfflineViewportStore offline;private final SharedPreferences offlineGrant;
    /**
     * An empty offlineVersion means no offline grant. offlineExpires is wall-clock milliseconds.
     */
    private String offlineVersion="";private long offlineExpires;
    /**
     * Publication version whose authorization has already been checked, so authorizeOffline() does
     * not ask again for the same version.
     */
    private String grantCheckedVersion="";
     /**
      * Random identifier passed with disk block writes and compared when reading road and street
      * frames back. Revoking the grant clears it.
      */
     private String roadStamp="";
            /**
             * Non-empty while blocks are being requested against the offline version before the
             * published version is known.
             */
            private String tentativeVersion="";
                        /**
                         * Accept callbacks for tentative results, keyed by job key and held until
                         * the published version arrives.
                         */
                        private final Map<String,Runnable>tentativeResults=new LinkedHashMap<>();
                          /**
                           * Last road-overview permission reported to the listener and the grant
                           * expiry it was armed for. The runnable re-runs pump(), which
                           * re-evaluates the permission at expiry.
                           */
                          private boolean overviewAllowed;private long overviewExpiry;
                          private final Runnable checkOverviewExpiry=this::pump;private
  OfflineViewportStore.Frame offlineFrame;private JSONObject completedMap;
  /**
   * viewRevision increases whenever coverage changes. lastOnlineRevision is the revision at which
   * a complete live map was emitted with offline storage present, or -1.
   */
  private long viewRevision,lastOnlineRevision=-1;
  /**
   * offlineReading allows one offline read at a time, and offlineReadPending asks for another when
   * it ends. startupHeld blocks live loading until finishOfflineStartup().
   */
  private boolean offlineReading,offlineReadPending,startupHeld;
  /**
   * Set when load() only recorded the viewport without building jobs. pump() then replays load()
   * to build them.
   */
  private boolean networkAvailable=true,viewportNeedsRebuild;
  /**
   * Area searched by the last offline read, an expansion of the viewport at that time.
   */
  private double[]offlineLookupBounds;
  private double[]completedBounds,savedBounds;
  private int completedBand,savedBand;
  /**
   * savedAt is wall-clock milliseconds of the last offline save.
   */
  private long savedAt;private boolean saveScheduled,fallbackScheduled;
  private RouteDetailCorridor detailCorridor;private boolean routeRoadsInView;
  /**
   * Zoom-20 tile range around the view centre, set only while route roads are in view.
   */
  private ViewportChunks.TileRange roadCenterRange;
  /**
   * wanted holds the jobs for the expanded viewport, in insertion order. pending maps each job key
   * to its in-flight request.
   */
  private final Map<String,Job>wanted=new LinkedHashMap<>();private
  final Map<String,SdkClient.Request>pending=new HashMap<>();
  /**
   * A fresh object per submitted request. A callback whose token no longer matches belongs to a
   * superseded or cancelled request for the same key and is ignored.
   */
  private final Map<String,Object>requestTokens=new HashMap<>();
  /**
   * split lists job keys whose response overflowed; add() replaces them with their child tiles.
   * retryAt maps a key to the elapsed time before which it is not requested again, and the empty
   * key is used for the publication request.
   */
  private final Set<String>split=new HashSet<>();private
  final Map<String,Long>retryAt=new HashMap<>();
  /**
   * prefetch holds neighbour jobs outside the wanted set. prefetched holds prefetch keys already
   * tried, which are not requested again.
   */
  private final Map<String,Job>prefetch=new LinkedHashMap<>();
  private final Set<String>prefetched=new HashSet<>();
  /**
   * Ranges from the last rebuild. updateRequests() compares against them to skip rebuilding when
   * nothing structural changed.
   */
  private ViewportChunks.TileRange roadRange,detailRange,detailCover;
  private int roadBand,detailBand;private List<Job>requestOrder
    =Collections.emptyList();private SdkClient.Request publication;
  /**
   * version is the published dataset version, empty until known. rendered is the last merged map
   * accepted on the main thread.
   */
  private String version="";private JSONObject rendered;
  /**
   * lastLiveProgress is the viewRevision of the last merge made while visible road area was
   * resident. viewportSampleAt is the elapsed time of the last load(); 0 means no sample.
   */
  private long lastLiveProgress=-1,viewportSampleAt;
  /**
   * visible is the camera box as west, south, east, north. expanded is that box grown ahead of the
   * camera's motion and is the area jobs are built for.
   */
  private double[]visible,expanded;private int zoom;
  private boolean active,closed,mergeQueued,merging,dirty,loading,
    detailsDeferred;
  /**
   * epoch is incremented by stop() and refresh(). backoff is the elapsed time before which pump()
   * issues nothing after a 429.
   */
  private long epoch,backoff;
  /**
   * firstRoadDeadline is 0 when the first-road window has not started, -1 once a visible road
   * block with roads is resident, and otherwise the elapsed time at which the window ends.
   */
  private long retryWakeAt=Long.MAX_VALUE,firstRoadDeadline;
  private int firstRoadRecoveryAttempts;
  private static boolean visibleRoad(Job job){
    return job.visible&&job.layer.equals("roads");
  }
  private final Runnable firstRoadWake=this::pump;
  /**
   * Rearms first-road focus for a new screen: the window can start again and the recovery budget
   * is restored.
   */
  private void resetFirstRoadFocus(){
    firstRoadDeadline=0;firstRoadRecoveryAttempts=0;main.removeCallbacks(firstRoadWake);
  }
  /**
   * Starts or extends the first-road window and wakes pump() when it ends, so ordinary requesting
   * resumes without another trigger.
   */
  private void scheduleFirstRoadFocus(long now,long window){
    firstRoadDeadline=now+window;main.removeCallbacks(firstRoadWake);
    main.postDelayed(firstRoadWake,window);
  }
  /**
   * Returns true when pump() should issue only one visible road request. The window applies at
   * zoom 14 or more, with no route corridor, outside tentative loading, and while no valid offline
   * frame covers the view. It ends for good once a visible road block with roads is resident, and
   * otherwise when the deadline passes. For example, a first call at elapsed time 10000 ms sets
   * the deadline to 13200 ms, and from then on the method returns false.
   */
  private boolean focusFirstRoad(long now,boolean tentative){
    if(tentative||zoom<14||detailCorridor!=null||
      firstRoadDeadline<0)return false;
    if(firstRoadDeadline>0&&now>=firstRoadDeadline)return false;
    OfflineViewportStore.Frame offlineView=offlineFrame;
    if(offlineView!=null&&frameMatchesZoom(offlineView,zoom)&&
      System.currentTimeMillis()<offlineView.expiresAt&&
        OfflineViewportStore.covers(offlineView.bounds,visible))return false;
    boolean pendingMissing=false;
    // Any resident visible road block that holds roads ends focus permanently until
    // resetFirstRoadFocus().
    for(Job job:wanted.values())if(visibleRoad(job)){
      ViewportTileStore.Entry resident=cache.get(job.key);
      JSONArray roads=resident==null?null:resident.data.optJSONArray("roads");
      if(roads!=null&&roads.length()>0){
        firstRoadDeadline=-1;main.removeCallbacks(firstRoadWake);return false;
      }
      // Only missing blocks that are not waiting out a retry delay justify focusing.
      if(resident==null&&now>=retryAt.getOrDefault(job.key,0L))pendingMissing=true;
    }
    if(!pendingMissing)return false;
    // The deadline is set only once per window, so repeated pumps do not push it back.
    if(firstRoadDeadline==0)scheduleFirstRoadFocus(now,FIRST_ROAD_FOCUS_MS);
    return true;
  }
  /**
   * Drops the shown offline frame once its wall-clock expiry has passed and tells the listener.
   */
  private final Runnable expireOfflineFrame=
    ()->{
      if(offlineFrame!=null&&System.currentTimeMillis()
        >=offlineFrame.expiresAt)clearOfflineFrame();
    };
  /**
   * Re-pumps every 15 seconds while active, so freshness expiry and retries are picked up without
   * camera movement.
   */
  private final Runnable liveTick=new Runnable(){
    @Override public void run(){
      if(!active||closed)return;pump();
      main.postDelayed(this,15000L);
    }
  };
  /**
   * One block to request: a tile in a layer at a band zoom. The key joins zoom, layer and tile
   * key, with ":style2" appended for details; a details tile at band 15 gives a key of the form
   * "15:details:<tile key>:style2". The same format is rebuilt by hand in updateRequests() and
   * pump().
   */
  private static final class Job{final ViewportChunks.Tile tile;
    final String layer,key;final int zoom;boolean visible;
    Job(ViewportChunks.Tile tile,String layer,int zoom,double[]
        viewport){
      this.tile=tile;this.layer=layer;this.zoom=zoom;
      key=zoom+":"+layer+":"+tile.key+(layer.equals("details")?
        ":style2":"");
      // Visibility is fixed here against the viewport passed in and is recomputed later by
      // updateRequests().
      visible=ViewportTileStore.intersects(tile.bounds,viewport);
    }
  }
  RegionViewportLoader(Context context,SdkClient
    client,ViewportLoader.Listener listener,boolean offlineMap,String
    displayVersion){
    this.displayVersion=Objects.requireNonNull(displayVersion);
    // displayVersion must be empty or 1 to 80 letters, digits, underscores or hyphens.
    if(!displayVersion.isEmpty()&&!displayVersion.matches("[a-zA-Z0-9_-]{1,80}"))throw
      new IllegalArgumentException("Invalid display version");
    // The offline namespace is scoped by client identity and display version. The disk cache
    // receives the two separately.
    String cacheIdentity=client.mapCacheIdentity()+
      (displayVersion.isEmpty()?"":"|display="+displayVersion);
    this.client=client;this.listener=listener;
    disk=new ViewportDiskCache(context.getCacheDir(),
    client.mapCacheIdentity(),displayVersion);
    // Offline support is enabled only when offlineMap is requested and the API key metadata is
    // non-empty.
    String key=offlineMap?AndroidSdkClient.metadata(context,
        "cn.zalleno.maps.API_KEY",""):"";
    if(key.isEmpty()){
      offline=null;offlineGrant=null;offlineIo=null;
    }else{
      String scope=OfflineViewportStore.namespace(cacheIdentity,key);
      offline=new OfflineViewportStore(context.getNoBackupFilesDir(),
        scope,displayVersion);
      offlineGrant=context.getSharedPreferences("zalleno-offline-map-"+
        scope,Context.MODE_PRIVATE);offlineVersion=offlineGrant
        .getString("version","");
      offlineExpires=offlineGrant.getLong("expires",0);
      // The road stamp is loaded or created only while a stored grant is still unexpired.
      if(!offlineVersion.isEmpty()&&System.currentTimeMillis()<offlineExpires)ensureRoadStamp();
      offlineIo=Executors.newSingleThreadExecutor(r->
          new Thread(()->{Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            r.run();},"ZallenoOfflineMap"));
    }
  }
  /**
   * Reuses the persisted stamp, or creates a random one and stores it so later sessions match the
   * same disk blocks.
   */
  private void ensureRoadStamp(){
    roadStamp=offlineGrant.getString("roadStamp","");
    if(roadStamp.isEmpty()){
      roadStamp=UUID.randomUUID().toString();
      offlineGrant.edit().putString("roadStamp",roadStamp).apply();
    }
  }
  /**
   * Holds live loading and, when online, starts fetching the publication version. It then loads
   * the latest saved frame for a valid grant on offlineIo and delivers it through startupMain. The
   * listener receives (null, null) when there is no grant, the grant is expired, no frame is
   * found, or the grant changed meanwhile, unless the loader closed or the hold ended first.
   */
  void restoreOfflineStartup(){
    startupHeld=true;if(offline!=null&&networkAvailable)requestPublication();
    String permittedVersion=offlineVersion;long expires=offlineExpires;
    if(offline==null||permittedVersion.isEmpty()||System.currentTimeMillis()>=expires){
      startupMain.post(()->{
        if(closed||!startupHeld)return;listener.onOfflineStartup(null,null);});
      return;
    }
    offlineIo.execute(()->{
      // The startup read runs at default priority because the first screen waits on it. The
      // finally block restores background priority on the reused thread.
      Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
      OfflineViewportStore.Frame frame;
      try{frame=offline.loadLatest(permittedVersion,expires,System.currentTimeMillis());}
      finally{Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);}
      startupMain.post(()->{
        if(closed||!startupHeld)return;
        // The grant may have been revoked or the frame may have expired while the read ran, so
        // both are checked again on the main thread.
        if(frame==null||!permittedVersion.equals(offlineVersion)||
          System.currentTimeMillis()>=frame.expiresAt){
          listener.onOfflineStartup(null,null);return;
        }
        // The expiry timer is armed only while active; start() arms it otherwise.
        offlineFrame=frame;if(active)armOfflineExpiry();
        listener.onOfflineStartup(cache.withoutStaleAreas(frame.data),
          frame.bounds.clone());});
    });
  }
  /**
   * Ends the startup hold. An undisplayed frame is dropped so it cannot block offline reads or
   * live progress.
   */
  void finishOfflineStartup(boolean displayed){
    startupHeld=false;
    if(!displayed){offlineFrame=null;main.removeCallbacks(expireOfflineFrame);}
    readOffline();pump();
  }
  /**
   * Without offline storage the flag stays true. Losing the network triggers an offline read.
   */
  void setNetworkAvailable(boolean available){
    if(offline==null)return;networkAvailable=available;if(!available)readOffline();
  }
  /**
   * The 15-second tick is reposted from scratch so only one copy runs.
   */
  void start(){
    active=true;main.removeCallbacks(liveTick);
    main.postDelayed(liveTick,15000L);
    long now=SystemClock.elapsedRealtime();
    // A merge left over from before stop() is resumed only when authorization is still valid for
    // more than 5 seconds and at least one wanted block is fresh.
    if(dirty&&client.authorizationExpiresAtMillis()
        >System.currentTimeMillis()+5000L&&wanted.keySet()
        .stream().anyMatch(key->cache.fresh(key,now)))queueMerge();
    // An expired frame is cleared before the expiry timer is re-armed for whatever remains.
    expireOfflineFrame.run();
    if(offlineFrame!=null)armOfflineExpiry();
    readOffline();pump();
  }
  void stop(){
    // Writes a pending offline save immediately rather than losing it. The epoch bump invalidates
    // every outstanding callback, and clearing main removes the tick, retries, merges and saves.
    cancelTentative();if(saveScheduled)persistOffline();saveScheduled=false;fallbackScheduled=false;active=false;epoch++;viewportSampleAt=0;main.removeCallbacksAndMessages(null);
    retryWakeAt=Long.MAX_VALUE;resetFirstRoadFocus();
    // An interrupted merge marks the data dirty so start() can run it again.
    updateRoadOverview();dirty|=merging;
    mergeQueued=merging=false;
    if(grantRequest!=null)grantRequest.cancel();grantRequest=null;
    offlineReading=offlineReadPending=false;
    if(publication!=null)publication.cancel();
    publication=null;
    for(SdkClient.Request request:pending.values())request.cancel();
    pending.clear();requestTokens.clear();loading=false;
  }
  /**
   * Records a new camera box and rebuilds jobs when coverage changes.
   */
  void load(double west,double south,double east,double north,int z){
    // Boxes wider or taller than 8 degrees are ignored without error.
    if(east-west>8.0||north-south>8.0)return;
    double[]next={west,south,east,north};
      // A box sharing no area with the previous one counts as a new screen and restarts first-road
      // focus.
      boolean newScreen=visible==null||
        ViewportWindows.overlap(visible,next)==0d;
    // While startup is held or the network is down, only the viewport is recorded and jobs are
    // built later when pump() replays load().
    if(offline!=null&&(startupHeld||!networkAvailable)){
    if(newScreen)resetFirstRoadFocus();
    boolean bandChanged=OfflineViewportStore.zoomBand(zoom)
      !=OfflineViewportStore.zoomBand(z);
  visible=next;zoom=z;viewportSampleAt=0;viewportNeedsRebuild=true;updateRoadOverview();
  // An offline read is needed when the zoom band changes, or when the view leaves the last lookup
  // area and the current frame does not cover it.
  if(!startupHeld&&(bandChanged||!ViewportWindows.covers(
    offlineLookupBounds,next)&&(offlineFrame==null||
      !OfflineViewportStore.covers(offlineFrame.bounds,next)))){
    viewRevision++;readOffline();
  }
  return;
}
// Previous state is kept so a failed rebuild can restore it.
viewportNeedsRebuild=false;double[]previous=visible,previousExpanded=expanded;int previousZoom=zoom;long now=SystemClock.elapsedRealtime();visible=next;
    // Motion is estimated only when the zoom is unchanged and an earlier sample exists; otherwise
    // the box is expanded without a previous position.
    zoom=z;expanded=ViewportWindows.ahead(next,z==previousZoom&&
        viewportSampleAt!=0?previous:null,now-viewportSampleAt);
    boolean coverageChanged;
    // An IllegalArgumentException while building requests restores the previous viewport and is
    // reported as VIEWPORT_TOO_LARGE (2003).
    try{coverageChanged=updateRequests(false);}
    catch(IllegalArgumentException error){
      visible=previous;expanded=previousExpanded;zoom=previousZoom;
      listener.onError(new SdkException(2003,"VIEWPORT_TOO_LARGE",
          error.getMessage(),""));return;
    }
    if(newScreen)resetFirstRoadFocus();viewportSampleAt=now;
    // The revision bump makes pending merges and offline reads notice the new coverage.
    if(coverageChanged){viewRevision++;readOffline();queueMerge();}pump();
  }
  /**
   * Drops all loaded and in-flight state, including the published version, so the next pump
   * fetches the publication again and reloads every block.
   */
  void refresh(){
    resetFirstRoadFocus();cancelTentative();epoch++;if(publication!=null)publication.cancel();publication=null;
    for(SdkClient.Request request:pending.values())request.cancel();
    pending.clear();requestTokens.clear();version="";rendered=null;cache.clear();
    split.clear();retryAt.clear();prefetched.clear();merging=dirty=false;
    if(grantRequest!=null)grantRequest.cancel();grantRequest=null;
      offlineReading=offlineReadPending=false;completedMap=null;
    viewRevision++;rebuild();readOffline();pump();
  }
  /**
   * Clears every retry wait, including the publication's, and requests again right away.
   */
  void recover(){retryAt.clear();pump();}
  void setDetailsDeferred(boolean value){
    if(detailsDeferred==value)return;detailsDeferred=value;
    // Ending the deferral emits any merge held back while details were deferred.
    if(!value&&dirty&&!merging)emit();pump();
  }
  /**
   * A corridor restricts both layers to the route, so jobs are rebuilt and offline frames
   * re-evaluated.
   */
  void setDetailCorridor(RouteDetailCorridor next){
    if(detailCorridor==next)return;detailCorridor=next;
    viewRevision++;rebuild();readOffline();queueMerge();pump();
  }
  /**
   * Camera zoom 14 requests details at band 15; every other zoom uses itself.
   */
  static int detailZoom(int cameraZoom){
    return cameraZoom==14?15:cameraZoom;
  }
  /**
   * At zoom 14 or more the tile zoom is one below the camera, clamped to 16 through 20: 14 and 15
   * give 16, 18 gives 17, and 22 gives 20. Below 14 it is the zoom, raised to at least 8.
   */
  static int detailTileZoom(int z){
    return z>=14?Math.max(16,Math.min(
      20,z-1)):Math.max(
        8,z);
  }
  /**
   * Below 16 the zoom is clamped to 8 through 14, so 5 gives 8 and 15 gives 14. From 16 up it is
   * one less, capped at 16: 16 gives 15, and 17 and above give 16.
   */
  static int roadTileZoom(int cameraZoom){
    if(cameraZoom<16)return Math.max(
      8,Math.min(14,
        cameraZoom));
    return Math.min(16,cameraZoom-1);
  }
  private void rebuild(){updateRequests(true);}
  /**
   * Rebuilds wanted and prefetch jobs for the expanded box. It returns true when jobs or
   * visibility flags changed, and with force it rebuilds even if the ranges are unchanged.
   */
  private boolean updateRequests(boolean force){
    if(expanded==null)return false;
    // Road band: 16 from zoom 16, 14 for zooms 14 and 15, otherwise the zoom itself.
    int nextRoadBand=zoom>=16?16:
      zoom>=14?14:zoom;
    int nextDetailBand=detailZoom(zoom);
    ViewportChunks.TileRange nextRoadRange=ViewportChunks
      .tileRange(expanded,roadTileZoom(zoom));
    int detailTileZoom=detailTileZoom(zoom);
    ViewportChunks.TileRange nextDetailRange=ViewportChunks
      .tileRange(expanded,detailTileZoom);
    ViewportChunks.TileRange nextCover=ViewportChunks
      .tileRange(expanded,detailTileZoom,
        64);
    boolean nextRouteRoadsInView=detailCorridor!=null&&
      detailCorridor.intersectsRoadBox(visible);
    double centerX=(visible[0]+visible[2])*0.5;
    double centerY=(visible[1]+visible[3])*0.5;
    // The centre tile matters only while route roads are in view, because add() then keeps road
    // tiles that contain the view centre.
    ViewportChunks.TileRange nextRoadCenter=nextRouteRoadsInView?
      ViewportChunks.tileRange(new double[]{centerX,centerY,
          centerX,centerY},20):null;
    // When bands, ranges and corridor state are unchanged, only the visibility flags are refreshed
    // and requests reordered if any flipped.
    if(!force&&nextRoadBand==roadBand&&nextDetailBand==detailBand&&
        nextRouteRoadsInView==routeRoadsInView&&
        (nextRoadCenter==null?roadCenterRange==null:
          nextRoadCenter.sameTiles(roadCenterRange))&&
        nextRoadRange.sameTiles(roadRange)&&
        nextDetailRange.sameTiles(detailRange)&&
        nextCover.sameTiles(detailCover)){
      boolean changed=false;
      for(Job job:wanted.values()){
        boolean next=ViewportTileStore.intersects(job.tile.bounds,visible);
        changed|=next!=job.visible;job.visible=next;
      }
      if(changed){orderRequests();prioritizeVisible();}
      return changed;
    }
    List<ViewportChunks.Tile>roads=ViewportChunks.requestTiles(
      nextRoadRange,nextRoadBand),details=ViewportChunks
      .requestTiles(nextDetailRange,nextDetailBand);
    roadRange=nextRoadRange;detailRange=nextDetailRange;
    detailCover=nextCover;routeRoadsInView=nextRouteRoadsInView;
    roadCenterRange=nextRoadCenter;
    // wanted is rebuilt from scratch; pending requests are reconciled below.
    roadBand=nextRoadBand;detailBand=nextDetailBand;wanted.clear();
    for(ViewportChunks.Tile tile:roads)add(tile,"roads",roadBand);
    // Detail tiles descend into leaves wherever a child's key is recorded in split, using the same
    // key format as Job.
    for(ViewportChunks.Tile parent:details){
      ViewportChunks.detailLeaves(parent,detailCover,child->
        split.contains(detailBand+":details:"+child.key+":style2"),
        child->add(child,"details",detailBand));
    }
    prefetch.clear();
    // Neighbour prefetch, with arguments 2 for roads and 4 for details, runs only without a route
    // corridor.
    if(detailCorridor==null){
      for(ViewportChunks.Tile tile:ViewportChunks.neighbours(roads,
          2))addPrefetch(
        tile,"roads",roadBand);
      for(ViewportChunks.Tile tile:ViewportChunks.neighbours(details,
          4))addPrefetch(
        tile,"details",detailBand);
    }
    // Attempt records for neighbours no longer prefetched are forgotten. The store is told to
    // protect the wanted keys.
    prefetched.retainAll(prefetch.keySet());orderRequests();cache.protect(wanted.keySet());
    // In-flight requests for blocks that are neither wanted nor prefetched are cancelled.
    for(String key:new ArrayList<>(pending.keySet()))
      if(!wanted.containsKey(key)&&!prefetch.containsKey(key)){
        trace("left",key);
        requestTokens.remove(key);pending.remove(key).cancel();
      }
    prioritizeVisible();
      // Retry waits are dropped for keys no longer needed; the empty publication key is kept.
      retryAt.keySet().removeIf(key->!key.isEmpty()&&
        !wanted.containsKey(key)&&!prefetch.containsKey(key));return true;
  }
  /**
   * Sorts jobs by class (visible wanted 0, off-screen wanted 1, prefetch 2), then roads before
   * details, then squared distance from the view centre. Longitude gaps are scaled by the cosine
   * of the centre latitude: at 60 degrees the scale is 0.5, so a tile 0.2 degrees east ranks the
   * same as one 0.1 degrees north.
   */
  private void orderRequests(){
    List<Job>jobs=new ArrayList<>(wanted.values());
    jobs.addAll(prefetch.values());double centerX=(visible[0]+visible[2])*.5,centerY=(visible[1]+visible[3])*.5;
    double longitudeScale=Math.cos(Math.toRadians(centerY));
    jobs.sort(Comparator.comparingInt((Job job)->wanted.containsKey(job.key)?
        job.visible?0:1:2).thenComparingInt(job->job.layer.equals(
            "roads")?0:1).thenComparingDouble(job->{
              double[]bounds=job.tile.bounds;double dx=((bounds[0]+bounds[2])*0.5-centerX)*longitudeScale,
                dy=(bounds[1]+bounds[3])*0.5-centerY;return dx*dx+dy*dy;}));
    // At zoom 14 or more, when a road leads, the first details job within the leading run of
    // visible jobs moves to second place so street details start early.
    if(zoom>=14&&!jobs.isEmpty()&&
        jobs.get(0).layer.equals("roads")){
      for(int index=1;index<jobs.size()&& jobs.get(index).visible;index++)
        if(jobs.get(index).layer.equals("details")){ jobs.add(1,jobs.remove(index));break; }
    }
    requestOrder=jobs;
  }
  /**
   * Cancels lower-priority pending requests when the free slots cannot cover the visible blocks
   * still missing and unrequested. For example, with capacity 4, three pending and two missing, 2
   * exceeds the one free slot, so ViewportRequestPriority chooses which to cancel. Priorities are
   * 0 for visible, 1 for off-screen wanted and 2 for prefetch, kept in key order.
   */
  private void prioritizeVisible(){
    if(pending.isEmpty())return;
    int missing=0;
    for(Job job:wanted.values())if(job.visible&&cache.get(job.key)
        ==null&&!pending.containsKey(job.key))missing++;
    // Capacity is lower while tentative, matching the tentative limit in pump().
    int capacity=tentativeVersion.isEmpty()?MAX_IN_FLIGHT:
      CONCURRENT_PER_LAYER;
    if(missing<=capacity-pending.size())return;
    Map<String,Integer>priorities=new TreeMap<>();
    for(String key:pending.keySet()){
      Job job=wanted.get(key);priorities.put(key,
          job==null?2:job.visible?0:1);
    }
    for(String key:ViewportRequestPriority.displacements(
        priorities,missing,capacity)){
      trace("displaced",key);requestTokens.remove(key);pending.remove(key).cancel();
    }
  }
  /**
   * Adds a wanted job, or its children recursively when the key is already split.
   */
  private void add(ViewportChunks.Tile tile,String layer,int z){
    if(detailCorridor!=null){
      double[]bounds=ViewportTileStore.box(tile);
      // With a corridor, details are kept only where they intersect it. Roads are kept when route
      // roads are out of view, or when the tile meets the route road box or contains the view
      // centre.
      boolean keep=layer.equals("details")?
        detailCorridor.intersectsBox(bounds[0],bounds[1],bounds[2],bounds[3]):
        !routeRoadsInView||detailCorridor.intersectsRoadBox(bounds)||
          containsViewCenter(bounds);
      if(!keep)return;
    }
    Job job=new Job(tile,layer,z,visible);
    if(split.contains(job.key))for(ViewportChunks.Tile child:ViewportChunks.children(tile))add(child,layer,z);
    else wanted.put(job.key,job);
  }
    /**
     * Edges count as inside.
     */
    private boolean containsViewCenter(double[]bounds){double x=(visible[0]+visible[2])*.5,y=(visible[1]+visible[3])*.5;return bounds[0]<=x&&bounds[2]>=x&&bounds[1]<=y&&bounds[3]>=y;}
 private void addPrefetch(ViewportChunks.Tile tile,String layer,int z){
      Job job=new Job(tile,layer,z,visible);
      // Keys already wanted or split are not prefetched.
      if(!wanted.containsKey(job.key)&&!split.contains(job.key))prefetch.put(job.key,job);
    }
  /**
   * Fetches the published dataset version. It does nothing while one request is in flight, once a
   * version is known, or while the empty key waits out a retry.
   */
  private void requestPublication(){
    if(closed||publication!=null||!version.isEmpty()||
        SystemClock.elapsedRealtime()<retryAt.getOrDefault("",0L))return;
    long ticket=epoch;trace("publication-submit","");
    try{
      SdkClient.Request request=client.execute(call->{
        trace("publication-worker","");
        return client.datasetVersion(call);},
      (value,error)->{
        // Results from an older epoch or after close() are dropped.
        if(ticket!=epoch||closed)return;publication=null;
        trace("publication-return",error==null?"ok":error.getCode());
        if(error!=null){
          // A failed publication abandons tentative work because it can no longer be confirmed.
          cancelTentative();
          // While inactive, error() returns early, so an authorization failure revokes the offline
          // map here instead.
          if(!active&&error.isAuthorizationFailure())revokeOfflineMap();
          if(active)error("",error);
          else{
            // While inactive only a 429 delay is kept, as the global backoff.
            long delay=ViewportRetryPolicy.delay(error);
            if(delay>=0&&error.getHttpStatus()==429)backoff=
              SystemClock.elapsedRealtime()+delay;
          }
          return;
        }
        // Tentative results are kept only when the published version equals the tentative one.
        // Otherwise they are cancelled before the held accept callbacks would see them.
        if(!tentativeVersion.isEmpty()&&!tentativeVersion.equals(value))cancelTentative();
        version=value;tentativeVersion="";
        if(offline!=null&&!offlineVersion.isEmpty()&&
            !offlineVersion.equals(value))revokeOfflineMap();
        // The held callbacks are copied and the map cleared before running them, because each
        // accept may pump and queue new entries.
        ArrayList<Runnable>confirmed=new ArrayList<>(tentativeResults.values());
        tentativeResults.clear();for(Runnable accept:confirmed)accept.run();
        pump();});
      publication=request;
    }catch(IllegalStateException error){
      if(active)error("",busy(error));
    }
  }
  /**
   * Ends tentative loading by cancelling every pending request and dropping held results.
   */
  private void cancelTentative(){
    if(tentativeVersion.isEmpty())return;tentativeVersion="";
    tentativeResults.clear();for(SdkClient.Request request:pending.values())request.cancel();
    pending.clear();requestTokens.clear();
  }
  /**
   * Central step: refreshes the road overview, then issues block requests as far as state, limits
   * and retry waits allow. Most state changes end by calling it.
   */
  private void pump(){
      updateRoadOverview();
    if(!active||closed||visible==null||startupHeld||!networkAvailable)return;
    // load() returns after rebuilding, and it calls pump() again itself.
    if(viewportNeedsRebuild){load(visible[0],visible[1],visible[2],visible[3],zoom);return;}
    long now=SystemClock.elapsedRealtime();scheduleRetry(now);
    if(now<backoff)return;
    boolean tentative=version.isEmpty();
    // Before the version is known, blocks may be fetched only against the offline version: the
    // publication request must be in flight, the zoom 14 or more, no corridor set, and the grant
    // unexpired and still matching the stored preferences.
    if(tentative){
      if(!loading){loading=true;listener.onLoading();}
      requestPublication();
      if(publication==null||offline==null||zoom<14||detailCorridor!=
        null||offlineVersion.isEmpty()||offlineExpires<=
        System.currentTimeMillis()||!offlineVersion.
        equals(offlineGrant.getString("version","")))return;
      // Held results whose requests were cancelled are discarded.
      tentativeVersion=offlineVersion;tentativeResults.keySet().retainAll(pending.keySet());
    }
    // An offline grant is sought once the version is known and no valid grant exists.
    if(!tentative&&(offlineVersion.isEmpty()||offlineExpires<=
        System.currentTimeMillis()))authorizeOffline();
    boolean firstRoadOnly=focusFirstRoad(now,tentative);
    // With free slots, visible wanted blocks missing from the store are moved ahead; when full,
    // the order does not matter since nothing will be issued.
    List<Job>order=pending.size()>=MAX_IN_FLIGHT?requestOrder:
      ViewportRequestPriority.visibleGapsFirst(requestOrder,job->job.visible&&
          wanted.containsKey(job.key)&&!pending.containsKey(job.key)&&
          cache.get(job.key)==null);
    // In first-road mode nothing more is issued while a visible road is already pending.
    if(firstRoadOnly&&wanted.values().stream().anyMatch(job->
        visibleRoad(job)&&pending.containsKey(job.key)))order=Collections.emptyList();
    for(Job job:order){
      if(pending.size()>=MAX_IN_FLIGHT)break;
      boolean ahead=!wanted.containsKey(job.key);
      // Skips a job that is pending, fresh, or waiting out a retry. It also skips jobs excluded by
      // first-road mode or by tentative limits (two at once, visible wanted only). Prefetch goes
      // out only when wanted is complete, nothing is pending, the key was not tried or loaded, and
      // the store has prefetch room.
      if(pending.containsKey(job.key)||cache.fresh(job.key,now)||now<retryAt
          .getOrDefault(job.key,0L)||(firstRoadOnly&&(ahead||
          !visibleRoad(job)||cache.get(job.key)!=null))||
        (tentative&&(pending.size()>=CONCURRENT_PER_LAYER ||
          ahead||!job.visible))||
        (ahead&&(!complete()||!pending.isEmpty()||
          prefetched.contains(job.key)||cache.get(job.key)!=
          null||!cache.hasPrefetchRoom())))continue;
      // A visible missing road gets one extra slot while no visible road area is resident,
      // speeding up the first roads on screen.
      int layerSlots=job.visible&&job.layer.equals(
        "roads")&&cache.get(job.key)==null&&
        residentRoadArea()==0?CONCURRENT_PER_LAYER+1:
          CONCURRENT_PER_LAYER;
      // A layer at its slot limit yields only when the other layer has a job ready to request;
      // otherwise it may use every slot. Prefetch jobs skip this check.
      if(!ahead&&pending.keySet().stream().filter(key->
        key.contains(":"+job.layer+":")).count()>=layerSlots&&
          wanted.values().stream().anyMatch(other->
            !other.layer.equals(job.layer)&&(other.visible||
              !job.visible)&&!cache.fresh(other.key,now)&&
              !pending.containsKey(other.key)&&now>=retryAt.
              getOrDefault(other.key,0L)))continue;
      if(!ahead&&!loading){loading=true;listener.onLoading();}
      long ticket=epoch;
      // The road stamp is sent with disk writes only when blocks belong to the granted offline
      // version.
      String publicationVersion=tentative?tentativeVersion:version,
          blockStamp=publicationVersion.equals(offlineVersion)&&
          offlineExpires>System.currentTimeMillis()?
          roadStamp:"";
      // Tentative downloads are written to disk only after publication confirms them.
      AtomicBoolean persistOnConfirm=new AtomicBoolean();
      ViewportTileStore.Entry resident=cache.get(job.key);
        Map<String,String>p=new HashMap<>();
        p.put("bbox",job.tile.bbox);p.put("zoom",
          String.valueOf(job.zoom));
        // A configured display version replaces the publication version in the request.
        p.put("version",displayVersion.isEmpty()?
          publicationVersion:displayVersion);
        p.put("layer",job.layer);
        // Details need at least the store's current area revision for this version; roads use -1.
        long minimumAreaRevision=job.layer.equals("details")?
          cache.areaRevision(p.get("version")):-1;
        if(job.layer.equals("details"))p.put("mapSchema",
          "2");
        // Registered before execute so the callback can tell whether this is still the current
        // request.
        Object requestToken=new Object();
        requestTokens.put(job.key,requestToken);
        // Details below tile zoom 22 ask the server to signal overflow for splitting.
        if(job.layer.equals("details")&&
            job.tile.z<22)
          p.put("overflow","split");
        trace(job.visible?"submit-screen":"submit-margin",job.key);
        try{
          SdkClient.Request request=client.execute(call->{
            trace("worker",job.key);
            // Runs on the client's worker. The previous copy is the resident block or the disk
            // block for this publication.
            JSONObject previous=resident==null?disk.publicationBlock(
              publicationVersion,job.key):resident.data;
            long nowMillis=System.currentTimeMillis();
            // A non-resident disk block is reused without network when authorization is valid for
            // more than 5 seconds, the block is fresh and it meets the minimum area revision.
            JSONObject data=resident==null&&
              client.authorizationExpiresAtMillis()>nowMillis+5000L&&
              ViewportDiskCache.fresh(previous,nowMillis)&&
              ViewportTileStore.matchesAreaRevision(previous,
                minimumAreaRevision)?previous:null;
            if(data==null){
              // Otherwise the newest disk copy of any version supplies a content hash for a
              // conditional request.
              if(previous==null)previous=disk.latest(job.key);
              String stamp=previous==null?"":
                previous.optString("contentHash");
              if(!stamp.isEmpty())p.put("cachedHash",stamp);
              trace("http",job.key);
              try{data=client.request("maps/region",p,null,call);}
              finally{trace("http-end",job.key);}
              // A not-modified reply must echo the same hash; otherwise the response is rejected
              // as invalid.
              if(data.optBoolean("notModified")){
                if(stamp.isEmpty()||!stamp.equals(data.optString("contentHash")))
                  throw new JSONException("Invalid block revalidation");
                String reported=data.getString("datasetVersion");
                // An unchanged resident block of the same dataset version is kept and only its
                // timestamp renewed.
                if(resident!=null&&reported.equals(previous.optString(
                        "datasetVersion")))return new ViewportTileStore.Entry(resident,SystemClock.elapsedRealtime());
                // The previous block is copied with the reported dataset version and generation
                // time, so the cached content carries the current publication.
                JSONObject reused=new JSONObject(),carried=previous;
                Iterator<String>keys=carried.keys();
                while(keys.hasNext()){
                  String key=keys.next();reused.put(key,carried.get(key));
                }
                reused.put("datasetVersion",reported);
                reused.put("generatedAt",data.opt("generatedAt"));
                data=reused;
              }
              // Truncated blocks are never written to disk.
              if(!data.optBoolean("truncated")){
                JSONObject downloaded=data;
                if(tentative)persistOnConfirm.set(true);
                else cacheWriter.execute(()->
                    disk.put(publicationVersion,job.key,downloaded,blockStamp));
              }
            }
            return new ViewportTileStore.Entry(data,ViewportTileStore.box(job.tile),SystemClock.elapsedRealtime());},
          (entry,error)->{
            JSONObject data=entry==null?null:entry.data;
            if(traceRequests)trace(error==null?"received":error.getCode(),job.key);
            // Drops callbacks from an older epoch, after stop(), or from a superseded request.
            if(ticket!=epoch||!active||requestTokens.get(job.key)!=requestToken)return;
            // An authorization failure before publication ends tentative loading at once instead
            // of being held.
            if(tentative&&version.isEmpty()&&error!=null&&error.
                isAuthorizationFailure()){cancelTentative();error(job.key,error);return;}
            // Applies the result. It runs now, or later from requestPublication() when tentative,
            // so it checks again that the request is still current and of the published version.
            Runnable accept=()->{
            if(ticket!=epoch||!active||requestTokens.get(job.key)!=requestToken||!version.equals(publicationVersion))return;
            pending.remove(job.key);requestTokens.remove(job.key);
            // A failed prefetch is not retried. Only authorization and 429 failures are reported.
            if(!wanted.containsKey(job.key)&&error!=null){
              prefetched.add(job.key);
              if(error.isAuthorizationFailure()||error.getHttpStatus()==429)error(job.key,error);
              else pump();
              return;
            }
            // Overflow below tile zoom 22 splits a wanted block into children and rebuilds jobs; a
            // prefetch block is only marked as tried.
            if((ViewportRetryPolicy.split(error,job.tile.z)||(data!=
              null&&data.optBoolean("truncated")))&&job.tile.z<22){
              if(!wanted.containsKey(job.key)){prefetched.add(job.key);pump();return;}
              split.add(job.key);rebuild();pump();return;
            }
            if(error!=null){
              error(job.key,error);return;
            }
            // Still truncated at zoom 22, where no further split is made.
            if(data.optBoolean("truncated")){
              error(job.key,new SdkException(2005,"VIEWPORT_TOO_DENSE",
                  "Map block remains incomplete",""));return;
            }
            // A tentative block whose dataset version matches neither the tentative nor the
            // display version is dropped without caching.
            if(tentative&&!publicationVersion.equals(data.
                optString("datasetVersion"))&&(displayVersion.isEmpty()||
                  !displayVersion.equals(data.optString("datasetVersion")))){
              pump();return;
            }
            if(persistOnConfirm.get())cacheWriter.execute(()->
                disk.put(publicationVersion,job.key,data,blockStamp));
            // The area revision before insertion shows whether this block raised it, which also
            // needs a merge.
            String dataVersion=data.optString("datasetVersion");
            long priorAreaRevision=cache.areaRevision(dataVersion);
            cache.put(job.key,entry);retryAt.remove(job.key);
            Job current=wanted.get(job.key);
            if(current==null)prefetched.add(job.key);
            if((current!=null&&current.visible)||
              cache.areaRevision(dataVersion)>priorAreaRevision)queueMerge();pump();
            };
            // Tentative results wait until the published version confirms or discards them.
            if(tentative&&version.isEmpty())tentativeResults.put(job.key,accept);
            else accept.run();
          });
            pending.put(job.key,request);
      }catch(IllegalStateException error){requestTokens.remove(job.key);error(job.key,busy(error));return;}
      // First-road mode issues a single request per pump.
      if(firstRoadOnly)break;
    }
    // Loading ends once every wanted block is fresh, followed by a final merge.
    if(complete()&&loading){loading=false;queueMerge();}
    if(!tentative)authorizeOffline();
  }
  /**
   * False for an empty job set, so an empty viewport never reports completion.
   */
  private boolean complete(){
    if(wanted.isEmpty())return false;long now=SystemClock.elapsedRealtime();
    for(String key:wanted.keySet())if(!cache.fresh(key,now))return false;return true;
  }
  /**
   * Builds per-layer counts of requested and fresh visible blocks. Bounds and zoom are added only
   * when both layers have visible requests, every visible block is resident even if stale, and no
   * corridor is set; bounds use the expanded box when every wanted block is resident.
   */
  private JSONObject coverage(boolean complete)throws JSONException{
    JSONObject coverage=new JSONObject();long now=SystemClock.elapsedRealtime();
    boolean visibleReady=true,expandedReady=complete;
    if(!complete)expandedReady=wanted.keySet().stream().
      allMatch(key->cache.get(key)!=null);
    for(String layer:new String[]{"roads","details"}){
      int requested=0,loaded=0;
      for(Job job:wanted.values())if(job.visible&&job.layer.equals(layer)){
        requested++;
        if(cache.fresh(job.key,now))loaded++;
        else if(cache.get(job.key)==null)visibleReady=false;
      }
      coverage.put(layer,new JSONObject().put("requested",requested).
        put("loaded",loaded).put("complete",loaded==requested));
      visibleReady&=requested>0;
    }
    if(visibleReady&&detailCorridor==null){
      int finest=0;
      for(Job job:wanted.values()){
        // The finest tile zoom among the blocks the bounds cover sets their precision.
        if(expandedReady||job.visible)finest=Math.max(finest,job.tile.z);
      }
      coverage.put("bounds",new JSONArray(ViewportChunks.residentBounds(
        expandedReady?expanded:visible,finest)));
      coverage.put("zoom",zoom);
    }
    return coverage;
  }
  private final Runnable retry=()->{retryWakeAt=Long.MAX_VALUE;pump();};
  /**
   * Reposts the wake-up only when the next retry or backoff time changed.
   */
  private void scheduleRetry(long now){
    long next=ViewportRetryPolicy.nextWake(now,backoff,retryAt.values());
    if(next==retryWakeAt)return;main.removeCallbacks(retry);
    retryWakeAt=next;if(next!=Long.MAX_VALUE)main.postDelayed(retry,next-now);
  }
  /**
   * True when coverage has bounds and both layers have visible requests. Without a current grant
   * both layers must also be complete.
   */
  static boolean hasUsableVisibleLayers(JSONObject coverage,boolean currentGrant){
    if(coverage.optJSONArray("bounds")==null)return false;
    for(String name:new String[]{"roads","details"}){
      JSONObject layer=coverage.optJSONObject(name);
      if(layer==null||layer.optInt("requested",0)<=0||(!currentGrant&&
        !layer.optBoolean("complete",false)))return false;
    }
    return true;
  }
  /**
   * Area of the view covered by resident visible road blocks, in squared degrees.
   */
  private double residentRoadArea(){
    double area=0;
    for(Job job:wanted.values())if(job.visible&&job.layer.
        equals("roads")&&
        cache.get(job.key)!=null)area+=ViewportWindows.overlap(job.tile.bounds,visible);
    return area;
  }
  /**
   * Decides whether live data may replace a saved offline frame. It may when its layers are ready.
   * It may not when the frame covers the screen. Otherwise it may when ready road area is at least
   * the frame's overlap with the screen: 0.5 ready against 0.4 overlap allows it.
   */
  static boolean canReplaceOffline(double[]saved,double[]screen,double readyRoadArea,boolean readyLayers){
    if(readyLayers)return true;
    if(OfflineViewportStore.covers(saved,screen))return false;
    return readyRoadArea>=ViewportWindows.overlap(saved,screen);
  }
    /**
     * A frame from another zoom yields to any resident roads. A roads-only frame yields once its
     * visible road blocks are resident live.
     */
    private boolean liveCanReplaceFrame(JSONObject coverage,double readyRoadArea){
     if(!frameMatchesZoom(offlineFrame,zoom)&&readyRoadArea>0)return true;
     if(offlineFrame.roadsOnly)return offlineFrame.visibleRoadsReplaced(visible,key->cache.get(key)!=null);
     return canReplaceOffline(offlineFrame.bounds,visible,readyRoadArea,hasUsableVisibleLayers(coverage,client.authorizationExpiresAtMillis()
       >System.currentTimeMillis()));
    }
  private SdkException busy(Exception error){return new SdkException(2005,"CLIENT_BUSY",error.getMessage(),"");}
  /**
   * Reports the error, falls back to offline data for retryable non-authorization errors, and
   * records the retry time. A negative delay blocks the key until refresh or recover. A 429 also
   * extends the global backoff. A 2001 error on a visible road extends the first-road window by
   * the delay, at most twice. For example, at 5000 ms with a 2000 ms delay the window runs to
   * 10200 ms.
   */
  private void error(String key,SdkException error){
    if(!active||closed)return;
    if(error.isAuthorizationFailure())revokeOfflineMap();
    listener.onError(error);
    long delay=ViewportRetryPolicy.delay(error);
    if(delay>=0&&!error.isAuthorizationFailure())readOfflineNow(true);
    if(delay<0){retryAt.put(key,Long.MAX_VALUE);return;}
    long now=SystemClock.elapsedRealtime(),deadline=now+delay;
    if(error.getHttpStatus()==429)backoff=Math.max(backoff,deadline);
    retryAt.put(key,deadline);
      Job failed=wanted.get(key);
      if(now<firstRoadDeadline&&firstRoadRecoveryAttempts<
        FIRST_ROAD_RECOVERY_ATTEMPTS&&failed!=null&&visibleRoad(failed)&&
        error.getErrorCode()==2001){
        firstRoadRecoveryAttempts++;
        scheduleFirstRoadFocus(now,delay+FIRST_ROAD_FOCUS_MS);
      }
      // Code 2002 records the retry time without scheduling a wake-up; the next pump or tick picks
      // it up.
      if(error.getErrorCode()!=2002)scheduleRetry(now);
    }
 /**
  * Marks data dirty and merges after 40 ms, coalescing bursts. Merges wait until a version is
  * known and are not queued while details are deferred or a merge runs.
  */
 private void queueMerge(){
      if(!active||closed||version.isEmpty())return;dirty=true;
      if(detailsDeferred||merging||mergeQueued)return;mergeQueued=true;
      main.postDelayed(()->{mergeQueued=false;emit();},40);
    }
  /**
   * Snapshots resident blocks and coverage on the main thread, merges on mergeWorker, then posts
   * back to apply the result. Camera state is captured first so the result can be checked against
   * later changes.
   */
  private void emit(){
    if(!active||closed||!dirty||merging||detailsDeferred)return;dirty=false;merging=true;long ticket=epoch;
    boolean details=true,done=complete();
    List<JSONObject>values=cache.snapshot(wanted.keySet(),
      String.valueOf(zoom>=16?16:zoom>=14?14:zoom),expanded,done,true);
    if(values.isEmpty()){merging=false;return;}
    RouteDetailCorridor band=detailCorridor;JSONObject prior=rendered;double[]box=expanded.clone();long revision=viewRevision;int snapshotZoom=zoom;
    // Resident road area is measured now, since the cache may change before the merge returns.
    double readyRoadArea=offline==null?0:residentRoadArea();
    JSONObject covered;try{covered=coverage(done);}
    catch(JSONException error){merging=false;return;}
    // A merge is worth saving offline only with storage present, zoom 8 or more, no corridor and
    // usable visible layers. The expanded box is saved when complete, otherwise just the visible
    // box.
    double[]offlineBounds=offline!=null&&snapshotZoom>=8&&band==null&&
          hasUsableVisibleLayers(covered,false)?(done?box.clone():
          visible.clone()):null;
      long minimumAreaRevision=cache.areaRevision(displayVersion.isEmpty()?version:displayVersion);
    mergeWorker.execute(()->{
      try{
      JSONObject merged=merger.merge(values,details,minimumAreaRevision);
      if(!done){
        ViewportChunks.keepRoadsDuringEmptyProgress(prior,merged,
          covered.getJSONObject("roads").getBoolean( "complete"));
        merged=ViewportChunks.continueDetails(prior,merged,box);
      }
      JSONObject data=band==null?merged:band.filter(merged);
      data.put("viewportCoverage",covered);
      main.post(()->{
          if(ticket!=epoch||!active||closed)return;merging=false;
          // A block raised the area revision during the merge, so the result is outdated and
          // merged again.
          if(cache.areaRevision(displayVersion.isEmpty()?version:displayVersion)>minimumAreaRevision){queueMerge();return;}
          // A changed corridor, or a moved view with an offline frame shown, a new zoom or a box
          // that no longer covers the view, discards the result.
          if(band!=detailCorridor||(revision!=viewRevision&&
            (offlineFrame!=null||snapshotZoom!=zoom||!ViewportWindows.covers(box,visible)))){
            queueMerge();return;
          }
          rendered=data;
          // Records live progress for this revision, which readOffline() uses to hold back offline
          // reads.
          if(revision==viewRevision&&readyRoadArea>0)lastLiveProgress=revision;
          if(revision==viewRevision&&offlineBounds!=null){
            completedMap=data; completedBounds=offlineBounds; completedBand=
              OfflineViewportStore.zoomBand(snapshotZoom);saveOffline();
          }
          // A complete map always replaces any offline frame.
          if(done){
            if(offline!=null&&revision==viewRevision)lastOnlineRevision=revision;
              main.removeCallbacks(expireOfflineFrame);offlineFrame=null;listener.onComplete(data);
        } else if (offlineFrame == null || revision == viewRevision &&
            liveCanReplaceFrame(covered, readyRoadArea)) {
          main.removeCallbacks(expireOfflineFrame);offlineFrame=null;
          listener.onProgress(data);
        }
          if(dirty)queueMerge();});
    }catch(JSONException error){main.post(()->{if(ticket!=epoch ||
        !active||closed)return;merging=false;error("",new SdkException(2005,
          "INVALID_RESPONSE",error.getMessage(),""));});}});
  }
  /**
   * Runs 1.5 seconds after readOffline() deferred; it still reads offline if live progress is from
   * an older revision or street details are missing.
   */
  private final Runnable slowFallback=()->{
    fallbackScheduled=false;
    if(lastLiveProgress!=viewRevision||missingStreetDetails())readOfflineNow(false);
  };
  private boolean hasVisibleRoadGap(){
    for(Job job:wanted.values())if(job.visible&&job.layer.
        equals("roads")&&cache.get(job.key)==null)return true;
    return false;
  }
  private boolean missingStreetDetails(){
    return zoom>=14&&wanted.values().stream().anyMatch(job->
        job.visible&&job.layer.equals("details")&&
        cache.get(job.key)==null);
  }
  /**
   * True when the frame has a block for a missing visible road, and every resident visible road
   * block with roads has the same content hash in the frame. A mismatch would mix versions on
   * screen.
   */
  private boolean fillsVisibleRoadGap(OfflineViewportStore.Frame frame){
    boolean addsRoads=false;
    for(Job job:wanted.values())if(job.visible&&job.layer.equals("roads")){
      ViewportTileStore.Entry live=cache.get(job.key);
      if(live==null){addsRoads|=frame.roadBlocks.containsKey(job.key);continue;}
      JSONArray roads=live.data.optJSONArray("roads");
      if(roads==null||roads.length()<=0)continue;
      if(!frame.matchesBlock(job.key,live.data.optString("contentHash")))return false;
    }
    return addsRoads;
  }
  /**
   * With live roads covering the view, an offline read is delayed 1.5 seconds and made only if
   * live progress then still lags; otherwise the read happens now.
   */
  private void readOffline(){
    if(offline==null||!active||closed||startupHeld)return;
    if(networkAvailable&&rendered!=null&&lastLiveProgress>=0&&!hasVisibleRoadGap()&&residentRoadArea()>0){
      if(!fallbackScheduled&&(lastLiveProgress!=viewRevision ||
        missingStreetDetails())){
        fallbackScheduled=true;
        main.postDelayed(slowFallback,1500L);
      }
      return;
    }
    readOfflineNow(false);
  }
  /**
   * Loads an offline frame for the current view on offlineIo and shows it if it still applies on
   * return. failed marks a read caused by a live request error.
   */
  private void readOfflineNow(boolean failed){
    long now=System.currentTimeMillis();
    if(offline==null||!active||closed||startupHeld||visible==null||
        zoom<8||detailCorridor!=null||
        (detailsDeferred&&networkAvailable&&rendered!=null)||offlineVersion
        .isEmpty()||now>=offlineExpires||
        (!viewportNeedsRebuild&&complete()))return;
    // A shown frame that matches the zoom band, is unexpired and covers the view needs no new
    // read, unless it is roads-only while street details are missing.
    if(offlineFrame!=null&&(!offlineFrame.roadsOnly||!missingStreetDetails())&&frameMatchesZoom(offlineFrame,zoom)&&
        now<offlineFrame.expiresAt&&OfflineViewportStore
        .covers(offlineFrame.bounds,visible))return;
    // Only one read runs; a request during it is remembered and rerun afterwards.
    if(offlineReading){offlineReadPending=true;return;}
    offlineReading=true;long ticket=epoch,revision=viewRevision,expires=offlineExpires;String permittedVersion=offlineVersion;double[]viewport=visible.clone();int lookupZoom=zoom;String stamp=roadStamp;
    offlineLookupBounds=ViewportWindows.expanded(viewport[0],
      viewport[1],viewport[2],viewport[3]);
    offlineIo.execute(()->{
        // A saved full frame is tried first. Street blocks from disk are read when it does not
        // cover the view, and a roads-only frame when neither exists.
        OfflineViewportStore.Frame full=offline.load(
          permittedVersion,expires,viewport,lookupZoom,now);
        OfflineViewportStore.Frame blocks=full!=null&&
          OfflineViewportStore.covers(full.bounds,viewport)?null:
          OfflineViewportStore.streetFrame(disk,permittedVersion,stamp,
            expires,viewport,lookupZoom,now);
        OfflineViewportStore.Frame frame=full==null&&blocks==null?
          OfflineViewportStore.roadFrame(disk,permittedVersion,stamp,
            expires,viewport,lookupZoom,now):full;
      main.post(()->{
        if(ticket!=epoch||!active||closed)return;offlineReading=false;
        // Disk blocks count only if written under the current road stamp.
        boolean stamped=blocks!=null&&stamp.equals(offlineGrant.getString("roadStamp",""));
        // Disk street blocks add details when visible details are missing and every resident
        // visible block matches them by content hash.
        boolean addsDetails=stamped&&missingStreetDetails()&&
          wanted.values().stream().filter(job->job.visible).allMatch(job->{
            ViewportTileStore.Entry live=cache.get(job.key);
            return live==null||blocks.matchesBlock(job.key,
              live.data.optString("contentHash"));
          });
        // Stamped disk blocks win when offline, when jobs still need building, or when they add
        // details.
        OfflineViewportStore.Frame selected=stamped&&(!networkAvailable||
          viewportNeedsRebuild||addsDetails)?blocks:frame;
        boolean fillsGap=selected!=null&&selected.roadsOnly&&
          networkAvailable&&!viewportNeedsRebuild&&
          fillsVisibleRoadGap(selected);
        // The frame is shown only if it matches the zoom, still applies to the view, is justified
        // by failure, no network, lagging live data, a road gap or added details, and the grant is
        // unchanged and unexpired. Roads-only frames further need the current stamp and must not
        // overlap a shown full frame.
        if(selected!=null&&frameMatchesZoom(selected,zoom)&&
            (revision==viewRevision||OfflineViewportStore.
                covers(selected.bounds,visible))&&
          (failed||!networkAvailable||lastLiveProgress!=viewRevision||
            fillsGap||addsDetails)&&
          (!detailsDeferred||!networkAvailable || rendered==null)&&
          (lastOnlineRevision!=viewRevision||fillsGap)&&
          permittedVersion.equals(offlineVersion)&&
          System.currentTimeMillis()<
            Math.min(selected.expiresAt,offlineExpires)&&
          (viewportNeedsRebuild||!complete())&&
          (offlineFrame==null||!offlineFrame.key.equals(selected.key))&&
          (!selected.roadsOnly||(stamp.equals(offlineGrant.getString("roadStamp",""))&&
          (!networkAvailable||viewportNeedsRebuild||residentRoadArea()==0||fillsGap)&&
          (offlineFrame==null||offlineFrame.roadsOnly||ViewportWindows.
            overlap(offlineFrame.bounds,visible)==0)))){
            boolean blockFallback=selected==blocks;
          offlineFrame=selected;
          if(blockFallback)trace("cached-detail-view","");
          if(selected.roadsOnly){
            trace("cached-roads","");
            listener.onOfflineRoads(selected.data);
          }else{
          listener.onOfflineMap(cache.withoutStaleAreas(selected.data));
          }
          armOfflineExpiry();
        }
        if(offlineReadPending){offlineReadPending=false;readOffline();}
      });
    });
  }
    /**
     * Frames without saved coverage count as zoom 14. Roads-only frames must also share the road
     * tile zoom, since their blocks are keyed by it.
     */
    private static boolean frameMatchesZoom(OfflineViewportStore.Frame frame,
      int zoom){
    JSONObject coverage=frame.data.optJSONObject("viewportCoverage");
    int savedZoom=coverage==null?14:
      coverage.optInt("zoom",14);
    if(frame.roadsOnly&&roadTileZoom(savedZoom)!=roadTileZoom(zoom))return false;
    return OfflineViewportStore.zoomBand(savedZoom)==
      OfflineViewportStore.zoomBand(zoom);
  }
  /**
   * Schedules removal at the frame's expiry, immediately if already past.
   */
  private void armOfflineExpiry(){
    main.removeCallbacks(expireOfflineFrame);
    if(offlineFrame!=null)main.postDelayed(expireOfflineFrame,
      Math.max(0L,offlineFrame.expiresAt-System.currentTimeMillis()));
  }
  /**
   * The listener hears about invalidation only when a frame was shown.
   */
  private void clearOfflineFrame(){
    main.removeCallbacks(expireOfflineFrame);if(offlineFrame==null)return;
    offlineFrame=null;listener.onOfflineMapInvalidated();
  }
  /**
   * Saves at most one map per settle period; later merges update completedMap before the save
   * runs.
   */
  private void saveOffline(){
    if(offline==null||saveScheduled)return;
    saveScheduled=true;main.postDelayed(saveWhenSettled,
      1200L);
  }
  /**
   * Waits until the camera has been still for 1.2 seconds, rescheduling for the remainder
   * otherwise.
   */
  private final Runnable saveWhenSettled=new Runnable(){
    @Override public void run(){
      long quiet=SystemClock.elapsedRealtime()-viewportSampleAt;
      if(quiet<1200L){
        main.postDelayed(this,1200L-quiet);return;
      }
      saveScheduled=false;persistOffline();
    }
  };
  /**
   * Saves only under a grant matching the published version. A save is skipped when one made under
   * a minute ago, in the same band, already covers the bounds.
   */
  private void persistOffline(){
    long now=System.currentTimeMillis();
    if(offline==null||completedMap==null||!version.equals(offlineVersion)||now>=offlineExpires)return;
    if(savedBounds!=null&&savedBand==completedBand&&OfflineViewportStore.
        covers(savedBounds,completedBounds)&&now-savedAt<
        60000L)return;
    String permittedVersion=offlineVersion;JSONObject data=completedMap;
    double[]bounds=completedBounds;savedBounds=bounds;savedBand=
      completedBand;savedAt=now;
    offlineIo.execute(()->offline.save(permittedVersion,bounds,data,now));
  }
  /**
   * Clears the grant, stamp, stored preferences, saved frames and any shown frame. It also cancels
   * tentative and authorization requests.
   */
  void revokeOfflineMap(){
    if(offline==null||closed)return;cancelTentative();
    if(grantRequest!=null)grantRequest.cancel();grantRequest=null;
    if(offlineVersion.isEmpty()&&offlineFrame==null&&completedMap==null)return;
    offlineVersion="";roadStamp="";offlineExpires=0;completedMap=null;savedBounds=null;
    offlineLookupBounds=null;updateRoadOverview();
        offlineGrant.edit().clear().apply();offlineIo.execute(offline::clear);
    clearOfflineFrame();
  }
  /**
   * Road overview is allowed at zooms 8 to 13 with no corridor, while active, and with an
   * unexpired grant whose version is unknown or current. Changes are reported to the listener, and
   * a wake-up at expiry re-evaluates it.
   */
  private void updateRoadOverview(){
    long remaining=offlineExpires-System.currentTimeMillis();
    boolean allowed=active&&!closed&&visible!=null&&zoom
      >=8&&zoom<14&&
      detailCorridor==null&&remaining>0&&!offlineVersion.isEmpty()&&
      (version.isEmpty()||version.equals(offlineVersion));
    // Once the grant expires, the checked version is forgotten so authorizeOffline() asks again.
    if(remaining<=0&&!offlineVersion.isEmpty()&&offlineVersion.equals(grantCheckedVersion))grantCheckedVersion="";
    long deadline=allowed?offlineExpires:0;
    if(allowed==overviewAllowed&&deadline==overviewExpiry)return;
    overviewExpiry=deadline;
    if(allowed!=overviewAllowed){
      overviewAllowed=allowed;listener.onRoadOverviewAllowed(allowed);
    }
    main.removeCallbacks(checkOverviewExpiry);
    if(allowed)main.postDelayed(checkOverviewExpiry,remaining);
  }private SdkClient.Request grantRequest;
    /**
     * Asks the client for authorization once per publication version. The grant needs the "map"
     * capability and the matching dataset version, and lasts at most seven days (604800000 ms) or
     * until the reported expiry if sooner.
     */
    private void authorizeOffline(){
    if(offline==null||grantRequest!=null||version.equals(grantCheckedVersion))return;
        long ticket=epoch;String publicationVersion=version;
     try{
      grantRequest=client.getAuthorization((data,error)->{
        // Errors other than authorization failures leave the version unchecked, so a later pump
        // tries again.
        if(ticket!=epoch||!active||closed)return;grantRequest=null;
        if(error!=null){
          if(error.isAuthorizationFailure()){
            revokeOfflineMap();listener.onError(error);
          }
          return;
        }
        grantCheckedVersion=publicationVersion;
        JSONArray capabilities=data.optJSONArray("capabilities");
        boolean permitted=false;
        if(capabilities!=null)for(int index=0;index<
            capabilities.length();index++)permitted|=
          "map".equals(capabilities.optString(index));
        long now=System.currentTimeMillis(),expires=now+3600000L*24*7;
        if(data.has("expiresAt")&&!data.isNull("expiresAt"))
          expires=Math.min(expires,data.optLong("expiresAt",0));
        // Anything short of a valid, current map grant removes stored offline data.
        if(!permitted||expires<=now||!publicationVersion.
            equals(data.optString("datasetVersion"))){
          revokeOfflineMap();return;
        }
        offlineVersion=publicationVersion;offlineExpires=expires;updateRoadOverview();
          // The grant is persisted so restoreOfflineStartup() can use it in a later session.
          ensureRoadStamp();
          offlineGrant.edit().putString("version",offlineVersion)
          .putLong("expires",offlineExpires).apply();
        saveOffline();
      });
          }catch(IllegalStateException error){
            // client busy: authorization is attempted again on a later pump
          }
  }
  /**
   * Stops loading and marks the loader closed, which every pending callback checks. Merge and
   * cache threads are interrupted, while queued offline I/O is allowed to finish.
   */
  @Override public void close(){
    stop();closed=true;startupMain.removeCallbacksAndMessages(null);
    rendered=null;cache.clear();
    mergeWorker.shutdownNow();cacheWriter.shutdownNow();
    if(offlineIo!=null)offlineIo.shutdown();
  }
  /**
   * Timing trace is enabled by setting the log tag to DEBUG.
   */
  private final boolean traceRequests=
    Log.isLoggable("ZallenoRoadTiming",
      Log.DEBUG);
  private void trace(String event,String key){
    if(traceRequests)Log.d("ZallenoRoadTiming",
        SystemClock.elapsedRealtime()+" "+event+" "+key);
  }
}
