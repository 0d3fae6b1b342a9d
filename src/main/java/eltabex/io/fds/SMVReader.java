/*
 * Scans an input token stream for NMESHES, GRID and PDIM keywords and builds a list of mesh names
 * with bounds. Tokens are matched case-insensitively against Type, and anything else is skipped
 * one token at a time. A GRID line supplies a name and a PDIM entry supplies bounds; once both are
 * set, a copy is kept if the bounds are valid and the working record is cleared. Reading stops at
 * end of input or when the NMESHES count is reached, and any failure is rethrown as IOException.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import thunderheadeng.geometry.AABox;

/**
 * For getting info from SMV scene files.<br>
 */
public class SMVReader {

    public SMVReader() {}

    /**
     * NOTE: does NOT close the stream.
     */
    public SMVInfo read(InputStream in) throws IOException {
        LineScanner scanner = new LineScanner(in);
        try {
            List<MeshInfo> meshes = new ArrayList<>();
            // Stays at MAX_VALUE until an NMESHES entry is read, so without one the loop runs to
            // end of input.
            int numMeshes = Integer.MAX_VALUE;
            MeshInfo currMesh = new MeshInfo();
            // Until both fields are set nothing is added, so a second GRID before any PDIM
            // overwrites the first name. A complete record with invalid bounds is dropped but
            // still reset.
            Runnable checkMeshComplete = () -> {
                if (currMesh.isComplete()) {
                    if (currMesh.isValid())
                        meshes.add(currMesh.clone());
                    currMesh.reset();
                }
            };
            Type type = Type.UNKNOWN;
            while (meshes.size() < numMeshes) {
                String typeStr;
                try { typeStr = scanner.next(); } catch (NoSuchElementException e) { break; }
                try {
                    // Any token that names no constant, such as a number, makes valueOf throw and
                    // becomes UNKNOWN, which the switch ignores.
                    type = Type.valueOf(typeStr.trim().toUpperCase());
                } catch(Throwable t) {
                    type = Type.UNKNOWN;
                }
                switch (type) {
                    case NMESHES:
                        // Consumes the rest of the keyword's line so the count is read as the
                        // first token of the following line.
                        scanner.nextLine();
                        numMeshes = readNMeshes(scanner);
                        break;
                    case GRID:
                        // The mesh name is whatever follows GRID on the same line, trimmed.
                        currMesh.name = scanner.nextLine().trim();
                        readGrid(scanner);
                        checkMeshComplete.run();
                        break;
                    case PDIM:
                        currMesh.bounds = readPDIM(scanner);
                        checkMeshComplete.run();
                        break;
                    default:
                }
            }

            return new SMVInfo(meshes);
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    private int readNMeshes(LineScanner scanner) {
        int nmeshes = scanner.nextInt();
        scanner.nextLine();
        return nmeshes;
    }
    
    private void readGrid(LineScanner scanner) {
        scanner.nextLine(); // grid line is skipped
    }

    private AABox readPDIM(LineScanner scanner) {
        // The six values are read as x min, x max, y min, y max, z min, z max, possibly across
        // lines since newlines count as delimiters. For example, "0 10 0 4 0 2" becomes min
        // (0,0,0) and max (10,4,2).
        double[] vals = scanner.nextDoubles(6);
        // min/max pairs per axis reordered to all mins, then all maxes
        return new AABox(vals[0], vals[2], vals[4], //
                vals[1], vals[3], vals[5]);
    }

    private static enum Type { UNKNOWN, NMESHES, GRID, PDIM }

    public static class MeshInfo implements Cloneable {
        public String name;
        public AABox bounds;

        @Override
        protected MeshInfo clone() {
            try {
                // The copy shares the AABox instance, which stays intact because reset only clears
                // the working record's references.
                return (MeshInfo) super.clone();// shallow
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        public boolean isComplete() {
            return name != null && bounds != null;
        }

        public boolean isValid() {
            return isComplete() && bounds.isValid();
        }

        public void reset() {
            name = null;
            bounds = null;
        }
    }

    public static class SMVInfo {
        public SMVInfo(List<MeshInfo> meshes) {
            this.meshes = meshes;
        }
        public final List<MeshInfo> meshes;
    }
}
