/*
 * Stand-in for the maker's content server (its backend cannot be had): the catalogue that
 * ContentServer answers from. Not part of the app.
 */
package contentserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of one catalogue file (its format is described at the top of the file) and the
 * JSON arrays the four requests answer with. Every text field may hold ${base}, which is replaced
 * by the server's own address.
 */
public class Catalogue {

    private static final String BASE_PLACEHOLDER = "${base}";

    private final List<String[]> mShowrooms = new ArrayList<String[]>();
    private final List<String[]> mMakes = new ArrayList<String[]>();
    private final List<String[]> mModels = new ArrayList<String[]>();
    private final List<String[]> mImages = new ArrayList<String[]>();
    private final String mBase;

    /**
     * Reads the whole file. A line whose kind is unknown or whose field count is wrong is an
     * error, so a broken catalogue fails at start rather than answering half of it.
     */
    public Catalogue(File file, String base) throws IOException {
        mBase = base;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("showroom") && fields.length == 4) {
                    mShowrooms.add(fields);
                } else if (fields[0].equals("make") && fields.length == 5) {
                    mMakes.add(fields);
                } else if (fields[0].equals("model") && fields.length == 5) {
                    mModels.add(fields);
                } else if (fields[0].equals("images") && fields.length == 5) {
                    mImages.add(fields);
                } else {
                    throw new IOException(file + ":" + lineNumber + ": not a catalogue record: " + line);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * [{showroomDisplay, showroomId, showroomImage}] for every showroom.
     */
    public String getShowrooms() {
        StringBuilder json = new StringBuilder("[");
        for (String[] showroom : mShowrooms) {
            startObject(json);
            addField(json, "showroomDisplay", showroom[2]);
            addField(json, "showroomId", showroom[1]);
            addField(json, "showroomImage", showroom[3]);
            json.append('}');
        }
        return json.append(']').toString();
    }

    /**
     * [{make, icon, featured}] for the makes of one showroom; [] for an unknown showroom.
     */
    public String getMakes(String showroomId) {
        StringBuilder json = new StringBuilder("[");
        for (String[] make : mMakes) {
            if (make[1].equals(showroomId)) {
                startObject(json);
                addField(json, "make", make[2]);
                addField(json, "icon", make[3]);
                addField(json, "featured", make[4]);
                json.append('}');
            }
        }
        return json.append(']').toString();
    }

    /**
     * [{make, model, year, featured}] for every model and year of the make, if the showroom has
     * that make; [] otherwise.
     */
    public String getModels(String showroomId, String make) {
        StringBuilder json = new StringBuilder("[");
        if (hasMake(showroomId, make)) {
            for (String[] model : mModels) {
                if (model[1].equals(make)) {
                    startObject(json);
                    addField(json, "make", model[1]);
                    addField(json, "model", model[2]);
                    addField(json, "year", model[3]);
                    addField(json, "featured", model[4]);
                    json.append('}');
                }
            }
        }
        return json.append(']').toString();
    }

    /**
     * The image objects of one make, model and year, as the catalogue writes them; [] when there
     * are none.
     */
    public String getImages(String make, String model, String year) {
        StringBuilder json = new StringBuilder("[");
        for (String[] images : mImages) {
            if (images[1].equals(make) && images[2].equals(model) && images[3].equals(year)) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append(withBase(images[4]));
            }
        }
        return json.append(']').toString();
    }

    private boolean hasMake(String showroomId, String make) {
        for (String[] showroomMake : mMakes) {
            if (showroomMake[1].equals(showroomId) && showroomMake[2].equals(make)) {
                return true;
            }
        }
        return false;
    }

    private String withBase(String value) {
        return value.replace(BASE_PLACEHOLDER, mBase);
    }

    private static void startObject(StringBuilder json) {
        if (json.length() > 1) {
            json.append(',');
        }
        json.append('{');
    }

    private void addField(StringBuilder json, String name, String value) {
        if (json.charAt(json.length() - 1) != '{') {
            json.append(',');
        }
        appendString(json, name);
        json.append(':');
        appendString(json, withBase(value));
    }

    /**
     * Appends the value as a JSON string, escaping quotes, backslashes and control characters.
     */
    private static void appendString(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }
}
