/*
 * Offers a fixed three-entry menu of reading aids and opens the chosen one as an HTML page.
 * onCreate fills two parallel lists: mTitles from string resources and mCallbacks with a matching
 * key for each title. The titles are mapped into a SimpleAdapter, and a tap is dispatched by
 * comparing the key at the tapped position. Each show method fetches a named element from
 * BRFReflectionsAcknowledgement, prefixes the stylesheet asset read by readTxt, and sends the
 * result to the web activity under the HTML extra.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFReflectionsAcknowledgement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BibleReadingDPRLentReflections extends BibleReadingBaseActivity {

    /**
     * Parallel to mCallbacks: index i here is the label for the key at index i there, so entries
     * must always be added to both lists together.
     */
    private ArrayList<String> mTitles;
    /**
     * Dispatch keys compared in the click listener. A key with no matching branch makes its row do
     * nothing.
     */
    private ArrayList<String> mCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_using_reflections);

        mTitles = new ArrayList<>();
        mCallbacks = new ArrayList<>();

        mTitles.add(getResources().getString(R.string.lent_an_order));
        mCallbacks.add("AnOrder:");

        mTitles.add(getResources().getString(R.string.using_reflections_daily_prayer));
        mCallbacks.add("TheImportanceOfDailyPrayer:");

        mTitles.add(getResources().getString(R.string.using_reflections_lectio));
        mCallbacks.add("LectioDivina:");

        // SimpleAdapter takes a list of maps; each map holds one choice_title entry, which from
        // and to bind to the text1 view.
        List<Map<String,String>> convert = new ArrayList<>();
        for(int idx=0; idx < mTitles.size(); ++idx ) {
            Map<String,String> tmp = new HashMap<>();
            tmp.put("choice_title",mTitles.get(idx));
            convert.add(tmp);
        }
        String[] from = { "choice_title" };
        int[] to = { R.id.text1 };
        // Rows appear in insertion order: the night-prayer order first, then daily prayer, then
        // Lectio Divina.
        SimpleAdapter sa = new SimpleAdapter(getBaseContext(),convert,R.layout.listitem_simple,from,to);
        ListView lv = (ListView)findViewById(R.id.using_items);
        lv.setAdapter(sa);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mCallbacks directly because the rows were built in the same
                // order.
                String callback = mCallbacks.get(position);
                if( callback.compareTo("TheImportanceOfDailyPrayer:") == 0 )
                    showImportance();
                else if( callback.compareTo("LectioDivina:") == 0 )
                    showLectio();
                else if( callback.compareTo("AnOrder:") == 0 )
                    showOrder();
            }
        });

    }

    /**
     * Reads a whole asset into memory and decodes it with the default charset. On IOException it
     * logs the error and returns only the bytes read so far, which is empty for a missing asset.
     */
    private String readTxt(String name) {
        InputStream inputStream = null;
        int i;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            inputStream = getAssets().open(name);
            i = inputStream.read();
            while (i != -1) {
                byteStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return byteStream.toString();
    }


    private void showImportance() {
        // A new acknowledgement object is built on each tap, with this activity as its context.
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(BibleReadingDPRLentReflections.this);
        Intent webIntent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        // The string passed to getElement selects which element's content is shown. The other two
        // methods differ from this one only in that string.
        String contents = ack.getElement("The importance of daily prayer");
        String base = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        // The content is simply appended after the stylesheet text, not spliced into a body tag.
        webIntent.putExtra("HTML", base + contents);
        startActivity(webIntent);
    }

    private void showLectio() {
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(BibleReadingDPRLentReflections.this);
        Intent webIntent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        String contents = ack.getElement("Lectio Divina");
        String base = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        webIntent.putExtra("HTML", base + contents);
        startActivity(webIntent);
    }

    private void showOrder() {
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(BibleReadingDPRLentReflections.this);
        Intent webIntent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        String contents = ack.getElement("An Order for Night Prayer (Compline)");
        String base = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        webIntent.putExtra("HTML", base + contents);
        startActivity(webIntent);
    }

}
