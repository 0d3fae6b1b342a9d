package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import thunderheadeng.util.FileWarning;

/**
 * Wrapper around Scanner to read fds data files line-by-line.<br>
 * Not thread safe.
 */
class LineScanner implements AutoCloseable { // internal use only
    
    public LineScanner(InputStream stream) throws IOException {
        d_scanner = new Scanner(stream);
        // The US locale makes '.' the decimal separator no matter what the system default is.
        d_scanner.useLocale(Locale.US);
        // Commas, spaces, tabs and line breaks all separate tokens, so comma-separated numbers can
        // be read as single values.
        d_scanner.useDelimiter("[, \\n\\r\\t]+");
        // The line count starts at 1 and goes up only in nextLine, so warnings report the line of
        // the last consumed line break and do not advance when tokens cross lines.
        line = 1;
    }

    /**
     * @throws NoSuchElementException if no more lines found
     */
    public String nextLine() throws NoSuchElementException {
        String result = d_scanner.nextLine();
        line++;
        return result;
    }
    
    public FileWarning newWarning(String msg, String resolution) {
        return new FileWarning(line, msg, resolution);
    }
    
    public String next() {
        return d_scanner.next();
    }
    
    public int nextInt() {
        return d_scanner.nextInt();
    }
    
    /**
     * Reads the next token as a double, falling back to integer parsing
     * when the scanner does not recognize the token as a double.
     */
    public double nextDouble() {
        // If a token is not a double, it is tried as int, short and then long. If none of these
        // fit, nextDouble throws InputMismatchException.
        if (!d_scanner.hasNextDouble()) {
            if (d_scanner.hasNextInt()) {
                return d_scanner.nextInt();
            } else if (d_scanner.hasNextShort()) {
                return d_scanner.nextShort();
            } else if (d_scanner.hasNextLong()) {
                return d_scanner.nextLong();
            }
        }
        return d_scanner.nextDouble();
    }
    
    public boolean hasMore() {
        return d_scanner.hasNext();
    }

    public double[] nextDoubles(int count) {
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = nextDouble();
        }
        return values;
    }

    public int[] nextInts(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = nextInt();
        }
        return values;
    }
    
    @Override
    public void close() {
        if (d_scanner != null)
            d_scanner.close();
    }
    
    public int line;
    private final Scanner d_scanner;
}
