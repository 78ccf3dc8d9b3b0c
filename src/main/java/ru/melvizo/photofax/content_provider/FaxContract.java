/*
 * Holds the constants shared by the fax-result content provider: the authority and base URI, and
 * in SubmitFax the path, match code, MIME type, table name and column names of its one table.
 * SendFaxProvider reads them to route URIs and to build its schema.
 */
package ru.melvizo.photofax.content_provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class FaxContract {

	public static final String AUTHORITY = "ru.melvizo.photofax";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final class SubmitFax implements BaseColumns {

		/* URI's, МЕТАдданные */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				FaxContract.CONTENT_URI, "submitfax");

		public static final int URI_MATCH = 1;

		/**
		 * A directory type, since the provider serves only the whole table and has no path for
		 * single rows.
		 */
		public static final String SUBMITFAX_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ FaxContract.AUTHORITY + ".submitfax";

		/* Таблица */
		public static final String TABLE_NAME = "send_fax_results";

		/* Поля таблицы */
		public static final String COLUMN_NAME_FAX_ID = "faxId";
		public static final String COLUMN_NAME_COST = "cost";
		public static final String COLUMN_NAME_ACTION = "actionSend";
		public static final String COLUMN_NAME_FAIL = "Fail_status";
		public static final String COLUMN_NAME_MSG = "Massage_error";
		
	}

}
