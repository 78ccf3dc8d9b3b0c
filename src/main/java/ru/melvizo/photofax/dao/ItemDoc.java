package ru.melvizo.photofax.dao;

import com.ashberrysoft.photofax.system.PdfToPicGenerator;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * One page of a MainDoc, either a picture or a PDF file, with its position and parent.
 */
@DatabaseTable(tableName = "itemdocs")
public class ItemDoc extends Entity implements Serializable, Comparable<ItemDoc> {

    public static final String FIELD_MAIN_DOC = "MainDoc";

    @DatabaseField
    private String mStorageDocName;
    @DatabaseField
    private String mOriginalStorageFile;
    @DatabaseField
    private Date mDate;
    @DatabaseField
    private int mPosition;
    @DatabaseField
    private String mThumbnail;
    @DatabaseField
    private String mPdfTitlePath;
    /**
     * Stays 1 for pictures. For a PDF it is read from the file, and becomes 0 for a PDF with no
     * pages.
     */
    @DatabaseField
    private int mPagesCount = 1;

    /**
     * Defaults to PICTURE, so the constructors never open the file. Setting PDF with a path
     * already set reads the PDF.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type mType = Type.PICTURE;

    @DatabaseField(columnName = FIELD_MAIN_DOC, foreign = true, foreignAutoRefresh = true)
    private MainDoc mMainDoc;

    private static final long serialVersionUID = 1L;

    /**
     * Create instance of the ItemDoc with current Date and set storage path later
     */
    public ItemDoc()
    {
    	setDate(new Date());
	}

    /**
     * Create instance of the ItemDoc with current Date.
     * @param storageDocName Path to object of the ItemDoc.
     */
    public ItemDoc(String storageDocName) {
        setDate(new Date());
        setStorageDocName(storageDocName);
    }

    /**
     * Create instance of the ItemDoc with current Date.
     * @param storageDocName Path to object of the ItemDoc.
     * @param mainDoc MainDoc that contains ItemDoc.
     */
    public ItemDoc(String storageDocName, MainDoc mainDoc) {
        setDate(new Date());
        setStorageDocName(storageDocName);
        mMainDoc = mainDoc;
    }

    /**
     * Copy constructor
     * @param itemDoc - copying object
     */
    public ItemDoc(ItemDoc itemDoc) {
        // Copies only date and path. Type, position, parent, thumbnail and original path keep
        // their defaults, so a PDF copy becomes a picture item.
        setDate(itemDoc.getDate());
        setStorageDocName(itemDoc.getStorageDocName());
    }

    /**
     * Returns File object of ItemDoc.
     *
     * @return File object of ItemDoc.
     */
    public File getImageFile() {
        // null when no path has been set.
        return mStorageDocName == null ? null : new File(mStorageDocName);
    }

    /**
     * Returns MainDoc that contains ItemDoc.
     *
     * @return MainDoc that contains ItemDoc.
     */
    public MainDoc getMainDoc() {
		return mMainDoc;
	}

    /**
     * Sets MainDoc that contains ItemDoc.
     *
     * @param mainDoc MainDoc that contains ItemDoc.
     */
	public void setMainDoc(MainDoc mainDoc) {
		this.mMainDoc = mainDoc;
	}

    /**
     * Returns date when this ItemDoc was created.
     *
     * @return Date when this ItemDoc was created.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Sets date when this ItemDoc was created.
     *
     * @param date Date when this ItemDoc was created.
     */
    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * Returns position of the ItemDoc in the MainDoc.
     *
     * @return Position of the ItemDoc in the MainDoc.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Sets position of the ItemDoc in the MainDoc and
     * returns true if the position has changed.
     *
     * @param position Position of the ItemDoc in the MainDoc.
     * @return True if position has changed.
     */
    public boolean setPosition(int position) {
        // Returns true only when the new value differs.
        boolean isChanged = position != mPosition ? true : false;
        mPosition = position;
        return isChanged;
    }

    @Override
    public int compareTo(ItemDoc another) {
        // Sorts ascending by position.
        return getPosition() - another.getPosition();
    }

    /**
     * Returns type of the ItemDoc.
     *
     * @return Type of the ItemDoc.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Sets type of the ItemDoc. If type is a PDF and a storage path
     * is set, reads title page and pages count of the PDF.
     *
     * @param type Type of the ItemDoc.
     */
    public void setType(Type type) {
        this.mType = type;
        
        // Whichever of type or path is set last triggers the PDF read. Setting the type first
        // makes setStorageDocName read it instead.
        if(type == Type.PDF && mStorageDocName !=null){
            readPdfTitleAndPagesCount();
        }
    }
    
    /**
     * Returns pages count of the ItemDoc.
     *
     * @return Pages count of the ItemDoc.
     */
    public int getPagesCount() {
        return mPagesCount;
    }
    
    /**
     * Returns path of the PDF title page to the ItemDoc.
     *
     * @return Path of the PDF title page to the ItemDoc.
     */
    public String getPdfTitlePagePath() {
        return mPdfTitlePath;
    }

    /**
     * Sets path of the PDF title page to the ItemDoc.
     *
     * @param srcImageUri Path of the PDF title page to the ItemDoc.
     */
    public void setPdfTitlePagePath(String srcImageUri) {
        this.mPdfTitlePath = srcImageUri;
    }

    /**
     * Reads pages count of the PDF at the storage path and,
     * if it has pages, renders the title page next to it.
     */
    protected void readPdfTitleAndPagesCount(){
        PdfToPicGenerator toPic = PdfToPicGenerator.getInstance();
        toPic.openDocument(mStorageDocName);
        mPagesCount = toPic.getPagesCount();
        // With no pages, no title page is rendered and mPdfTitlePath keeps its old value.
        if(mPagesCount > 0){
            // The title page is rendered into the PDF's own directory.
            mPdfTitlePath = toPic.renderPage(0, new File(mStorageDocName).getParent());
        }
        toPic.closeDocument();
    }

    /**
     * Returns path of the ItemDoc file.
     *
     * @return Path of the ItemDoc file.
     */
    public String getStorageDocName() {
        return mStorageDocName;
    }

    /**
     * Sets path of the ItemDoc file.
     *
     * @param storageDocName Path of the ItemDoc file.
     */
    public void setStorageDocName(String storageDocName) {
        this.mStorageDocName = storageDocName;

        // Changing the path of a PDF item opens the file again and renders a new title page.
        if (mType == Type.PDF) {
            readPdfTitleAndPagesCount();
        }
    }

    /**
     * Returns path of the original file for the ItemDoc.
     *
     * @return Path of the original file for the ItemDoc.
     */
    public String getOriginalStoragePath() {
        return mOriginalStorageFile;
    }

    /**
     * Sets path of the original file for the ItemDoc.
     *
     * @param originalStorage Path of the original file for the ItemDoc.
     */
    public void setOriginalStoragePath(String originalStorage) {
        this.mOriginalStorageFile = originalStorage;
    }

    /**
     * Returns path of the thumbnail for the ItemDoc, or the
     * storage path if there is no thumbnail.
     *
     * @return Path of the image to show for the ItemDoc.
     */
    public String getThumbnailForView(){
    	// Falls back to the item file itself when no thumbnail exists.
    	return mThumbnail == null ? mStorageDocName : mThumbnail;
    }

    /**
     * Returns path of the thumbnail object for the ItemDoc.
     *
     * @return Path of the thumbnail object for the ItemDoc.
     */
    public String getThumbnail(){
        return mThumbnail;
    }
    /**
     * Sets path of the thumbnail object for the ItemDoc.
     *
     * @param thumbnail Path of the thumbnail object for the ItemDoc.
     */
	public void setThumbnail(String thumbnail) {
		this.mThumbnail = thumbnail;
	}

    /**
     * Types of the ItemDoc.
     */
    public enum Type {
        PICTURE, PDF
    }

}
