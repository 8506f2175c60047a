/*
 * Shows one folder's contents, filtered and sorted, and hands a chosen path back to its caller.
 * Opening a subfolder or going to the parent starts a new instance of this same activity for a
 * result, passing the same option extras. When a nested instance returns a path, onActivityResult
 * passes it to returnDir, so the path travels back up through every open instance to the first
 * caller. The choose button returns the current folder. In file-only mode it returns the folder
 * plus the file tapped last, which is held in filename and chooseFile.
 */
package com.fennobex.svegliaparlante.backup;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennobex.svegliaparlante.Activity_BackupRestore;
import com.fennobex.svegliaparlante.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends ListActivity {
	
	/**
	 * Keys of the intent extras that onCreate reads and that are sent again to each nested picker.
	 */
	public static final String START_DIR = "startDir";
	public static final String SHOW_HIDDEN = "showHidden";
	public static final String ONLY_DIRS = "onlyDirs";
	public static final String RETURN_FILE_ONLY = "ret_file_only";
	public static final String EXT_FILTER = "extension";
	/**
	 * Key under which returnDir puts the result path.
	 */
	public static final String CHOSEN_DIRECTORY = "chosenDir";
	/**
	 * Request code for nested pickers; onActivityResult forwards a result only when it carries
	 * this code.
	 */
	public static final int PICK_DIRECTORY = 43522432;
	
	public DirectoryPicker() {}
	
	TextView path;
	
	private File dir;
	private boolean showHidden = false;
	/**
	 * When true, which is the default, filter drops every non-directory, so there is never a file
	 * row to tap.
	 */
	private boolean onlyDirs = true;
	// file with this ext only will be seen and selectable
	private boolean ext_filter = false;
	/**
	 * Null means no extension filter; ext_filter is set only when this is non-null, so filter
	 * reads it only in that case.
	 */
	private String ext = null;
	/**
	 * Set by tapping a file row and read by the choose button when ret_file_only is true.
	 */
	boolean chooseFile = false;
	String filename = "";
	private boolean ret_file_only = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = getIntent().getExtras();
        // The default start is external storage; START_DIR replaces it only if it names an
        // existing directory.
        dir = Environment.getExternalStorageDirectory();
        
        if(extras != null){
        	String preferredStartDir = extras.getString(START_DIR);
        	showHidden = extras.getBoolean(SHOW_HIDDEN, false);
        	onlyDirs = extras.getBoolean(ONLY_DIRS, true);
        	ext = extras.getString(EXT_FILTER);
        	ret_file_only = extras.getBoolean(RETURN_FILE_ONLY, false);
        	
        	if(ext != null) {
        		ext_filter = true;
        	}
        	
        	if(preferredStartDir != null){
        		File startDir = new File(preferredStartDir);
        		if(startDir.isDirectory())
        			dir = startDir;
        	}
        	
        }
        
        setContentView(R.layout.chooser_list);
        
        path = (TextView) findViewById(R.id.path);
        if (path != null) {
        	path.setText(dir.getAbsolutePath());
        }
        
        Button btnChoose = (Button) findViewById(R.id.btnChoose);
        
        String name = dir.getName();
        
        // The root directory "/" has an empty name, so the button label falls back to "/".
        if(name.length() == 0) {
	        name = "/";
        }
        
        btnChoose.setText("'" + name + "'");
        btnChoose.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(!ret_file_only) {
					returnDir(dir.getAbsolutePath());
				} else {
					// Without a tapped file, a dialog asks for one and the picker stays open.
					if(chooseFile) {
						returnDir(dir.getAbsolutePath() + "/" + filename);
					} else {
						new AlertDialog.Builder(DirectoryPicker.this)
						.setMessage(getString(R.string.select_a_file))
							.setNegativeButton(android.R.string.ok, null)
							.show();
					}
				}
			}
		});
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// At the root getParent gives null, so the new instance gets no START_DIR and
				// opens the default external storage folder.
				String path = dir.getParent();
				Intent intent = new Intent(DirectoryPicker.this, DirectoryPicker.class);
				intent.putExtra(START_DIR, path);
				intent.putExtra(SHOW_HIDDEN, showHidden);
				intent.putExtra(ONLY_DIRS, onlyDirs);
				intent.putExtra(EXT_FILTER, ext);
				intent.putExtra(RETURN_FILE_ONLY, ret_file_only);
				
				// The new instance is stacked on top of this one, and this one stays open to
				// receive its result.
				startActivityForResult(intent, PICK_DIRECTORY);
			}
		});
        
        final ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
        // An unreadable folder only shows a toast, so the list stays empty.
        if(!dir.canRead()){
        	
        	Context context = getApplicationContext();
	        CharSequence text = "Could not read folder contents.";
	        int duration = Toast.LENGTH_LONG;

	        Toast toast = Toast.makeText(context, text, duration);
	        toast.show();
        
        }
        else {
        	final ArrayList<File> files = filter(dir.listFiles(), onlyDirs, showHidden, ext_filter);
        	
        	names(files);
        	
        	// CUSTOM ADAPTER
        	MyListAdapter myListAdapter = new MyListAdapter(DirectoryPicker.this, R.layout.list_dir_item, files);
        	
        	setListAdapter(myListAdapter);
            
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				
    				// Tapping a file only records it and relabels the button; nothing is returned
    				// until choose is pressed.
    				if(!files.get(position).isDirectory()) {
    					filename = files.get(position).getName();
    					chooseFile = true;
    					btnChoose.setText(files.get(position).getName());
    				} else {
    					// Opening a subfolder clears any earlier file choice in this instance.
    					chooseFile = false;
    					String path = files.get(position).getAbsolutePath();
    					Intent intent = new Intent(DirectoryPicker.this, DirectoryPicker.class);
    					intent.putExtra(START_DIR, path);
    					intent.putExtra(SHOW_HIDDEN, showHidden);
    					intent.putExtra(ONLY_DIRS, onlyDirs);
    					intent.putExtra(EXT_FILTER, ext);
    					intent.putExtra(RETURN_FILE_ONLY, ret_file_only);
    					startActivityForResult(intent, PICK_DIRECTORY);
    				}
    			}
    		});
        }
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled nested picker, for example one left with Back, returns RESULT_CANCELLED, so
		// this instance stays open.
		if(requestCode == PICK_DIRECTORY && resultCode == RESULT_OK){
			String path = (String) data.getExtras().get(CHOSEN_DIRECTORY);
			
			returnDir(path);
		}
	}
	
	/**
	 * finish delivers the result to the previous instance's onActivityResult, which calls
	 * returnDir in turn.
	 */
	private void returnDir(String path) {
		Intent result = new Intent();
		result.putExtra(CHOSEN_DIRECTORY, path);
		setResult(RESULT_OK, result);
		finish();
	}
	
	public class MyListAdapter extends ArrayAdapter<File> {

		Context myContext = null;
		ArrayList<File> myFiles = null;
		
        public MyListAdapter(Context context, int textViewResourceId, ArrayList<File> files) {
        	
            super(context, textViewResourceId, files);
            
            this.myContext = context;
            this.myFiles = files;
        }
        
        /**
         * Builds each row from list_dir_item: the file name, plus the folder or file icon chosen
         * by isDirectory.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_dir_item, parent, false);
            
            TextView textView = (TextView) rowView.findViewById(R.id.id_file);
            
            File item = this.myFiles.get(position);
            
            textView.setText(item.getName());
            
            // Change icon based on whether the item is a directory
            
            ImageView imageView = (ImageView) rowView.findViewById(R.id.Icon_file);

            if(item.isDirectory()) {
            	imageView.setImageResource(R.drawable.ic_dir);
			} else {
				imageView.setImageResource(R.drawable.ic_file);
			}

            return rowView;
        }
        
    }
	
	/**
	 * Applies three tests in order: directories only, hidden entries, then the extension. The
	 * extension test is case-insensitive and applies only to files. Example with onlyDirs false,
	 * showHidden false and ext ".zip": "a.ZIP" is kept, hidden ".cfg" is dropped, "b.txt" is
	 * dropped, and folder "data" is kept.
	 */
	public ArrayList<File> filter(File[] file_list,	boolean onlyDirs, boolean showHidden, boolean ext_filter) {
		
		ArrayList<File> files = new ArrayList<File>();
		
		for(File file: file_list){
			if(onlyDirs && !file.isDirectory()){
				continue;
			}
			if(!showHidden && file.isHidden()){
				continue;
			}
			// Add file if it is not a file or if it is a file and has the correct extension
			if(!ext_filter || !file.isFile() || file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
				files.add(file);
			}
		}
		// File.compareTo orders by path name, so folders and files are mixed together in one
		// sorted order.
		Collections.sort(files);
		return files;
	}
	
	/**
	 * Returns the names in the same order as files, so each index matches a list position.
	 */
	public String[] names(ArrayList<File> files) {
		
		String[] names = new String[files.size()];
		int x = 0;
		for(File file: files){
			names[x] = file.getName();
			x++;
		}
		
		return names;
	}
	
	class OnlyExt implements FilenameFilter {
		String ext;
		
		public OnlyExt(String ext) {
			this.ext = ext;
		}

		public boolean accept(File dir, String name) {
			return dir.isDirectory() 
				|| dir.getName().toLowerCase().endsWith(ext.toLowerCase());			
		}
	}
	
	/**
	 * Starts Activity_BackupRestore without finishing this picker or setting a result.
	 */
	public void onClickBack(View view)
	{
		Intent intent = new Intent(this, Activity_BackupRestore.class);

		startActivity(intent);
	}

}
