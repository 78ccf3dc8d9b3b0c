/*
 * Persists a fax document through ORMLite as a named, dated record that owns eagerly loaded
 * collections of item docs and addresats, plus a stored delivery status and archive/trash flags.
 * The copy constructor duplicates every item's files on disk through PhotoUtils, so a copy never
 * shares storage paths with its source. Server results come in through updateAdressatsStatus, and
 * updateDeliveryStatus then folds the per-addresat statuses into the document status. The archive
 * and trash booleans are the stored form of DocumentPlace: setDocumentPlace keeps them in step,
 * and getDocPlace reads them back lazily.
 */
package ru.melvizo.photofax.dao;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.model.RecipientStatus;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;

@DatabaseTable(tableName = "MainDoc")
public class MainDoc extends Entity implements Serializable, Comparable<MainDoc> {
	private static final long serialVersionUID = 1L;
	/**
	 * Column names shared by the annotations below; queries elsewhere must use the same strings.
	 */
	public static final String FIELD_ADDRESATS = "adressats";
	public static final String FIELD_ITEM_DOCS = "itemdocs";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_NAME = "FIELD_NAME";
	
	/**
	 * Each status carries three Android resource ids: an icon, a border drawable and a string.
	 * getPict, getColor and getText return them in that order, so getColor yields a drawable id,
	 * not a color.
	 */
	public static enum DeliveryStatus{
		DELIVERED(R.drawable.status_send, R.drawable.border_send, R.string.status_send),
		NOT_DELIVERED(R.drawable.status_no_send, R.drawable.border_notsend, R.string.status_notsend),
		PARTLY_DELIVERED(R.drawable.status_half_send, R.drawable.border_halfsend, R.string.status_halfsend),
		WAITING_FOR_DELIVERING(R.drawable.status_sending , R.drawable.border_onsend, R.string.status_onsend),
		IN_DRAFT(R.drawable.status_sketch , R.drawable.border_draft, R.string.status_draft);
		
		private int mResId;
		private int mBorder;
		private int mStatus;
		
		private DeliveryStatus(int res, int border, int status){
			mResId = res;
			mBorder = border;
			mStatus = status;
		}
		
		public int getPict(){
			return mResId;
		}
		
		public int getColor(){
			return mBorder;
		}
		
		public int getText(){
			return mStatus;
		}
		
	}
	

	
	@DatabaseField
	private int mId;
	@DatabaseField
	private int mPagesCount;
	@DatabaseField
	private boolean mInTrash;
	@DatabaseField
	private boolean mIsArc;
	/**
	 * Cache of the place derived from mInTrash and mIsArc; it is not a column, so it stays null
	 * after loading until getDocPlace fills it.
	 */
	private DocumentPlace mDocumentPlace;
	/**
	 * Eager foreign collections are filled on load; the ArrayList initializers only serve objects
	 * built in code before they are saved.
	 */
	@ForeignCollectionField (columnName = FIELD_ADDRESATS, eager = true)
	private Collection<Addresat> mAdressats = new ArrayList<Addresat>(0);
	
	@ForeignCollectionField (columnName = FIELD_ITEM_DOCS, eager = true)
	private Collection<ItemDoc> mDocsList = new ArrayList<ItemDoc>(0);
	
	/**
	 * Stored as the enum ordinal, so reordering the DeliveryStatus constants changes the meaning
	 * of rows already saved.
	 */
	@DatabaseField (dataType = DataType.ENUM_INTEGER)
	private DeliveryStatus mStatus = DeliveryStatus.IN_DRAFT;
	
	@DatabaseField (columnName = FIELD_NAME)
	private String mName;
	
	@DatabaseField (columnName = FIELD_DATE)
	private Date mDate;
	
	/**
	 * UI selection flag, not persisted.
	 */
	private boolean mChecked;

	/**
	 * A new document gets the current time and the default name "Doc" plus the current time
	 * formatted with AppConstants.FILE_NAME_DATE_FORMAT.
	 */
	public MainDoc(){
		setDate(new Date());
		setName("Doc" + AppConstants.FILE_NAME_DATE_FORMAT.format(new Date()));
	}
	
	/**
	 * The copy gets a new date and the source's name, while status stays IN_DRAFT and mId keeps
	 * its default; addresats are copied only when copyAdressats is true.
	 */
	public MainDoc(Context context, MainDoc maindDoc, boolean copyAdressats){
		mDate = new Date();
		int position = 0;
		// Items are visited in sorted order and positions are renumbered from zero, so a source
		// with positions 2, 5 and 9 yields a copy with 0, 1 and 2.
		for (ItemDoc itemDoc: maindDoc.getDocsListList()){
			String appDir = PhotoUtils.getPhotoFaxDir(context);
			String fileName = appDir + PhotoUtils.generateFileName(itemDoc.getType());

			// The main file goes to a freshly generated name in the app directory, so the copy and
			// its source can be deleted independently.
			PhotoUtils.copyFile(new File(itemDoc.getStorageDocName()), new File(fileName));
			//copy preview
			String preview = null;
			// A thumbnail is copied only when the source has one; otherwise the new item's
			// thumbnail is set to null.
			if (itemDoc.getThumbnail() != null){
				preview = appDir +  PhotoUtils.generateFileName(itemDoc.getType());
				PhotoUtils.copyFile(new File(itemDoc.getThumbnail()), new File(preview));
			}
			
			ItemDoc newDoc = new ItemDoc(fileName, this);
			newDoc.setType(itemDoc.getType());
			newDoc.setPosition(position++);
			newDoc.setThumbnail(preview);
			// Only pictures keep a separate original file, which is copied to its own generated
			// picture name.
			if (itemDoc.getType() == ItemDoc.Type.PICTURE){
				String originalStoragePath = appDir + PhotoUtils.generatePictureFileName();						
				PhotoUtils.copyFile(new File(itemDoc.getOriginalStoragePath()), new File(originalStoragePath));
				newDoc.setOriginalStoragePath(originalStoragePath);
			}
			
			addItemDoc(newDoc);
		}
		
		if (copyAdressats){
			for (Addresat addresat: maindDoc.getAdressatsList()){
				addAddresat(new Addresat(addresat, this));
			}
		}
		setName(maindDoc.getName());
	}

	public DeliveryStatus getStatus() {
		return mStatus;
	}
	
	/**
	 * Results are matched by position: the i-th list entry updates the i-th addresat in the
	 * collection's iteration order. The list must hold at least as many entries as mAdressats, or
	 * list.get throws IndexOutOfBoundsException.
	 */
	public void updateAdressatsStatus(List<RecipientStatus> list){
		int i = 0;
		for (Addresat adr: mAdressats){
			adr.setDescription(list.get(i).getDescription());
			adr.setTotalPages(list.get(i).getPagesTotal());
			adr.setSentPages(list.get(i).getPagesSent());
			adr.setSendDate(list.get(i).getLastArrivalTime());
			adr.setStatus(list.get(i).getDeliveryStatus());
			// mDate only moves forward to the latest arrival seen: a document dated 10:00 with
			// arrivals at 10:05 and 10:03 ends dated 10:05. The Date object is changed in place,
			// so holders of the object from getDate see the change.
			if (list.get(i).getLastArrivalTime() != null && 
					list.get(i).getLastArrivalTime().after(mDate))
				mDate.setTime(list.get(i).getLastArrivalTime().getTime());
			++i;
		}
	}

	public void setStatus(DeliveryStatus status) {
		mStatus = status;
	}

	/**
	 * Update delivery status
	 */
	public void updateDeliveryStatus(){
		// Addresats with any other status, such as IN_DRAFT, are not counted by the switch but
		// still count toward count.
		int count = mAdressats.size();
		int[] counters = new int[4];

		for (Addresat adr: mAdressats){
			switch (adr.getStatus()){
			case DELIVERED:
				counters[0]++;
				break;
			case WAITING_FOR_DELIVERING:
				counters[1]++;
				break;
			case PARTLY_DELIVERED:
				counters[2]++;
				break;
			case NOT_DELIVERED:
				counters[3]++;
				break;
			}
		}

		// A status shared by every addresat wins, tested in this order; any mix becomes
		// PARTLY_DELIVERED, for example 2 DELIVERED and 1 NOT_DELIVERED. With no addresats count
		// is 0, so the first test holds and the result is WAITING_FOR_DELIVERING.
		if (counters[1] == count)
			mStatus = DeliveryStatus.WAITING_FOR_DELIVERING;
		else if (counters[2] == count)
			mStatus = DeliveryStatus.PARTLY_DELIVERED;
		else if (counters[3] == count)
			mStatus = DeliveryStatus.NOT_DELIVERED;
		else if (counters[0] == count)
			mStatus = DeliveryStatus.DELIVERED;
		else
			mStatus = DeliveryStatus.PARTLY_DELIVERED;
	}
	
	/** Get fax id.
	 * @return
	 */
	public int getFaxId(){
		// Returns mId, the value given to setId.
		return mId;
	}
	
	public void setId(int id){
		mId = id;
	}
	
	/** Get doc name.
	 * @return
	 */
	public String getName(){
		return mName;
	}
	
	/**Set doc name.
	 * @param docName
	 */
	public void setName(String docName){
		mName = docName;
	}
	
	/** Get document creation date.
	 * @return
	 */
	public Date getDate(){
		return mDate;
	}
	
	/**Set doc creation date.
	 * @param date
	 */
	public void setDate(Date date){
		mDate = date;
	}
	
	/**Get addresats list.
	 * @return
	 */
	public Collection<Addresat> getAdressats(){
		return mAdressats;
	}
	
	/**Get addresats count.
	 * @return
	 */
	public int getAdressatsCount(){
		return mAdressats.size();
	}
	/**Get addresats list.
	 * @return
	 */
	public List<Addresat> getAdressatsList(){
		// Returns a snapshot copy, so adding to it does not change the document.
		return new ArrayList<Addresat>(mAdressats);
	}
	
	/**Set adressats list.
	 * @param list
	 */
	public void setAdressats(Collection<Addresat> list){
		mAdressats = list;
	}
	
	/**Get item docs list.
	 * @return
	 */
	public Collection<ItemDoc> getDocsList(){
		return mDocsList;
	}
	
	/**Get item docs list.
	 * @return
	 */
	public List<ItemDoc> getDocsListList(){
		// A sorted copy, ordered by ItemDoc's own compareTo.
		List<ItemDoc> retList = new ArrayList<ItemDoc>(mDocsList);
		Collections.sort(retList);
		return retList;
	}
	
	/**Get first item doc.
	 * @return
	 */
	public ItemDoc getFirstItemDoc(){
		// Throws IndexOutOfBoundsException when the document has no items.
		return getDocsListList().get(0);
	}
	
	/**Set item docs list.
	 * @param list
	 */
	public void setDocsList(Collection<ItemDoc> list){
		mDocsList = list;
	}
	
	public void setChecked(boolean checked){
		mChecked = checked;
	}
	
	public boolean isChecked(){
		return mChecked;
	}
	
	public void toggleChecked(){
		mChecked = !mChecked;
	}
	
	/**Add new item doc.
	 * @param newDoc - new item doc.
	 */
	public void addItemDoc(ItemDoc newDoc){
		mDocsList.add(newDoc);
	}
	
	/** Add addresat to list.
	 * @param adressat
	 */
	public void addAddresat(Addresat adressat){
		mAdressats.add(adressat);
	}
	
	public void removeItemDoc(ItemDoc doc){
		// When equals-based removal fails, for example with a separately loaded instance of the
		// same row, the first item with the same database id is removed. The back-reference is
		// cleared in either case.
		if (!mDocsList.remove(doc)){
			Iterator<ItemDoc> iterator = mDocsList.iterator();
			while (iterator.hasNext()){
				if (iterator.next().getDBId() == doc.getDBId()){
					iterator.remove();
					break;
				}
			}
		}
		doc.setMainDoc(null);
	}
	
	public int getPagesCount(){
		
		// Recomputed from the items on every call, which overwrites any value given to
		// setPagesCount.
		mPagesCount = 0;
		for (ItemDoc doc: mDocsList){
			mPagesCount += doc.getPagesCount();
		}
		
		return mPagesCount;
	}
	
	public void setPagesCount(int pagesCount){
		mPagesCount = pagesCount;
	}
	
	@Override
	public String toString(){
		// Appends the number of items, or "0" for a null collection.
		return new StringBuilder()
		.append(mName).append(" - ")
		.append(mDocsList == null ? "0" : mDocsList.size())
		.append(" страниц").toString();
	}
	
	@Override
	public int compareTo(MainDoc another) {
		// Orders newest first, so a later date sorts before an earlier one; equal dates compare as
		// 0.
		if (another.getDate().after(getDate()))
			return 1;
		else if (getDate().after(another.getDate()))
			return -1;
		else return 0;
	}
	
	public static enum DocumentPlace{
		IN_TRASH,
		IN_ARCHIVE,
		NONE
	}
	
	public DocumentPlace getDocPlace(){
		// Computed once and cached; both flags true or both false give NONE.
		if (mDocumentPlace == null){
			if (mIsArc && !mInTrash)
				mDocumentPlace = DocumentPlace.IN_ARCHIVE;
			else if (mInTrash && !mIsArc){
				mDocumentPlace = DocumentPlace.IN_TRASH;
			}
			else
				mDocumentPlace = DocumentPlace.NONE;			
		}
		
		return mDocumentPlace;
	}
	
	public void setDocumentPlace(DocumentPlace documentPlace){
		// A null place counts as NONE, and the switch sets both stored flags so that getDocPlace
		// returns the same place after a reload.
		mDocumentPlace = documentPlace == null ? DocumentPlace.NONE : documentPlace;
		switch (mDocumentPlace){
		case IN_ARCHIVE:
			mIsArc = true;
			mInTrash = false;
			break;
		case IN_TRASH:
			mIsArc = false;
			mInTrash = true;
			break;
		default:
			mIsArc = false;
			mInTrash = false;
		}
	}
}
