/*
 * Keeps up to 20 past queries, newest first, in mQueries and copies them into the adapter for a
 * drop-down. The constructor loads them from a file in the app's private files directory. addQuery
 * moves a query to the front, drops any repeat and trims the oldest past 20. Only saveToFile
 * writes them back, so changes made without it are not kept.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvalia.util.IOUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The queries searched before, newest first, offered while a new one is typed. They are kept in a
 * file, one a line.
 */
public class SearchHistoryAdapter extends ArrayAdapter<String> {

    private static final String FILE_NAME = "search_history";
    private static final int MAX_QUERIES = 20;

    private final File mFile;
    private final ArrayList<String> mQueries = new ArrayList<String>();

    public SearchHistoryAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        // Kept in the app's private files directory.
        mFile = new File(context.getFilesDir(), FILE_NAME);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mFile));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                mQueries.add(line);
            }
        } catch (IOException e) {
            // no history yet
        } finally {
            IOUtilities.closeStream(reader);
        }
        addAll(mQueries);
    }

    public void addQuery(String query) {
        // An equal query is taken out first so it appears only once: with [a, b, c], addQuery("b")
        // gives [b, a, c].
        mQueries.remove(query);
        mQueries.add(0, query);
        // The list is trimmed from the end, so with 20 queries a new one drops the oldest.
        while (mQueries.size() > MAX_QUERIES) {
            mQueries.remove(mQueries.size() - 1);
        }
        // The adapter is emptied and refilled so its order matches mQueries.
        clear();
        addAll(mQueries);
    }

    public void saveToFile() {
        Writer writer = null;
        try {
            // FileWriter replaces the file's contents, so the whole list is written each time.
            writer = new FileWriter(mFile);
            for (String query : mQueries) {
                // Line breaks inside a query become spaces so that each query reads back as one
                // line: "x\ny" is stored as "x y".
                writer.write(query.replace('\n', ' ') + "\n");
            }
        } catch (IOException e) {
            // the history is lost, not the search
        } finally {
            IOUtilities.closeStream(writer);
        }
    }
}
