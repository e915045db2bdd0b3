package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

/**
 * Custom list adapter for the contributors of all lessons. 
 * @see BibleReadingBaseActivity
 *
 */
public class BibleReadingContributorActivity extends BibleReadingBaseActivity {
	
	
	/**
	 * Contributor rows for the subscribed range from SecureDatabase. Column 5 holds the name used
	 * both for display and for the next screen.
	 */
	private Cursor data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contents);
		// database
		data = DatabaseControl.getInstance().getContributors(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());

		final ListView listView = (ListView)findViewById(R.id.main_list);

		if (listView != null) {
			listView.setAdapter(new ContributorListAdapter(this,data));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Click on list item
				// go to the list for this contributor

				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					showContents(position);
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		if (!data.isClosed()) {
			data.close();
		}
		super.onDestroy();
	}
	
	/**
	 * List adapter class
	 *
	 */
	public class ContributorListAdapter extends CursorAdapter {
		
		/**
		 * Viewholder instance
		 *
		 */
		private class ViewHolder {
			
			public TextView content_contributor;
		}

		public ContributorListAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.content_contributor.setText(cursor.getString(5));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// This is pretty static since we only have one list item layout for this app
			// if multiple layouts are required, make sure each layout has an associated type id
			// and return that from getItemViewType.
			
			LayoutInflater inflater = LayoutInflater.from(context);
			// A single-text layout, so only the contributor name is bound.
			View view = inflater.inflate(R.layout.listitem_simple, viewGroup, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.content_contributor = (TextView) view.findViewById(R.id.text1);
			
			view.setTag(viewHolder);
			
			return view;
		}
	}

	/**
	 * Start a new activity when user clicks on this specific item.
	 * @param position		list position of item selected.
	 */
	private void showContents(int position) {
		// The cursor is shared with the adapter, so it must be positioned before reading. Only the
		// name is passed on, and the next screen looks up that contributor's lessons by it.
		data.moveToPosition(position);		
		// go to the list for this contributor
		Intent contributorListIntent = new Intent(getBaseContext(), BibleReadingContributorsListActivity.class);
		contributorListIntent.putExtra("CONTRIBUTOR", data.getString(5));
		startActivity(contributorListIntent);
	}

}
