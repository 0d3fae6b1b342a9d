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

/**
 * A utility for determining which processes (nodes/cores/processors/etc) FDS
 * meshes should be scheduled on for distributed computation. Supports different options for how
 * meshes are assigned to processes -- see {@link PREF}. This is used only
 * when the scenario is supposed to be scheduled on multiple nodes/cores/processors at compute time,
 * such as when running FDS with MPI.
 */
public class GridProcessUtil {

    /**
     * User preference controlling how meshes are assigned to processes.
     */
    public static enum PREF {
        NONE("None"),
        BASIC("Basic");

        private final String propName;
        PREF(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            return propName;
        }
    }

    /**
     * Option to choose how many processes to use for grid scheduling.
     * TODO: Implement other schedulers.
     */
    public static enum PROC_COUNT{
        /**All grids scheduled on one process, but more than one grid per process.*/
        ONE_PROC("oneProc"),
        /**One process per grid.*/
        PER_MESH("perMesh"),
        /**One process per core.*/
        PER_CORE("perCore");

        private final String propName;
        PROC_COUNT(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            return propName;
        }
    }

    /**
     * Matching ignores case; a null name throws, and any unrecognised name falls back to BASIC
     * rather than failing.
     */
    public static PREF getPrefForString(String name) {
        for(PREF p : PREF.values()) {
            if(name.equalsIgnoreCase(p.getPropName())) return p;
        }
        return PREF.BASIC;
    }

    /**
     * Unlike the PREF lookup this match is case-sensitive, so "PERCORE" is not recognised; unknown
     * names fall back to PER_CORE.
     */
    public static PROC_COUNT getProcCountForString(String name) {
        for(PROC_COUNT p : PROC_COUNT.values()) {
            if(name.equals(p.getPropName())) return p;
        }
        return PROC_COUNT.PER_CORE;
    }

    /**Input grids to be scheduled.*/
    private Collection<Grid> d_grids;
    /**Scheduling option.*/
    private final PREF d_optimizationLevel;
    /**Number of processes to schedule for.*/
    private final PROC_COUNT d_processCount;
    /**Target for computation--scheduling happens only when this is an operation such as running FDS/MPI.*/
    private final FDSRenderer.RENDER_ORIGIN d_writeOrigin;

    /**Mapping from a grid to an MPI process.*/
    private Map<Grid,Integer> d_gridToProcMap;

    /**
     * Creates a grid process utility to balance meshes for computation.
     *
     * @param grids The meshes to be scheduled.
     * @param optimzationLevel The user preference, specifying the algorithm to use for scheduling, e.g., {@link PREF#BASIC}.
     * @param numProcs The number of processes, i.e., how many processors to schedule on.
     * @param origin The compute target, allowing the scheduler to determine whether the
     * schedule needs to be constructed, e.g., if running FDS with MPI, a schedule should be computed.
     */
    public GridProcessUtil(Collection<Grid> grids, PREF optimzationLevel, PROC_COUNT numProcs, FDSRenderer.RENDER_ORIGIN origin) {
        d_optimizationLevel = optimzationLevel;
        d_processCount = numProcs;
        d_writeOrigin = origin;
        // Disabled grids are dropped here, so they never receive a process and the mesh count
        // below counts only enabled grids.
        d_grids = grids.stream().filter(g -> g.isEnabled()).collect(Collectors.toList());

        // Must run after the fields above are set, because initializeLookup reads d_writeOrigin
        // and d_grids.
        initializeLookup(optimzationLevel, numProcs);
    }

    /**
     * Get the MPI process ID for the input grid.
     * @param g Grid
     * @return Null if no MPI processes are required to compute the input <code>g</code>
     * based on the parameters with which this was constructed.
     */
    public @Nullable Integer getMPI_PROCESS(Grid g) {
        // The map is empty unless a schedule was computed, so null here is the normal result for
        // every non-MPI or unscheduled case.
        return d_gridToProcMap.get(g);
    }

    /**
     * Get the number of evaluation-thread to assign to this grid.
     * <p>
     * This implementation returns 1 only if an MPI process has been scheduled
     * for the grid.
     *
     * @param g Grid.
     * @return Null if no OpenMP computation is permitted for this grid.
     * Integer 1 otherwise.
     */
    public @Nullable Integer getNumThreads(Grid g) {
        // Tied to the process map: a grid gets one thread exactly when it got an MPI process.
        if(d_gridToProcMap.containsKey(g)) return 1;
        return null;
    }

    private void initializeLookup(PREF level, PROC_COUNT processes) {
        d_gridToProcMap = new HashMap<>();

        // The map stays empty but non-null on every early return, so the lookup getters never see
        // a null map.
        if(!d_writeOrigin.equals(FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI))
            return;  //Only the RUN_FDS_MPI write target requires a schedule.

        final int numMeshes = d_grids.size();
        final int numCores = getNumCores();

        // With, for example, 3 meshes on 8 cores nothing is scheduled; a schedule is built only
        // when meshes are at least as many as cores.
        if(numMeshes < numCores)
            return; //There is no need for scheduling if there are fewer meshes than cores.

        // In all other cases no schedule is computed.
        if (level.equals(PREF.BASIC) && processes.equals(PROC_COUNT.PER_CORE)) {
            // Every enabled grid lands in exactly one bucket, so each grid maps to a single
            // process ID in 0..numCores-1.
            Map<Integer, List<Grid>> schedule = longestFirstSched(numCores, d_grids);
            for(Map.Entry<Integer, List<Grid>> entry : schedule.entrySet()) {
                Integer proc = entry.getKey();
                for(Grid g : entry.getValue()) {
                    d_gridToProcMap.put(g, proc);
                }
            }
        }
    }

    /**
     * Schedule the jobs into n workstations (longest processing time first).
     *
     * @param n the number of workstations
     * @param jobs list of jobs
     * @return a Map of the job batches assigned to each Integer bucket
     */
    private static Map<Integer, List<Grid>> longestFirstSched(int n, Collection<Grid> jobs) {
        // Negating the comparison sorts by descending cell count, which is what makes this the
        // longest-processing-time-first heuristic.
        List<Grid> jobsLongestFirst = jobs.stream().sorted((g1, g2) -> -Double.compare(makespan(g1), makespan(g2))).collect(Collectors.toList());

        Map<Integer, List<Grid>> result = new HashMap<>();
        for(int i = 0; i < n; ++i) {
            result.put(i, new ArrayList<>());
        }

        // Recomputes each bucket's load from its current contents, so the comparison reflects
        // every job added so far.
        Comparator<Integer> cmpMakespanMinFirst = (s1, s2) -> {
            double t1 = makespan(result.get(s1));
            double t2 = makespan(result.get(s2));
            return Double.compare(t1, t2);
        };

        List<Integer> keysShortestMakespanFirst = new ArrayList<>(result.keySet());
        for(Grid job : jobsLongestFirst) {
            //Sort the schedules by makespan each time (easier than a min heap but less efficient)
            keysShortestMakespanFirst.sort(cmpMakespanMinFirst);

            //Add to the schedule with currently the shortest makespan
            Integer shortestSchedule = keysShortestMakespanFirst.get(0);
            result.get(shortestSchedule).add(job);
        }
        return result;
    }

    private static double makespan(Grid... schedule) {
        // The load of a schedule is the total integer cell count, widened to double; an empty
        // schedule yields 0.
        return Arrays.stream(schedule).map(g -> g.getCellCount()).reduce(0, Integer::sum);
    }

    private static double makespan(Collection<Grid> schedule) {
        return makespan(schedule.toArray(new Grid[schedule.size()]));
    }

    /**
     * Get the number of processes for load balancing.
     * The default is the number of cores on the
     * local machine, however this could be made more dynamic.
     *
     * @return Number of processes/core on this machine.
     */
    private int getNumCores() {
        // Reports the cores of the machine running this code, which may differ from where the MPI
        // job actually runs.
        return Runtime.getRuntime().availableProcessors();
    }

}
