/*
 * Lists MainDoc rows with checkboxes. The checked flag lives on each doc, and the DB ids of
 * checked docs are also remembered. notifyDataSetChanged re-marks any doc whose id is remembered
 * and reports an empty list to the listener. onItemChecked updates both the flag and the ids, and
 * tells the listener whether any doc is still checked. mergeFrom copies addressees and status from
 * freshly loaded docs matched by DB id.
 */
package ru.melvizo.photofax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.view.MainDocView;

public class MainDocAdapter extends BaseAdapter implements MainDocView.MainDocCheckListener {

	private List<MainDoc> docs;
	private Context context;
	/**
	 * DB ids of checked docs, used to re-apply check flags to doc objects on notifyDataSetChanged.
	 */
	private HashSet<Integer> checkedIds;
	private SelectionListener listener;
	
	public interface SelectionListener {
		void onSelectionEmpty(boolean empty);
	}
	
	public MainDocAdapter(Context context, SelectionListener listener){
		docs = new ArrayList<MainDoc>();
		this.context = context;
		this.listener = listener;
		checkedIds = new HashSet<Integer>();
	}
	
	/**
	 * Unchecks every incoming doc and forgets all remembered ids.
	 */
	public void setDocs(List<MainDoc> items){
		docs = items;
		for(MainDoc doc: docs){
			doc.setChecked(false);
		}
		checkedIds.clear();
	}
	
	/**
	 * Keeps whatever checked flags the incoming docs already carry, but forgets remembered ids.
	 */
	public void replaceDocs(List<MainDoc> items){
		docs = items;
		checkedIds.clear();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// Only an empty list is reported here; a non-empty list sends no callback.
		if (docs.size() == 0 && listener != null){
			listener.onSelectionEmpty(true);
		}
		
		// Restore the checked state of documents remembered by id
		for(int i = 0; i < docs.size(); i++){
			for(int checkedId: checkedIds){
				if(docs.get(i).getDBId() == checkedId){
					docs.get(i).setChecked(true);
					break;
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return docs.size();
	}

	@Override
	public Object getItem(int position) {
		return getDoc(position);
	}

	public MainDoc getDoc(int position){
		return docs.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		MainDocView view;
		// A blank View left by a failed bind is not reused as a row.
		if (convertView instanceof MainDocView){
			view = (MainDocView) convertView;				
		}
		else{
			view = new MainDocView(context, this);
		}
		result = view;
		try{
			view.bind(docs.get(position), position);
		}
		catch(Exception e){
			result = new View(context);
		}
		return result;
	}
	
	public List<MainDoc> getCheckedDocs(){
		List<MainDoc> result = new ArrayList<MainDoc>();
		for(MainDoc doc: docs){
			if (doc.isChecked()){
				result.add(doc);
			}
		}
		return result;
	}
	
	public void clearChecked(){
		for(MainDoc doc: docs){
			doc.setChecked(false);
		}
		checkedIds.clear();
		notifyDataSetChanged();
	}

	public List<MainDoc> getDocs() {
		return docs;
	}

	@Override
	public void onItemChecked(int position, boolean checked) {		
		// Checking always reports a non-empty selection. Unchecking scans all docs, so with two
		// checked, unchecking one reports false.
		getDoc(position).setChecked(checked);
		if (checked){
			checkedIds.add(getDoc(position).getDBId());
		}
		else{
			checkedIds.remove(getDoc(position).getDBId());
		}
		if (listener != null){
			if (!checked){
				boolean isEmpty = true;
				for(MainDoc doc: docs){
					if (doc.isChecked()){
						isEmpty = false;
						break;
					}
				}
				listener.onSelectionEmpty(isEmpty);
			}
			else{
				listener.onSelectionEmpty(false);
			}
		}
	}

	public void mergeFrom(List<MainDoc> loadedDocs) {
		// A null list is ignored. Docs with no match keep their data, loaded docs with no match
		// are not added, and the adapter is not notified.
		if (loadedDocs == null){
			return;
		}
		for(int i = 0; i < docs.size(); i++){
			for(int j = 0; j < loadedDocs.size(); j++){
				if(docs.get(i).getDBId() == loadedDocs.get(j).getDBId()){
					docs.get(i).setAdressats(loadedDocs.get(j).getAdressats());
					docs.get(i).setStatus(loadedDocs.get(j).getStatus());
					break;
				}
			}
		}
	}
}
