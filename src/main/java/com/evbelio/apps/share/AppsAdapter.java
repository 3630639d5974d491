/*
 * Backs a list of installed applications with rows showing an icon, a label and a checkbox, and
 * records the chosen rows as a list of positions. getView binds each row and registers the adapter
 * itself as click listener on the row and its checkbox. onClick maps the clicked view back to a
 * position through the activity's appsList view and toggles that position. setCheckAll adds or
 * removes positions in bulk, and callers read the selection with getSelectedItems to look entries
 * up in getApps.
 */
package com.evbelio.apps.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class AppsAdapter extends ArrayAdapter<ApplicationInfo> implements View.OnClickListener {

	private Context _context;
	private List<ApplicationInfo> items;
	/**
	 * Positions into items, in the order they were added; a position appears at most once because
	 * every add is guarded by contains.
	 */
	private ArrayList<Integer> selectedItems;
	/**
	 * Last value passed to setCheckAll; single row taps do not change it.
	 */
	private boolean checkAll = false;
	
	public AppsAdapter(Context context, int textViewResourceId, List<ApplicationInfo> app) {
		super(context, textViewResourceId, app);
		
		_context = context;
		items = app;
		selectedItems = new ArrayList<Integer>();
	 }

	public List<ApplicationInfo> getApps()
	{
		return items;
	}
	
	 public ArrayList<Integer> getSelectedItems()
	 {
		 return selectedItems;
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  View v = convertView;
	  // An offered recycled row is reused; only when none is offered is a new one inflated from
	  // R.layout.row.
	  if (v == null) {
	   LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   v = vi.inflate(R.layout.row, null);
	  }
	  
	  ApplicationInfo ai = items.get(position);
	   
	  if (ai != null)
	  {
		LinearLayout row = (LinearLayout)v.findViewById(R.id.item_row);
	    CheckBox cbx = (CheckBox)v.findViewById(R.id.cbx);
	    
	    ImageView iv = (ImageView)v.findViewById(R.id.icon);
	    TextView bt = (TextView)v.findViewById(R.id.bottomtext);
	    
	   
	    
		if ( cbx != null )
		{
			if ( checkAll == false )
				cbx.setChecked( false );
			
			// The box shows selectedItems, so a row cleared after select all is drawn unchecked.
			if ( selectedItems.contains(position) )
			{
				cbx.setChecked( true );
			}
			else
			{
				cbx.setChecked( false );
			}
			
			// A tap on the checkbox itself selects like a tap on its row.
			cbx.setOnClickListener(this);
		}
		
		if ( iv != null )
		  iv.setImageDrawable(ai.loadIcon(_context.getPackageManager()));
		
		if ( bt != null )
			bt.setText(ai.loadLabel(_context.getPackageManager()));
		
		// Row clicks toggle selection.
		row.setOnClickListener(this);
	  } 
	   
	  return v;
	 }

	@Override
	public void onClick(View row) {
		
		ListView lv = (ListView) ((Activity)_context).findViewById(R.id.appsList);
		
		// getPositionForView accepts the row or any view inside it, so this works whether the tap
		// came from the row or from its checkbox.
		int position = lv.getPositionForView(row);
		// When the tapped view is the checkbox itself, findViewById matches its own id and returns
		// it.
		CheckBox cbx = (CheckBox)row.findViewById(R.id.cbx);
		
		if ( selectedItems.contains(position) )
		{
			// Remove item selected.
			cbx.setChecked( false );
			// indexOf finds the slot holding the position and remove(int) drops that slot; passing
			// position directly would remove by index instead of by value.
			selectedItems.remove(selectedItems.indexOf(Integer.valueOf(position)));
		}
		else
		{
			cbx.setChecked( true );
			selectedItems.add(position);
		}
	}

	  public boolean getCheckAll()
	  {
		  return checkAll;
	  }
	  
	  // Marcar todos.
	  public void setCheckAll(boolean checked)
	  {
		  checkAll = checked;
		  // Example: with three items and [2] selected, true gives [2, 0, 1], and a later false
		  // empties the list.
		  for ( int iii = 0; iii < items.size(); iii++ )
		  {
			  if ( !selectedItems.contains(iii) )
			  { 
				  if ( checkAll == true )
				  {
					  selectedItems.add(iii);
				  }
			  }
			  else
			  {
				  if ( checkAll == false )
				  {
					  selectedItems.remove(selectedItems.indexOf(iii));
				  }
			  }
		  }
	  }
}
