/*
 * Indexes learned road sections and uses them to reprice paths. Each section is a [lon, lat]
 * polyline with a covered distance range, a speed and a penalty. The constructor cuts sections
 * into edges and files each edge under the 0.0001-degree grid cells around it, also recording
 * 100-by-100 cell blocks and a bounding box for fast rejection. Queries cut paths into pieces of
 * at most 10 m, and matchSection finds, from one grid cell, the nearest aligned section within 4
 * m, refusing ambiguous matches. routingPenalty averages penalties, seconds and apply turn matched
 * speeds into travel time, and apply rewrites a route map's timings in place.
 */
package cn.zalleno.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Speed and penalty records learned from GPS motion and applied to route paths.
 */
public final class LearnedRouteTimes {
    // Grid cells per side of a coverage block.
    private static final int CELLS_PER_BLOCK = 100;

    /**
     * A kph from 2 to 120 makes a speed section and a penalty above 1 makes a penalty section; a
     * section with neither is ignored by the index.
     */
    public static final class Section {
        public List<List<Double>> path;
        public boolean forward;
        /**
         * from and to bound the covered stretch in meters along path; forward false means matches
         * run against the point order.
         */
        public double from, to, kph;
        public double penalty = 1;
        public Section() {}
        public Section(List<List<Double>> path, boolean forward, double from, double to, double kph) {
            this(path, forward, from, to, kph, 1);
        }
        public Section(List<List<Double>> path, boolean forward, double from, double to,
                double kph, double penalty) {
            this.path = path; this.forward = forward; this.from = from; this.to = to; this.kph = kph;
            // NaN or values of at most 1 become 1, and values above 2 are capped, e.g. 3.5 becomes
            // 2.
            this.penalty = Double.isFinite(penalty) && penalty > 1 ? Math.min(2, penalty) : 1;
        }
    }

    /** One segment of a section path. `start` is its distance along the section path. */
    private static final class Edge {
        final double ax, ay, bx, by, start, length;
        final Section section;
        Edge(double ax, double ay, double bx, double by, double start, double length, Section section) {
            this.ax=ax; this.ay=ay; this.bx=bx; this.by=by; this.start=start; this.length=length;
            this.section=section;
        }
    }

    /** A coarse `(floor(lon*1e4), floor(lat*1e4))` bucket. The key is collision-free. */
    private final Map<Long, List<Edge>> grid = new HashMap<>();
    /** Nonempty 100-by-100 cell blocks. Query areas may be world-wide and sparse, so never test
     * every cell in them. */
    private final Set<Long> coveredBlocks = new HashSet<>();
    /**
     * Set from the accepted sections so queries can return early when no speeds or penalties
     * exist.
     */
    private final boolean hasSpeeds, hasPenalties; private final double maxSpeedKph;
    // Bounding box of all indexed edges with a small margin; inverted when nothing was indexed.
    private final double minLon,minLat,maxLon,maxLat;

    public LearnedRouteTimes(List<Section> sections) {
        boolean speeds = false, penalties = false; double maxKph = 0;
        double minLon = Double.POSITIVE_INFINITY, minLat = minLon, maxLon = Double.NEGATIVE_INFINITY, maxLat = maxLon;
        for (Section s : sections) {
            boolean speed = s.kph >= 2 && s.kph <= 120;
            boolean penalty = Double.isFinite(s.penalty) && s.penalty > 1;
            // Sections with fewer than two points, neither a usable speed nor a usable penalty, or
            // an empty range are skipped.
            if (s.path==null || s.path.size()<2 || (!speed && !penalty) || s.to<=s.from) continue;
            if (speed) { speeds = true; maxKph = Math.max(maxKph, s.kph); }
            if (penalty) penalties = true;
            double along = 0;
            for (int i=1;i<s.path.size();i++) {
                List<Double> a=s.path.get(i - 1), b=s.path.get(i); double ax=a.get(0),ay=a.get(1),bx=b.get(0),by=b.get(1);
                // Segments under 1 cm are dropped and do not advance along.
                double len = distance(ax,ay,bx,by); if (len < 0.01) continue;
                // Only segments overlapping [from, to] are indexed.
                if (along+len>=s.from && along<=s.to) {
                    Edge e = new Edge(ax,ay,bx,by,along,len,s);
                    minLon=Math.min(minLon,Math.min(ax,bx));maxLon=Math.max(maxLon,Math.max(ax,bx));
                    minLat=Math.min(minLat,Math.min(ay,by));maxLat=Math.max(maxLat,Math.max(ay,by));
                    Set<Long> added = new HashSet<>();
                    // a0..a1 is the fraction of this segment inside the range. It is sampled every
                    // min(0.2, 10/len), e.g. every 0.1 for a 100 m segment. The 3-by-3
                    // neighbourhood of each sample lets a lookup in a midpoint's single cell still
                    // see edges passing through adjacent cells.
                    double a0=Math.max(0,(s.from-along)/len), a1=Math.min(1,(s.to-along)/len);
                    for (double t=a0;t<=a1+1e-6;t+=Math.min(0.2,10/len)) {
                        int gx=cell(e.ax+(e.bx-e.ax)*t), gy=cell(e.ay+(e.by-e.ay)*t);
                        for (int dx=-1;dx<=1;dx++) for (int dy=-1;dy<=1;dy++) {
                            // added keeps one edge from entering the same cell twice across
                            // overlapping neighbourhoods.
                            int x=gx+dx, y=gy+dy; long key=cellKey(x,y); if (!added.add(key)) continue;
                            grid.computeIfAbsent(key, ignored -> {
                                // A block is recorded when its first cell is created.
                                coveredBlocks.add(cellKey(Math.floorDiv(x, CELLS_PER_BLOCK),
                                        Math.floorDiv(y, CELLS_PER_BLOCK)));
                                return new ArrayList<>();
                            }).add(e);
                        }
                    }
                }
                along += len;
            }
        }
        this.hasSpeeds=speeds; this.hasPenalties=penalties; this.maxSpeedKph=maxKph;
        // 0.0002 degrees is two cells of margin; the empty case leaves min above max, which
        // outsideBounds treats as no coverage.
        if (Double.isFinite(minLon)) { this.minLon=minLon-0.0002; this.minLat=minLat-0.0002;
            this.maxLon=maxLon+0.0002; this.maxLat=maxLat+0.0002; }
        else { this.minLon=1; this.maxLon=-1; this.minLat=1; this.maxLat=-1; }
    }
    /**
     * gx fills the high 32 bits and gy the low 32 as unsigned, so mayAffect recovers both with a
     * shift and an int cast.
     */
    private static long cellKey(int gx, int gy) { return ((long)gx << 32) | (gy & 0xffffffffL); }
    private static int cell(double v) { return (int)Math.floor(v*10000); }

    /** Conservative grid coverage query. A true result means a learned section may be crossed or
     * nearby; false means the supplied area cannot be touched.
     */
    public boolean mayAffect(double west,double south,double east,double north) {
        if (coveredBlocks.isEmpty() || west>east || south>north || east<minLon || west>maxLon
                || north<minLat || south>maxLat) return false;
        // Widening by one cell on each side before dividing keeps the test conservative at block
        // borders.
        int minX = Math.floorDiv(cell(west)-1, CELLS_PER_BLOCK), minY = Math.floorDiv(cell(south)-1, CELLS_PER_BLOCK);
        int maxX = Math.floorDiv(cell(east)+1, CELLS_PER_BLOCK), maxY = Math.floorDiv(cell(north)+1, CELLS_PER_BLOCK);
        // Scans whichever set is smaller: candidate blocks when they are few, else each covered
        // block. A world-sized query therefore costs at most the covered count; e.g. 4 candidates
        // against 50 covered blocks means 4 lookups.
        long candidateBlocks = (long)(maxX-minX+1) * (maxY-minY+1);
        if (candidateBlocks <= coveredBlocks.size()) {
            for (int x=minX;x<=maxX;x++) for (int y=minY;y<=maxY;y++) {
                if (coveredBlocks.contains(cellKey(x, y))) return true;
            }
            return false;
        }
        for (long block : coveredBlocks) {
            int x=(int)(block >> 32), y=(int)block;
            if (x>=minX && x<=maxX && y>=minY && y<=maxY) return true;
        }
        return false;
    }

    public boolean hasSpeeds() { return hasSpeeds; }
    public boolean hasPenalties() { return hasPenalties; }
    public double maxSpeedKph() { return maxSpeedKph; }

    private Section matchSection(double ax,double ay,double bx,double by,boolean requireSpeed) {
        double mx=(ax+bx)/2, my=(ay+by)/2;
        // Only the midpoint's cell is read; the constructor's neighbourhood filing supplies edges
        // from adjacent cells.
        List<Edge> nearby = grid.get(cellKey((int)Math.floor(mx*10000), (int)Math.floor(my*10000)));
        if (nearby == null) return null;
        // best starts at 4 m, the match radius.
        double c=Math.cos(Math.toRadians(my));
        // Scale longitude by cos(latitude) so both axes are comparable in a local plane.
        double vx=(bx-ax)*c, vy=by-ay, dd=vx*vx+vy*vy; double best=4; Section section=null;
        for (int i=0,n=nearby.size();i<n;i++) {
            Edge e=nearby.get(i);
            if ((requireSpeed ? (e.section.kph<2 || e.section.kph>120)
                    : (!Double.isFinite(e.section.penalty) || e.section.penalty<=1)))
                continue;
            double ex=(e.bx-e.ax)*c, ey=e.by-e.ay, el=ex*ex+ey*ey; if (el<1e-18) continue;
            // Direction agreement is the cosine between the piece and the edge, negated for
            // backward sections.
            double cosin=(vx*ex+vy*ey)/Math.sqrt(Math.max(1e-30, dd*el))*(e.section.forward?1:-1);
            if (cosin<0.94) continue; // about 20 degrees
            // Projects the midpoint onto the edge; the foot must lie on the segment and inside the
            // section's [from, to].
            double t=((mx-e.ax)*c*ex+(my-e.ay)*ey)/el; if (t<0||t>1||e.start+t*e.length<e.section.from||e.start+t*e.length>e.section.to) continue;
            // 111195 m per degree turns the planar offset into meters.
            double d=Math.hypot((mx-e.ax)*c-t*ex,my-e.ay-t*ey)*111195; if (d<best){best=d;section=e.section;}
        }
        if (section == null) return null;
        // If another matching section is nearly as close, the match is ambiguous. Leave that tiny
        // segment unchanged.
        double ambiguity=Math.min(4,best+1.5);
        for (int i=0,n=nearby.size();i<n;i++) {
            Edge e=nearby.get(i);
            if (e.section==section
                    || (requireSpeed ? (e.section.kph<2 || e.section.kph>120)
                            : (!Double.isFinite(e.section.penalty) || e.section.penalty<=1)))
                continue;
            double ex=(e.bx-e.ax)*c, ey=e.by-e.ay, el=ex*ex+ey*ey; if (el<1e-18) continue;
            double cosin=(vx*ex+vy*ey)/Math.sqrt(Math.max(1e-30, dd*el))*(e.section.forward?1:-1);
            if (cosin<0.94) continue;
            double t=((mx-e.ax)*c*ex+(my-e.ay)*ey)/el;
            if (t<0||t>1||e.start+t*e.length<e.section.from||e.start+t*e.length>e.section.to) continue;
            double d=Math.hypot((mx-e.ax)*c-t*ex,my-e.ay-t*ey)*111195;
            if (d<ambiguity) return null;
        }
        return section;
    }

    private double speed(double ax,double ay,double bx,double by) {
        Section s=matchSection(ax,ay,bx,by,true);
        // NaN tells callers there is no speed match.
        return s==null ? Double.NaN : s.kph;
    }

    /** Length-weighted routing penalty, 1 for unknown/neutral roads. */
    public double routingPenalty(double[] lons,double[] lats,int count) {
        // Returns 1 without sampling when no penalties exist or the path's box misses every
        // covered block.
        if (!hasPenalties || count<2 || outsideBounds(lons,lats,count)) return 1; double total=0,punished=0;
        for (int i=1;i<count;i++) {
            double ax=lons[i-1],ay=lats[i-1],bx=lons[i],by=lats[i]; double len=distance(ax,ay,bx,by); if (len<=0) continue;
            // Each leg is cut into n equal pieces no longer than 10 m, e.g. 25 m into 3 pieces of
            // 8.33 m.
            int n=Math.max(1,(int)Math.ceil(len/10)); double part=len/n,dx=(bx-ax)/n,dy=(by-ay)/n;
            for (int j=0;j<n;j++) {
                Section s=matchSection(ax+j*dx,ay+j*dy,ax+(j+1)*dx,ay+(j+1)*dy,false);
                double p=s==null?1:Math.max(1,Math.min(2,s.penalty)); punished+=part*p; total+=part;
            }
        }
        // E.g. 100 m with 40 m matched at 1.5 gives (60 + 60) / 100 = 1.2.
        return total<=0?1:Math.max(1,Math.min(2,punished/total));
    }
    public double routingPenalty(List<List<Double>> path) {
        if (!hasPenalties || path==null || path.size()<2) return 1; int n=path.size(); double[]lon=new double[n],lat=new double[n];
        for(int i=0;i<n;i++){List<Double> pt=path.get(i);lon[i]=pt.get(0);lat[i]=pt.get(1);} return routingPenalty(lon,lat,n);
    }

    /** Travel time along a path from learned speeds; unmatched parts keep their share of the fallback. */
    public double seconds(double[] lons,double[] lats,int count,double fallback) {
        // With no speeds, or a non-finite or non-positive fallback, the fallback comes back
        // unchanged.
        if (!hasSpeeds || count<2 || !Double.isFinite(fallback) || fallback<=0) return fallback;
        if (outsideBounds(lons, lats, count)) return fallback;
        double total=0; for (int i=1;i<count;i++) total+=distance(lons[i-1],lats[i-1],lons[i],lats[i]);
        if (total<=0) return fallback; double value=0;
        for (int i=1;i<count;i++) {
            double ax=lons[i-1],ay=lats[i-1],bx=lons[i],by=lats[i]; double leg=distance(ax,ay,bx,by); if (leg<=0) continue;
            int n=Math.max(1,(int)Math.ceil(leg/10)); double part=leg/n; double dx=(bx-ax)/n,dy=(by-ay)/n;
            // The fallback is spread by length over the whole path so unmatched pieces keep their
            // share.
            double fallbackPart=fallback*part/total;
            for(int j=0;j<n;j++){
                double k=speed(ax+j*dx,ay+j*dy,ax+(j+1)*dx,ay+(j+1)*dy);
                // part·3.6/k converts meters at k km/h into seconds, so 10 m at 18 km/h is 2 s. An
                // unmatched 10 m piece of a 1000 m path with a 100 s fallback costs 1 s.
                value += Double.isFinite(k) ? part*3.6/k : fallbackPart;
            }
        }
        return value;
    }
    public double seconds(List<List<Double>> path, double fallback) {
        if (!hasSpeeds || path==null || path.size()<2 || !Double.isFinite(fallback) || fallback<=0) return fallback;
        int n=path.size();
        double[] lons=new double[n], lats=new double[n];
        for (int i=0;i<n;i++) { List<Double> pt=path.get(i); lons[i]=pt.get(0); lats[i]=pt.get(1); }
        return seconds(lons, lats, n, fallback);
    }
    private boolean outsideBounds(double[] lons,double[] lats,int count) {
        // Inverted bounds mean nothing was indexed.
        if (maxLon<minLon) return true;
        double west=Double.POSITIVE_INFINITY,east=Double.NEGATIVE_INFINITY,
               south=Double.POSITIVE_INFINITY,north=Double.NEGATIVE_INFINITY;
        for(int i=0;i<count;i++){double x=lons[i],y=lats[i];if(x<west)west=x;if(x>east)east=x;
            if(y<south)south=y;if(y>north)north=y;}
        return !mayAffect(west,south,east,north);
    }

    /** Apply learned times to a route map in place and mirror them in its segments. */
    @SuppressWarnings("unchecked")
    public double apply(Map<String,Object> route) {
        double old=((Number)route.get("time")).doubleValue();
        // The learnedTimesApplied flag makes a second call return the stored time instead of
        // pricing the route twice.
        if (!hasSpeeds || Boolean.TRUE.equals(route.get("learnedTimesApplied"))) return old;
        List<List<Double>> path=(List<List<Double>>)route.get("path"); List<Map<String,Object>> steps=(List<Map<String,Object>>)route.get("steps");
        if (path==null || steps==null) return old; double delta=0,covered=0;
        // leg holds seconds per path edge; edges outside every valid step stay 0.
        List<Double> leg=new ArrayList<>(Collections.nCopies(path.size()-1, 0.0));
        for (Map<String,Object> step:steps) {
            int a=((Number)step.get("startIndex")).intValue(), b=((Number)step.get("endIndex")).intValue();
            // Steps with out-of-range indices, no span or a non-positive duration are skipped and
            // keep their duration.
            double cost=((Number)step.get("duration")).doubleValue(); if (a<0||b>=path.size()||b<=a||cost<=0) continue;
            double meters=0; for(int i=a;i<b;i++) meters+=distance(path.get(i),path.get(i+1)); if(meters<=0) continue;
            double updated=0;
            for(int i=a;i<b;i++){
                List<Double> p=path.get(i),q=path.get(i+1); double ax=p.get(0),ay=p.get(1),bx=q.get(0),by=q.get(1);
                // The step duration is split across its path edges by length.
                double ls=distance(ax,ay,bx,by), seconds=cost*ls/meters;
                // Only on-network driving steps use learned speeds; other modes keep their
                // apportioned share of the step duration.
                if ("driving".equals(step.get("travelMode")) && !Boolean.TRUE.equals(step.get("offNetwork")) && ls>0) {
                    int n=Math.max(1,(int)Math.ceil(ls/10)); double part=ls/n,dx=(bx-ax)/n,dy=(by-ay)/n;
                    double measured=0;
                    // Matched pieces use the learned speed and add to covered; unmatched ones take
                    // an equal share of this edge's apportioned time.
                    for(int j=0;j<n;j++){
                        double k=speed(ax+j*dx,ay+j*dy,ax+(j+1)*dx,ay+(j+1)*dy);
                        if(Double.isFinite(k)){measured+=part*3.6/k; covered+=part;}
                        else measured+=seconds/n;
                    }
                    seconds=measured;
                }
                leg.set(i,seconds); updated+=seconds;
            }
            // delta collects the change across steps so the route total moves by the same amount.
            step.put("duration", updated); delta+=updated-cost;
        }
        // With no matched meters, the route's top-level fields are left as they were and the old
        // time is returned.
        if (covered<=0) return old;
        // There is a floor of 1 s; time is stored rounded while the unrounded value is returned.
        double total=Math.max(1,old+delta);
        route.put("time", Math.round(total));
        // All learned time is moving time; entry delays are cleared.
        route.put("movingSeconds", leg); route.put("entryDelays", new ArrayList<>(Collections.nCopies(path.size(),0.0)));
        route.put("trafficSource", "observed-directed-v3"); route.put("learnedTimesApplied", true); route.put("learnedCoverageMeters", Math.round(covered));
        route.put("baselineTime", old); List<Map<String,Object>> segments=(List<Map<String,Object>>)route.get("segments");
        if (segments!=null) {
            List<Map<String,Object>> sync=new ArrayList<>();
            for (Map<String,Object> segment:segments) {
                // Segments are replaced by copies whose duration sums leg over [startIndex,
                // endIndex), clamped to the path.
                Map<String,Object> copy=new LinkedHashMap<>(segment);
                int a=((Number)copy.get("startIndex")).intValue(),b=((Number)copy.get("endIndex")).intValue(); double t=0;
                for(int i=Math.max(0,a);i<Math.min(b,leg.size());i++) t+=leg.get(i);
                copy.put("duration", t); sync.add(copy);
            }
            route.put("segments", sync);
        }
        return total;
    }
    /**
     * Equirectangular approximation: longitude is scaled by the cosine of the mean latitude, at
     * 111195 m per degree.
     */
    private static double distance(double ax,double ay,double bx,double by){return Math.hypot((bx-ax)*Math.cos(Math.toRadians((ay+by)/2)),by-ay)*111195;}
    private static double distance(List<Double>a,List<Double>b){return distance(a.get(0),a.get(1),b.get(0),b.get(1));}
}
