/*
 * Downloads one book's data through a chain of requests, stores it in the local database and
 * reports each stage as a BookDownloadEvent on the default EventBus. obtain hands out one shared
 * loader per five-field key, and load, refresh or update start a run whose responses all come back
 * to onRequestSuccess. A version-checked run asks for type 104 first and compares its
 * publish_version with the stored one. A full download asks for 102, 101 and 103 and then 104
 * again, each response sending the next request. The lists gathered on the way stay in fields
 * until saveAllData writes and clears them, after which the loader leaves the shared map.
 */
package com.pelbelor.fep.aphone.util;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.db.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ClickDataDao;
import com.pelbelor.fep.aphone.db.ContentDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

public class BookDataLoader implements RequestCallback{
    private BookDataLoader(int gradeId, int volume, int bookType, int exerciseType, int variant){
        this.gradeId = gradeId;
        this.volume = volume;
        this.bookType = bookType;
        this.exerciseType = exerciseType;
        this.variant = variant;
    }

    /**
     * Loaders by buildKey string, created on first obtain. A loader stays here until a run ends in
     * SUCCESS, so callers for the same book get the same instance with its busy and progress
     * state; after a failure it stays and is reused.
     */
    private static Map<String, BookDataLoader> loaderCache;
    public static BookDataLoader obtain(int gradeId, int volume, int bookType, int exerciseType, int variant){
        String key = buildKey(gradeId, volume, bookType, exerciseType, variant);

        BookDataLoader loader;
        if(loaderCache == null){
            loaderCache = new HashMap<String, BookDataLoader>();
        }

        if(loaderCache.get(key) != null){
            loader = loaderCache.get(key);
        }else{
            loader = new BookDataLoader(gradeId, volume, bookType, exerciseType, variant);
            loaderCache.put(key, loader);
        }

        return loader;
    }

    private static String buildKey(int gradeId, int volume, int bookType, int exerciseType, int variant) {
        // Every field is a part of its own, so no two books share a key. For example, (3,1,2,5,0)
        // gives "3_1_2_5_0".
        return gradeId + "_" + volume + "_" + bookType + "_" + exerciseType + "_" + variant;
    }

    /**
     * Both helpers key DataSyncHelper's refresh state by request type 104 plus the buildKey
     * string, so each variant of a book is tracked on its own.
     */
    public static boolean needsRefresh(int gradeId, int volume, int bookType, int exerciseType, int variant){
        return DataSyncHelper.needsRefresh(104, buildKey(gradeId, volume, bookType, exerciseType, variant));
    }

    public static void markCached(int gradeId, int volume, int bookType, int exerciseType, int variant){
        DataSyncHelper.markRefreshed(104, buildKey(gradeId, volume, bookType, exerciseType, variant));
    }

    private int gradeId;
    private int volume;
    private int bookType;
    private int exerciseType;

    private BookVersionEntity versionInfo;
    private BookDownloadInfoEntity downloadInfo;
    private ArrayList<BookPageEntity> pages;
    private ArrayList<ResourceFileEn> resourceFiles;
    private ArrayList<ContentEntity> contents;

    /** 图片资源，用于回填页面宽高 **/
    private ArrayList<ResourceFileEn> imageFiles;

    /**
     * True while a 104 response is to be compared with the stored version; false when the 104
     * answer closes a full download and its data must be saved.
     */
    private boolean checkVersion = true;

    /**
     * Last stage reached (30, 66, 80, 90 or 100); load reposts it to a second caller while a run
     * is in progress.
     */
    private int progress;

    private int variant = 0;

    /**
     * Starts a version-checked run unless one is in progress; in that case it only reposts the
     * current progress so a new listener catches up, and posts nothing while progress is still 0.
     */
    public void load(){
        if(busy){
            if(progress > 0){
                EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, progress));
            }
            return;
        }

        checkVersion = true;
        busy = true;

        // Read now because saveAllData writes this record back at the end of a full download.
        loadDownloadInfo();

        request(RequestFactory
                .create(104, gradeId, volume, bookType, exerciseType));
    }

    /**
     * Forces a full download: the book's stored rows are deleted first and checkVersion is cleared
     * so the closing 104 response saves instead of comparing. Unlike load it does not look at
     * busy.
     */
    public void refresh(){
        checkVersion = false;
        busy = true;
        clearLocalData();
        request(RequestFactory
                .create(102, gradeId, volume, bookType, exerciseType));
    }

    /**
     * Same start as load, but without the busy guard and without reading the download record.
     */
    public void update(){
        checkVersion = true;
        busy = true;
        request(RequestFactory
                .create(104, gradeId, volume, bookType, exerciseType));
    }

    private boolean busy = false;
    public void request(RequestInfo requestInfo){
        RequestExecutor.execute(requestInfo, this);
    }

    /**
     * Stamps each page with this loader's book fields and business id 2, then copies width and
     * height from its matching image.
     */
    private void fillPageFields(){
        if(pages == null || pages.size() == 0){
            return;
        }

        for(BookPageEntity page : pages){
            page.grade_id = gradeId;
            page.volume = volume;
            page.book_type = bookType;
            page.exercise_type = exerciseType;
            page.business_id = 2;

            fillImageSize(page);

        }
    }

    /**
     * Finds the image whose id equals page.image and removes it once matched, so later pages
     * search a shorter list and each image sizes at most one page. imageFiles is filled on the 102
     * response, which comes before the 101 request that brings the pages.
     */
    private void fillImageSize(BookPageEntity page){
        if(page == null){
            return;
        }

        for(Iterator<ResourceFileEn> it = imageFiles.iterator(); it.hasNext();){
            ResourceFileEn file = it.next();
            if(file.id == page.image){
                page.width = file.width;
                page.height = file.height;
                it.remove();
                break;
            }
        }
    }

    /**
     * Resets imageFiles, tags every resource file with the book's group name and keeps those of
     * type 1 for page sizing. For grade 3, volume 1, type 2, exercise 5 the group name is
     * "book_3_1_2_5_2"; unlike buildKey it has no variant.
     */
    private void prepareImageFiles(){
        if(imageFiles != null){
            imageFiles.clear();
        }else{
            imageFiles = new ArrayList<ResourceFileEn>();
        }

        if(resourceFiles == null || resourceFiles.size() == 0){
            return;
        }

        for(ResourceFileEn resourceFile : resourceFiles){
            resourceFile.group_name = "book_" + gradeId + "_" + volume + "_"
                    + bookType + "_" + exerciseType + "_2";

            if(resourceFile.type == 1){
                imageFiles.add(resourceFile);
            }
        }
    }

    /**
     * Deletes the stored resource files, click data, contents, pages and cached version for the
     * book, each under business id 2, so a full download starts from empty tables.
     */
    private void clearLocalData(){
        ResourceFileDao.getInstance().deleteBook(gradeId, volume, bookType, exerciseType, 2);
        ClickDataDao.getInstance().deleteBook(gradeId, volume, bookType, exerciseType, 2);
        ContentDao.getInstance().deleteBook(gradeId, volume, bookType, exerciseType, 2);
        BookPageDao.getInstance().deleteBook(gradeId, volume, bookType, exerciseType, 2);
        BookPageCache.getInstance().deleteBook(gradeId, volume, bookType, exerciseType, 2);
    }

    /**
     * Gathers the click_data lists of all pages into one list and saves it in a single call; pages
     * without click data add nothing.
     */
    private void saveClickData(){
        ArrayList<BookPageDataEntity> clickData = new ArrayList<BookPageDataEntity>();
        if(pages == null || pages.size() == 0){
            return;
        }

        for(BookPageEntity page : pages){
            if(page.click_data != null) clickData.addAll(page.click_data);
        }

        ClickDataDao.getInstance().saveOrUpdateAll(clickData);
    }

    /**
     * Uses the stored record when there is one, otherwise a new one filled with the book fields;
     * either way it is saved only in saveAllData.
     */
    private void loadDownloadInfo(){
        downloadInfo = BookDownloadInfoDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
        if(downloadInfo == null){
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volume;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 2;
        }
    }

    /**
     * Drops this loader from the shared map so the next obtain for the book builds a fresh one.
     */
    private void removeFromCache(){
        if(loaderCache != null){
            loaderCache.remove(buildKey(gradeId, volume, bookType, exerciseType, variant));
        }
    }

    /**
     * A null or unsuccessful response ends the run with FAILURE at 0 whatever the request type.
     * Otherwise the type picks the stage; stages 102, 101 and 103 store their data and request the
     * next type, and only a 104 response can clear busy.
     */
    @Override
    public void onRequestSuccess(RequestInfo requestInfo, RequestResponse response) {
        if(response == null || !response.isSuccess()){
            busy = false;
            EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.FAILURE, 0));
            return;
        }

        switch (requestInfo.getType()) {
            case 104: // 版本信息
                versionInfo = (BookVersionEntity)response.getData();
                if(versionInfo == null){
                    busy = false;
                    EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.NO_DATA, 100));
                    return;
                }

                // No stored version means the book was never saved, so leftovers are cleared and a
                // full download starts. A stored version with the same publish_version counts as
                // up to date. A different one posts UPDATE and stops without downloading.
                if(checkVersion){
                    BookVersionEntity cacheVersionInfo = BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2);
                    if(cacheVersionInfo != null && versionInfo.publish_version == cacheVersionInfo.publish_version){
                        busy = false;
                        EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.SUCCESS, 100));
                        markCached(gradeId, volume, bookType, exerciseType, variant);
                        removeFromCache();
                        return;
                    }else if(cacheVersionInfo == null){
                        clearLocalData();
                        request(RequestFactory
                                .create(102, gradeId, volume, bookType, exerciseType));
                        checkVersion = false;
                        EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, 10));
                        return;
                    }else{
                        busy = false;
                        EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.UPDATE, 10));
                        return;
                    }
                }else{
                    // Closing 104 of a full download; saveAllData stores versionInfo in
                    // BookPageCache, the same place the checked branch reads the stored version
                    // from.
                    progress = 90;
                    EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, 90));

                    markCached(gradeId, volume, bookType, exerciseType, variant);

                    saveAllData();

                    progress = 100;
                    EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.SUCCESS, 100));

                    busy = false;
                    removeFromCache();
                    break;
                }
            case 102: // 资源文件列表
                // The resource list comes first so imageFiles is ready before the page list needs
                // it for sizes.
                progress = 30;
                EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, 30));

                resourceFiles = (ArrayList<ResourceFileEn>)response.getData();
                prepareImageFiles();

                request(RequestFactory
                        .create(101, gradeId, volume, bookType, exerciseType));
                break;
            case 101: // 页面列表
                progress = 66;
                EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, 66));

                pages = (ArrayList<BookPageEntity>)response.getData();
                fillPageFields();

                request(RequestFactory
                        .create(103, gradeId, volume, bookType, exerciseType));
                break;
            case 103: // 内容列表
                progress = 80;
                EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.LOADING, 80));

                // Each content row gets business id 2 and is kept for saveAllData.
                contents = (ArrayList<ContentEntity>)response.getData();
                for(ContentEntity con : contents){
                    con.business_id = 2;
                }

                // Closes the chain by asking for the version again; checkVersion is false by now,
                // so this response takes the saving branch.
                request(RequestFactory
                        .create(104, gradeId, volume, bookType, exerciseType));
                break;
        }
    }

    /**
     * Writes pages, click data and resource files, then contents, the version and the download
     * record with if_update set to 0. A DbException in that second group is printed and the run
     * still reports SUCCESS. The lists are then cleared so the loader no longer holds the book's
     * data.
     */
    private void saveAllData(){
        BookPageDao.getInstance().saveOrUpdateAll(pages);

        saveClickData();

        ResourceFileDao.getInstance().saveOrUpdateAll(resourceFiles);


        try {
            ContentDao.getInstance().saveAll(contents);
            BookPageCache.getInstance().save(versionInfo);
            downloadInfo.if_update = 0;
            BookDownloadInfoDao.getInstance().saveOrUpdate(downloadInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }

        pages = null;
        versionInfo = null;
        imageFiles = null;
        resourceFiles = null;
        contents = null;
    }

    /**
     * A request failure of any type ends the run with FAILURE at 0 and clears busy, but the loader
     * stays in the shared map.
     */
    @Override
    public void onRequestFailure(RequestInfo requestInfo, String message) {
        busy = false;
        EventBus.getDefault().post(new BookDownloadEvent(gradeId, volume, bookType, exerciseType, BookDownloadEvent.BookDownloadState.FAILURE, 0));
    }
}
