/*
 * Exports every place with its tags to a CSV file and imports such a file back through DataSource.
 * write walks the places sorted by name and looks up each place's tags for the trailing cells.
 * read skips the header, creates one place per row and links it to an existing tag of the same
 * name or to a new one. Reader and writer are closed in finally blocks, so a failing row still
 * releases the file.
 */
package dalretor.easynavigation;

import android.content.Context;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Backup of all places as CSV: a header row, then one row per place with its ten fields followed
 * by the names of its tags.
 */
public class CSVHelper {
    private static final String[] HEADER = {"Name", "Address", "Latitude", "Longitude", "LatitudeCalc",
            "LongitudeCalc", "Notes", "PhoneNumber", "Email", "Web", "Tags"};
    /**
     * Number of place cells before the tag names; the header has one more entry, "Tags", which
     * stands above all the tag cells.
     */
    private static final int FIELDS = 10;

    public void write(File file, Context context, DataSource db) throws IOException {
        CSVWriter writer = new CSVWriter(new FileWriter(file));
        try {
            writer.writeNext(HEADER);
            for (Place p : db.getAllPlaces("name")) {
                List<Tag> tags = db.getAllTagbyPlace(p.getId());
                // Row width grows with the tag count, e.g. a place with two tags gives a 12-cell
                // row: cells 0 to 9 hold the fields, cells 10 and 11 the tag names.
                String[] row = new String[FIELDS + tags.size()];
                String[] fields = {p.getName(), p.getAddress(), p.getLatitude(), p.getLongitude(),
                        p.getLatitudeCalc(), p.getLongitudeCalc(), p.getNotes(), p.getPhoneNumber(),
                        p.getEmail(), p.getWeb()};
                System.arraycopy(fields, 0, row, 0, FIELDS);
                for (int i = 0; i < tags.size(); i++) {
                    row[FIELDS + i] = tags.get(i).getName();
                }
                writer.writeNext(row);
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the places of a file that write made; a tag is created when none has its name.
     */
    public void read(File file, DataSource db) throws IOException, CsvValidationException {
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            // Drops the header row; an empty file gives null here and the loop below reads
            // nothing.
            reader.readNext();
            List<Tag> tags = db.getAllTags();
            String[] row;
            while ((row = reader.readNext()) != null) {
                String[] fields = new String[FIELDS];
                for (int i = 0; i < FIELDS; i++) {
                    // Short rows are padded with "", so a row holding only a name and an address
                    // still creates a place with the other eight fields empty.
                    fields[i] = i < row.length ? row[i] : "";
                }
                Place place = db.createPlace(fields[0], fields[1], fields[2], fields[3], fields[4],
                        fields[5], fields[6], fields[7], fields[8], fields[9]);
                for (int i = FIELDS; i < row.length; i++) {
                    Tag found = null;
                    // Linear search over the known tags for each tag cell; if several tags share a
                    // name, the last one in the list wins.
                    for (Tag tag : tags) {
                        if (tag.getName().equals(row[i])) {
                            found = tag;
                        }
                    }
                    if (found == null) {
                        found = db.createTag(row[i]);
                        // The new tag joins the in-memory list so later rows naming it reuse it
                        // instead of creating another tag with the same name.
                        tags.add(found);
                    }
                    db.createTagPlace(found.getId(), place.getId());
                }
            }
        } finally {
            reader.close();
        }
    }
}
