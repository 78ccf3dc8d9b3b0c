package ru.melvizo.photofax.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * Recipient of a MainDoc. It has its own delivery status and page counters.
 */
@DatabaseTable(tableName = "adressats")
public class Addresat extends Entity implements Serializable {

    public static final String FIELD_MAIN_DOC = "MainDoc";

    /**
     * Format of text "name <number>".
     */
    public static final String FORMAT = "%s <%s>";

    /** Magic constant added to the hash code. */
    private static final int MAGIC_NUMBER = 42;

    /**
     * The arguments are sent pages first, then total pages.
     */
    private static final String FORMAT_PARTLY_DELIVERED = "Доставлен частично: %s из %s страниц(ы)";

    @DatabaseField
    private String mNumber;

    @DatabaseField
    private String mName;

    @DatabaseField
    private String mDescription;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private MainDoc.DeliveryStatus mStatus;

    @DatabaseField
    private Date mSendDate;

    @DatabaseField
    private int mTotalPages;

    @DatabaseField
    private int mSentPages;

    @DatabaseField(columnName = FIELD_MAIN_DOC, foreign = true, foreignAutoRefresh = true)
    private MainDoc mMainDoc;

    private static final long serialVersionUID = 1L;

    /**
     * Create empty Addresat. Need for ORMLite
     */
    public Addresat() {
    	// New recipients start as drafts, and every constructor sets the same default.
    	mStatus = MainDoc.DeliveryStatus.IN_DRAFT;
    }

    /**
     * Create Addresat from String. If flag hasName is true, create Addresat
     * from text like "name <number>".
     *
     * @param text String for processing.
     * @param hasName Flag contains name in the Addresat.
     */
    public Addresat(String text, boolean hasName) {
    	mStatus = MainDoc.DeliveryStatus.IN_DRAFT;
        if (hasName) {
            // The last token is the number. For example "John Smith <123>" gives the name "John
            // Smith" and the number "123".
            String[] tokens = text.split(" ");

            if (tokens.length >= 2) {
                final int numberIndex = tokens.length - 1;
                String name = tokens[0];
                    
                // Concatenating compiled name from array
                for(int i = 1; i < numberIndex; i++){
                    // A space is added only after a non-empty token, so double spaces do not
                    // double up. For example "A  B <1>" gives the name "A B".
                    if(!"".equals(tokens[i - 1])){
                        name += " ";
                    }

                    name += tokens[i];
                }

                // A name made only of spaces is not set and stays null, as in " <123>".
                if((name + "").replaceAll(" ", "").length() > 0){
                    setName(name);
                }

                // Every angle bracket is removed, not only those at the ends.
                setNumber(tokens[numberIndex]
                        .replaceAll("<", "")
                        .replaceAll(">", ""));
            } else {
                // With a single token the whole text becomes the number, brackets included.
                setNumber(text);
            }
        } else {
            setNumber(text);
        }
    }

    /**
     * Create Addresat with number and name of anotherAddresat.
     *
     * @param anotherAddresat Addresat to copy number and name from.
     * @param mainDoc Document that is contains new Addresat.
     */
    public Addresat(Addresat anotherAddresat, MainDoc mainDoc) {
        // Only number and name are copied. Status resets to draft, and dates and page counters
        // keep their defaults.
        mNumber = anotherAddresat.getNumber();
        mName = anotherAddresat.getName();
        mMainDoc = mainDoc;
        mStatus = MainDoc.DeliveryStatus.IN_DRAFT;
    }

    @Override
    public String toString() {
        if (mName != null && mNumber != null) {
            return String.format(FORMAT, mName, mNumber);
        }

        // Falls back to the number, then the name, then an empty string.
        return mNumber != null ? mNumber : mName != null ? mName : "";
    }

    /**
     * Returns parent document that contains Addresat.
     *
     * @return Parent document that contains Addresat.
     */
	public MainDoc getMainDoc() {
		return mMainDoc;
	}

    /**
     * Sets parent document that contains Addresat.
     *
     * @param mainDoc Parent document that contains Addresat.
     */
	public void setMainDoc(MainDoc mainDoc) {
		this.mMainDoc = mainDoc;
	}

    /**
     * Returns number of Addresat.
     *
     * @return Number of Addresat.
     */
	public String getNumber() {
		return mNumber;
	}

    /**
     * Sets number of Addresat.
     *
     * @param number Number of Addresat.
     */
	public void setNumber(String number) {
		this.mNumber = number;
	}

    /**
     * Returns name of Addresat.
     *
     * @return Name of Addresat.
     */
	public String getName() {
		return mName;
	}

    /**
     * Sets name of Addresat
     * @param name Name of Addresat.
     */
	public void setName(String name) {
		this.mName = name;
	}

    /**
     * Returns delivery status of Addresat.
     *
     * @return Delivery status of Addresat.
     */
    public MainDoc.DeliveryStatus getStatus() {
        return mStatus;
    }

    /**
     * Sets delivery status of Addresat, ignoring null.
     *
     * @param status Delivery status of Addresat.
     */
    public void setStatus(MainDoc.DeliveryStatus status) {
        if (status != null) {
            this.mStatus = status;
        }
    }



    /**
     * Returns date when Addresat was send.
     *
     * @return Date when Addresat was send.
     */
    public Date getSendDate() {
        return mSendDate;
    }

    /**
     * Sets date when Addresat was send.
     *
     * @param sendDate Date when Addresat was send.
     */
    public void setSendDate(Date sendDate) {
        this.mSendDate = sendDate;
    }

    /**
     * Returns description of Addresat.
     *
     * @return Description of Addresat.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets description of Addresat.
     *
     * @param description Description of Addresat.
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes through hashCode, so recipients with the same number are equal whatever
        // their names. Subclass instances never compare equal.
        return obj != null &&
                obj.getClass() == Addresat.class &&
                ((Addresat)obj).hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        // mNumber must be set, or both hashCode and equals throw NullPointerException.
        return mNumber.hashCode() + MAGIC_NUMBER;
    }

    /**
     * Returns total pages count in the document for this addresat.
     *
     * @return Total pages count in the document for this addresat.
     */
    public int getTotalPages() {
        return mTotalPages;
    }

    /**
     * Sets total pages count in the document for this addresat.
     *
     * @param totalPages Total pages count in the document for this addresat.
     */
    public void setTotalPages(int totalPages) {
        this.mTotalPages = totalPages;
    }

    /**
     * Returns delivered pages count in the document for this addresat.
     *
     * @return Delivered pages count in the document for this addresat.
     */
    public int getSentPages() {
        return mSentPages;
    }

    /**
     * Sets delivered pages count in the document for this addresat.
     *
     * @param sentPages Delivered pages count in the document for this addresat.
     */
    public void setSentPages(int sentPages) {
        this.mSentPages = sentPages;
    }

    /**
     * Returns partly delivered line.
     *
     * @return Partly delivered line.
     */
    public String getPartlyDeliveredLine() {
        // For example PARTLY_DELIVERED with 3 of 5 pages sent gives the line. Zero counts, or
        // equal counts, give null.
        return mStatus == MainDoc.DeliveryStatus.PARTLY_DELIVERED
                && mTotalPages > 0
                && mSentPages > 0
                && mTotalPages != mSentPages
                ? String.format(FORMAT_PARTLY_DELIVERED, mSentPages, mTotalPages)
                : null;
    }
}
