/*
 * Assigns enabled meshes to MPI process numbers for FDS output. The constructor keeps only enabled
 * grids and fills a grid-to-process map, but only when rendering for an MPI run, when there are at
 * least as many meshes as cores, and when BASIC is combined with PER_CORE. In that case a
 * longest-first schedule balances total cell counts across one process per available core.
 * getMPI_PROCESS and getNumThreads read that map and return null for grids that were not assigned.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import eltabex.io.fds.FDSRenderer;

public class GridProcessUtil {
    public enum PREF {
        NONE("None"),
        BASIC("Basic");
        
        private final String propName;
        private PREF(String propName) {
            this.propName = propName;
        }
        public String getPropName() {
            return propName;
        }
    }
    
    public enum PROC_COUNT {
        ONE_PROC("oneProc"), PER_MESH("perMesh"), PER_CORE("perCore");
        private final String propName;
        private PROC_COUNT(String propName) {
            this.propName = propName;
        }
        public String getPropName() {
            return propName;
        }
    }
    
    /**
     * Case-insensitive match on the property name; an unknown name falls back to BASIC.
     */
    public static PREF getPrefForString(String name) {
        for (PREF p : PREF.values()) {
            if (name.equalsIgnoreCase(p.getPropName())) {
                return p;
            }
        }
        return PREF.BASIC;
    }
    
    /**
     * Unlike getPrefForString, the match is case-sensitive; an unknown name falls back to
     * PER_CORE.
     */
    public static PROC_COUNT getProcCountForString(String name) {
        for (PROC_COUNT p : PROC_COUNT.values()) {
            if (name.equals(p.getPropName())) {
                return p;
            }
        }
        return PROC_COUNT.PER_CORE;
    }
    
    private Collection<Grid> d_grids;
    private final PREF d_optimizationLevel;
    private final PROC_COUNT d_processCount;
    /**
     * Stays empty unless initializeLookup schedules the grids.
     */
    private Map<Grid, Integer> d_gridToProcMap;
    private final FDSRenderer.RENDER_ORIGIN d_writeOrigin;
    
    public GridProcessUtil(Collection<Grid> grids, 
            PREF optimzationLevel, PROC_COUNT numProcs, FDSRenderer.RENDER_ORIGIN origin) {
        this.d_optimizationLevel = optimzationLevel;
        this.d_processCount = numProcs;
        d_writeOrigin = origin;
        // Disabled grids get no process and do not count toward the mesh total.
        this.d_grids = grids.stream().filter(g -> g.isEnabled())
                .collect(Collectors.toList());
        initializeLookup(optimzationLevel, numProcs);
    }
    
    @Nullable
    public Integer getMPI_PROCESS(Grid g) {
        return d_gridToProcMap.get(g);
    }
    
    /**
     * Each scheduled grid gets one thread, and any other grid gets null.
     */
    @Nullable
    public Integer getNumThreads(Grid g) {
        if (d_gridToProcMap.containsKey(g)) {
            return 1;
        }
        return null; 
    }
    
    private void initializeLookup(PREF level, PROC_COUNT processes) {
        d_gridToProcMap = new HashMap();
        if (!d_writeOrigin.equals(FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
            return;
        }
        int numMeshes = d_grids.size();
        int numCores = getNumCores();
        // Example: 6 meshes on an 8-core machine leave the map empty, while 8 or more meshes get
        // scheduled.
        if (numMeshes < numCores) {
            //fewer meshes than cores: no processes are assigned
            return;
        }
        if (level.equals(PREF.BASIC) && processes.equals(PROC_COUNT.PER_CORE)) {
            //longest processing time first schedule
            Map<Integer, List<Grid>> schedule = longestFirstSched(numCores, d_grids);
            for (Map.Entry<Integer, List<Grid>> entry : schedule.entrySet()) {
                Integer proc = entry.getKey();
                for (Grid g : entry.getValue()) {
                    d_gridToProcMap.put(g, proc);
                }
            }
        }
    }
    
    //assigns each job, largest first, to the process with the smallest load
    private static Map<Integer, List<Grid>> longestFirstSched(int n, Collection<Grid> jobs) {
        List<Grid> jobsLongestFirst = jobs.stream().sorted(
                (g1, g2) -> -Double.compare(makespan(g1), makespan(g2))).collect(Collectors.toList());
        Map<Integer, List<Grid>> result = new HashMap();
        for (int i = 0; i < n; i++) {
            result.put(i, new ArrayList());
        }
        Comparator<Integer> cmpMakespanMinFirst = 
                (s1, s2) -> {
            double t1 = makespan(result.get(s1));
            double t2 = makespan(result.get(s2));
            return Double.compare(t1, t2);
        };
        List<Integer> keysShortestMakespanFirst = new ArrayList(result.keySet());
        for (Grid job : jobsLongestFirst) {
            // Re-sorted for every job because the previous assignment changed one process's load;
            // loads are summed again on each comparison.
            keysShortestMakespanFirst.sort(cmpMakespanMinFirst); 
            Integer shortestSchedule = keysShortestMakespanFirst.get(0);
            result.get(shortestSchedule).add(job);
        }
        return result;
    }
    
    /**
     * Cell counts are summed as ints and then widened to double; an empty schedule gives 0.
     */
    private static double makespan(Grid... schedule) {
        //approximated by the total cell count
        return Arrays.stream(schedule).map(g -> g.getCellCount())
                .reduce(0, Integer::sum);
    }
    
    private static double makespan(Collection<Grid> schedule) {
        return makespan(schedule.toArray(new Grid[schedule.size()]));
    }
    
    /**
     * The core count from the JVM sets both the scheduling threshold and the number of processes.
     */
    private int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
