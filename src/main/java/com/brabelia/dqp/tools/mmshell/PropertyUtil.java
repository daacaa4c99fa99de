package com.brabelia.dqp.tools.mmshell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Properties;

/**
 * Loads and saves properties files.
 */
public class PropertyUtil {

    public static Properties loadProperties(String path) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(path);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    /**
     * Saves the properties to the file, keeping its comment lines and the order of its entries:
     * an entry whose property is still there gets its value, an entry whose property is gone is
     * dropped, and the new properties are added at the end.
     */
    public static void saveProperties(String path, Properties properties) throws IOException {
        Properties left = new Properties();
        left.putAll(properties);
        StringBuffer text = new StringBuffer();
        File file = new File(path);
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // A line that ends in an odd number of backslashes goes on in the next line.
                    String entry = line;
                    while (endsWithContinuation(entry) && (line = reader.readLine()) != null) {
                        entry = entry + "\n" + line; //$NON-NLS-1$
                    }
                    Properties parsed = new Properties();
                    parsed.load(new StringReader(entry));
                    if (parsed.isEmpty()) {
                        text.append(entry).append('\n');
                    } else {
                        String key = (String) parsed.keys().nextElement();
                        if (left.containsKey(key)) {
                            text.append(toLine(key, left.getProperty(key))).append('\n');
                            left.remove(key);
                        }
                    }
                }
            } finally {
                reader.close();
            }
        }
        for (java.util.Iterator iter = left.stringPropertyNames().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            text.append(toLine(key, left.getProperty(key))).append('\n');
        }
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            writer.print(text);
        } finally {
            writer.close();
        }
    }

    private static boolean endsWithContinuation(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            count++;
        }
        return count % 2 == 1;
    }

    /**
     * @return the property as a line of a properties file, escaped as Properties.store does
     */
    private static String toLine(String key, String value) throws IOException {
        Properties one = new Properties();
        one.setProperty(key, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        one.store(out, null);
        String[] lines = out.toString("ISO-8859-1").split("\r?\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return lines[lines.length - 1];
    }
}
