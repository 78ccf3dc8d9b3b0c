package ru.melvizo.photofax.controller;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.melvizo.photofax.model.FaxReport;
import ru.melvizo.photofax.model.FilterType;
import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

/**
 * Управляет списками документов. Распределяет их по статусам и папкам.
 * Осуществляет поиск по списку. На основании встроенного {@link ru.melvizo.photofax.model.FilterType}
 * отдает подходящий набор {@link ru.melvizo.photofax.dao.MainDoc documents}.
 */
public class DocumentListManager {
	
	private List<MainDoc> allDocs = new ArrayList<MainDoc>(); // все документы
	private List<MainDoc> documents = new ArrayList<MainDoc>(); // только документы
	private List<MainDoc> faxes = new ArrayList<MainDoc>(); // все факсы
	private List<MainDoc> delivered = new ArrayList<MainDoc>(); // факсы "СОСТОИТСЯ"
	private List<MainDoc> waiting = new ArrayList<MainDoc>(); // факсы "ОЖИДАНИЕ ОТПРАВЛЕНИЯ"
	private List<MainDoc> partlyDelivered = new ArrayList<MainDoc>(); // факсы "ЧАСТИЧНО ОТПРАВЛЕНО"
	private List<MainDoc> notDelivered = new ArrayList<MainDoc>(); // факсы "НЕ СОСТОИТСЯ"
	private List<MainDoc> archive = new ArrayList<MainDoc>(); // документы в архиве
	private List<MainDoc> trash = new ArrayList<MainDoc>(); // документы в корзине
	
	private int[] filterCounts = new int[FilterType.values().length];
	
	private FilterType currentFilter;
	private volatile List<MainDoc> pendingFaxDocs;
	
	private DataBaseHelper dbHelper;
	private Context context;
	
	private List<MainDoc> searchResults;
	private String searchQuery;
	
	
	private DocumentListManager() {
		super();
		for (int i = 0; i < filterCounts.length; i++) {
			filterCounts[i] = 0;
		}
	}
	
	/**
	 * @param dbHelper открытый экземпляр {@link ru.melvizo.photofax.system.DataBaseHelper 
	 * 	DataBaseHelper} для работы с БД
	 * @param context контекст {@link android.app.Activity activity} которой нужен 
	 * помощник по работе с БД
	 */
	public DocumentListManager(DataBaseHelper dbHelper, Context context) {
		this();
		this.dbHelper = dbHelper;
		this.context = context;
	}
	
	/**
	 * Перезагружает текущие списки и отдает соответствующий фильтру набор
	 * {@link ru.melvizo.photofax.dao.MainDoc documents}
	 * @param filterType фильтр для которого запрашивается набор 
	 * {@link ru.melvizo.photofax.dao.MainDoc documents}
	 * @return список {@link ru.melvizo.photofax.dao.MainDoc documents} подходящий
	 * текущему фильтру
	 */
	public List<MainDoc> loadFilter(FilterType filterType) {
		reload();
		updateCounts();
		return setFilter(filterType);
	}
	
	/**
	 * Категоризирует список всех {@link ru.melvizo.photofax.dao.MainDoc main documents} 
	 * в БД
	 */
	public void reload() {
		if (dbHelper != null) {
			try {
				// The query runs before any list is cleared. On SQLException every list keeps its
				// previous contents.
				List<MainDoc> docs = dbHelper.getListMainDoc();
				// The lists are cleared, never replaced. setFilter() hands out copies, so a list
				// shown by an adapter does not change under it on the next reload.
				allDocs.clear();
				documents.clear();
				faxes.clear();
				delivered.clear();
				waiting.clear();
				partlyDelivered.clear();
				notDelivered.clear();
				archive.clear();
				trash.clear();
				
				for (MainDoc doc: docs) {
					// Place wins over status: archived or trashed documents never appear in the
					// status lists, faxes or allDocs.
					switch (doc.getDocPlace()) {
					
					case IN_ARCHIVE:
						archive.add(doc);
						break;

					case IN_TRASH:
						trash.add(doc);
						break;
						
					default:
						
						switch (doc.getStatus()) {
						
						case NOT_DELIVERED:
							notDelivered.add(doc);
							break;

						case DELIVERED:
							delivered.add(doc);
							break;
							
						case PARTLY_DELIVERED:
							partlyDelivered.add(doc);
							break;
							
						case WAITING_FOR_DELIVERING:
							waiting.add(doc);
							break;
							
						default:
							documents.add(doc);
							break;
						}// switch
						break;
					}// switch
				}// for
				
				// faxes is the union of the four status lists. allDocs is documents plus faxes,
				// excluding archive and trash.
				faxes.addAll(delivered);
				faxes.addAll(waiting);
				faxes.addAll(partlyDelivered);
				faxes.addAll(notDelivered);
				allDocs.addAll(documents);
				allDocs.addAll(faxes);
				
				Collections.sort(allDocs);
				Collections.sort(documents);
				Collections.sort(faxes);
				Collections.sort(delivered);
				Collections.sort(waiting);
				Collections.sort(partlyDelivered);
				Collections.sort(notDelivered);
				Collections.sort(archive);
				Collections.sort(trash);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Возвращает количество документов на определенном статусе
	 * или результатов поиска
	 * @param filterType фильтр - статус документов
	 * @return если указать <code>null</code> возвращает количество последних 
	 * результатов поиска, иное колличество документов с указанным статусом
	 */
	public int countFor(FilterType filterType) {
		int docsCount = 0;
		
		if (filterType == null) {
			if (searchResults != null) docsCount = searchResults.size();
		} else {
			// This also overwrites currentFilter. After updateCounts(), currentFilter is the last
			// FilterType value.
			currentFilter = filterType;
			switch (filterType) {
			case ALL:
				docsCount = allDocs.size();
				break;
	
			case DOCUMENT:
				docsCount = documents.size();
				break;
				
			case FAX:
				docsCount = faxes.size();
				break;
				
			case NOT_DELIVERED:
				docsCount = notDelivered.size();
				break;
				
			case DELIVERED:
				docsCount = delivered.size();
				break;
				
			case PARTLY_DELIVERED:
				docsCount = partlyDelivered.size();
				break;
				
			case WAITING_FOR_DELIVERING:
				docsCount = waiting.size();
				break;
				
			case ARCHIVE:
				docsCount = archive.size();
				break;
				
			case TRASH:
				docsCount = trash.size();
				break;
	
			default:
				break;
			}
		}
		
		return docsCount;
	}
	
	/**
	 * Устанавливает фильтр для списка документов
	 * @param filterType фильтр - статус документов
	 * @return список документов по статусу, или, для <code>null</code>,
	 * список результатов поиска
	 */
	public List<MainDoc> setFilter(FilterType filterType) {
		List<MainDoc> docs = null;
		
		// A null filter re-runs the last stored query. Any real filter discards the search state.
		if (filterType == null) {
			docs = runSearch();
		} else {
			if (searchResults != null) {
				searchResults.clear();
				searchQuery = null;
				searchResults = null;
			}
			currentFilter = filterType;
			docs = new ArrayList<MainDoc>(listByFilter(currentFilter));
		}
		return docs;
	}
	
	private List<MainDoc> listByFilter(FilterType filterType) {
		List<MainDoc> docs = null;
		
		switch (filterType) {
		case ALL:
			docs = allDocs;
			break;
			
		case DELIVERED:
			docs = delivered;
			break;
			
		case DOCUMENT:
			docs = documents;
			break;
			
		case FAX:
			docs = faxes;
			break;
			
		case NOT_DELIVERED:
			docs = notDelivered;
			break;
			
		case PARTLY_DELIVERED:
			docs = partlyDelivered;
			break;
			
		case WAITING_FOR_DELIVERING:
			docs = waiting;
			break;
			
		case TRASH:
			docs = trash;
			break;
			
		case ARCHIVE:
			docs = archive;
			break;

		default:
			break;
		}
		
		return docs;
	}

	/**
	 * Осуществляет поиск в спике документов.
	 * @param searchString строка для которое производится поиск по спику
	 * @return список результатов поиска
	 */
	public List<MainDoc> search(String searchString) {
		searchQuery = searchString;
		return runSearch();
	}

	private List<MainDoc> runSearch() {
		// A null query is searched as an empty string.
		if (searchQuery == null) searchQuery = "";
		searchResults = dbHelper.searchDocs(searchQuery);
		Collections.sort(searchResults);
		// A copy, as setFilter() hands out: clearing the results there leaves a shown list alone.
		return new ArrayList<MainDoc>(searchResults);
	}
	
	/**
	 * @return последний поисковый запрос
	 */
	public String getSearchQuery() {
		return searchQuery;
	}
	
	public void updateCounts() {
		for (int i = 0; i < FilterType.values().length; i++)
			filterCounts[i] = countFor(FilterType.values()[i]);
	}
	
	public int[] getCounts() {
		return filterCounts;
	}
	
	/**
	 * Перемещает все указанные {@link ru.melvizo.photofax.dao.MainDoc documents}
	 * (в корзину, в архив)
	 * @param allDocs множество {@link ru.melvizo.photofax.dao.MainDoc documents} 
	 * для которых применяется операция по перемещению
	 * @param place одна из констант в {@link ru.melvizo.photofax.dao.MainDoc MainDoc.DocumentPlace}
	 * @return <code>true</code> если{@link ru.melvizo.photofax.dao.MainDoc MainDoc} 
	 * успешно перемещены. В обратном случае (например пустое множество 
	 * <code>allDocs</code>) метод отобет <code>false</code>.
	 */
	public boolean moveAllTo(List<MainDoc> allDocs, MainDoc.DocumentPlace place) {
		// A null or empty list returns false without touching the database. Otherwise each
		// document is saved on its own.
		if (allDocs == null || allDocs.size() == 0) return false;
		else {
			for (MainDoc doc : allDocs) {
				doc.setDocumentPlace(place);
				dbHelper.updateMainDoc(doc);
			}
		}
		return true;
	}
	
	/**
	 * Перемещает конкретный {@link ru.melvizo.photofax.dao.MainDoc document}
	 * в указанное место
	 * @param doc {@link ru.melvizo.photofax.dao.MainDoc document} для перемещения
	 * @param place требуемое место нахождения {@link ru.melvizo.photofax.dao.MainDoc document}
	 */
	public void moveTo(MainDoc doc, MainDoc.DocumentPlace place) {
		doc.setDocumentPlace(place);
		dbHelper.updateMainDoc(doc);
	}
	
	/**
	 * Удаляет множество {@link ru.melvizo.photofax.dao.MainDoc documents} из БД
	 * @param allDocs множество {@link ru.melvizo.photofax.dao.MainDoc documents}
	 * для удаления
	 */
	public void deleteAll(List<MainDoc> allDocs) {
		ArrayList<String> filePaths = new ArrayList<String>();
		for (MainDoc doc: allDocs) {
			for (ItemDoc itDoc: doc.getDocsList()) {
				filePaths.addAll(filePathsOf(itDoc));
			}
		}
		// Files are deleted before the database rows.
		PhotoUtils.deleteFiles(context, filePaths);
		dbHelper.removeMainDocs(allDocs);
	}
	
	/**
	 * Удаляет один {@link ru.melvizo.photofax.dao.MainDoc document} из БД
	 * @param doc {@link ru.melvizo.photofax.dao.MainDoc document} для удаления
	 */
	public void deleteDoc(MainDoc doc) {
		ArrayList<String> filePaths = new ArrayList<String>();
		for (ItemDoc itDoc: doc.getDocsList()) {
			filePaths.addAll(filePathsOf(itDoc));
		}
		PhotoUtils.deleteFiles(context, filePaths);
		dbHelper.removeMainDoc(doc);
	}
	/**
	 * Удаляет один {@link ru.melvizo.photofax.dao.ItemDoc document} из БД
	 * @param doc {@link ru.melvizo.photofax.dao.ItemDoc document} для удаления
	 */
	public void deleteItemDoc(ItemDoc doc) {
		PhotoUtils.deleteFiles(context, filePathsOf(doc));
		dbHelper.removeItemDoc(doc);
	}
	
	/**
	 * Возвращает список путей к файлам связанным с {@link ru.melvizo.photofax.dao.ItemDoc ItemDoc}
	 * @param doc {@link ru.melvizo.photofax.dao.ItemDoc ItemDoc} для которого вернутся пути
	 * к файлам
	 * @return список путей к файлам связанным с {@link ru.melvizo.photofax.dao.ItemDoc ItemDoc}
	 */
	public static List<String> filePathsOf(ItemDoc doc) {
		List<String> paths = new ArrayList<String>(0);
		
		// The image is taken as an absolute path. The other paths are used as stored. The list is
		// empty when every path is null.
		if (doc.getImageFile() != null) {
			paths.add(doc.getImageFile().getAbsolutePath());
		}
		if (doc.getPdfTitlePagePath() != null) {
			paths.add(doc.getPdfTitlePagePath());
		}
		if (doc.getOriginalStoragePath() != null) {
			paths.add(doc.getOriginalStoragePath());
		}
		if (doc.getThumbnail() != null) {
			paths.add(doc.getThumbnail());
		}
		return paths;
	}
	
	/**
	 * Cоздает дубликат указанного {@link ru.melvizo.photofax.dao.MainDoc document}
	 * и сохраняет его в базе данных. 
	 * @param doc {@link ru.melvizo.photofax.dao.MainDoc document} для которого создается
	 * копия
	 */
	public void duplicateDoc(MainDoc doc, boolean withAddresats) {
		dbHelper.updateMainDoc(new MainDoc(context, doc, withAddresats));
	}
	
	/**
	 * Cоздает дубликаты указанных {@link ru.melvizo.photofax.dao.MainDoc documents}
	 * и сохраняет их в базе данных. 
	 * @param docs список {@link ru.melvizo.photofax.dao.MainDoc documents} для которых создаются
	 * копии
	 */
	public void duplicateAll(List<MainDoc> docs, boolean withAddresats) {
		// Runs from the last document to the first, so the copies are saved in reverse list order.
		for (int i = docs.size() - 1; i >= 0; i--) {
			dbHelper.updateMainDoc(new MainDoc(context, docs.get(i), withAddresats));
		}
	}
	
	private String stripSpaces(String in) {
		StringBuffer stripped = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			// Only the space character is removed, not tabs or other whitespace. A null input
			// throws.
			if (in.charAt(i) != ' ') {
				stripped.append(in.charAt(i));
			}
		}
		return new String(stripped);
	}

	/**
	 * Соединяет несколько {@link ru.melvizo.photofax.dao.MainDoc документов}
	 * в один новый
	 * @param docsToUnion множество {@link ru.melvizo.photofax.dao.MainDoc документов} 
	 * которые нужно соединить
	 * @param unitedDocName имя нового {@link ru.melvizo.photofax.dao.MainDoc документа}
	 * @param unitRecipients флаг - если установлен, то к новому документу будут добавлены
	 * все получатели документов которые соединяются, если не установлен - то новый
	 * документ не будет иметь получателей
	 */
	public void unite(List<MainDoc> docsToUnion, String unitedDocName, boolean unitRecipients) {
		MainDoc doc = new MainDoc();
		doc.setName(unitedDocName);
		// The new document takes the place of the first one. An empty list throws
		// IndexOutOfBoundsException.
		doc.setDocumentPlace(docsToUnion.get(0).getDocPlace());
		List<ItemDoc> newItDocList = new ArrayList<ItemDoc>();
		
		if (unitRecipients) {
			Set<Addresat> addresats = new HashSet<Addresat>();
			for (MainDoc united : docsToUnion) {
				for (Addresat addresat : united.getAdressats()) {
					// Recipients without a name are skipped in this pass.
					if (addresat.getName() == null) continue;
					addresat.setNumber(stripSpaces(addresat.getNumber()));
					addresats.add(addresat);
				}
				newItDocList.addAll(united.getDocsListList());
			}
			for (MainDoc united : docsToUnion) {
				for (Addresat addresat : united.getAdressats()) {
					addresat.setNumber(stripSpaces(addresat.getNumber()));
					addresats.add(addresat);
				}
			}
			for (Addresat addresat : addresats) {
				addresat.setMainDoc(doc);
				doc.addAddresat(addresat);
			}
		} else {
			for (MainDoc united : docsToUnion) {
				newItDocList.addAll(united.getDocsListList());
			}
		}
		
		// Pages are renumbered 0..n-1 in the order they were collected.
		for (int i = 0; i < newItDocList.size(); i++) {
			newItDocList.get(i).setPosition(i);
			newItDocList.get(i).setMainDoc(doc);
			doc.addItemDoc(newItDocList.get(i));
		}
		try {
			dbHelper.unionDocuments(doc, docsToUnion);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public int[] getPendingFaxIds() {
		List<MainDoc> pendingFaxes = new ArrayList<MainDoc>();
		// Scans every filter from WAITING_FOR_DELIVERING to the last enum constant, so reordering
		// FilterType changes which lists are read. Documents are still kept only for the three
		// pending statuses.
		for (int i = FilterType.WAITING_FOR_DELIVERING.ordinal(); i < FilterType.values().length; i++) {
			List<MainDoc> filterDocs = listByFilter(FilterType.values()[i]);
			for (MainDoc doc : filterDocs) {
				switch (doc.getStatus()) {
				case NOT_DELIVERED:
				case PARTLY_DELIVERED:
				case WAITING_FOR_DELIVERING:
					pendingFaxes.add(doc);
					break;
	
				default:
					break;
				}
			}
		}
		int[] pendingArray = new int[pendingFaxes.size()];
		for (int i = 0; i < pendingArray.length; i++) pendingArray[i] = pendingFaxes.get(i).getFaxId();
		// The snapshot applyFaxStatuses() works against. The returned ids are in the same order.
		pendingFaxDocs = pendingFaxes;
		return pendingArray;
	}
	
	public boolean applyFaxStatuses (List<FaxReport> faxReportList) {
		// Returns false unless getPendingFaxIds() ran since the last apply.
		if (pendingFaxDocs == null) return false;
		for (FaxReport fReport : faxReportList) {
			for (MainDoc pDoc : pendingFaxDocs) {
				// A report updates only the first pending document with its fax id. Reports
				// without a match are ignored.
				if (fReport.getFaxId() == pDoc.getFaxId()) {
					pDoc.updateAdressatsStatus(fReport.getRecipients());
					pDoc.updateDeliveryStatus();
					dbHelper.updateMainDoc(pDoc);
					break;
				}
			}
		}
		if (pendingFaxDocs != null) {
			// The snapshot is used up, so getPendingFaxIds() must run again before the next apply.
			pendingFaxDocs.clear();
			pendingFaxDocs = null;
		}
		return true;
	}
}
