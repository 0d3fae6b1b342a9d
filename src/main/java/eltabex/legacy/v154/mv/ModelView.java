/*
 * Carries fourteen model view visibility flags in the serialized layout of its nested class and
 * turns them into the current ModelViewFilterProps when deserialized. readResolve walks the flags
 * in declaration order and adds one Filter constant for each true flag. It then passes the
 * collected constants to theUtil.toEnumSet, so the new object gets exactly the enabled filters.
 */
package eltabex.legacy.v154.mv;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.theUtil;

/**
 * Model view properties.
 *
 */
public class ModelView {

    /**
     * Every flag is final and set once by the constructor, and equals compares all fourteen.
     */
    public static class ModelViewFilterProps implements Serializable {

        static final long serialVersionUID = 1;

        public final boolean showFdsPreview;
        public final boolean showObstructions;
        public final boolean showHoles;
        public final boolean showVents;
        public final boolean showInit;
        public final boolean showClouds;
        public final boolean showDevices;
        public final boolean showHvac;
        public final boolean showZones;
        public final boolean showStats;
        public final boolean showSlices;
        public final boolean showLabels;
        public final boolean showCad;
        public final boolean showCameras;

        /**
         * The defaults turn on nine flags: obstructions, holes, vents, init, clouds, devices,
         * stats, slices and labels; showFdsPreview, HVAC, zones, CAD and cameras start off.
         */
        public ModelViewFilterProps() {
            this(false, true, true, true, true, true, true, false, false, true, true, true, false, false);
        }

        /**
         * Takes fourteen booleans by position in field order; swapping two still compiles, so call
         * sites must follow the declared order exactly.
         */
        public ModelViewFilterProps(boolean showFdsPreview, boolean showObstructions, boolean showHoles, boolean showVents, boolean showInit, boolean showClouds, boolean showDevices, boolean showHvac, boolean showZones, boolean showStats, boolean showSlices, boolean showLabels, boolean showCad, boolean showCam) {
            this.showFdsPreview = showFdsPreview;
            this.showObstructions = showObstructions;
            this.showHoles = showHoles;
            this.showVents = showVents;
            this.showInit = showInit;
            this.showClouds = showClouds;
            this.showDevices = showDevices;
            this.showHvac = showHvac;
            this.showZones = showZones;
            this.showStats = showStats;
            this.showSlices = showSlices;
            this.showLabels = showLabels;
            this.showCad = showCad;
            this.showCameras = showCam;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ModelViewFilterProps)) {
                return false;
            }
            ModelViewFilterProps mvfObj = (ModelViewFilterProps)obj;
            return this.showFdsPreview == mvfObj.showFdsPreview && this.showObstructions == mvfObj.showObstructions && this.showHoles == mvfObj.showHoles && this.showVents == mvfObj.showVents && this.showInit == mvfObj.showInit && this.showClouds == mvfObj.showClouds && this.showDevices == mvfObj.showDevices && this.showHvac == mvfObj.showHvac && this.showZones == mvfObj.showZones && this.showStats == mvfObj.showStats && this.showSlices == mvfObj.showSlices && this.showLabels == mvfObj.showLabels && this.showCad == mvfObj.showCad && this.showCameras == mvfObj.showCameras;
        }

        private Object readResolve() throws ObjectStreamException {
            // Each true flag adds exactly one constant, so no constant is added twice before
            // toEnumSet.
            List<eltabex.mv.ModelView.Filter> filters = new ArrayList<>();

            if (this.showFdsPreview) {
                filters.add(eltabex.mv.ModelView.Filter.FDSPREVIEW);
            }

            if (this.showObstructions) {
                filters.add(eltabex.mv.ModelView.Filter.OBSTRUCTIONS);
            }

            if (this.showHoles) {
                filters.add(eltabex.mv.ModelView.Filter.HOLES);
            }

            if (this.showVents) {
                filters.add(eltabex.mv.ModelView.Filter.VENTS);
            }

            if (this.showInit) {
                filters.add(eltabex.mv.ModelView.Filter.INIT);
            }

            // showClouds maps to PARTCLOUDS and, further down, showStats maps to STATISTICS; every
            // other flag maps to the constant with the matching name.
            if (this.showClouds) {
                filters.add(eltabex.mv.ModelView.Filter.PARTCLOUDS);
            }

            if (this.showDevices) {
                filters.add(eltabex.mv.ModelView.Filter.DEVICES);
            }

            if (this.showHvac) {
                filters.add(eltabex.mv.ModelView.Filter.HVAC);
            }

            if (this.showZones) {
                filters.add(eltabex.mv.ModelView.Filter.ZONES);
            }

            if (this.showStats) {
                filters.add(eltabex.mv.ModelView.Filter.STATISTICS);
            }

            if (this.showSlices) {
                filters.add(eltabex.mv.ModelView.Filter.SLICES);
            }

            if (this.showLabels) {
                filters.add(eltabex.mv.ModelView.Filter.LABELS);
            }

            if (this.showCad) {
                filters.add(eltabex.mv.ModelView.Filter.CAD);
            }

            if (this.showCameras) {
                filters.add(eltabex.mv.ModelView.Filter.CAMERAS);
            }

            // For example, a default instance yields OBSTRUCTIONS, HOLES, VENTS, INIT, PARTCLOUDS,
            // DEVICES, STATISTICS, SLICES and LABELS; an all-false instance passes an empty array,
            // with the Filter class given alongside it.
            return new eltabex.mv.ModelView.ModelViewFilterProps(theUtil.toEnumSet(eltabex.mv.ModelView.Filter.class, filters.toArray(new eltabex.mv.ModelView.Filter[0])));
        }
    }
}
