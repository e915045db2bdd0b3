/*
 * Lists each distinct, non-empty book name among the readings in the SecureDatabase from/to
 * window, sorted, and opens the readings for a tapped book. Each row is wrapped in a BRFReading to
 * get its book name, and the cursor is closed before the list is built. The names are
 * de-duplicated, sorted and kept in mBooks, so a tapped position maps straight to a name, which is
 * passed on as FILTER.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BibleReadingMainReadingsActivity extends BibleReadingBaseActivity {

    /**
     * Holds the sorted, distinct names in the same order as the list rows, so a click position
     * indexes it directly.
     */
    private ArrayList<String> mBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bible_reading);

        Cursor c = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        ArrayList<String> books = new ArrayList<>();
        String bookName ="";

        c.moveToFirst();
        while(!c.isAfterLast()) {
            BRFReading reading = new BRFReading(c);
            bookName = reading.getBook();
            // Empty book names are skipped so no blank row appears.
            if(bookName.length() > 0)
                books.add(bookName);
            c.moveToNext();
        }
        c.close();

        // A HashSet loses ordering, so the sort below is what gives the list a fixed order.
        Set<String> uniqueBooks = new HashSet<>(); //removes duplicate books
        uniqueBooks.addAll(books);

        books = new ArrayList<>();
        for( String book: uniqueBooks )
            books.add(book);

        // Natural String order is case-sensitive: every uppercase letter sorts before any
        // lowercase letter, so "Zechariah" precedes "acts".
        Collections.sort(books);
        mBooks = books;
        List<Map<String, String>> convert = new ArrayList<>();
        for( String book: books ) {
            Map<String,String> tmp = new HashMap<>();
            tmp.put("text1",book);
            convert.add(tmp);
        }
        String[] from = { "text1" };
        int[] to = { R.id.text1 };
        SimpleAdapter sa = new SimpleAdapter(getBaseContext(),convert,R.layout.listitem_simple,from,to);
        ListView lv = (ListView) findViewById(R.id.main_list);
        lv.setAdapter(sa);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showBookItems(mBooks.get(position));
            }
        });
    }

    ////////////////////////
    // internals

    private void showBookItems(final String book) {

        Intent bookReadingsIntent = new Intent(getBaseContext(),BibleReadingBookReadingsActivity.class);
        bookReadingsIntent.putExtra("FILTER",book);
        startActivity(bookReadingsIntent);
    }
}
