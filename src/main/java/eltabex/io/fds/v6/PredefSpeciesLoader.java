/*
 * Builds the set of predefined species from a JSON resource bundled next to this class. getSpecies
 * makes a new map on each call, load fills it with one row per species name, and the ExSpec built
 * by each row is returned. No state is kept between calls, so each call reads and parses the
 * resource again. Errors are printed rather than thrown, and the result then holds only the rows
 * parsed before the error, or nothing at all.
 */
package eltabex.io.fds.v6;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import eltabex.domain.ExSpec;

public class PredefSpeciesLoader {
    /**
     * Returns an empty set when the resource is missing. The set only holds the ExSpec objects, so
     * of the parsed fields only the name and chemical formula reach the caller.
     */
    public static Collection<ExSpec> getSpecies() {
        Map<String, PredefSpeciesRow> specs = new HashMap<>();
        load(specs);
        return specs.values().stream().map(r -> r.backing).collect(Collectors.toSet());
    }

    /**
     * Holds one parsed species. Apart from name and chemical, its fields are read only by
     * toString.
     */
    private static class PredefSpeciesRow {
        public final String name;
        public final String chemical;
        public final String radCal;
        public final double minTempRange;
        public final double maxTempRange;
        public final double pr;
        public final double ek;
        public final double deltaHf;
        public final double sigma;
        public final boolean isLiquid;
        public final boolean isGibbs;
        public final ExSpec backing;

        public PredefSpeciesRow(String name, String chemical, String radCal, double minTempRange, double maxTempRange, double pr, double ek, double deltaHf, double sigma, boolean isLiquid, boolean isGibbs) {
            this.name = name;
            this.chemical = chemical;
            this.radCal = radCal;
            this.minTempRange = minTempRange;
            this.maxTempRange = maxTempRange;
            this.pr = pr;
            this.ek = ek;
            this.deltaHf = deltaHf;
            this.sigma = sigma;
            this.isLiquid = isLiquid;
            this.isGibbs = isGibbs;
            // The ExSpec is built once, here, and getSpecies returns this same instance.
            backing = new ExSpec(name, ExSpec.TYPE_PREDEFINED);
            backing.setChemFormula(this.chemical);
        }

        @Override
        public String toString() {
            String format = "Species{name='%s', chemical='%s', radCal='%s', minTempRange=%.2f, maxTempRange=%.2f, pr=%.2f, ek=%.2f, deltaHf=%.2f, sigma=%.2f, isLiquid=%b, isGibbs=%b}";
            return String.format(format, name, chemical, radCal, minTempRange, maxTempRange, pr, ek, deltaHf, sigma, isLiquid, isGibbs);
        }
    }

    private static void load(Map<String, PredefSpeciesRow> idToRowvals) {
        JSONParser parser = new JSONParser();
        // A relative resource name is resolved against this class's package. try-with-resources
        // closes the stream on every path.
        try (InputStream stream = PredefSpeciesLoader.class.getResourceAsStream("fdsspecies.json")) {
            if (stream == null) {
                System.err.println("fdsspecies.json resource could not be found.");
                return;
            }
            String input = IOUtils.toString(stream, StandardCharsets.UTF_8);
            // the first character of the resource is skipped before parsing
            JSONArray speciesArray = (JSONArray) parser.parse(StringUtils.substring(input, 1));
            // Each element must be a JSON object, or the cast throws and ends the loop. Rows added
            // before that point stay in the map.
            for (Object object : speciesArray) {
                JSONObject speciesObject = (JSONObject) object;
                String species = getValue(speciesObject, "Species");
                String pr = getValue(speciesObject, "Pr");
                String liquid = getValue(speciesObject, "Liquid");
                String gibbs = getValue(speciesObject, "Gibbs");
                String chemical = getValue(speciesObject, "Chemical");
                String tempRange = getValue(speciesObject, "Temp. Range");
                String radCal = getValue(speciesObject, "RadCal");
                String ek = getValue(speciesObject, "epsilon/k");
                String deltaHf = getValue(speciesObject, "Delta H_{f}");
                String sigma = getValue(speciesObject, "sigma");
                // The range must hold two values split by a single space, such as "200 3000",
                // which gives 200.0 and 3000.0. With fewer parts, temps[1] throws and loading
                // stops.
                String[] temps = tempRange.split(" ");
                // putIfAbsent keeps the first row for a repeated species name. Liquid and Gibbs
                // are true only for the exact string "Y".
                idToRowvals.putIfAbsent(species, new PredefSpeciesRow(species, chemical, radCal,
                        safeParse(temps[0], Double::parseDouble),
                        safeParse(temps[1], Double::parseDouble),
                        safeParse(pr, Double::parseDouble),
                        safeParse(ek, Double::parseDouble),
                        safeParse(deltaHf, Double::parseDouble),
                        safeParse(sigma, Double::parseDouble),
                        "Y".equals(liquid), "Y".equals(gibbs)));
            }
        } catch (Exception e) {
            // Catches every exception, so the caller gets whatever map entries were made before
            // the failure.
            e.printStackTrace();
        }
    }

    /**
     * Each field is itself an object whose "Value" holds a string. A missing key throws
     * NullPointerException, and a non-string value throws ClassCastException.
     */
    private static String getValue(JSONObject speciesObject, String key) {
        return (String)((JSONObject)speciesObject.get(key)).get("Value");
    }

    // non-numeric input is converted as "0"
    private static <T> T safeParse(String string, Function<String,T> converter) {
        // NumberUtils.isNumber is false for null and for empty text, so those also become 0. For
        // example, "n/a" parses as 0.0.
        if (NumberUtils.isNumber(string)) {
            return converter.apply(string);
        }
        return converter.apply("0");
    }
}
